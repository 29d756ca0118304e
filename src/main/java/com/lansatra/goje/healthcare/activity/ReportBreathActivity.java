/*
 * Shows a breath-analysis score that arrives in the launching intent, and when the intent asks for
 * it, saves it to the local database and uploads it. It also lets the user share a screenshot of
 * the report. onCreate runs its steps in a fixed order because the save step reads the values the
 * data step fills in. Sharing dims the screen with an overlay view. The overlay is lit again when
 * the share popup is cancelled or dismissed while the helper reports no share, or in onResume once
 * the helper reports one.
 */
package com.lansatra.goje.healthcare.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.BreathInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.SharedHelper;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.MarkBar;

/**
 * 呼吸状态分析报告界面
 */
public class ReportBreathActivity extends BaseActivity{

	private static final String TAG = ReportBreathActivity.class.getSimpleName();

	/**
	 * Translucent overlay that starts hidden. backgroundDark and backgroundLight fade it in and
	 * out around the share popup.
	 */
	private View backAlpha;
	
	/**
	 * Created on the first share click with that click's screenshot path, then kept for later
	 * clicks and for the check in onResume.
	 */
	private SharedHelper helper;
	
	private Handler mHandler = new Handler();
	
	private MarkBar markBar;
	
	/** 测量分数*/
	int mark;
	/** 呼吸等级*/
	int level;
	
	/** 是否将测量结果保存至云端*/
	boolean cloud = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_breath);
		initBar();
		initView();
		// Must run after initView, because it writes into markBar, and before saveDB, which reads
		// mark, level and cloud.
		initData();
		saveDB();
	}
	
	private void initBar(){
		BaseBar.initLeftBar32F7(this, R.string.breath_report, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReportBreathActivity.this.finish();
			}
		});
	}

	private void initView() {
		markBar = (MarkBar) findViewById(R.id.markbar);
		backAlpha = findViewById(R.id.back_alpha);
		backAlpha.setVisibility(View.GONE);
	}
	
	/**
	 * 接收参数
	 */
	private void initData(){
		Intent intent = getIntent();
		// A missing extra leaves mark and level at 0 and cloud false, so nothing is saved or
		// uploaded.
		mark = intent.getIntExtra("mark", 0);
		level = intent.getIntExtra("level", 0);
		
		cloud = intent.getBooleanExtra("cloud", false);
		
		markBar.setMark(mark);
	}
	
	/**
	 * 将结果保存数据库
	 */
	private void saveDB(){
		// The local record and the upload happen together and only when the launcher set cloud to
		// true.
		if(cloud){
			BreathInfo breath = new BreathInfo(mUser.getUser().getUserId());
			breath.put("mark", mark);
			breath.put("level", level);
			mDb.addBreath(breath, true);
			
			// 将呼吸结果数据上传至云端
			send2Cloud();
		}
	}
	
	/**
	 * 点击分享
	 * @param v
	 */
	public void clickShare(View v){
		LogUtils.d(TAG, "clickShare","");
		// The screen is dimmed before the popup check. If helper.getShared() is already true, no
		// popup opens and the overlay stays dark until onResume lights it.
		backgroundDark(this);
		Bitmap bitmap = UtilsHelper.takeScreenshot(findViewById(R.id.report_content));
		String imagePath = UtilsHelper.saveBitmap("breath", bitmap);
		if(helper == null){
			helper = SharedHelper.obtainHelper(this, mHandler, imagePath);
		}
		if(!helper.getShared()){
			PopupWindow share = helper.obtainSharedWindow(new SharedHelper.OnCancleClickListener() {
				
				@Override
				public void cancle(PopupWindow window) {
					window.dismiss();
					backgroundLight(ReportBreathActivity.this);
					helper.resetShared();
				}
			});
			share.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// If a share is under way, the overlay is left dark here and onResume restores
					// it instead.
					if(!helper.getShared()){
						backgroundLight(ReportBreathActivity.this);
						helper.resetShared();
					}
				}
			});
			share.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}
	
	public void clickBack(View v){
		finish();
	}
	
	private void backgroundDark(Context context){
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context, R.anim.back_dark));
		backAlpha.setVisibility(View.VISIBLE);
	}
	
	private void backgroundLight(Context context){
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context, R.anim.back_light));
		backAlpha.setVisibility(View.GONE);
	}
	
	/**
	 * 上传数据至云端
	 */
	private void send2Cloud() {
		
		ACMsg acMsg = new ACMsg();
		acMsg.setName("hc_dataB");
		// The account id comes from the UserManager singleton, and the timestamp is the time of
		// upload.
		acMsg.put("account_id", UserManager.getInstance().getUser().getUserId());
		acMsg.put("extra", "create");
		
		acMsg.put("timestamp", System.currentTimeMillis());
		acMsg.put("level", level);
		acMsg.put("mark", mark);

		// Both callbacks only log. A failed upload leaves the local database record in place and
		// is not retried.
		ACHelper.sendToService(acMsg, new PayloadCallback<ACMsg>() {

			@Override
			public void success(ACMsg resp) {
				LogUtils.d(TAG, "sendToService", "success and respond "+ resp.get("respond"));
			}

			@Override
			public void error(ACException e) {
				LogUtils.e(TAG, "sendToService", "failure and "+ e.getMessage());
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Handles coming back from a share: the overlay is lit and the shared flag cleared, so the
		// next click can open the popup again.
		if(helper != null){
			if(helper.getShared()){
				backgroundLight(this);
				helper.resetShared();
			}
		}
	}
}
