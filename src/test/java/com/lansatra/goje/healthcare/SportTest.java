package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.service.ACObject;
import com.google.gson.Gson;
import com.lansatra.goje.healthcare.activity.BleConnActivity;
import com.lansatra.goje.healthcare.activity.SportMonitorActivity;
import com.lansatra.goje.healthcare.activity.SportRecordActivity;
import com.lansatra.goje.healthcare.json.SportMsgBean;
import com.lansatra.goje.healthcare.sql.DataBaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.HcService;

/** The workout monitor (history sync, live values, end) and one day's heart-rate zones. */
public class SportTest extends AppTest {
    private long userId;
    private ActivityController<SportMonitorActivity> controller;

    /** Stops the live polling (a Timer thread) with the screen. */
    @After
    public void closeMonitor() {
        if (controller != null) {
            // Runs the lifecycle in order; a test that never started the monitor leaves controller
            // null and skips this.
            controller.pause().stop().destroy();
        }
    }

    private SportMonitorActivity startMonitor() {
        controller = Robolectric.buildActivity(SportMonitorActivity.class).setup();
        return controller.get();
    }

    @Test
    public void withoutDeviceOffersToConnect() throws Exception {
        userId = signIn("sport-user", "Runner", 1, 30, 175, 70f).getUserId();
        SportMonitorActivity monitor = startMonitor();
        // No device is linked, so the monitor's first dialog asks to connect, and its right button
        // must start BleConnActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.window_right).performClick();
        assertEquals(BleConnActivity.class.getName(),
                shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historySyncsIntoDatabaseAndCloud() throws Exception {
        userId = signIn("sport-user", "Runner", 1, 30, 175, 70f).getUserId(); // max heart rate 190
        linkDevice();
        Calendar day1 = new GregorianCalendar(2024, 4, 6);
        Calendar day2 = new GregorianCalendar(2024, 4, 7);
        // Five readings a minute apart from 9:00: 100, 110, 120, 130 and 140 bpm. With a maximum
        // of 190 the zone bounds fall at 95, 114, 133, 152 and 171, so two readings land in slot
        // 1, two in slot 2 and one in slot 3, giving details [0,2,2,1,0,0,0] and sum 5.
        for (int i = 0; i < 5; i++) {
            chest.addHeartRate(day1.getTimeInMillis() + (9 * 60 + i) * 60000L, 100 + i * 10);
        }
        // Each day total follows that day's readings, as the database assertions pair 4321 steps
        // and 210 calories with the first day.
        chest.addDayTotal(4321, 210);
        chest.addHeartRate(day2.getTimeInMillis() + 8 * 3600000L, 180);
        chest.addDayTotal(99, 5);
        startMonitor();
        idleFor(600); // the history length is asked for 500 ms after resume
        // Waits until the service holds the records of both days.
        List<ACObject> sent = sentDays(2);

        DataBaseManager db = DataBaseManager.getInstance(context());
        assertEquals(4321, db.getSumStep(userId, day1));
        assertEquals(210, db.getSumCalorie(userId, day1));
        assertEquals(99, db.getSumStep(userId, day2));
        // The two records may arrive in either order, so the first day's record is picked by its
        // midnight timestamp.
        ACObject first = sent.get(0).getLong("timestamp") == day1.getTimeInMillis() ? sent.get(0) : sent.get(1);
        assertEquals("{\"details\":[0,2,2,1,0,0,0],\"sum\":5}", first.getString("message"));
        assertEquals(4321, first.getInt("steps"));
        assertEquals(210, first.getInt("calorie"));
    }

    @Test
    public void liveValuesShowAndAreSentAtTheEnd() throws Exception {
        userId = signIn("sport-user", "Runner", 1, 30, 175, 70f).getUserId();
        linkDevice();
        chest.setHeartRate(120);
        chest.setSteps(345);
        final SportMonitorActivity monitor = startMonitor();
        final TextView heartRate = (TextView) monitor.findViewById(R.id.heart_rate);
        idleFor(600); // no history: live polling at once
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The value appears once a poll has run on the timer thread, so it is awaited
                // rather than read at once.
                return heartRate.getText().toString().equals("120");
            }
        });
        assertEquals("345", ((TextView) monitor.findViewById(R.id.steps)).getText().toString());

        idleFor(200); // the end button's width is measured
        View endBtn = monitor.findViewById(R.id.endBtn);
        int screenWidth = monitor.getResources().getDisplayMetrics().widthPixels;
        // Slides from x 0 to the full screen width as a down, move, up sequence, which the end
        // button takes as the end gesture.
        touch(endBtn, MotionEvent.ACTION_DOWN, 0);
        touch(endBtn, MotionEvent.ACTION_MOVE, screenWidth);
        touch(endBtn, MotionEvent.ACTION_UP, screenWidth);
        idleFor(1000); // the end animation
        // Confirming the end dialog sends today's record, stamped at local midnight as the
        // assertion below checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.window_right).performClick();
        ACObject today = sentDays(1).get(0);
        Calendar now = Calendar.getInstance();
        assertEquals(new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)).getTimeInMillis(), today.getLong("timestamp"));
        SportMsgBean zones = new Gson().fromJson(today.getString("message"), SportMsgBean.class);
        // 120 bpm falls between the 114 and 133 bounds of slot 2, the only slot with readings, so
        // that slot equals the sum.
        assertTrue(zones.getDetailsArr()[2] > 0); // 120 bpm of 190
        assertEquals(zones.getDetailsArr()[2], zones.getSum());
        assertTrue(monitor.isFinishing());
    }

    @Test
    public void recordShowsTheDaysZonesForTheUsersAge() throws Exception {
        signIn("sport-user", "Runner", 1, 45, 175, 70f); // max heart rate 175
        Intent intent = new Intent(context(), SportRecordActivity.class)
                .putExtra("message", "{\"details\":[0,12,30,0,5,0,0],\"sum\":47}");
        SportRecordActivity record = Robolectric.buildActivity(SportRecordActivity.class, intent).setup().get();
        ListView list = (ListView) record.findViewById(R.id.nestable_list);
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.item_start)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_end)).getText());
        }
        // A header row, then one row per non-zero slot. With a maximum of 175 the bounds are 87.5,
        // 105, 122.5, 140 and 157.5 (50% to 90%), shown cut to whole numbers; slot 4 spans 140 to
        // 157.
        assertEquals("[心率区间 时间, 热身(87~105) 12分钟, 燃脂(105~122) 30分钟, 无氧(140~157) 5分钟]",
                rows.toString());
    }

    /** Waits for this many hc_dataS records of the user at the cloud. */
    private List<ACObject> sentDays(final int count) throws Exception {
        final HcService hc = cloud.service("hc-service");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // At least count rather than exactly; the fresh read afterwards returns every
                // record present at that moment.
                return hc.records("hc_dataS", userId).size() >= count;
            }
        });
        return hc.records("hc_dataS", userId);
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; y stays at 10 and no meta state is set, so only x
        // and the action vary.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }
}
