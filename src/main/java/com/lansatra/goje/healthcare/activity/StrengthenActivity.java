/*
 * A setup screen for a device session. The user picks one of six modes from a group of image
 * buttons and sets a time (1 to 60, starting at 15) and a power (1 to 20, starting at 1). Every
 * click goes through the single listener mClick, which dispatches on view type and id. Start opens
 * StrengthenTimeActivity with mode, time and power extras when the device is linked. Otherwise it
 * dims the screen and shows a popup that offers a Bluetooth connection. Closing that popup
 * brightens the screen again, and it also closes when the user returns from BleConnActivity.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.utils.WindowTools;

import java.util.ArrayList;

public class StrengthenActivity extends Activity {
	private static final String TAG = StrengthenActivity.class.getSimpleName();

	private Button timeReduce ;
	private Button timeAdd ;
	private Button powerReduce ;
	private Button powerAdd ;
	private Button btnStart ;

	private View backAlpha ;

	private TextView time ;
	private TextView power ;
	private ImageButton qiaoji ;
	private ImageButton rounie ;
	private ImageButton chui ;
	private ImageButton kuaijiu ;
	private ImageButton chuijiu ;
	private ImageButton fuhe ;

	/**
	 * mode is the index 0 to 5 of the selected button in group order; t and p mirror the two
	 * number text views.
	 */
	private int mode ;
	private int t ;
	private int p ;

	/**
	 * These are the inclusive limits the add and reduce methods clamp t and p to.
	 */
	private final int tMin = 1;
	private final int tMax = 60;
	private final int pMin = 1;
	private final int pMax = 20;

	private DeviceBin deviceBin ;
	private ConnectionManager mConnManager ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strengthen);
		initView();
		setListener();
		initManager();
	}

	private void initView() {
		// mClick serves as the title bar's listener too, so the back button is handled by the same
		// dispatch.
		BaseBar.initLeftBar32F7(this, R.string.liliao, mClick);

		backAlpha = findViewById(R.id.back_alpha);
		backAlpha.setVisibility(View.GONE);

		timeReduce = (Button) findViewById(R.id.strengthen_time_reduce);
		timeAdd = (Button) findViewById(R.id.strengthen_time_add);
		powerReduce = (Button) findViewById(R.id.strengthen_power_reduce);
		powerAdd = (Button) findViewById(R.id.strengthen_power_add);

		btnStart = (Button) findViewById(R.id.strengthen_btn);

		time = (TextView) findViewById(R.id.strengthen_time_text);
		power = (TextView) findViewById(R.id.strengthen_power_text);

		qiaoji = (ImageButton) findViewById(R.id.qiaoji);
		rounie = (ImageButton) findViewById(R.id.rounie);
		chui = (ImageButton) findViewById(R.id.chui);
		kuaijiu = (ImageButton) findViewById(R.id.kuaijiu);
		chuijiu = (ImageButton) findViewById(R.id.chuijiu);
		fuhe = (ImageButton) findViewById(R.id.fuhe);

		// group supplies both the membership test in mClick and the set cleared by clearChecked.
		group.add(qiaoji);
		group.add(rounie);
		group.add(chui);
		group.add(kuaijiu);
		group.add(chuijiu);
		group.add(fuhe);

		// The first button is preselected to match mode 0, so Start works without any mode tap.
		group.get(0).setSelected(true);
		mode = 0;

		power.setText("1");
		time.setText("15");
		// t and p are parsed from the text just set, giving 15 and 1.
		t = Integer.parseInt(time.getText().toString().trim());
		p = Integer.parseInt(power.getText().toString().trim());
	}

	private void setListener() {
		timeReduce.setOnClickListener(mClick);
		timeAdd.setOnClickListener(mClick);
		powerReduce.setOnClickListener(mClick);
		powerAdd.setOnClickListener(mClick);
		btnStart.setOnClickListener(mClick);

		qiaoji.setOnClickListener(mClick);
		rounie.setOnClickListener(mClick);
		chui.setOnClickListener(mClick);
		kuaijiu.setOnClickListener(mClick);
		chuijiu.setOnClickListener(mClick);
		fuhe.setOnClickListener(mClick);
	}
	
	private void initManager() {
		mConnManager = ConnectionManager.getInstance();
		// deviceBin is fetched once here, but isLink is checked again at each Start press.
		deviceBin = mConnManager.getDeviceBin();
	}

	private void clearChecked() {
		for (ImageButton button : group) {
			button.setSelected(false);
		}
	}

	/**
	 * Ids match the group order, so qiaoji is 0 through fuhe as 5. An id not in the group leaves
	 * mode unchanged.
	 */
	private void imageBtnSelected(int id){
		if (id == qiaoji.getId()) {
			mode = 0;
		} else if (id == rounie.getId()) {
			mode = 1;
		} else if (id == chui.getId()) {
			mode = 2;
		} else if (id == kuaijiu.getId()) {
			mode = 3;
		} else if (id == chuijiu.getId()) {
			mode = 4;
		} else if (id == fuhe.getId()) {
			mode = 5;
		}
	}
	
	private void buttonClick(int id){
		if (id == timeReduce.getId()) {
			timeReduce();
		} else if (id == timeAdd.getId()) {
			timeAdd();
		} else if (id == powerReduce.getId()) {
			powerReduce();
		} else if (id == powerAdd.getId()) {
			// Raising power goes through the warning check rather than straight to powerAdd.
			powerAddWarn();
		} else if (id == btnStart.getId()) {
			btnStart();
		}
	}
	
	private void btnStart() {
		if(deviceBin.isLink()){
			startStrengthenTime();
		} else {
			// The overlay is shown before the popup and undone by the dismiss listener, so every
			// way the popup closes restores the screen.
			backgroundDark(this);
			showPromptWindow();
		}
	}
	
	/**
	 * This field initializer runs at construction, before onCreate, so initView can add to the
	 * list.
	 */
	private ArrayList<ImageButton> group = new ArrayList<ImageButton>();
	
	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mode buttons and the back button are ImageButtons and the rest are Buttons.
			// Clicks from views of any other type do nothing.
			if (v instanceof ImageButton){
				if (group.contains(v)){
					clearChecked();
					v.setSelected(true);
					imageBtnSelected(v.getId());
				} else {
					// an image button outside the mode group is the title bar's back button
					backBtnClick();
				}
			} else if (v instanceof Button){
				buttonClick(v.getId());
			}
		}
	};
	
	private void skip2NextActivity(Intent intent) {
		startActivity(intent);
	}
	
	private void startBleConn() {
		Intent intent = new Intent(this, BleConnActivity.class);
		// Request code 10 is matched in onActivityResult to close the prompt.
		startActivityForResult(intent, 10);
	}

	private void startStrengthenTime() {
		Intent intent = new Intent(this, StrengthenTimeActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("time", t);
		intent.putExtra("power", p);
		skip2NextActivity(intent);
	}

	/**
	 * The prompt is kept in a field so onBackPressed and onActivityResult can dismiss it; a new
	 * window is built on each showPromptWindow call.
	 */
	PopupWindow prompt;

	private void showPromptWindow() {
		TextView tv = new TextView(this);
		tv.setText(R.string.bluetooth_not_connected);
		tv.setTextColor(Color.argb(255, 50, 50, 50));
		tv.setTextSize(20);
		tv.setPadding(0, 20, 0, 20);

		// Both buttons dismiss the prompt, which fires the dismiss listener and lightens the
		// screen. The connect button then opens the Bluetooth connection screen.
		prompt = WindowTools.obtain2BtWindow(this, tv, R.string.cancel,
				R.string.bluetooth_connect, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						prompt.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						prompt.dismiss();
						startBleConn();
					}
				});
		prompt.setOnDismissListener(dismiss);
		prompt.setFocusable(true);
		prompt.setTouchable(true);
		// Taps outside do not close the popup. Only its buttons, the back key or a result from
		// request 10 close it.
		prompt.setOutsideTouchable(false);
		prompt.showAtLocation(btnStart, Gravity.CENTER, 0, 0);
	}

	private PopupWindow.OnDismissListener dismiss = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			backgroundLight(StrengthenActivity.this);
		}
	};

	private void backgroundDark(Context context) {
		// The dark overlay fades in and is made visible; backgroundLight plays the reverse and
		// hides it.
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.back_dark));
		backAlpha.setVisibility(View.VISIBLE);
	}

	private void backgroundLight(Context context) {
		backAlpha.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.back_light));
		backAlpha.setVisibility(View.GONE);
	}

	private void timeReduce() {
		// At the lower bound t stays put, but the text is rewritten either way. For example, 15
		// becomes 14 and 1 stays 1.
		if (t <= tMin) {
		} else {
			t -= 1;
		}
		time.setText(String.valueOf(t));
	}

	private void timeAdd() {
		if (t >= tMax) {
		} else {
			t += 1;
		}
		time.setText(String.valueOf(t));
	}

	private void powerReduce() {
		if (p <= pMin) {
		} else {
			p -= 1;
		}
		power.setText(String.valueOf(p));
	}

	private void powerAdd() {
		// At pMax p stays 20, and the text is still refreshed.
		if (p >= pMax) {

		} else {
			p += 1;
		}
		power.setText(String.valueOf(p));
	}
	
	private void powerAddWarn(){
		// p is checked before the increment, so the toast first appears on the press that takes
		// power from 3 to 4. It also appears at 20, where p no longer changes.
		if(p>=3){
			UtilsHelper.toastMessage(this, R.string.warn_strengthen);
		}
		powerAdd();
	}

	private void backBtnClick() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// The back key closes an open prompt first and only leaves the screen when no prompt is
		// showing.
		if (prompt != null && prompt.isShowing()) {
			prompt.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code, including a cancel, closes the prompt on return from the connection
		// screen, and that in turn lightens the background.
		if (requestCode == 10 && prompt != null) {
			prompt.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
