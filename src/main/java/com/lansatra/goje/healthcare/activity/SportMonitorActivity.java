/*
 * Runs a sport-monitoring screen that talks to a linked device and a cloud service. On resume it
 * either asks the user to connect or, 500 ms later, requests the history length. The device's
 * replies go through DataParse into parseHandler. History records are cached, written to the
 * database by SqlAsyncTask, and one summary per cached day is then sent through send2AC. After
 * that, a Timer requests live data every second; the replies refresh the chart and text and are
 * saved one by one. A swipe-to-end button widens with the finger; a long enough swipe plays an
 * expand-and-fade animation and then asks whether to upload today's summary and close.
 */
package com.lansatra.goje.healthcare.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.google.gson.Gson;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.DataParse;
import com.lansatra.goje.healthcare.data.SportInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.json.SportMsgBean;
import com.lansatra.goje.healthcare.json.StCaBean;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.receiver.SimpleReceiverListener;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.Tools;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.RainbowChart;
import com.lansatra.goje.healthcare.view.RoundProgressBar;
import com.lansatra.goje.healthcare.view.dialog.Builder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * 运动监护页面
 * </p>
 */
public class SportMonitorActivity extends BaseReceiverActivity {

    protected static final String TAG = SportMonitorActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in connDialog; onActivityResult only resyncs
     * when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CONN = 10;

    /**
     * Message codes handled by mHandler; they are separate from the numeric codes that
     * parseHandler switches on.
     */
    private static final int what_test = 11;
    private static final int what_progress = 10;
    private static final int what_width = 12;
    private static final int what_animation = 13;

    /**
     * Receives each live heart rate; its maximum is set from the user's stored maximum in
     * initManager.
     */
    private RainbowChart chart;

    private TextView heartRate;

    private TextView time;

    private TextView steps;

    private TextView mileage;

    private TextView calorie;

    /**
     * Finger x at ACTION_DOWN, the origin for every move offset in the same press.
     */
    private float start;

    /**
     * Laid-out width of the end button, measured by the what_width loop; the button returns to it
     * after a short swipe or a cancelled end dialog.
     */
    private int width;

    /**
     * Width the button is being dragged to; ACTION_UP compares it against the screen threshold.
     */
    private int widthS;

    private ImageButton endBtn;

    private ImageView imageAnima;

    private TextView endText;

    private DeviceBin deviceBin;

    /**
     * Set each time live polling starts; refreshUI subtracts it to show elapsed time.
     */
    private long startTime;

    // 实时数据Timer
    Timer timer;

