/*
 * Supplies the breathing record kind to HistoryFragment. It lists the user's BreathInfo rows
 * newest first from the database and sends the newest or oldest breath time held as the bound of
 * each cloud request. It stores every record the cloud returns as a local row, and a row's details
 * button starts ReportBreathActivity with that row's mark and level.
 */
package com.lansatra.goje.healthcare.fragment;

import android.content.Intent;

import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.activity.HistoricalDataActivity;
import com.lansatra.goje.healthcare.activity.ReportBreathActivity;
import com.lansatra.goje.healthcare.adapter.BreathHistoryAdapter;
import com.lansatra.goje.healthcare.adapter.SimpleHistoryAdapter;
import com.lansatra.goje.healthcare.data.BreathInfo;
import com.lansatra.goje.healthcare.utils.Tools;

import java.util.List;

/**
 * Breathing history: "details" shows the result's report again (cloud=false: nothing is saved or
 * sent).
 */
public class BreathHistoryFragment extends HistoryFragment<BreathInfo> {

    public BreathHistoryFragment() {
        // "hc_dataB" is the message name the base class puts on its newer and older requests.
        super(R.layout.fragment_breath_history, R.id.list, "hc_dataB");
    }

    @Override
    SimpleHistoryAdapter<BreathInfo> newAdapter() {
        final BreathHistoryAdapter adapter = new BreathHistoryAdapter(getActivity());
        adapter.addOnChildWidgetListener(new SimpleHistoryAdapter.OnChildWidgetListener() {
            @Override
            public void onChildClick(int position) {
                // The cast relies on every row being a BreathInfo, as query() and save() supply
                // them.
                BreathInfo breath = (BreathInfo) adapter.getItem(position);
                startActivity(new Intent(getActivity(), ReportBreathActivity.class)
                        .putExtra("mark", breath.getMark()).putExtra("level", breath.getLevel())
                        .putExtra("cloud", false));
            }
        });
        return adapter;
    }

    @Override
    List<BreathInfo> query() {
        return mDb.queryBreathDesc(userId);
    }

    @Override
    long bound(HistoricalDataActivity history, int flag) {
        // Refresh sends the latest breath time held and load more sends the earliest; both are 0
        // when there are no records.
        return flag == FLAG_REFRESH ? history.getBreathLastTime() : history.getBreathFirstTime();
    }

    @Override
    BreathInfo save(ACObject record) {
        BreathInfo breath = new BreathInfo(userId);
        // The cloud's epoch-ms timestamp is turned into the local time text by Tools.getTimeStr.
        breath.put("time", Tools.getTimeStr(record.getLong("timestamp")));
        breath.put("mark", record.getInt("mark"));
        breath.put("level", record.getInt("level"));
        // The row is stored locally before it is returned, so query() lists it again when the view
        // is rebuilt.
        mDb.addBreath(breath, false);
        return breath;
    }
}
