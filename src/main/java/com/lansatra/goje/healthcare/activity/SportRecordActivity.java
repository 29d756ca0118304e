/*
 * Shows a finished workout's heart-rate zone breakdown as a donut chart and a list. The breakdown
 * arrives as JSON in the launching intent's "message" extra, and Gson turns it into a
 * SportMsgBean. Its per-zone minute array (vals) drives the chart slices and the list rows. The
 * user's maximum heart rate is read from the database before any row is built, so the zone range
 * text shown in each row uses that value. onCreate must run initView before initData, because
 * initData fills the chart and list views that initView finds.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.gson.Gson;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.adapter.RecordDetailAdapter;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.json.SportMsgBean;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.view.NestableListView;

import java.util.ArrayList;

public class SportRecordActivity extends Activity {
    private static final boolean Debug = false;
    private static final String TAG = SportRecordActivity.class.getSimpleName();

    private ScrollView scroll;
    private RecordDetailAdapter adapter;
    private NestableListView list;
    private PieChart mChart;
    private DataBaseManager mDb;
    private long userId;
    private int[] vals;
    /**
     * Index i here matches vals[i], colour i in getPieData and case i in getLevel. getfromHtml
     * indexes this array with the vals index, so vals must not have more than seven entries.
     */
    private int[] sliceContents = new int[] { R.string.sport_hr1, R.string.sport_hr2, R.string.sport_hr3,
            R.string.sport_hr4, R.string.sport_hr5, R.string.sport_hr6, R.string.sport_hr7};
    /**
     * Upper heart-rate bound the zone ranges are computed from, the user's own maximum (220 minus
     * age) as the minutes were counted with, set in initData. For example, 190 * 0.5 gives 95, so
     * zone 0 reads "0~95".
     */
    private int maxHeart = 190;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_record);
        initView();
        initData();
    }

    private void initView() {
        BaseBar.initLeftBar32F7(this, R.string.history_recode,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        scroll = (ScrollView) findViewById(R.id.sport_scroll);
        scroll.smoothScrollTo(0, 0);
        mChart = (PieChart) findViewById(R.id.pie_chart);
        list = (NestableListView) findViewById(R.id.nestable_list);
        list.setEnabled(false);
    }

    private void initData() {
        mDb = DataBaseManager.getInstance(this);
        userId = UserManager.getInstance().getUser().getUserId();
        // This replaces the default 190 before the list rows below call getLevel, so every range
        // text uses the stored value.
        maxHeart = mDb.getUserMaxHeart(userId);
        String json = getIntent().getStringExtra("message");
        Gson gson = new Gson();
        SportMsgBean smb = gson.fromJson(json, SportMsgBean.class);
        // vals[i] holds the minutes spent in zone i. getPieData reads this field directly, so it
        // has to be set before that call.
        vals = smb.getDetailsArr();
        PieData mPieData = getPieData(7, smb.getSum());
        showChart(mChart, mPieData);

        adapter = new RecordDetailAdapter(this);
        // The header row goes in first so it sits above the zone rows.
        adapter.setData(new RecordDetailAdapter.Detail(getString(R.string.hr_interval), getString(R.string.time)));
        for (int i = 0; i < vals.length; i++) {
            int val = vals[i];
            // Zones with zero minutes get no row. For example, vals {0,12,30,0,0,0,0} gives the
            // header plus rows for zones 1 and 2 only.
            if (val == 0) {
                continue;
            }
            // The zone index goes to the adapter with the HTML label and the minutes text. For
            // example, a value of 12 becomes "12" followed by the minute string.
            adapter.setData(new RecordDetailAdapter.Detail(i, Html.fromHtml(getfromHtml(i)), val + getString(R.string.minute)));
        }
        list.setAdapter(adapter);
    }

    private PieData getPieData(int count, float range) {

        ArrayList<String> xValues = new ArrayList<String>();

        // All seven zone names are added as x labels, including zones with zero minutes, so label
        // positions match entry indexes.
        for (int sId : sliceContents) {
            String slice = getString(sId);
            xValues.add(slice);
        }

        ArrayList<Entry> yValues = new ArrayList<Entry>();

        for (int i = 0; i < vals.length; i++) {
            float val = vals[i];
            // The entry value is the minute count and the x index is the zone, so a zone with 0
            // minutes draws an empty slice.
            yValues.add(new Entry(val, i));
        }

        // create a dataset
        PieDataSet pieDataSet = new PieDataSet(yValues, "");
        pieDataSet.setSliceSpace(1f);
        // The seven colours run from purple to red in zone order, and colour i is applied to entry
        // i.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(Color.parseColor("#7444ed"));
        colors.add(Color.parseColor("#009aea"));
        colors.add(Color.parseColor("#00cddf"));
        colors.add(Color.parseColor("#4cd716"));
        colors.add(Color.parseColor("#f4b800"));
        colors.add(Color.parseColor("#ff7e00"));
        colors.add(Color.parseColor("#ff3222"));

        pieDataSet.setColors(colors);
        // A zero shift keeps a touched slice from sliding out of the ring.
        pieDataSet.setSelectionShift(0f);

        return new PieData(xValues, pieDataSet);
    }

    private void showChart(PieChart pieChart, PieData pieData) {
        pieChart.setHoleColorTransparent(true);

        pieChart.setHoleRadius(55f); // 半径
        pieChart.setTransparentCircleRadius(60f); // 半透明圈

        pieChart.setDescription(null);

        pieChart.setDrawCenterText(false); // 饼状图中间不显示文字
        pieChart.setDrawSliceText(false);

        pieChart.setUsePercentValues(false);// 不显示成百分比

        pieChart.setDrawHoleEnabled(true);
        pieChart.setRotationEnabled(false); // 禁止手动旋转
        // -90 is the same angle as 270, where the first slice starts.
        pieChart.setRotationAngle(-90); // 初始旋转角度

        pieChart.animateXY(1000, 3000); // 设置动画

        // No numbers are drawn on the slices; the minutes appear in the list instead.
        pieData.setDrawValues(false);
        pieChart.setData(pieData);

        Legend mLegend = pieChart.getLegend(); // 设置比例图
        mLegend.setEnabled(false);
    }

    private String getfromHtml(int index) {
        String slice = getString(sliceContents[index]);
        // The zone name is followed by its range in grey parentheses. For zone 2 with maxHeart 190
        // this is the name plus "(114~133)", from 190*0.6 and 190*0.7.
        return slice + "<font color=#999999>(" + getLevel(index) + ")</font>";
    }

    /**
     * Bounds are 50, 60, 70, 80 and 90 percent of maxHeart, truncated by the int cast, and
     * neighbouring zones share a bound. With 185, zone 0 reads "0~92" (92.5 truncated) and zone 1
     * reads "92~111". Any index outside 0 to 6 returns an empty string.
     */
    private String getLevel(int index) {
        String level = "";
        switch (index) {
        case 0:
            level = "0~" + ((int) (maxHeart * 0.5));
            break;
        case 1:
            level = ((int) (maxHeart * 0.5)) + "~" + ((int) (maxHeart * 0.6));
            break;
        case 2:
            level = ((int) (maxHeart * 0.6)) + "~" + ((int) (maxHeart * 0.7));
            break;
        case 3:
            level = ((int) (maxHeart * 0.7)) + "~" + ((int) (maxHeart * 0.8));
            break;
        case 4:
            level = ((int) (maxHeart * 0.8)) + "~" + ((int) (maxHeart * 0.9));
            break;
        case 5:
            level = ((int) (maxHeart * 0.9)) + "~" + maxHeart * 1;
            break;
        case 6:
            level = ">" + maxHeart * 1;
            break;
        default:
            break;
        }
        return level;
    }
}
