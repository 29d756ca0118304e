/*
 * Runs a live ECG measurement. Device data broadcasts reach the receiver listener, and DataParse
 * turns them into messages on parseHandler. Message code 254 carries raw samples: they are
 * appended to a per-run file, decoded, and fed one by one to the native EcgNative algorithm. Each
 * time the algorithm completes a window, it updates the heart-rate labels and redraws the
 * waveform. Code 252 shows a fall-off warning and pauses the countdown. When the countdown
 * finishes, a stop command goes to the device, and the run is either recorded and opened as a
 * report after three seconds or deleted if the file check fails. Confirming the exit dialog
 * discards the run. The file stream opens in onCreate and closes in onDestroy.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bltech.mobile.utils.EcgNative;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.DataParse;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.utils.WindowTools;
import com.lansatra.goje.healthcare.view.CountDownView;
import com.lansatra.goje.healthcare.view.EcgDescribeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 显示心电图测量界面
 */
public class ShowECGActivity extends BaseReceiverActivity {

	private static final String TAG = ShowECGActivity.class.getSimpleName();

	private TextView realHR, minHR, maxHR;
	private CountDownView mCountDownView;
	private EcgDescribeView ecgView;

	private View backAlpha;

	private ConnectionManager mConnManager;
	private DeviceBin deviceBin;

	/**
	 * Named from the user's openId and the start time in milliseconds, so each run writes to its
	 * own file.
	 */
	private File mFile;
	/**
	 * Stays null if opening failed, and then every write step is skipped.
	 */
	private FileOutputStream fos;

	/**
	 * Holds only the delayed save-and-report task, so exit can cancel it with
	 * removeCallbacksAndMessages.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Receives DataParse results on the main thread, since it is created during field
	 * initialisation.
	 */
	private Handler parseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 254:
				// The first data packet starts the countdown, and later packets restart it only
				// after a pause. A new packet also closes any open fall-off warning.
				if (!mCountDownView.isRunning()) {
					mCountDownView.start();
				}
				if (warnDialog != null) {
					warnDialog.dismiss();
				}
				byte[] acty = bundle.getByteArray("hr-ad");
			
				// 存储并显示HR
				accessEcgData(acty);

