/*
 * Checks the three history pages of HistoricalDataActivity: ECG, breath and daily sport. Records
 * written straight into the database show newest first, and each row's buttons open the matching
 * screen with its data. Records sent to the cloud beforehand are fetched by refresh and load more
 * and saved locally, including the ECG file downloaded from the record's URL. The helpers find
 * each fragment's view, unwrap its list adapter, press row views and send records through
 * ACHelper. userId, db and activity are set inside each test, so signIn and open must come before
 * the helpers that read them.
 */
package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bradalin.service.ACMsg;
import com.lansatra.goje.healthcare.activity.EcgPlaybackActivity;
import com.lansatra.goje.healthcare.activity.HistoricalDataActivity;
import com.lansatra.goje.healthcare.activity.ReportBreathActivity;
import com.lansatra.goje.healthcare.activity.ReportHrvActivity;
import com.lansatra.goje.healthcare.activity.SportRecordActivity;
import com.lansatra.goje.healthcare.adapter.SimpleHistoryAdapter;
import com.lansatra.goje.healthcare.data.BreathInfo;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.data.SportInfo;
import com.lansatra.goje.healthcare.fragment.BreathHistoryFragment;
import com.lansatra.goje.healthcare.fragment.BuiltHistoryFragment;
import com.lansatra.goje.healthcare.fragment.EcgHistoryFragment;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.Tools;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.cloud.CloudServer;

/**
 * The history lists: records from the database, records only the cloud holds (refresh and load
 * more), and the rows' buttons.
 */
public class HistoryTest extends AppTest {
    /**
     * These fields are set by each test; send reads userId and press reads activity.
     */
    private long userId;
    private DataBaseManager db;
    private HistoricalDataActivity activity;