    /**
     * Stays 0 until what_width has measured the button; it is the upper clamp for the drag width.
     */
    private int screenWidth;

    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_monitor);
        // initView must run first, since initManager calls chart.setMaxHR on the chart that
        // initView looks up.
        initView();
        initManager();
    }

    private void initView() {
        BaseBar.initLeftBar32F7(this, R.string.sport_monitor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        chart = (RainbowChart) findViewById(R.id.rainbow_chart);
        heartRate = (TextView) findViewById(R.id.heart_rate);
        time = (TextView) findViewById(R.id.time);
        steps = (TextView) findViewById(R.id.steps);
        mileage = (TextView) findViewById(R.id.mileage);
        calorie = (TextView) findViewById(R.id.calorie);

        endBtn = (ImageButton) findViewById(R.id.endBtn);
        imageAnima = (ImageView) findViewById(R.id.image_animation);
        endText = (TextView) findViewById(R.id.endText);

        endBtn.setOnTouchListener(touch);
        // Starts the width poll; swiping works properly only once width and screenWidth are both
        // set.
        mHandler.sendEmptyMessage(what_width);
    }

    private void initManager() {
        // Shared connection object; init checks its link state and send2Device writes through it.
        deviceBin = ConnectionManager.getInstance().getDeviceBin();
        userId = UserManager.getInstance().getUser().getUserId();
        chart.setMaxHR(mDb.getUserMaxHeart(userId));
    }

    @Override
    protected void onResume() {
        // init runs on every resume, so coming back re-hides the end controls and restarts the
        // sync; onPause stops the timer, so polling only runs while the screen is in front.
        init();
        super.onResume();
    }

    @Override
    protected void onPause() {
        realTimeStop();
        super.onPause();
    }

    /**
     * 初始化函数
     */
    private void init() {
        endBtn.setVisibility(View.GONE);
        imageAnima.setVisibility(View.GONE);
        endText.setVisibility(View.GONE);
        // No link opens the connect prompt; a link starts the history handshake directly.
        if (!deviceBin.isLink()) {
            connDialog();
        } else {
            syncHistory();
        }
    }

    private void syncHistory() {
        // Requests the history length after 500 ms; the reply arrives as the 248 case, which calls
        // syncData.
        parseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = DataPackage.getHistoryLength();
                send2Device(data);
            }
        }, 500L);
    }

    /**
     * Writes are dropped without notice when there is no link. notification(true) is called before
     * every write. This also runs on the Timer thread for live requests.
     */
    void send2Device(byte[] data) {
        if (deviceBin != null && deviceBin.isLink()) {
            deviceBin.notification(true);
            deviceBin.write(data);
        }
    }

    @Override
    protected GattBroadcastReceiver.ReceiverListener getReceiverListener() {
        return new SimpleReceiverListener() {
            @Override
            protected void dataParse(byte[] data) {
                // Hands the bytes and parseHandler to DataParse.parse; parseHandler's switch then
                // reacts to the what codes and Bundle keys it receives.
                DataParse.parse(parseHandler, data);
                LogUtils.d(TAG, "dataParse", "" + UtilsHelper.byteArr2HexString(data));
            }
        };
    }

    /**
     * History heart-rate records gathered during one sync; SqlAsyncTask writes them with
     * addSportList.
     */
    private ArrayList<SportInfo> cache;
    /**
     * One JSON steps/calorie string per day; a later record for the same day replaces the earlier
     * string.
     */
    private HashMap<Calendar, String> cacheStep;

    /**
     * Created with no Looper argument, so it handles messages on the thread that built the
     * activity. Its cases drive the whole sync: length, then history records, then end, then live
     * polling.
     */
    private Handler parseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            switch (msg.what) {
                // Each live sample updates the screen and is stored with steps and calorie 0, even
                // though the displayed steps come from the message.
                case 240: // 实时心率和步数
                    int real_hr = b.getInt("hr");
                    long real_steps = b.getLong("steps");
                    refreshUI(real_hr, real_steps);
                    Log.d("monitor", "real_hr --> " + real_hr);
                    SportInfo sport = new SportInfo(userId);
                    sport.put("time", UtilsHelper.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
                    sport.put("sport_heart", real_hr);
                    sport.put("steps", 0);
                    sport.put("calorie", 0);
                    saveSport(sport);
                    break;
                case 248: // 历史数据长度
                    // A missing key gives 0, which makes syncData skip the history transfer.
                    int dataL = b.getInt("length", 0);
                    syncData(dataL);
                    break;
                case 251: // 历史时间和心率
                    String time = b.getString("time");
                    int hr = b.getInt("hr");
                    LogUtils.d(TAG, "handleMessage", "time = " + time + " hr = " + hr);
                    // Every history record, of either kind, adds one toward the ring, whose max is
                    // dataL; for example, 20 records with dataL 40 show half.
                    currentSize++;
                    mHandler.sendEmptyMessage(what_progress);
                    SportInfo sportInfo = new SportInfo(userId);
                    sportInfo.put("time", time);
                    sportInfo.put("sport_heart", hr);
                    sportInfo.put("steps", 0);
                    sportInfo.put("calorie", 0);
                    cache.add(sportInfo);
                    // The month from decompose is reduced by 1 because Calendar months start at 0;
                    // a record in month 3 becomes Calendar month 2. The day is kept so that the
                    // next 250 record's totals are filed under it.
                    int[] t = Tools.decompose(time);
                    cacheDay = new GregorianCalendar(t[0], t[1] - 1, t[2]);
                    break;
                case 250: // 历史步数和卡路里
                    int steps = b.getInt("steps");
                    int calorie = b.getInt("calorie");
                    LogUtils.d(TAG, "handleMessage", "steps = " + steps + " calorie = " + calorie);
                    currentSize++;
                    mHandler.sendEmptyMessage(what_progress);
                    Gson gson = new Gson();
                    String str = gson.toJson(new StCaBean(steps, calorie));
                    cacheStep.put(cacheDay, str);
                    break;
                case 249: // 历史数据同步结束
                    boolean over = b.getBoolean("over");
                    // The database write runs in the background while the dialog closes and live
                    // polling starts at once; uploads wait for the write, in onPostExecute.
                    SqlAsyncTask task = new SqlAsyncTask();
                    task.execute();
                    builder.dismiss();
                    realTimeData();
                    break;
            }
        }
    };

    private Calendar cacheDay;

    /**
     * New lists and a zero count are taken on every sync so that earlier entries are not written
     * or counted again. A length of 0 skips the history request and the dialog and starts
     * real-time polling at once.
     */
    void syncData(int dataL) {
        cache = new ArrayList<>();
        cacheStep = new HashMap<>();
        currentSize = 0;
        if (dataL == 0) {
            realTimeData();
        } else {
            // Asks the device for the history records themselves; each one comes back as a 251 or
            // 250 case.
            byte[] getHisData = DataPackage.getHistory();
            send2Device(getHisData);
            // This must be set before progressDialog(), which takes the ring's max from dataL.
            this.dataL = dataL;
            progressDialog();
            // Draws the ring at the freshly reset count of 0.
            mHandler.sendEmptyMessage(what_progress);
        }
    }

    /**
     * Writes the cached history off the main thread. onPostExecute then runs on the main thread
     * after the write, so the per-day sums read by requestAC include the new rows.
     */
    class SqlAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mDb.addSportList(cache);
            mDb.updateSportStep(userId, cacheStep);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Set<Calendar> daySet = cacheStep.keySet();
            Iterator<Calendar> iterator = daySet.iterator();
            while (iterator.hasNext()) {
                Calendar ca = iterator.next();
                // One upload per day key in cacheStep; days that had heart records but no step
                // record are not sent from here.
                ACMsg req = requestAC(userId, ca);
                send2AC(req);
            }
        }
    }


    /**
     * Progress dialog parts, created once in progressDialog and reused by later syncs.
     */
    Builder builder;
    RoundProgressBar progress;
    TextView pText;


    void progressDialog() {
        // The view is inflated only on the first call; later calls just reset the max and show the
        // same dialog again.
        if (builder == null) {
            builder = new Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
            progress = (RoundProgressBar) view.findViewById(R.id.progress);
            pText = (TextView) view.findViewById(R.id.progressText);
            pText.setText("正在同步设备数据");
            builder.setView(view).setCanceledOnTouchOutside(false);
        }
        progress.setMax(dataL);

        builder.show();
    }

    /**
     * Count of history records received, shared by parseHandler and mHandler and reset by
     * syncData.
     */
    private int currentSize = 0;
    /**
     * Ring maximum; it is 100 until a sync stores the reported history length.
     */
    private int dataL = 100;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case what_progress:
                    if (progress != null) {
                        progress.setProgress(currentSize);
                    }
                    break;
                case what_test:
                    // Re-posts every 500 ms while the count is at most 100; starting from 0 it
                    // stops after 101 ticks, at 101.
                    if (progress != null && currentSize <= 100) {
                        currentSize++;
                        progress.setProgress(currentSize);
                        mHandler.sendEmptyMessageDelayed(what_test, 500L);
                    }
                    break;
                // The button reports width 0 until it has been laid out, so this message re-posts
                // itself every 100 ms until a real width is measured. The screen width is read only
                // after that, and the swipe logic depends on both values.
                case what_width:
                    width = endBtn.getWidth();
                    if (width == 0) {
                        mHandler.sendEmptyMessageDelayed(what_width, 100L);
                    } else {
                        screenWidth = getResources().getDisplayMetrics().widthPixels;
                    }
                    break;
                // Hides the button and text and shows the overlay image; when the animation ends,
                // the end dialog opens.
                case what_animation:
                    endBtn.setVisibility(View.GONE);
                    endText.setVisibility(View.GONE);
                    imageAnima.setVisibility(View.VISIBLE);
                    startAnimation();
                    break;
            }
        }
    };

    /**
     * Shows the progress dialog with max 100 and lets the what_test loop fill it; it does nothing
     * when is is false.
     */
    void testProgress(boolean is) {
        if (is) {
            progressDialog();
            progress.setMax(100);
            mHandler.sendEmptyMessage(what_test);
        }
    }

    /**
     * 实时获取心率和步数
     */
    void realTimeData() {
        // Restarting resets elapsed time. realTimeStop before creating a new Timer keeps only one
        // poller alive; the first request goes out at once, then one every 1000 ms.
        startTime = System.currentTimeMillis();
        endBtnShow();
        realTimeStop();
        timer = new Timer();
        timer.schedule(getTimerTask(), 0, 1000);
    }

    /**
     * 显示结束按钮
     */
    void endBtnShow() {
        endBtn.setVisibility(View.VISIBLE);
        endText.setVisibility(View.VISIBLE);
    }

    /**
     * A fresh task is built per Timer because a java.util.TimerTask can be scheduled only once.
     */
    TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                byte[] data = DataPackage.getRealTime();
                send2Device(data);
            }
        };
    }

    /**
     * 停止实时计时器
     */
    void realTimeStop() {
        // Cleared after cancel, so repeated calls from onPause or realTimeData do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 刷新UI
     * 
     * @param real_hr 实时心率
     * @param real_steps 实时步数
     */
    void refreshUI(int real_hr, long real_steps) {
        // Appends the sample to the chart and redraws it.
        chart.addHeartRate(real_hr);
        chart.invalidate();
        // 心跳
        heartRate.setText(String.valueOf(real_hr));
        // 步数
        steps.setText(String.valueOf(real_steps));
        // 运动时间
        long t = System.currentTimeMillis() - startTime;
        time.setText(Tools.getHHmmss(t));
    }

    /**
     * 设备未连接提示对话框
     */
    private void connDialog() {
        // A local builder, separate from the progress dialog's field.
        final Builder builder = new Builder(this);
        TextView tv = new TextView(this);
        tv.setText(R.string.bluetooth_not_connected);
        tv.setTextColor(Color.argb(0xff, 50, 50, 50));
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 20, 0, 20);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(param);
        builder.setView(tv);
        builder.setCanceledOnTouchOutside(false);
        // Cancel closes the screen. Connect opens BleConnActivity, and its result comes back
        // through onActivityResult.
        builder.setOnNegativiClick(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                finish();
            }
        }).setOnPositiveClick(R.string.bluetooth_connect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                Intent intent = new Intent(SportMonitorActivity.this, BleConnActivity.class);
                startActivityForResult(intent, REQUEST_CONN);
            }
        });
        builder.show();
    }

    /**
     * 用户结束运动
     */
    private void endMonitor() {
        // Reached only from the end of the swipe animation.
        endDialog();
    }

    /**
     * 结束提示对话框
     */
    private void endDialog() {
        final Builder builder = new Builder(this);
        TextView tv = new TextView(this);
        tv.setText("结束");
        tv.setTextColor(Color.argb(0xff, 50, 50, 50));
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 20, 0, 20);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(param);
        builder.setView(tv);
        builder.setCanceledOnTouchOutside(false);
        builder.setOnNegativiClick(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                // Cancel undoes the swipe: it shows the controls that what_animation hid and
                // restores the button's width and normal image.
                endBtnShow();
                ViewGroup.LayoutParams param = endBtn.getLayoutParams();
                param.width = width;
                endBtn.setLayoutParams(param);
                endBtn.setImageResource(R.drawable.end_btn);
            }
        }).setOnPositiveClick(R.string.ensure, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                // Rebuilding from year, month and day drops the time of day, so the timestamp sent
                // is today's midnight in the default time zone.
                Calendar ca = Calendar.getInstance();
                int year = ca.get(Calendar.YEAR);
                int month = ca.get(Calendar.MONTH);
                int day = ca.get(Calendar.DAY_OF_MONTH);
                ACMsg req = requestAC(userId, new GregorianCalendar(year, month, day));
                send2AC(req);
                // The screen closes without waiting for the upload callback, which only logs.
                finish();
            }
        });
        builder.show();
    }

    /**
     * 动画效果
     */
    private void startAnimation() {
        System.out.println("start animation");
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator());
        // Grows the image up to 100 times around its centre while fading it out over 500 ms;
        // fillAfter holds the end state until the listener hides the view.
        ScaleAnimation scale = new ScaleAnimation(1, 100, 1, 100, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        scale.setFillAfter(true);

        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageAnima.setVisibility(View.GONE);
                endMonitor();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageAnima.startAnimation(animationSet);
    }

    /**
     * 结束按钮动作
     */
    private View.OnTouchListener touch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            ViewGroup.LayoutParams param = endBtn.getLayoutParams();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // widthS restarts from the resting width on each press.
                    start = event.getX();
                    widthS = width;
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing past 70% of the screen width counts as a completed swipe; e.g. on
                    // a 1080 pixel screen widthS must exceed 756. widthS starts at the button's
                    // width on each press, so it is compared as it was after this press's moves.
                    if (widthS > screenWidth * 0.7F) {
                        param.width = screenWidth;
                        endBtn.setLayoutParams(param);
                        endBtn.setImageResource(R.drawable.end_pre_btn);
                        mHandler.sendEmptyMessage(what_animation);
                    } else {
                        param.width = width;
                        endBtn.setLayoutParams(param);
                        endBtn.setImageResource(R.drawable.end_btn);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float offx = x - start;
                    // A move less than 8 px to the right of the press point, or any move to the
                    // left, is not consumed and leaves widthS as it was.
                    if (offx < 8)
                        return false;
                    // Width follows the finger, capped at the screen; with width 200 on a 1080 px
                    // screen, an offset of 300 gives 500 and an offset of 1000 gives 1080.
                    widthS = (int) (width + offx > screenWidth ? screenWidth : width + offx);
                    widthS = widthS < width ? width : widthS;
                    param.width = widthS;
                    endBtn.setLayoutParams(param);
                    endBtn.setImageResource(R.drawable.end_pre_btn);
                    break;
            }
            return true;
        }
    };

    /**
     * 保存实时数据到数据库
     *
     * @param sport 实时运动数据
     */
    void saveSport(SportInfo sport) {
        // Called from parseHandler, so each live sample is written on that handler's thread.
        mDb.addSport(sport);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful connection starts the history handshake again.
        if (requestCode == REQUEST_CONN && resultCode == RESULT_OK) {
            LogUtils.d(TAG, "onActivityResult", "message from conn activity");
            syncHistory();
        }
    }

    /**
     * 新建AC的请求
     */
    ACMsg requestAC(long userId, Calendar ca) {
        // The upload names its service "hc_dataS" and sends the day's midnight timestamp, a JSON
        // heart-rate summary and the stored step and calorie sums for that day.
        ACMsg acMsg = new ACMsg();
        acMsg.setName("hc_dataS");
        acMsg.put("extra", "replace");
        acMsg.put("account_id", userId);
        acMsg.put("timestamp", ca.getTimeInMillis());
        acMsg.put("message", messageFromJson(userId, ca));
        acMsg.put("steps", mDb.getSumStep(userId, ca));
        acMsg.put("calorie", mDb.getSumCalorie(userId, ca));
        return acMsg;
    }

    String messageFromJson(long userId, Calendar ca) {
        Gson gson = new Gson();
        SportMsgBean smb = new SportMsgBean();
        // details holds the map's values in its iteration order, and sum is their total; for
        // example, values 3, 5 and 2 give sum 10.
        Map<String, Integer> map = mDb.querySportHeartMinute(userId, ca, mDb.getUserMaxHeart(userId));
        ArrayList<Integer> d = new ArrayList<>(map.values());
        smb.setDetails(d);
        smb.setSum(Tools.getArrSum(d));
        return gson.toJson(smb);
    }

    /**
     * 发送给AC
     * 
     * @param req AC请求
     */
    void send2AC(ACMsg req) {
        // Asynchronous; both outcomes are only logged, and nothing is retried or reported to the
        // user.
        ACHelper.sendToService(req, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg resp) {
                LogUtils.d(TAG, "sendToService", "success and respond " + String.valueOf((Object) resp.get("respond")));
            }

            @Override
            public void error(ACException e) {
                LogUtils.e(TAG, "sendToService", "failure and " + e.getMessage());
            }
        });
    }
}