				break;
			case 252:
				LogUtils.w(TAG, "handleMessage","心电中断");
				warnDialog();
				// The countdown stays paused until the next 254 packet restarts it.
				mCountDownView.pause();
				break;
			}
		};
	};

	private Dialog warnDialog, exitDialog;

	/**
	 * 80 is shown until the algorithm gives an in-range rate. min starts at 255 and max at 0, so
	 * the first accepted rate replaces both.
	 */
	private short mHeartRate = 80;
	private short minHeartRate = 255, maxHeartRate = 0;
	
	/**
	 * EcgProcessData fills ecgData with a waveform window and heartBeat, and heartBeat[0] is read
	 * as the rate.
	 */
	private short[] ecgData = new short[500];
	private short[] heartBeat = new short[2];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_show_ecg);

		initBar();
		initView();
		setListener();

		initManger();
		
		initEcgNative();
		
		initFile();
		
	}

	private void initBar() {
		BaseBar.initLeftBar(this, R.string.tab_hrv, -1,
				R.drawable.image_cancel, Color.argb(255, 14, 20, 32),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						exit();
					}
				});
	}

	private void initView() {
		backAlpha = findViewById(R.id.back_alpha);
		backAlpha.setVisibility(View.GONE);
		ecgView = (EcgDescribeView) findViewById(R.id.ecg_view);
		mCountDownView = (CountDownView) findViewById(R.id.countdown_view);
		mCountDownView.init();

		realHR = (TextView) findViewById(R.id.real_time_bpm);
		minHR = (TextView) findViewById(R.id.min_bpm);
		maxHR = (TextView) findViewById(R.id.max_bpm);
	}

	private void initManger() {
		mConnManager = ConnectionManager.getInstance();
		deviceBin = mConnManager.getDeviceBin();
	}
	
	private void initEcgNative(){
		// Must run before any sample is inserted. The returned value is only logged, not checked.
		int i = EcgNative.EcgIni(50);
		Log.e(TAG, "init ecg "+i);
	}
	
	private void initFile() {
		String path = UtilsHelper.getFilePath();
		mFile = new File(path, "hc-"
				+ UserManager.getInstance().getUser().getOpenId() + "-"
				+ System.currentTimeMillis() + ".ecg");
		
		try {
			// FileOutputStream truncates the file anyway. If either step throws, fos stays null
			// and nothing is recorded, though mFile is still used later.
			if(!mFile.exists()){
				mFile.createNewFile();
			}
			fos = new FileOutputStream(mFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "" + mFile.toString());
	}

	private void setListener() {
		mCountDownView
				.setOnFinishedListener(new CountDownView.OnFinishedListener() {

					@Override
					public void finished() {
						// Acts only when the countdown has really stopped.
						if (!mCountDownView.isRunning()) {
							deviceBin.write(DataPackage.getHrvMeasureStop());
							// A file that fails UtilsHelper.checkFileSize is deleted and the
							// screen closes with no record. Otherwise the save and the report
							// switch wait 3000 ms.
							if(UtilsHelper.checkFileSize(mFile)){
								mHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										saveEcg();
										toReport();
									}
								}, 3000);
							}else{
								UtilsHelper.deleteFile(mFile);
								finish();
							}
						}
					}
				});
	}

	private void saveEcg() {
		EcgInfo  ecg = new EcgInfo(UserManager.getInstance().getUser().getUserId());
		// The record keeps only the file path, with empty time and analysis and a heart rate of 0.
		ecg.put("time", "");
		ecg.put("ecg_path", mFile.toString());
		ecg.put("analyze", "");
		ecg.put("heart_rate", 0);
		mDb.addEcg(ecg, true);
	}
	
	private void toReport() {
		Intent intent = new Intent(this, ReportHrvActivity.class);
		// Passes the recording path and a load flag to the report, then finishes so Back does not
		// return to the measurement.
		intent.putExtra("file", mFile.toString());
		intent.putExtra("load", true);
		startActivity(intent);
		finish();
	}

	private void logArrayToString(byte[] array) {
		StringBuilder sb = new StringBuilder();
		for (byte a : array) {
			// Each byte becomes two hex digits and a space, for example -1 gives "FF ".
			sb.append(String.format("%02X ", a));
		}
		Log.i(TAG, "data: " + sb.toString());
	}
	
	private void closeFos(){
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Time of the previous algorithm output, used only to log the interval between outputs.
	 */
	private long testTime;
	private void backgroundDark(Context context) {
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.back_dark));
		backAlpha.setVisibility(View.VISIBLE);
	}

	private void backgroundLight(Context context) {
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.back_light));
		backAlpha.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pausing here stops the timer while the screen is hidden. The next 254 packet restarts
		// it.
		mCountDownView.pause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the confirmation dialog instead of closing at once.
		exit();
	}
	
	@Override
	protected void onDestroy() {
		// Closes the recording stream when the screen goes away, whether the run was completed or
		// discarded.
		closeFos();
		super.onDestroy();
	}

	private void exit() {
		exitDialog();
	}

	@Override
	protected GattBroadcastReceiver.ReceiverListener getReceiverListener() {
		return new GattBroadcastReceiver.ReceiverListener() {

			@Override
			public void gattServicesDiscovered(Intent intent) {
			}

			@Override
			public void gattDisconnected(Intent intent) {
			}

			@Override
			public void gattConnected(Intent intent) {
			}

			@Override
			public void dataAvailable(Intent intent) {
				// 获取广播传递的数据
				byte[] data = intent
						.getByteArrayExtra("com.lansatra.goje.healthcare.EXTRA_DATA");
				// 输出log
				logArrayToString(data);

				// 解析数据
				DataParse.parse(parseHandler, data);
			}

		};
	}

	/**
	 * Same pipeline as accessEcgData, except samples go to the algorithm unscaled and the waveform
	 * is not redrawn.
	 */
	void ecgStorage(byte[] hr_ad) {
		if (fos != null) {
			try {
				fos.write(hr_ad, 0, hr_ad.length);
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 进行解码
		for (int d = 0; d < hr_ad.length; d++) {
			// Decoding overwrites the array in place after the write above, so the file keeps the
			// undecoded bytes.
			hr_ad[d] = EcgNative.decode_raw(hr_ad[d]);
		}
		// 逐个送入算法处理
		for (int b = 0; b < hr_ad.length; b++) {
			// Masking with 0xff reads the byte as unsigned 0..255, so byte -2 becomes 254.
			short acty = (short) (hr_ad[b] & 0x00ff);// 将byte转换为short
			EcgNative.EcgInserData(acty);
			if (EcgNative.EcgProcessData(ecgData, heartBeat) == 1) {
				// Rates outside 30..220 are ignored. For example, 250 keeps the previous value,
				// such as the initial 80.
				mHeartRate = (heartBeat[0] > 220 || heartBeat[0] < 30) ? mHeartRate : heartBeat[0];
				LogUtils.d(TAG, "ecgStorage", "heart rate = "+mHeartRate);
				refreshHeartRate();

			}
		}
		
	}
	
	private void accessEcgData(byte[] hr_ad){
		if (fos != null) {
			try {
				fos.write(hr_ad, 0, hr_ad.length);
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 进行解码
		for (int d = 0; d < hr_ad.length; d++) {
			hr_ad[d] = EcgNative.decode_raw(hr_ad[d]);
		}
		// 逐个送入算法处理
		for (int b = 0; b < hr_ad.length; b++) {
			short hr_acty = (short) (hr_ad[b] & 0x00ff);// 将byte转换为short
			// Shifting left by 3 multiplies by 8, so a decoded 200 goes in as 1600.
			EcgNative.EcgInserData((short)(hr_acty << 3));
			if (EcgNative.EcgProcessData(ecgData, heartBeat) == 1) {
				LogUtils.d("testTime", "time", (System.currentTimeMillis()-testTime)+"");
				testTime = System.currentTimeMillis();
				mHeartRate = (heartBeat[0] > 220 || heartBeat[0] < 30) ? mHeartRate : heartBeat[0];
				LogUtils.d(TAG, "ecgStorage", "heart rate = "+mHeartRate);
				refreshHeartRate();
				// Each sample in the window is divided by 32 in place before drawing, so 1600 is
				// drawn as 50.
				for(int i=0; i<ecgData.length; i++){
					ecgData[i] = (short)(ecgData[i] / 32);
				}
				refreshEcg();
			}
		}
	}

	private void refreshEcg() {
		ecgView.setEcgData(ecgData);
		ecgView.refreshEcg();
	}
	
	private void refreshHeartRate(){
		// Running min and max are updated on the calling thread. The labels are set through
		// runOnUiThread because callers may not be on the UI thread.
		minHeartRate = (mHeartRate < minHeartRate) ? mHeartRate : minHeartRate;
		maxHeartRate = (mHeartRate > maxHeartRate) ? mHeartRate : maxHeartRate;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				realHR.setText(mHeartRate+"");
				minHR.setText(minHeartRate+"");
				maxHR.setText(maxHeartRate+"");
			}
		});
	}

	private void warnDialog() {
		backgroundDark(this);
		TextView contentView = new TextView(this);
		contentView.setText(R.string.warn_fall_off);
		contentView.setTextColor(Color.argb(255, 50, 50, 50));
		contentView.setTextSize(20);
		contentView.setPadding(0, 20, 0, 20);
		// The dialog is created once and reused, and both of its buttons only dismiss it.
		if (warnDialog == null) {
			warnDialog = WindowTools.obtain2BtDialog(this, contentView,
					R.string.cancel, R.string.ensure, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							warnDialog.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							warnDialog.dismiss();
						}
					});
		}
		// The dismiss listener is set on every show and lights the overlay however the dialog
		// closes.
		warnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				backgroundLight(ShowECGActivity.this);
			}
		});
		// Touching outside is ignored, so the dialog closes only through its buttons or a new data
		// packet.
		warnDialog.setCanceledOnTouchOutside(false);
		warnDialog.show();
	}

	private void exitDialog() {
		backgroundDark(this);
		TextView contentView = new TextView(this);
		contentView.setText(R.string.exit_ecg);
		contentView.setTextColor(Color.argb(255, 50, 50, 50));
		contentView.setTextSize(20);
		contentView.setPadding(0, 20, 0, 20);
		if (exitDialog == null) {
			exitDialog = WindowTools.obtain2BtDialog(this, contentView,
					R.string.cancel, R.string.ensure, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							exitDialog.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							exitDialog.dismiss();
							// Confirming exit stops the device, drops a pending save and deletes the
							// partial recording, so nothing from this run is kept.
							deviceBin.write(DataPackage.getHrvMeasureStop());
							// Cancels a pending save-and-report task, so a countdown that already
							// finished cannot record or open the deleted file.
							mHandler.removeCallbacksAndMessages(null);
							mFile.delete();
							finish();
						}
					});
		}
		exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				backgroundLight(ShowECGActivity.this);
			}
		});
		exitDialog.setCanceledOnTouchOutside(false);
		exitDialog.show();
	}
}
