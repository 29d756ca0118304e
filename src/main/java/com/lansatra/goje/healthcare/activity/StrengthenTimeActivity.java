/*
 * Runs one massage session on the connected device. It reads mode, minutes and power from the
 * launching intent, sends them through the ConnectionManager's DeviceBin, and counts the session
 * down on a ShowTime view, which sends a pause packet when it finishes. A popup edits the temp
 * fields, and these replace mode, t and p only on confirm, after which the timer is reset and a
 * new massager packet is written. Leaving before the timer finishes pauses the session and asks
 * for confirmation. Incoming GATT bytes go to DataParse, whose results arrive on parseHandler.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.DataParse;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.utils.WindowTools;
import com.lansatra.goje.healthcare.view.ShowTime;

public class StrengthenTimeActivity extends BaseReceiverActivity {
	
	public static final String TAG = StrengthenTimeActivity.class.getSimpleName();
	
	private DeviceBin deviceBin;
	private ConnectionManager mConnManager;
	
	private TextView choiceMode;
	private TextView choiceTime;
	private TextView choicePower;
	
	private ShowTime mShowTime;
	private Button pauseBtn;
	private View backAlpha;
	
	/**
	 * Applied settings, matching the last massager packet written: mode indexes modeNames (0-5), t
	 * is minutes and p is the power level.
	 */
	private int mode;
	private int t;
	private int p;

	/**
	 * Pending popup edits. They are copied into mode, t and p only by the popup's ensure button,
	 * so cancelling discards them.
	 */
	private int tempM;
	private int tempT;
	private int tempP;
	
	/**
	 * Indexed by mode, so mode must stay within 0-5 or the text lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] modeNames = new int[] {R.string.mode0, R.string.mode1, R.string.mode2, R.string.mode3, R.string.mode4, R.string.mode5};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strengthen_time);
		
		// initView runs first because initData writes to the views, and initManage runs before
		// initData because initData needs deviceBin.
		initView();
		initManage();
		initData();
		
	}
	
	private void initView() {
		BaseBar.initLeftBar32F7(this, R.string.liliao, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		choiceMode = (TextView) findViewById(R.id.choiced_mode);
		choiceTime = (TextView) findViewById(R.id.choiced_time);
		choicePower = (TextView) findViewById(R.id.choiced_power);
		
		mShowTime = (ShowTime) findViewById(R.id.show_time);
		
		backAlpha = findViewById(R.id.back_alpha);
		backAlpha.setVisibility(View.GONE);
		pauseBtn = (Button) findViewById(R.id.btn_pause);
	}
	
	private void initManage() {
		mConnManager = ConnectionManager.getInstance();
		deviceBin = mConnManager.getDeviceBin();
	}
	
	private void initData() {
		Intent intent = this.getIntent();
		// Missing extras default to 0, giving mode 0, zero minutes and power 0.
		mode = intent.getIntExtra("mode", 0);
		t = intent.getIntExtra("time", 0);
		p = intent.getIntExtra("power", 0);
		tempM = mode;
		tempT = t;
		tempP = p;
		
		choiceMode.setText(this.getString(modeNames[mode]));
		choiceTime.setText(t + getString(R.string.minute));
		choicePower.setText(p + "");
		
		// Converts minutes to milliseconds, e.g. 15 minutes gives 15*60*1000 = 900000 ms.
		mShowTime.setTotalTime(t*60*1000);
		
		// Device notifications are enabled before the first session command is written.
		deviceBin.notification(true);
		deviceBin.write(DataPackage.getMassager(mode, p, t));
		
		mShowTime.setOnFinishedListener(new ShowTime.OnFinishedListener() {
			
			@Override
			public void finished() {
				deviceBin.write(DataPackage.getMassagerPause());
			}
		});
	}
	
	/**
	 * Selects the radio for the current mode, in group mode/2 at child mode%2, e.g. mode 3 picks
	 * r2's second child; an unknown mode falls back to mode 0's button.
	 */
	private void initRadio(RadioGroup r1, RadioGroup r2, RadioGroup r3) {
		RadioButton rb;
		switch(mode) {
		case 0: rb = (RadioButton) r1.getChildAt(0); break;
		case 1: rb = (RadioButton) r1.getChildAt(1); break;
		case 2: rb = (RadioButton) r2.getChildAt(0); break;
		case 3: rb = (RadioButton) r2.getChildAt(1); break;
		case 4: rb = (RadioButton) r3.getChildAt(0); break;
		case 5: rb = (RadioButton) r3.getChildAt(1); break;
		default: rb = (RadioButton) r1.getChildAt(0); break;
		}
		rb.setChecked(true);
	}
	
	/**
	 * Minutes are clamped to 0-60 and power to 0-20; a press at a limit leaves the value
	 * unchanged.
	 */
	private void timeReduce() {
		if (tempT > 0) {
			tempT--;
		}
	}
	private void timeAdd() {
		if (tempT < 60) {
			tempT++;
		}
	}

	private void powerReduce() {
		if (tempP > 0) {
			tempP--;
		}
	}
	private void powerAdd() {
		if (tempP < 20) {
			tempP++;
		}
	}
	
	/**
	 * Restores the undimmed background whenever the mode popup closes, whether by a button or by
	 * an outside touch.
	 */
	private PopupWindow.OnDismissListener mDismiss = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			backgroundLight(StrengthenTimeActivity.this);
		}
	};
	
	PopupWindow modeWindow;
	public void clickMode(View v) {
		backgroundDark(this);
		showModeWindow(v);
	}

	private void showModeWindow(View v) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.window_strengthen_mode, null);

		RadioGroup radio1 = (RadioGroup) contentView.findViewById(R.id.window_radio1);
		RadioGroup radio2 = (RadioGroup) contentView.findViewById(R.id.window_radio2);
		RadioGroup radio3 = (RadioGroup) contentView.findViewById(R.id.window_radio3);

		Button btnTimeDe = (Button) contentView.findViewById(R.id.window_time_reduce);
		Button btnTimeAdd = (Button) contentView.findViewById(R.id.window_time_add);

		Button btnPowerDe = (Button) contentView.findViewById(R.id.window_power_reduce);
		Button btnPowerAdd = (Button) contentView.findViewById(R.id.window_power_add);
		
		TextView time = (TextView) contentView.findViewById(R.id.window_time_text);
		TextView power = (TextView) contentView.findViewById(R.id.window_power_text);
		
		// The window and its pending edits start from the applied t and p.
		tempT = t;
		tempP = p;
		time.setText(t+"");
		power.setText(p+"");
		
		// The listener must be attached before initRadio checks the current button, so that the
		// check sets tempM to mode and drops a choice left from a cancelled popup.
		new CheckedChange(radio1, radio2, radio3);
		initRadio(radio1, radio2, radio3);
		new Click(btnTimeDe, btnTimeAdd, btnPowerDe, btnPowerAdd, time, power);

		modeWindow = WindowTools.obtain2BtWindow(this, contentView, R.string.cancel, R.string.ensure, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modeWindow.dismiss();
			}
		}, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The onClick runs on the UI thread, so runOnUiThread executes the runnable at
				// once, and the write below already sees the committed mode, p and t.
				modeWindow.dismiss();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mode = tempM;
						t = tempT;
						p = tempP;
						choiceMode.setText(getString(modeNames[mode]));
						choiceTime.setText(t + getResources().getString(R.string.minute));
						choicePower.setText(p + "");

						mShowTime.pause();
						mShowTime.setTotalTime(t*60*1000);
						// A confirmed edit leaves the session unpaused, so the flag and the button
						// text are reset together.
						pause = false;
						pauseBtn.setText(R.string.pause);
					}
				});
				deviceBin.write(DataPackage.getMassager(mode, p, t));
				
			}
		});
		
		modeWindow.setFocusable(true);
		modeWindow.setTouchable(true);
		modeWindow.setOutsideTouchable(true);
		modeWindow.setOnDismissListener(mDismiss);
		modeWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * True while the session is paused. The button shows the action the next click will take.
	 */
	boolean pause = false;
	public void clickPause(View v) {
		Button bt = (Button) v;
		if (!pause) {
			pause();
			bt.setText(R.string.continuee);
		} else {
			continuee();
			bt.setText(R.string.pause);
		}
	}
	
	/**
	 * pause and continuee keep the device command, the flag and the ShowTime timer in step;
	 * callers update the button text themselves.
	 */
	private void pause() {
		deviceBin.write(DataPackage.getMassagerPause());
		pause = true;
		mShowTime.pause();
	}
	
	private void continuee() {
		deviceBin.write(DataPackage.getMassagerStart());
		pause = false;
		mShowTime.continuee();
	}
	
	Dialog exitDialog;
	/**
	 * Cancel resumes the session unless the timer has finished, and ensure closes the activity
	 * only while the timer is unfinished.
	 */
	private void showExitDialog() {
		TextView contentView = new TextView(this);
		contentView.setText(R.string.exit_strengthen);
		contentView.setTextColor(Color.argb(255, 50, 50, 50));
		contentView.setTextSize(20);
		contentView.setPadding(0, 20, 0, 20);
		
		// The dialog is built once and reused, so on later calls the TextView made above is
		// discarded.
		if (exitDialog == null) {
			exitDialog = WindowTools.obtain2BtDialog(this, contentView, R.string.cancel, R.string.ensure, new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						exitDialog.dismiss();
						if (!mShowTime.isFinished()) {
							continuee();
							pauseBtn.setText(R.string.pause);
						}
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitDialog.dismiss();
						if (!mShowTime.isFinished()) {
							finish();
						}
					}
				}
			);
		}
		
		// Set on every show; any dismissal restores the background dimmed by exitDialog.
		exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				backgroundLight(StrengthenTimeActivity.this);
			}
		});
		exitDialog.setCanceledOnTouchOutside(false);
		exitDialog.show();
	}
	
	/**
	 * A finished session closes at once; otherwise the session is paused while the user decides.
	 */
	private void exit() {
		if (mShowTime.isFinished()) {
			finish();
		} else {
			exitDialog();
		}
	}
	
	private void exitDialog() {
		// Dims the background and pauses the device and timer, then shows the confirmation;
		// cancelling it resumes through continuee.
		backgroundDark(this);
		pause();
		pauseBtn.setText(R.string.continuee);
		showExitDialog();
	}
	
	/**
	 * The back key goes through the same confirmation as the title bar's back action.
	 */
	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	/**
	 * backAlpha is an overlay behind the popup and the dialog: the dark animation shows it and the
	 * light animation hides it.
	 */
	private void backgroundDark(Context context) {
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context, R.anim.back_dark));
		backAlpha.setVisibility(View.VISIBLE);
	}
	private void backgroundLight(Context context) {
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context, R.anim.back_light));
		backAlpha.setVisibility(View.GONE);
	}
	
	/**
	 * Only message code 255 is handled, logging the "respond" boolean from its bundle; other codes
	 * are ignored.
	 */
	private Handler parseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundler = msg.getData();
			switch(msg.what) {
			case 255:
				boolean r = bundler.getBoolean("respond");
				LogUtils.i(TAG, "handleMessage", "" + r);
				break;
			}
		}
	};

	@Override
	protected GattBroadcastReceiver.ReceiverListener getReceiverListener() {
		return new GattBroadcastReceiver.ReceiverListener() {
			@Override
			public void gattConnected(Intent intent) {
			}
			
			@Override
			public void gattServicesDiscovered(Intent intent) {
			}
			
			@Override
			public void dataAvailable(Intent intent) {
				// The raw notification bytes are logged and then parsed, with the results posted
				// to parseHandler.
				byte[] ba = intent.getByteArrayExtra("com.lansatra.goje.healthcare.EXTRA_DATA");
				UtilsHelper.logByteArray(TAG, ba);
				DataParse.parse(parseHandler, ba);
			}
			
			@Override
			public void gattDisconnected(Intent intent) {
			}
		};
	}
	
	/**
	 * Makes three RadioGroups act as one group of six: checking a button in one group clears the
	 * other two. The changeGroup flag stops the clearCheck calls from clearing the groups again,
	 * and their callbacks carry checkedId -1, which the first test also rejects.
	 */
	private class CheckedChange implements RadioGroup.OnCheckedChangeListener{
		RadioGroup group1;
		RadioGroup group2;
		RadioGroup group3;

		CheckedChange(RadioGroup g1, RadioGroup g2, RadioGroup g3) {
			group1 = g1;
			group2 = g2;
			group3 = g3;

			group1.setOnCheckedChangeListener(this);
			group2.setOnCheckedChangeListener(this);
			group3.setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group != null && checkedId > -1) {
				if (!changeGroup) {
					if (group1 == group) {
						changeGroup = true;
						group2.clearCheck();
						group3.clearCheck();
						changeGroup = false;
					} else if (group2 == group) {
						changeGroup = true;
						group1.clearCheck();
						group3.clearCheck();
						changeGroup = false;
					} else if (group3 == group) {
						changeGroup = true;
						group1.clearCheck();
						group2.clearCheck();
						changeGroup = false;
					}
				}
			}
			// This also runs for clearCheck callbacks with id -1, which match no child, so tempM
			// keeps the chosen mode.
			matchRadio(checkedId);
		}
		
		/**
		 * The six radios across three groups of two map to modes 0-5 in order, the same order
		 * initRadio and the modeNames table use.
		 */
		private void matchRadio(int checkedId) {
			if (group1.getChildAt(0).getId() == checkedId) {
				tempM = 0;
			} else if (group1.getChildAt(1).getId() == checkedId) {
				tempM = 1;
			} else if (group2.getChildAt(0).getId() == checkedId) {
				tempM = 2;
			} else if (group2.getChildAt(1).getId() == checkedId) {
				tempM = 3;
			} else if (group3.getChildAt(0).getId() == checkedId) {
				tempM = 4;
			} else if (group3.getChildAt(1).getId() == checkedId) {
				tempM = 5;
			}
		}
		
		/**
		 * True only while this listener is clearing the other groups.
		 */
		private boolean changeGroup = false;
	}
	
	/**
	 * One listener for the four step buttons, dispatching on view id. The label is refreshed after
	 * every press, even when a clamp left the value unchanged.
	 */
	private class Click implements View.OnClickListener {
		Button timeReduceBtn, timeAddBtn, powerReduceBtn, powerAddBtn;
		TextView time;
		TextView power;
		
		public Click(Button timeReduceBtn ,Button timeAddBtn, Button powerReduceBtn, Button powerAddBtn, TextView time, TextView power) {
			this.timeReduceBtn = timeReduceBtn;
			this.timeAddBtn = timeAddBtn;
			this.powerReduceBtn = powerReduceBtn;
			this.powerAddBtn = powerAddBtn;
			this.time = time;
			this.power = power;
			
			timeReduceBtn.setOnClickListener(this);
			timeAddBtn.setOnClickListener(this);
			powerReduceBtn.setOnClickListener(this);
			powerAddBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == timeReduceBtn.getId()) {
				timeReduce();
				setTimeText();
				
			} else if (v.getId() == timeAddBtn.getId()) {
				timeAdd();
				setTimeText();
				
			} else if (v.getId() == powerReduceBtn.getId()) {
				powerReduce();
				setPowerText();
			} else if (v.getId() == powerAddBtn.getId()) {
				powerAdd();
				setPowerText();
			}
		}
		
		/**
		 * Runs immediately on the UI thread, where these clicks arrive, so the label shows the
		 * stepped value at once.
		 */
		private void setTimeText() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					time.setText(tempT + "");
				}
				
			});
		}
		private void setPowerText() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					power.setText(tempP + "");
				}
				
			});
		}
	}
}
