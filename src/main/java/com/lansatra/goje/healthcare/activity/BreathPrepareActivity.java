/*
 * Shows a breath-training level picker over three images that drift across the screen. The four
 * public handlers taking a View map to levels 0 to 3. nextActivity checks the shared DeviceBin
 * link, turns on notifications, writes the HRV measure start packet, and opens
 * HrvMeasureTipActivity with the level and a breath flag. If the device is not linked, it only
 * shows a toast. The animations start in onResume and are cleared 500 ms after onPause.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

public class BreathPrepareActivity extends Activity {

	private ImageView image1,image2,image3;
	/**
	 * Used only to delay clearing the animations after onPause.
	 */
	private Handler mHandler = new Handler();
	
	private ConnectionManager mConnManager ;
    private DeviceBin deviceBin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_breath_prepare);
		
		initView();
		initManger();
	}
	
	private void initView(){
		BaseBar.initLeftBar(this, R.string.breath_train, -1, R.drawable.image_back_white, Color.argb(255, 70, 221, 222), mClick);
		image1 = (ImageView) findViewById(R.id.act_breath_image1);
		image2 = (ImageView) findViewById(R.id.act_breath_image2);
		image3 = (ImageView) findViewById(R.id.act_breath_image3);
		
		// Different alphas keep the three images visually distinct.
		image1.setAlpha(0.8f);
		image2.setAlpha(0.6f);
		image3.setAlpha(0.5f);
	}
	
	private void initManger(){
    	mConnManager = ConnectionManager.getInstance();
    	deviceBin = mConnManager.getDeviceBin();
    }

	/**
	 * Moves horizontally from -0.2 to 1.0 of the parent's width with no vertical change; in a 1000
	 * px wide parent the offset runs from -200 px to +1000 px. With RESTART and Integer.MAX_VALUE
	 * repeats, each cycle jumps back to the start, with no practical end.
	 */
	private TranslateAnimation getTranslateAnimation(long durationMillis,Interpolator interpolator) {
		TranslateAnimation ta = new TranslateAnimation(
		        TranslateAnimation.RELATIVE_TO_PARENT, -0.2f,
		        TranslateAnimation.RELATIVE_TO_PARENT,1.0f, 
		        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
		        TranslateAnimation.RELATIVE_TO_PARENT, 0f);
		ta.setInterpolator(interpolator);
        ta.setDuration(durationMillis);
        ta.setRepeatCount(Integer.MAX_VALUE);
        ta.setRepeatMode(Animation.RESTART);
		return ta;
	}
	
	private void startAnimation(){
		// Durations of 14000, 13800 and 15000 ms and different interpolators keep the three images
		// out of step.
		image1.startAnimation(getTranslateAnimation(14000, new AccelerateInterpolator()));
		image2.startAnimation(getTranslateAnimation(13800, new LinearInterpolator()));
		image3.startAnimation(getTranslateAnimation(15000, new AccelerateDecelerateInterpolator()));
	}
	
	private void cancelAnimation(){
		image1.clearAnimation();
		image2.clearAnimation();
		image3.clearAnimation();
	}
	
	private android.view.View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Levels run 0 (primary) to 3 (explosiveness) and are passed on unchanged as the "level"
	 * extra.
	 */
	public void primary(View view){
		nextActivity(0);
	}
	
	public void intermediate(View view){
		nextActivity(1);
	}
	
	public void senior(View view){
		nextActivity(2);
	}
	
	public void explosiveness(View view){
		nextActivity(3);
	}
	
	private void nextActivity(int level){
		// Without a link, nothing is written to the device and no screen opens.
		if (!deviceBin.isLink()) {
	        UtilsHelper.toastMessage(BreathPrepareActivity.this, R.string.bluetooth_disconnected);
		} else {
			// Notifications are turned on before the start packet is written, and both happen
			// before the tip screen opens.
			deviceBin.notification(true);//打开通知
	        deviceBin.write(DataPackage.getHrvMeasureStart());//发送开启测试
			Intent intent = new Intent(this, HrvMeasureTipActivity.class);
			intent.putExtra("level", level);
			intent.putExtra("breath", true);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onPause() {
		// Clearing the animations is delayed 500 ms; onResume drops a clear still pending, so the
		// new animations keep running.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancelAnimation();
			}
		}, 500);
		super.onPause();
	}

	@Override
	protected void onResume() {
		mHandler.removeCallbacksAndMessages(null);
		// Each call gives every image a fresh animation, replacing any one still attached.
		startAnimation();
		super.onResume();
	}

}
