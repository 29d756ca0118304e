/*
 * Main screen of the app: it hosts three fragment tabs under a left sliding menu and owns the
 * Bluetooth LE link to the measuring device. onCreate builds the menu and tabs, takes the shared
 * singletons, binds BluetoothLeService and registers a GattBroadcastReceiver; once the service
 * binds, a BLEConnManager around it becomes the connection interface of the shared DeviceBin. GATT
 * broadcasts update DeviceBin's state and the measurement tab, start a time and body sync after
 * connecting, and route incoming bytes through DataParse to parseHandler. Each onResume refreshes
 * the menu's name and avatar and may reconnect to the saved device address. On first launch two
 * tip overlays cover the screen until dismissed.
 */
package com.lansatra.goje.healthcare.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.adapter.SlidingListAdapter;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.DataParse;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.fragment.HrvMeasureFragment;
import com.lansatra.goje.healthcare.fragment.PersonalCenterFragment;
import com.lansatra.goje.healthcare.fragment.SolutionFragment;
import com.lansatra.goje.healthcare.manager.BLEConnManager;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.service.BluetoothLeService;
import com.lansatra.goje.healthcare.slidingmenu.SlidingFragmentActivity;
import com.lansatra.goje.healthcare.slidingmenu.SlidingMenu;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.StatusBarUtil;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.tencent.tauth.Tencent;

import java.util.List;

