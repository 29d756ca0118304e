package com.lansatra.goje.healthcare.fragment;

import android.content.Intent;

import com.bradalin.service.ACObject;
import com.google.gson.Gson;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.activity.HistoricalDataActivity;
import com.lansatra.goje.healthcare.activity.SportRecordActivity;
import com.lansatra.goje.healthcare.adapter.BuiltHistoryAdapter;
import com.lansatra.goje.healthcare.adapter.SimpleHistoryAdapter;
import com.lansatra.goje.healthcare.data.SportInfo;
import com.lansatra.goje.healthcare.json.SportMsgBean;
import com.lansatra.goje.healthcare.json.StCaBean;
import com.lansatra.goje.healthcare.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Workout history, one row per day: "details" shows the day's heart-rate zones (the SportMsgBean
 * JSON SportMonitorActivity sends for the day).
 */
public class BuiltHistoryFragment extends HistoryFragment<SportInfo> {

    public BuiltHistoryFragment() {
        // hc_dataS is the message name for workout days.
        super(R.layout.fragment_built_history, R.id.list, "hc_dataS");
    }

    @Override
    SimpleHistoryAdapter<SportInfo> newAdapter() {
        final BuiltHistoryAdapter adapter = new BuiltHistoryAdapter(getActivity());
        adapter.addOnChildWidgetListener(new SimpleHistoryAdapter.OnChildWidgetListener() {
            @Override
            public void onChildClick(int position) {
                // The row's day is rebuilt from the database's per-minute samples, not from the
                // record.
                startActivity(new Intent(getActivity(), SportRecordActivity.class)
                        .putExtra("message", message(adapter.getCalendar(position))));
            }
        });
        return adapter;
    }

    /** The day's minutes per heart-rate zone and their sum, as SportMonitorActivity builds them. */
    String message(Calendar day) {
        SportMsgBean smb = new SportMsgBean();
        // The minutes come in the order the map's values() yields them.
        ArrayList<Integer> d = new ArrayList<Integer>(mDb.querySportHeartMinute(userId, day,
                mDb.getUserMaxHeart(userId)).values());
        smb.setDetails(d);
        // The sum is the day's total minutes over all zones.
        smb.setSum(Tools.getArrSum(d));
        return new Gson().toJson(smb);
    }

    @Override
    List<SportInfo> query() {
        return mDb.querySportDayDesc(userId);
    }

    @Override
    long bound(HistoricalDataActivity history, int flag) {
        return flag == FLAG_REFRESH ? history.getSportLastDay() : history.getSportFirstDay();
    }

    /**
     * The cloud keeps a day as its minutes per zone and its totals: each minute is saved as a
     * sample at its zone's middle heart rate (so querySportHeartMinute gives the minutes back), the
     * totals as the day's steps and calories.
     */
    @Override
    SportInfo save(ACObject record) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(record.getLong("timestamp"));
        int[] minutes = new Gson().fromJson(record.getString("message"), SportMsgBean.class).getDetailsArr();
        int maxHeart = mDb.getUserMaxHeart(userId);
        Calendar time = (Calendar) day.clone();
        ArrayList<SportInfo> samples = new ArrayList<SportInfo>();
        for (int zone = 0; zone < minutes.length; zone++) {
            // zone 0 is below 50% of maxHeart, zones 1-5 are 10% bands from 50%, zone 6 above 100%
            int heart = (int) (maxHeart * (zone == 0 ? 2.5 : zone + 4.5) / 10);
            // Samples run one minute apart from the record's timestamp, zone after zone, so no two
            // share a time.
            for (int i = 0; i < minutes[zone]; i++, time.add(Calendar.MINUTE, 1)) {
                SportInfo sample = new SportInfo(userId);
                sample.put("time", Tools.getTimeStr(time.getTimeInMillis()));
                sample.put("sport_heart", heart);
                samples.add(sample);
            }
        }
        mDb.addSportList(samples);
        HashMap<Calendar, String> totals = new HashMap<Calendar, String>();
        // Keyed by the record's calendar, which carries the timestamp's time of day as well.
        totals.put(day, new Gson().toJson(new StCaBean(record.getInt("steps"), record.getInt("calorie"))));
        mDb.updateSportStep(userId, totals);
        SportInfo sport = new SportInfo(userId);
        sport.put("time", Tools.getTimeStr(day.getTimeInMillis()));
        sport.put("steps", record.getInt("steps"));
        sport.put("calorie", record.getInt("calorie"));
        // The row is built here rather than read back, with the day's totals as the cloud sent
        // them.
        return sport;
    }
}