    @Test
    public void savedRecordsShowNewestFirstAndTheirButtonsOpenTheirScreens() throws Exception {
        userId = signIn("qq-history", "Lin", 1, 30, 175, 70f).getUserId();
        db = DataBaseManager.getInstance(context());
        // Each day gets one ECG, one breath and one sport record.
        for (String day : new String[]{"2024-03-01", "2024-03-02"}) {
            EcgInfo ecg = new EcgInfo(userId);
            ecg.put("time", day + " 08:00:00");
            ecg.put("ecg_path", "/ecg/" + day + ".ecg");
            ecg.put("analyze", "0,0,0,0,0,0,0,0,0,0,0,0");
            db.addEcg(ecg, false);
            BreathInfo breath = new BreathInfo(userId);
            breath.put("time", day + " 09:00:00");
            // The first day's breath mark is 60 and the second day's is 88.
            breath.put("mark", day.endsWith("1") ? 60 : 88);
            breath.put("level", 2);
            db.addBreath(breath, false);
            SportInfo sport = new SportInfo(userId);
            sport.put("time", day + " 10:00:00");
            // One sport entry at 120 bpm, which the message assertion below turns into a single
            // minute.
            sport.put("sport_heart", 120);
            db.addSport(sport);
        }
        open();
        View ecg = page(EcgHistoryFragment.class), breath = page(BreathHistoryFragment.class),
                built = page(BuiltHistoryFragment.class);
        // Newest first: position 0 of the ECG page is the second day.
        assertEquals("2024-03-02 08:00:00", ((EcgInfo) adapter(ecg).getItem(0)).getTime());
        assertEquals("2024-03-01 09:00:00", ((BreathInfo) adapter(breath).getItem(1)).getTime());
        // Sport rows carry the day at midnight, not the entry's 10:00 time.
        assertEquals("2024-03-02 00:00:00", ((SportInfo) adapter(built).getItem(0)).getTime());
        assertEquals(View.GONE, ecg.findViewById(R.id.no_history).getVisibility());

        Intent more = press(ecg, 0, R.id.item_btn_more);
        assertEquals(ReportHrvActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("/ecg/2024-03-02.ecg", more.getStringExtra("file"));
        Intent playback = press(ecg, 1, R.id.item_btn_playback);
        assertEquals(EcgPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("/ecg/2024-03-01.ecg", playback.getStringExtra("file"));
        Intent report = press(breath, 1, R.id.details);
        assertEquals(ReportBreathActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(60, report.getIntExtra("mark", -1));
        assertEquals(2, report.getIntExtra("level", -1));
        // The default is true, so false must be set explicitly: a saved record opens its report
        // with no upload.
        assertFalse(report.getBooleanExtra("cloud", true));
        Intent record = press(built, 0, R.id.details);
        assertEquals(SportRecordActivity.class.getName(), record.getComponent().getClassName());
        // 120 bpm at 30 years (maximum 190) is the 60-70% zone, for one minute
        assertEquals("{\"details\":[0,0,1,0,0,0,0],\"sum\":1}", record.getStringExtra("message"));
    }

    @Test
    public void refreshAndLoadMoreSaveWhatOnlyTheCloudHolds() throws Exception {
        userId = signIn("qq-cloud", "Lin", 1, 30, 175, 70f).getUserId();
        db = DataBaseManager.getInstance(context());
        // t is in milliseconds, matching the cloud timestamps below.
        long t = Tools.getTimeFromStr("2024-03-02 09:00:00");
        BreathInfo local = new BreathInfo(userId);
        local.put("time", "2024-03-02 09:00:00");
        local.put("mark", 70);
        // No level is put, and the record reads back with level 0, as the 700 in the final list
        // shows.
        db.addBreath(local, false);
        // the local result's upload, stamped when it was sent
        send("hc_dataB", t + 500, "mark", 70, "level", 0);
        // The two records one hour before and after t exist only in the cloud.
        send("hc_dataB", t - 3600000, "mark", 50, "level", 1);
        send("hc_dataB", t + 3600000, "mark", 90, "level", 3);
        final byte[] samples = {10, 20, 30, 40};
        // The file URL answers with four bytes, which the app must save under the record's file
        // name.
        cloud.addRoute("GET", "/files/hc-ecg", new CloudServer.Route() {
            public CloudServer.Reply handle(CloudServer.Request request) {
                return new CloudServer.Reply(200, "application/octet-stream", samples);
            }
        });
        send("hc_dataE", t, "file_name", "hc-qq-cloud-1.ecg", "ecg_url", cloud.getRouterAddress() + "/files/hc-ecg",
                "heart_rate", 66, "analyze", "0,1,0,0,0,0,0,0,0,0,0,0");
        String message = "{\"details\":[1,0,3,0,0,0,2],\"sum\":6}";
        // The sport record is stamped at the day's start.
        send("hc_dataS", Tools.getDayZeroTime("2024-03-01"), "message", message, "steps", 5000, "calorie", 200);
        open();
        final View ecg = page(EcgHistoryFragment.class), breath = page(BreathHistoryFragment.class),
                built = page(BuiltHistoryFragment.class);
        // The ECG page starts empty, because only the cloud holds an ECG record.
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.no_history).getVisibility());

        pull(ecg);
        pull(breath);
        pull(built);
        final File file = new File(UtilsHelper.getFilePath(), "hc-qq-cloud-1.ecg");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Refresh brings the breath page to 2 rows (the local record plus the newer one),
                // the sport page to 1 row, and the 4-byte file.
                return adapter(breath).getCount() == 2 && adapter(built).getCount() == 1 && file.length() == 4;
            }
        });
        loadMore(breath);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Load more adds the older breath record for a total of 3.
                return adapter(breath).getCount() == 3;
            }
        });
        EcgInfo saved = db.queryEcgDesc(userId).get(0);
        // The saved ECG time is t written back as a date-time string.
        assertEquals("2024-03-02 09:00:00", saved.getTime());
        assertEquals(file.getPath(), saved.getPath());
        assertEquals(66, saved.getHeartRate());
        assertEquals("0,1,0,0,0,0,0,0,0,0,0,0", saved.getAnalyze());
        assertArrayEquals(samples, Files.readAllBytes(file.toPath()));
        assertEquals(View.GONE, ecg.findViewById(R.id.no_history).getVisibility());
        ArrayList<Integer> marks = new ArrayList<Integer>();
        for (BreathInfo b : db.queryBreathDesc(userId)) {
            // Mark and level are packed into one number: 90 and 3 give 903, 70 and 0 give 700, 50
            // and 1 give 501.
            marks.add(b.getMark() * 10 + b.getLevel());
        }
        // Newest first, with three rows and not four: the upload stamped t + 500 does not add a
        // second copy of the local result.
        assertEquals("[903, 700, 501]", marks.toString());
        SportInfo day = db.querySportDayDesc(userId).get(0);
        assertEquals(5000, day.getSteps());
        assertEquals(200, day.getCalorie());
        // The sport row hands the cloud message through to the record screen unchanged.
        assertEquals(message, press(built, 0, R.id.details).getStringExtra("message"));
    }

    private void open() {
        // setup() brings the activity to resume and visible, so its fragments have views.
        activity = Robolectric.buildActivity(HistoricalDataActivity.class).setup().get();
        idle();
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // This is the first fragment of that type; its view is null until the fragment's
                // view is created.
                return f.getView();
            }
        }
        // The error names the page type that is missing.
        throw new AssertionError(type.getName());
    }

    private static ListView list(View page) {
        View list = page.findViewById(R.id.list);
        // The ECG page's list has a different id, so it is tried when R.id.list is absent.
        return (ListView) (list != null ? list : page.findViewById(R.id.fragment_ecg_list));
    }

    private static SimpleHistoryAdapter<?> adapter(View page) {
        // The list's adapter is a HeaderViewListAdapter wrapping the page's own adapter; the cast
        // fails if no header or footer was added.
        return (SimpleHistoryAdapter<?>) ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter();
    }

    /** Presses the load-more footer under the page's list. */
    private static void loadMore(View page) {
        ListAdapter adapter = list(page).getAdapter();
        // The last wrapped position is the footer, so a freshly built footer view is clicked.
        adapter.getView(adapter.getCount() - 1, null, list(page)).performClick();
    }

    /** Presses the button of a row as the list shows it; the screen it opened. */
    private Intent press(View page, int position, int buttonId) {
        SimpleHistoryAdapter<?> adapter = adapter(page);
        // The row is built fresh with no convertView and no parent, and the button found in it is
        // clicked.
        adapter.getView(position, null, null).findViewById(buttonId).performClick();
        // Returns the intent the click started, or null if none; reading it removes it from the
        // queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Sends a record to the cloud as the screens do (keys and values in pairs). */
    private void send(String name, long timestamp, Object... fields) throws Exception {
        ACMsg msg = new ACMsg();
        msg.setName(name);
        msg.put("extra", "create");
        msg.put("account_id", userId);
        msg.put("timestamp", timestamp);
        // Fields alternate key then value; an odd count throws when the last value is read.
        for (int i = 0; i < fields.length; i += 2) {
            msg.put((String) fields[i], fields[i + 1]);
        }
        Answer<ACMsg> answer = new Answer<ACMsg>();
        ACHelper.sendToService(msg, answer);
        // The test waits on the answer after each send, so every record is sent before the next
        // step runs.
        answer.await();
    }
}