public class MainActivity extends SlidingFragmentActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	// 蓝牙
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Set in initBluetooth and read later by autoConnectBle and its delayed reconnect.
	 */
	private BluetoothAdapter bluetoothAdapter;

	private UserManager mUser; // 用户管理(数据库)
	/**
	 * Taken from the ConnectionManager singleton, so the connection state it holds is shared
	 * outside this activity.
	 */
	private DeviceBin deviceBin; // 设备池
	private ConnectionManager mConnManager;
	/**
	 * Stays null until bindBleService's connection callback arrives and goes back to null when the
	 * service disconnects.
	 */
	private BluetoothLeService mBluetoothLeService;

	private DataBaseManager mDb; // 数据库管理

	// ==================SlidingMenu-onCreate
	private ListView slidingList;
	private TextView nameT;
	private ImageView iconI;
	SlidingMenu menu;
	private LayoutInflater mInflater;

	// ====================FragmentTabHost-onCreate
	private FragmentTabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Order matters: tipLayoutShow needs the menu built by initSlideMenu, the fragment lookups
		// need tabTextArray from initView, and the receiver listener and the service callback use
		// deviceBin from initManager.
		setContentView(R.layout.activity_main);

		initSlideMenu();
		initView();
		initManager();
		initBluetooth();

		bindBleService();

		registerReceiver();

		tipLayoutShow();
	}

	@TargetApi(19)
	public void setStatusBarColor(int color) {
		StatusBarUtil.setColor(this, color, 0);
	}

	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void onResume() {
		// Runs on every return to the foreground, so the menu header and the auto-connect attempt
		// are refreshed each time, not only at creation.
		Log.d(TAG, "onResume");

		// 侧滑栏信息
		refreshSliding();

		// 自动连接蓝牙
		autoConnectBle();
		super.onResume();
	}

	private final int what_bitmap = 100;

	/**
	 * Created on the UI thread, so the avatar bitmap decoded on refreshSliding's worker thread is
	 * set on iconI here rather than on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case what_bitmap:
				Bitmap bitmap = (Bitmap) msg.obj;
				iconI.setImageBitmap(bitmap);
				break;

			}
		}

	};

	private ServiceConnection bleServiceConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds because the service returns its LocalBinder to this in-process
			// binding.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				// With no usable Bluetooth stack the activity closes itself, but deviceBin is
				// still handed the BLEConnManager below.
				finish();
			}
			// From here on deviceBin holds a BLEConnManager wrapping this service as its
			// connection interface.
			deviceBin
					.setConnectionInterface(new BLEConnManager(mBluetoothLeService));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};

	// ---------侧滑栏-------------------
	private final int[] slidingItemId = { R.string.bluetooth_connect,
			R.string.history_data, R.string.setting, R.string.logout };
	/**
	 * Parallel to slidingItemId: index i gives the icon and the label of menu row i, and the row
	 * position picks the action in onItemClick.
	 */
	private final int[] slidingImageIds = { R.drawable.lanya,
			R.drawable.shuju, R.drawable.shezhi, R.drawable.tuichu };

	private void initSlideMenu() {
		setBehindContentView(R.layout.sliding_content); // 向Activity添加内容（Menu）
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		// With TOUCHMODE_MARGIN only a swipe from the edge of the main content opens the menu;
		// clickMenu() opens it too.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 设置主界面重叠部分宽度
		int width = UtilsHelper.getDisplayMetrics(this).widthPixels / 5;
		// On a screen 1080 px wide the offset is 1080 / 5 = 216 px.
		menu.setBehindOffset(width);
		menu.setFadeDegree(0.35f);

		slidingList = (ListView) findViewById(R.id.sliding_content_list);
		nameT = (TextView) findViewById(R.id.sliding_name);
		iconI = (ImageView) findViewById(R.id.sliding_icon);

		iconI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this,
						PersonalInfoActivity.class));
			}
		});

		slidingList.setAdapter(new SlidingListAdapter(MainActivity.this,
				slidingImageIds, slidingItemId));
		slidingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow slidingItemId: 0 Bluetooth connect, 1 history, 2 settings, 3
				// logout.
				switch (position) {
				case 0:
					startActivity(new Intent(MainActivity.this,
							BleConnActivity.class));
					break;
				case 1:
					startActivity(new Intent(MainActivity.this,
							HistoricalDataActivity.class));
					break;
				case 2:
					startActivity(new Intent(MainActivity.this,
							SettingActivity.class));
					break;
				case 3:
					// Logout ends the login session if one is valid, then clears the login state
					// and the cached avatar. It then opens LoginActivity and finishes this
					// activity so Back cannot return to it.
					Tencent tencent = mUser.getTencent();
					// 已登录账号， 则先下线
					if (tencent != null && tencent.isSessionValid()) {
						tencent.logout(MainActivity.this);
					}
					ACHelper.logout();
					mUser.clearBitmap();
					startActivity(new Intent(MainActivity.this,
							LoginActivity.class));
					finish();
					break;
				}
			}
		});
	}

	/**
	 * Public with a single View parameter so it can serve as a click handler for a view.
	 */
	public void clickMenu(View view) {
		Log.i("Test", "click menu");
		menu.showMenu();
	}

	// ---------tab-------------------
	@SuppressWarnings("rawtypes")
	private Class[] fragmentArray = { HrvMeasureFragment.class,
			SolutionFragment.class, PersonalCenterFragment.class };

	/**
	 * Parallel to fragmentArray and tabTextArrayId; index i describes tab i.
	 */
	private int[] tabImageArray = { R.drawable.tab_image_hrv,
			R.drawable.tab_image_solution, R.drawable.tab_image_personal };

	private int[] tabTextArrayId = {
			R.string.tab_hrv, R.string.tab_solution, R.string.tab_personal_center };

	private String[] tabTextArray;

	private void initView() {
		mInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup must run before any addTab, and the container id is where the selected fragment is
		// shown.
		mTabHost.setup(this, getSupportFragmentManager(),
				R.id.activity_main_container);
		mTabHost.setOnTabChangedListener(onTabChangeListener);

		int count = fragmentArray.length;

		tabTextArray = getStringFromRrs(tabTextArrayId);

		for (int i = 0; i < count; i++) {
			// The localized tab title is also the tab tag, and later findFragmentByTag calls use
			// tabTextArray[i] to reach the fragment of tab i.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTextArray[i])
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.argb(255, 247, 247, 247));
		}

		// Colours every tab label once all tabs exist, so the starting tab is highlighted.
		updateTabText(mTabHost);
	}

	private View getTabItemView(int index) {
		View view = mInflater.inflate(R.layout.item_tab, null);

		ImageView image = (ImageView) view.findViewById(R.id.tab_image);
		image.setImageResource(tabImageArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.tab_text);
		textView.setText(tabTextArray[index]);
		textView.setTextSize(14);

		return view;
	}

	private void updateTabText(TabHost tabHost) {

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView text = (TextView) tabHost.getTabWidget()
					.getChildTabViewAt(i).findViewById(R.id.tab_text);

			// Only the current tab's label gets the highlight colour; every other label gets the
			// grey.
			if (tabHost.getCurrentTab() == i) {
				text.setTextColor(Color.argb(255, 29, 222, 194));
			} else {
				text.setTextColor(Color.argb(255, 102, 102, 102));
			}

		}
	}

	// 不同Fragment底部切换，则标题栏颜色不同
	private TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tag) {
			updateTabText(mTabHost);
			// Tab 0, the measurement tab, gets its own status bar colour and all other tabs share
			// a second one.
			if (mTabHost.getCurrentTab() == 0) {
				setStatusBarColor(Color.argb(255, 24, 229, 207));
			} else {
				setStatusBarColor(Color.argb(255, 0, 0, 0));
			}
		}
	};

	private void initManager() {
		mConnManager = ConnectionManager.getInstance();
		deviceBin = mConnManager.getDeviceBin();
		// The database manager gets the application context, not the activity.
		mDb = DataBaseManager.getInstance(getApplicationContext());
		mUser = UserManager.getInstance();
	}

	// 蓝牙相关
	private void initBluetooth() {
		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// A device without a Bluetooth adapter cannot use the app, so the activity closes. A
		// disabled adapter instead triggers the system enable dialog, whose answer comes to
		// onActivityResult with REQUEST_ENABLE_BT.
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not support", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else if (!bluetoothAdapter.isEnabled()) {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

			}
		}
	}

	private void autoConnectBle() {
		SharedPreferences sp = getSharedPreferences("healthcare_sp",
				MODE_PRIVATE);
		// Defaults to true, so auto-connect is on unless "auto" has been stored as false in
		// healthcare_sp.
		autoConn = sp.getBoolean("auto", true);
		// Reconnects only when auto-connect is on, the adapter is enabled and deviceBin is not
		// already linked; otherwise the reason is logged.
		if (autoConn && bluetoothAdapter.isEnabled() && !deviceBin.isLink()) {
			// The saved address is read under the key "ble_adrress"; when none is stored the
			// default is empty and nothing is attempted.
			final String address = sp.getString("ble_adrress", "");
			if (!TextUtils.isEmpty(address)) {
				// The connect is delayed by 500 ms, and the adapter is checked again when it runs.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (bluetoothAdapter != null) {
							BluetoothDevice device = bluetoothAdapter
									.getRemoteDevice(address);
							// A device whose name comes back null is skipped, so the device is
							// added to deviceBin and connected only when a name is known.
							if (device != null && device.getName() != null) {
								Log.i(TAG,
										"auto-connect : device "
												+ device.getName());
								deviceBin.addDevice(device);
								deviceBin.connect(address);
							}
						}
					}
				}, 500);
			}
		} else {
			Log.w(TAG, "auto connect false, cause: auto is " + autoConn
					+ ",or adapter is " + bluetoothAdapter.isEnabled()
					+ ",or device is "
					+ (deviceBin.isLink() ? "linked" : "not linked"));
		}
	}

	private void refreshSliding() {
		// The name is set after a 200 ms delay, while the avatar is loaded on a separate thread
		// and reaches iconI through mHandler with what_bitmap.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mUser != null)
					nameT.setText(mUser.getUser().getName());
			}
		}, 200);

		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = mUser.getBitmap();
				if (bitmap != null) {
					Message msg = mHandler.obtainMessage(what_bitmap);
					msg.obj = bitmap;
					msg.sendToTarget();
				}
			}
		}).start();

	}

	private void bindBleService() {
		Intent serviceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; bleServiceConn receives it
		// asynchronously, after onCreate returns.
		bindService(serviceIntent, bleServiceConn, BIND_AUTO_CREATE);
	}

	private void unbindBleService() {
		unbindService(bleServiceConn);
	}

	/**
	 * Returns the strings in the same order as the ids, e.g. tabTextArrayId gives the three tab
	 * titles used as tags.
	 */
	private String[] getStringFromRrs(int[] rID) {
		String[] ss = new String[rID.length];
		for (int index = 0; index < ss.length; index++) {
			ss[index] = getString(rID[index]);
		}
		return ss;
	}

	// 个人中心选项跳转
	public void itemData(View v) {
		// itemData to itemAbout forward the indexes 0 to 4 to the personal center fragment.
		pointToPersonalCenterFragment(0);
	}

	public void itemHrv(View v) {
		pointToPersonalCenterFragment(1);
	}

	public void itemXD(View v) {
		pointToPersonalCenterFragment(2);
	}

	public void itemFeedback(View v) {
		pointToPersonalCenterFragment(3);
	}

	public void itemAbout(View v) {
		pointToPersonalCenterFragment(4);
	}

	private void pointToPersonalCenterFragment(int position) {
		// Finds the fragment of tab 2 by its tag and passes it the chosen item index.
		PersonalCenterFragment pf = (PersonalCenterFragment) getSupportFragmentManager()
				.findFragmentByTag(tabTextArray[2]);
		pf.target(position);
	}

	// Called on GATT connection changes to refresh the connection state
	private void updateHrvMeasureFragment() {
		HrvMeasureFragment hmfm = (HrvMeasureFragment) getSupportFragmentManager()
				.findFragmentByTag(tabTextArray[0]);
		// Passes deviceBin's current link state to the fragment of tab 0.
		hmfm.bluetoothConnected(deviceBin.isLink());
	}

	// Call By DataParse and Set Battery
	private void refreshHrvMeasure(int percent) {
		HrvMeasureFragment hmfm = (HrvMeasureFragment) getSupportFragmentManager()
				.findFragmentByTag(tabTextArray[0]);
		// Forwards the percentage decoded by DataParse to the fragment of tab 0.
		hmfm.refreshBattry(percent);
	}

	private GattBroadcastReceiver mGattBroadcastReceiver = new GattBroadcastReceiver();
	private GattBroadcastReceiver.ReceiverListener receiverListener = new GattBroadcastReceiver.ReceiverListener() {

		@Override
		public void gattDisconnected(Intent intent) {
			// The state is recorded in deviceBin before the fragment reads it through
			// updateHrvMeasureFragment.
			deviceBin.setConnectionState(DeviceBin.ConnectionState.disconnected);
			updateHrvMeasureFragment();
			UtilsHelper.toastMessage(
					MainActivity.this,R.string.blue_disconnected);
		}

		@Override
		public void gattConnected(Intent intent) {
			deviceBin.setConnectionState(DeviceBin.ConnectionState.connected);
			updateHrvMeasureFragment();
			UtilsHelper.toastMessage(MainActivity.this,R.string.blue_connected);
			// The sync is sent 1000 ms after the connection event.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					syncDevice();
				}
			}, 1000);

		}

		@Override
		public void gattServicesDiscovered(Intent intent) {
		}

		@Override
		public void dataAvailable(Intent intent) {
			// The raw bytes arrive in the intent extra under this key and are decoded by
			// DataParse, which reports back through parseHandler.
			byte[] data = intent
					.getByteArrayExtra("com.lansatra.goje.healthcare.EXTRA_DATA");
			DataParse.parse(parseHandler, data);// 蓝牙返回数据解析

		}
	};

	Handler parseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			// Messages with this what carry the "electricity" percentage in their Bundle; every
			// other what is ignored.
			case 0xFD:
				int percent = b.getInt("electricity");
				refreshHrvMeasure(percent);
				break;
			}
		}
	};

	void syncDevice() {
		// Sync order: enable notifications, send the current time from System.currentTimeMillis(),
		// then send the logged-in user's weight and height read from the database.
		deviceBin.notification(true);
		deviceBin
				.write(DataPackage.getSyncTime(System.currentTimeMillis()));
		UserInfo user = mDb.queryUser(mUser.getUser().getUserId());
		deviceBin.write(DataPackage.getSyncWeightHeight(user.getWeight(),
				user.getHeight()));
	}

	public UserInfo queryUser(long userId) {
		return mDb.queryUser(userId);
	}

	public List<EcgInfo> queryEcg() {
		// Returns the ECG records of the logged-in user through DataBaseManager.queryEcgDesc.
		return mDb.queryEcgDesc(mUser.getUser().getUserId());
	}

	// --------------蓝牙广播--------------
	private void registerReceiver() {
		// The listener is set before registering, so broadcasts reach receiverListener from the
		// first one received.
		mGattBroadcastReceiver.setListener(receiverListener);
		registerReceiver(mGattBroadcastReceiver,
				GattBroadcastReceiver.getGattIntentFilter());
	}

	private void unregisterReceiver() {
		unregisterReceiver(mGattBroadcastReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy: unbind service and unregister receiver");
		// Undoes the bind and registration made in onCreate and closes the database manager, one
		// call for each.
		unbindBleService();
		unregisterReceiver();
		mDb.close();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a cancel is answered with a toast; RESULT_OK is just logged.
		if (requestCode == REQUEST_ENABLE_BT) {
			// Only a cancel is reported to the user.
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "onActivityResult: -1");
			} else if (resultCode == RESULT_CANCELED) {
				UtilsHelper.toastMessage(this,R.string.blue_opened_failure);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Back opens the home screen as a new task instead of finishing this activity.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);

	}

	/**
	 * Written by autoConnectBle and read there for its decision and its log line.
	 */
	private boolean autoConn;

	// -------------tips----------------------//
	boolean readTip;

	private RelativeLayout tip1;
	private RelativeLayout tip2;
	private ImageButton btnContinue;
	private ImageButton btnOver;

	private void tipLayoutShow() {
		tip1 = (RelativeLayout) findViewById(R.id.tip_layout1);
		tip2 = (RelativeLayout) findViewById(R.id.tip_layout2);
		btnContinue = (ImageButton) findViewById(R.id.tips_continue);
		btnOver = (ImageButton) findViewById(R.id.tips_over);
		tipsListener();
		tipsOrder();

	}

	// Consumes all touches so the tip overlay blocks the views beneath it
	View.OnTouchListener touch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	private void tipsListener() {

		// Both overlays consume every touch through touch, so only their own buttons react.
		tip1.setOnTouchListener(touch);
		tip2.setOnTouchListener(touch);

		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Continue switches to tab 1 and replaces the first tip with the second.
				mTabHost.setCurrentTab(1);
				tip1.setVisibility(View.GONE);
				tip2.setVisibility(View.VISIBLE);
			}
		});

		btnOver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tip2.setVisibility(View.GONE);
				// Turns sliding back on, which tipsOrder turned off, and stores "read-tip" = true
				// so later launches hide both tips.
				menu.setSlidingEnabled(true);
				getSharedPreferences().edit().putBoolean("read-tip", true)
						.commit();
			}
		});
	}

	SharedPreferences getSharedPreferences() {
		// The same "healthcare_sp" file that autoConnectBle reads "auto" and the saved address
		// from.
		return getSharedPreferences("healthcare_sp", MODE_PRIVATE);

	}

	private void tipsOrder() {

		readTip = getSharedPreferences().getBoolean("read-tip", false);
		// On first launch only tip1 is visible and the sliding menu is disabled until btnOver is
		// pressed.
		if (!readTip) {
			tip1.setVisibility(View.VISIBLE);
			tip2.setVisibility(View.GONE);

			menu.setSlidingEnabled(false);

		} else {
			tip1.setVisibility(View.GONE);
			tip2.setVisibility(View.GONE);
		}
	}
}
