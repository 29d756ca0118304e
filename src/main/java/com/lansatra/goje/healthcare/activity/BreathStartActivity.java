/*
 * Runs a timed breathing-training session driven by ECG packets from a connected device. The
 * intent's level picks the inhale and exhale durations, the session length and the native breath
 * mode. The receiver listener passes raw bytes to DataParse, which posts messages to parseHandler.
 * Each ECG packet is fed byte by byte into EcgNative, which updates heart rate, the progress bar
 * and the inhale/exhale phase, and a packet also starts a 100 ms session countdown if none is
 * running. A separate 10 ms timer counts down the current phase and restarts on each phase change;
 * when session time runs out the device is told to stop and, a second later, the native quality
 * score goes to the report screen.
 */
package com.lansatra.goje.healthcare.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bltech.mobile.utils.EcgNative;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.DataParse;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.receiver.SimpleReceiverListener;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.view.ImageProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BreathStartActivity extends BaseReceiverActivity{
	
	protected static final String TAG = BreathStartActivity.class.getSimpleName();
	private ImageProgressBar bar;
	private TextView sumTimeTV, breathingTimeTV, hrTV, breathTV;
	private ImageView heartImage, back;
	
	static {
		// Loads the native library behind EcgNative when the class is first used; failures are
		// only logged, so a missing library shows up later as an error from the first native call.
		try {
			System.loadLibrary("ecgalgo");
		} catch (Exception e) {
			Log.e("test", "error");
		} catch (Throwable e) {
			Log.e("test", "err");
		}
	}
	
	/**
	 * Title strings indexed by level 0 to 3, in the same order as the cases in setBreath.
	 */
	private int [] levelId = new int[]{
		R.string.primary, R.string.intermediate,
		R.string.senior, R.string.explosiveness	
	};
	
	/**
	 * Background images per level, indexed directly with the intent's level in initData.
	 */
	private int [] backIds = new int[]{
		R.drawable.breath_start_back1, R.drawable.breath_start_back2,
		R.drawable.breath_start_back3, R.drawable.breath_start_back4	
	};
	
	/**
	 * Level index from the intent extra, -1 when the extra is absent.
	 */
	private int level;
	/**
	 * Index 0 holds the inhale duration and index 1 the exhale duration, both in ms.
	 */
	private long[] breathTime; //呼吸时间
	/**
	 * Counted down in 100 ms steps by the session timer and shown as mm:ss.
	 */
	private long sumTime;//总时间
	/**
	 * Remaining time of the current phase in ms, reloaded from breathTime on each phase change and
	 * counted down in 10 ms steps.
	 */
	private long haleTime;
	private Timer sumTimer, haleTimer;
	/**
	 * Filled by EcgNative.breath_data_input: index 0 is shown as heart rate, index 1 drives the
	 * progress bar, index 2 is the phase flag.
	 */
	private int[] breathData = new int[3];
	/**
	 * Phase values compared with breathData[2]; any value other than inhale is treated as exhale.
	 */
	final int inhale =1, exhale = 0;
	
	/**
	 * Lets only one session timer be started; onPause clears it so the next packet can start a new
	 * one.
	 */
	private boolean isRun = false;
	private DeviceBin deviceBin;
	private ConnectionManager mConnManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_breath_start);
		// initView must come first because setBreath writes to the text views, and initData must
		// precede initBar because the title reads level.
		initView();
		initData();
		initBar();
		initManger();
	}

	private void initBar(){
		BaseBar.initLeftBar(this, getBarTitle(), Color.argb(255, 247, 247, 247),
				R.drawable.image_cancel, Color.argb(0, 15, 20, 32), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
	
	private void initView(){
		bar = (ImageProgressBar) findViewById(R.id.image_bar);
		sumTimeTV = (TextView) findViewById(R.id.act_breath_start_sumtime);
		breathingTimeTV = (TextView) findViewById(R.id.act_breath_start_breathing_time);
		hrTV = (TextView) findViewById(R.id.act_breath_start_heart);
		breathTV = (TextView) findViewById(R.id.act_breath_start_breathing);
		heartImage = (ImageView) findViewById(R.id.act_breath_start_heart_image);
		back = (ImageView) findViewById(R.id.act_breath_start_back);
		
		bar.setMax(100);
	}
	
	private void initData(){
		level = getIntent().getIntExtra("level", -1);
		breathTime = setBreath(level);
		back.setImageResource(backIds[level]);
	}
	
	private void initManger(){
		mConnManager = ConnectionManager.getInstance();
		deviceBin = mConnManager.getDeviceBin();
	}
	
	private void startBreath(){
		if(!isRun){
			sumTimer = new Timer();
			// First tick after 10 ms, then every 100 ms; each tick takes 100 ms off sumTime.
			sumTimer.schedule(getTimerTask(), 10,100);
			isRun = true;
		}
	}
	
	private void startHaleTimer(){
		// Cancels any running phase timer first so two countdowns never decrement haleTime
		// together.
		if(haleTimer != null){
			haleTimer.cancel();
			haleTimer = null;
		}
		haleTimer = new Timer();
		// Period of 10 ms matches the 10 ms step taken in getHaleTimerTask.
		haleTimer.schedule(getHaleTimerTask(), 0, 10);
	}
	
	private void stopHaleTimer(){
		if(haleTimer != null)
			haleTimer.cancel();
	}
	
	/**
	 * 设置吸气，呼气时间和
	 */
	private long[] setBreath(int level){
		// Default session is 180000 ms (3 minutes); level 3 sets 1 minute, and any other level
		// leaves both durations at 0 and skips breath_init.
		sumTime = 60*3  * 1000;
		long[] data = new long[2];
		switch (level) {
		case 0: //普通
			data[0] = 2500; //吸气
			data[1] = 3500; //呼气
			// The native breath mode is the level plus one, so levels 0 to 3 map to modes 1 to 4.
			EcgNative.breath_init(1);
			break;
		case 1: //中级
			data[0] = 3000;    //吸气
			data[1] = 5000;    //呼气
			EcgNative.breath_init(2);
			break;
		case 2: //高级
			data[0] = 4000;    //吸气
			data[1] = 6000;    //呼气
			EcgNative.breath_init(3);
			break;
		case 3: //爆发力
			data[0] = 4500;    //吸气
			data[1] = 1000;    //呼气
			EcgNative.breath_init(4);
			sumTime = 1*60*1000;
			break;
		default:
			break;
		}
		EcgNative.EcgIni(50);
		sumTimeTV.setText(getTime(sumTime));
		breathTV.setText(R.string.inhale);
		// Shows the inhale duration as the first phase; at level 0, 2500 ms is shown as "02.5".
		breathingTimeTV.setText(getMilliTime(data[0]));
		return data;
	}
	
	private String getBarTitle(){
		return getString(R.string.breath_train) + "-" + getString(levelId[level]);
	}
	
	/**
	 * Formats a millisecond count as minutes and seconds through a Date; for example 180000 gives
	 * "03:00".
	 */
	private String getTime(long time){
		SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.CHINA);
		return format.format(new Date(time));
	}
	
	private String getMilliTime(long time){
		SimpleDateFormat format = new SimpleDateFormat("ss.S", Locale.CHINA);
		String mill = format.format(new Date(time));
		// "ss.S" gives seconds and milliseconds, and the substring keeps one digit after the dot:
		// 2500 becomes "02.500", then "02.5".
		return mill.substring(0,mill.lastIndexOf(".") + 2);
	}
	
	/**
	 * 获取呼吸时间
	 */
	private long getHaleTime(int hale){
		return hale == inhale ? breathTime[0] : breathTime[1];
	}
	
	private long getSingleBreath(){
		// Length of one full breath cycle; 6000 ms at level 0.
		return breathTime[0] + breathTime[1];
	}
	
	
	private TimerTask getTimerTask(){
		return new TimerTask() {
			
			@Override
			public void run() {
				if(sumTime > 0){
					sumTime -= 100;
					
					counts++;
					// counts times 100 is the elapsed session time in ms, so the quality is read
					// once per full cycle, every 60 ticks at level 0; the value is only logged.
					if(( (counts*100) % getSingleBreath() ) == 0){
						int mark = EcgNative.get_breath_quality();
						LogUtils.d(TAG, "TimerTask", "" + mark);
					}
					
					// sumTime changes on the timer thread, but the text view must be updated on
					// the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							sumTimeTV.setText(getTime(sumTime));
						}
					});
				}else{
					// runFinish cancels this timer, which stops further ticks.
					runFinish();
				}
			}
		};
	}
	
	private TimerTask getHaleTimerTask(){
		return new TimerTask() {
			
			@Override
			public void run() {
				// The countdown stops at 0, but the timer keeps ticking until it is cancelled or
				// replaced.
				if(haleTime > 0)
				{
					haleTime -= 10;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							breathingTimeTV.setText(getMilliTime(haleTime));
						}
					});
					
				}
			}
		};
	}
	
	private void runFinish(){
		if(sumTimer != null){
			sumTimer.cancel();
		}
		
		stopHaleTimer();
		// The stop command is sent before isFinished is set; afterwards onPause and onResume send
		// no commands.
		deviceBin.write(DataPackage.getHrvMeasureStop());
		isFinished = true;
		
		// Waits one second on the main thread before reading the final quality score.
		parseHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				start2Report(EcgNative.get_breath_quality());
			}
		}, 1000);	
	}
	
	private void start2Report(int mark){
		LogUtils.d(TAG, "start2Report", "mark = " + mark);
		Intent intent = new Intent(this, ReportBreathActivity.class);
		intent.putExtra("mark", mark);
		intent.putExtra("level", level);
		// The report screen receives the score, the level and a cloud flag set to true; finish
		// removes this screen from the back stack.
		intent.putExtra("cloud", true);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onPause() {
		
		// Leaving the screen cancels the session timer and stops the device; onResume starts the
		// device again and its next packet restarts the timer with the time left.
		if(sumTimer != null)
			sumTimer.cancel();
		isRun = false;
		if(!isFinished)
			deviceBin.write(DataPackage.getHrvMeasureStop());
		
		super.onPause();
	}

	@Override
	protected void onResume() {		
		// Resends the start command only once a session timer exists and the session has not
		// finished.
		if(sumTimer != null && !isFinished)
			deviceBin.write(DataPackage.getHrvMeasureStart());
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Only the phase timer is cancelled here; onPause has already cancelled the session timer.
		stopHaleTimer();
		super.onDestroy();
	}
	
	
	private boolean isFinished = false;
	/**
	 * Counts 100 ms ticks across the screen's lifetime and is not reset when the timer restarts.
	 */
	private int counts = 0;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may update
	 * views.
	 */
	private Handler parseHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Bundle bundle = msg.getData();
			switch (msg.what) {
			// Message 252 marks an ECG interrupt: the phase countdown is paused and halePause is
			// set.
			case 252:
				LogUtils.w(TAG, "handleMessage", "ecg interrupt");
				stopHaleTimer();
				halePause = true;
				break;
			case 254://接收到的ecg数据
				byte[] data = bundle.getByteArray("hr-ad");
				accessBreath(data);
				// startBreath does nothing while a session timer is already running.
				startBreath(); 				
				// halePause is not cleared here, so once set, every later packet restarts the
				// phase timer from the current haleTime.
				if (halePause) {
					startHaleTimer();
				}
				break;
			default:
				break;
			}
		}	
	};
	
	@Override
	protected GattBroadcastReceiver.ReceiverListener getReceiverListener() {
		return new SimpleReceiverListener(){

			@Override
			protected void dataParse(byte[] data) {
				// Raw notification bytes go to DataParse, which posts the decoded messages to
				// parseHandler.
				DataParse.parse(parseHandler, data);	
			}
		};
	}
	
	/**
	 * Starts at 0, the exhale value, so the first inhale reported starts the phase countdown.
	 */
	private int lastHale = 0;
	private boolean halePause = false; //是否暂停，如果有断开说明已经暂定，处于暂停状态中
	
	private void accessBreath(byte[] data){
		for(int i = 0; i < data.length; i++){
			// Each byte is passed to the native code on its own, and the views are refreshed after
			// every byte.
			int number = EcgNative.breath_data_input(data[i], breathData);
			
			if(number > 0) {
				LogUtils.i(TAG, "accessBreath", "" + number);
			}				
			bar.setProgress(breathData[1]);
			
			// Heart rate is shown only when positive; otherwise the last value stays on screen.
			if(breathData[0] > 0 )
				hrTV.setText("" + breathData[0]);
			
			int hale = breathData[2];
			
			synchronized (this) {
				if(hale != lastHale){
					LogUtils.d(TAG, "accessBreath", "start hale timer | lastHale = " + lastHale + ", hale " + hale);
					lastHale = hale;
					// On a phase change, haleTime is reloaded with the full phase length; for
					// example, switching to exhale at level 1 sets 5000 ms.
					haleTime = getHaleTime(hale);
					startHaleTimer();	
				}
			}
			
			if(breathData[2] == inhale) {
				breathTV.setText(R.string.inhale);
			} else {
				breathTV.setText(R.string.exhale);
			}
			
		}
		
	}
	
}
