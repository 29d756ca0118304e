/*
 * Supplies the ECG record kind to HistoryFragment. Rows come from the user's ECG table newest
 * first, and the request bound is the newest or oldest ECG time held. Each cloud record is stored
 * as an EcgInfo whose ecg_path points into UtilsHelper.getFilePath(). Each row has two buttons,
 * served by Opener instances that start the HRV report or the playback screen with the row's file
 * path.
 */
package com.lansatra.goje.healthcare.fragment;

import android.content.Intent;

import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.activity.EcgPlaybackActivity;
import com.lansatra.goje.healthcare.activity.HistoricalDataActivity;
import com.lansatra.goje.healthcare.activity.ReportHrvActivity;
import com.lansatra.goje.healthcare.adapter.EcgHistoryAdapter;
import com.lansatra.goje.healthcare.adapter.SimpleHistoryAdapter;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.Tools;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

import java.io.File;
import java.util.List;

/**
 * ECG history: "more" opens the record's HRV report, "playback" replays its .ecg file. A record
 * from the cloud (hc_dataE) is saved with its file under UtilsHelper.getFilePath(), fetched from
 * its ecg_url when not there.
 */
public class EcgHistoryFragment extends HistoryFragment<EcgInfo> {
    private static final String TAG = EcgHistoryFragment.class.getSimpleName();

    public EcgHistoryFragment() {
        // This page's list view is fragment_ecg_list rather than the plain list id the other
        // history pages use.
        super(R.layout.fragment_ecg_history, R.id.fragment_ecg_list, "hc_dataE");
    }

    @Override
    SimpleHistoryAdapter<EcgInfo> newAdapter() {
        EcgHistoryAdapter adapter = new EcgHistoryAdapter(getActivity());
        // The two Opener instances differ only in the screen they start; both pass the same file
        // path.
        adapter.addOnChildWidgetListener(new Opener(ReportHrvActivity.class));
        adapter.addOnChildWidgetListener(new Opener(EcgPlaybackActivity.class));
        return adapter;
    }

    @Override
    List<EcgInfo> query() {
        return mDb.queryEcgDesc(userId);
    }

    @Override
    long bound(HistoricalDataActivity history, int flag) {
        return flag == FLAG_REFRESH ? history.getEcgLastTime() : history.getEcgFirstTime();
    }

    @Override
    EcgInfo save(ACObject record) {
        // The local file is named after the record's file_name, and its path is stored whether or
        // not the file exists yet.
        File file = new File(UtilsHelper.getFilePath(), record.getString("file_name"));
        EcgInfo ecg = new EcgInfo(userId);
        ecg.put("time", Tools.getTimeStr(record.getLong("timestamp")));
        ecg.put("ecg_path", file.getPath());
        ecg.put("analyze", record.getString("analyze"));
        ecg.put("heart_rate", record.getInt("heart_rate"));
        // The row is saved and returned at once, and the download below runs afterwards through
        // its callback.
        mDb.addEcg(ecg, false);
        // A file already on disk is kept and not fetched again.
        if (!file.exists()) {
            ACHelper.downloadFile(file, record.getString("ecg_url"), new VoidCallback() {
                @Override
                public void success() {
                }

                @Override
                public void error(ACException e) {
                    // A failed download is only logged, and the row stays in the database with its
                    // ecg_path.
                    LogUtils.e(TAG, "downloadFile", "failure and " + e.getMessage());
                }
            });
        }
        return ecg;
    }

    /** Opens a screen with the row's .ecg file ("file"). */
    private class Opener implements SimpleHistoryAdapter.OnChildWidgetListener {
        /**
         * The activity class this listener starts.
         */
        private final Class<?> screen;

        Opener(Class<?> screen) {
            this.screen = screen;
        }

        @Override
        public void onChildClick(int position) {
            // This reads the enclosing fragment's adapter field, which the base class sets from
            // newAdapter() in onCreateView before any row can be clicked.
            EcgInfo ecg = (EcgInfo) adapter.getItem(position);
            startActivity(new Intent(getActivity(), screen).putExtra("file", ecg.getPath()));
        }
    }
}
