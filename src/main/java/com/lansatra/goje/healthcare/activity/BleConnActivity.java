/*
 * Lists nearby Bluetooth LE devices, starts a connection when a row is tapped, and shows each
 * device's connection state in the list. The slide switch and pull-to-refresh drive scanning.
 * Turning the switch on tries to enable Bluetooth and sets openBluetooth, and scan() starts a
 * timed scan only while that flag holds. onResume schedules a scan one second later and onPause
 * stops it. Scan results reach the shared DeviceBin and the list adapter on the UI thread. GATT
 * connect and disconnect events update DeviceBin and the row, and the checkbox stores an "auto"
 * flag in the "healthcare_sp" preferences.
 */
package com.lansatra.goje.healthcare.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.adapter.LeDeviceListAdapter;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.SlideSwitch;
import com.lansatra.goje.healthcare.view.pullrefresh.PullRefreshLayout;

public class BleConnActivity extends BaseActivity2 {

	protected static final String TAG = BleConnActivity.class.getSimpleName();
	/**
	 * Both request codes are 1, but they come back through different callbacks (onActivityResult
	 * and onRequestPermissionsResult), so they are never compared with each other.
	 */
	private final static int REQUEST_BLUETOOTH_OPEN_CODE = 1;
	private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	private LeDeviceListAdapter mAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private CheckBox check ;
	private ListView list;
	private SlideSwitch mSwitch;
	private PullRefreshLayout layout;
	private ProgressBar progress;
	/**
	 * Set only by switchChanged; while false, scan() does nothing, so neither pull-to-refresh nor
	 * the onResume timer scans before the switch is on and UtilsHelper.openBluetooth returned
	 * true.
	 */
	private boolean openBluetooth;
    private DeviceBin deviceBin;
    private ConnectionManager mConnManager;
    /**
     * In milliseconds: each scan stops itself 10 seconds after it starts.
     */
    private static final int SCAN_PERIOD = 10000;
    /**
     * Message codes for mHandler; progress visibility is changed through the handler so the view
     * is touched on the thread that built the activity, even when the scan timeout fires.
     */
    private final int what_progress_visible = 10 ;
    private final int what_progress_gone = 11 ;
	
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case what_progress_visible:
				progress.setVisibility(View.VISIBLE);
				break;
				
			case what_progress_gone:
				progress.setVisibility(View.GONE);
				break;

			default:
				break;
			}
    	}
    };
	
    
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi,
						byte[] scanRecord) {
					// Devices that report no name are dropped here and never reach DeviceBin or
					// the list.
					String name = device.getName();
					if (name==null) {
						return ;
					}
					// onLeScan is not guaranteed to run on the main thread, and the adapter and
					// its notifyDataSetChanged must be used on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// DeviceBin keeps the full BluetoothDevice, while the adapter keeps
							// only the address string that a row click later passes to connect.
							deviceBin.addDevice(device);
							mAdapter.addDevice(device.getAddress());
							mAdapter.notifyDataSetChanged();
							
						}
					});
				}
            };
            
    /**
     * Guards scanLeDevice against starting a second scan with a second timeout.
     */
    private boolean mScanning = false ;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_conn);
		
		// Order matters: initManager reads the checkbox set up by initView, and initAdapter needs
		// deviceBin from initManager. Without a Bluetooth adapter initManager has finished the
		// screen and set up nothing, so the rest is skipped.
		initBar();
		initView();
		initManager();
		if (mBluetoothAdapter == null) {
			return;
		}
		initAdapter();
		setListener();
		initBluetooth();
	}
	
	private void initBar(){
		BaseBar.initLeftBar32F7(this, R.string.bluetooth_connect, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initView(){
		layout = (PullRefreshLayout) findViewById(R.id.pullrefresh);
		list = (ListView) findViewById(R.id.list);
		mSwitch = (SlideSwitch) findViewById(R.id.scan_switch);
		check = (CheckBox) findViewById(R.id.checkbox);
		progress = (ProgressBar) findViewById(R.id.progress_bar);
		// receiver is declared outside this class; this listener is what applies GATT connect and
		// disconnect events to DeviceBin and the list.
		receiver = new MyReceiverListener();
	}
	
	private void initManager(){
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "bluetooth LE is not support",Toast.LENGTH_SHORT).show();  
            finish() ;
        }
		BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "bluetooth LE is not support",Toast.LENGTH_SHORT).show();  
            finish();
            // Leaving now leaves mConnManager and deviceBin null; onCreate stops here too.
            return;
        }else {
        	// The location permission is only asked for once a Bluetooth adapter exists.
        	requestPermission() ;
		}
        mConnManager = ConnectionManager.getInstance();
        // DeviceBin comes from the ConnectionManager singleton, so its device and link state are
        // shared with other screens that call getInstance().
        deviceBin = mConnManager.getDeviceBin();
        
        SharedPreferences sp = getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE);
		
		// Defaults to true when the key was never written. The checkbox listener is added later in
		// setListener, so this setChecked does not write the value back.
		boolean auto = sp.getBoolean("auto", true);
		check.setChecked(auto);
	}
	
	private void initAdapter(){
		mAdapter = new LeDeviceListAdapter(this, mBluetoothAdapter);
		list.setAdapter(mAdapter);
		// A device that is already linked is shown at once as Connected, before any scan runs.
		if (deviceBin.isLink()) {
			String address = deviceBin.getDevice().getAddress();
			mAdapter.addDevice(address);
			refreshList(address, LeDeviceListAdapter.ConnectState.Connected);
		}
	}
	
	private void setListener(){
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "list click ... wanna to conn "+position);
				final String address = mAdapter.getItem(position);
				if (deviceBin!=null) {
					deviceBin.connect(address) ;
					// The row shows Connecting right away and changes only when MyReceiverListener
					// gets a GATT connect or disconnect event.
					refreshList(address, LeDeviceListAdapter.ConnectState.Connecting);
				}
			}
		});
		
		mSwitch.setOnSwitchChangedListener(switchC);
		
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedChanged(isChecked);
			}
		});
		
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				Log.i(TAG, "onRefresh()");
				// The task does no background work; onPostExecute runs on the UI thread, ends the
				// refresh spinner and calls scan().
				new RefreshTask().execute() ;
			}
		});
	}
	

	private void initBluetooth(){
		int result = UtilsHelper.checkBluetooth(this) ;
		// 0: bluetooth off, 1: bluetooth on
		if (result == 0) {
			mSwitch.setStatus(false);
			//弹出对话框提示用户是后打开
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer arrives in onActivityResult with REQUEST_BLUETOOTH_OPEN_CODE.
			startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_OPEN_CODE);
		} else if (result == 1) {
			mSwitch.setStatus(true);
			mSwitch.notificationListener();
		}
	}

	 /**
	  * Calling with true while a scan is running does nothing, so two start calls never stack
	  * timeouts. Calling with false always stops the scan, drops the pending scan stop and the
	  * delayed scan from onResume, and hides the progress bar.
	  */
	 private void scanLeDevice(final boolean enable) {
		 if (mScanning && enable) {
				return ;
			}
	     if (enable) {
	    	// Stops scanning after a pre-defined scan period.
             mHandler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     mScanning = false;
                     mBluetoothAdapter.stopLeScan(mLeScanCallback);
                     mHandler.sendEmptyMessage(what_progress_gone);
                 }
             }, SCAN_PERIOD);
             
	         Log.d(TAG, "start scan" );
	         mScanning =true;
             mBluetoothAdapter.startLeScan(mLeScanCallback);
             mHandler.sendEmptyMessage(what_progress_visible);
	     } else {
	    	 Log.d(TAG, "stop scan");
	         // Removes every queued runnable and message on mHandler, including the 10 s stop and
	         // any progress message. It runs before what_progress_gone is sent, so that message is
	         // not removed with them.
	         mHandler.removeCallbacksAndMessages(null);
	         mScanning = false;
             mBluetoothAdapter.stopLeScan(mLeScanCallback);
             mHandler.sendEmptyMessage(what_progress_gone);
	     }
	 }

	/**
	 * May be called from any thread; the adapter update is moved to the UI thread.
	 */
	private void refreshList(final String address,final LeDeviceListAdapter.ConnectState state){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.setConnectState(address, state);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@TargetApi(23)
	private void requestPermission() {
		// Runtime permission checks exist only from API 23; on older systems nothing is asked
		// here.
		if (Build.VERSION.SDK_INT >= 23) {
	        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle("This app needs location access");
	            builder.setMessage("Please gran location access so this app can detect beacons.");
	            builder.setPositiveButton(android.R.string.ok, null);
	            // The system permission request is made only when the explanation dialog is
	            // dismissed, whether by OK or by back.
	            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

	                @TargetApi(23)
	                @Override
	                public void onDismiss(DialogInterface dialog) {
	                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
	                            PERMISSION_REQUEST_COARSE_LOCATION);
	                }

	            });
	            builder.show();
	        }
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_COARSE_LOCATION: {
	            // An empty grantResults array, as returned when the request is interrupted, is
	            // treated like a denial and shows the limited-functionality dialog.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                Log.d(TAG, "coarse location permission granted");
	            } else {
	                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle("Functionality limited");
	                builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
	                builder.setPositiveButton(android.R.string.ok, null);
	                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

	                    @Override
	                    public void onDismiss(DialogInterface dialog) {
	                    }

	                });
	                builder.show();
	            }
	            return;
	        }
	    }
	}
	
	private void scan(){
		// Without openBluetooth, refresh and resume calls start no scan.
		if (openBluetooth) {
			scanLeDevice(true);
		}
	}
	
	//系统弹出对话框，问用户是否打开蓝牙之后，结果返回到这儿
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK turns the switch on. A refusal leaves it off, as initBluetooth set it.
		if (requestCode == REQUEST_BLUETOOTH_OPEN_CODE && resultCode == RESULT_OK) {
			mSwitch.setStatus(true);
			mSwitch.notificationListener();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		// A scan is attempted one second after resuming. If the activity pauses first,
		// scanLeDevice(false) in onPause removes this runnable.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scan() ;
			}
		}, 1000) ;
		super.onResume();
	}

	@Override
	protected void onPause() {
		//扫描的时候页面如果销毁，扫描需要停止
		scanLeDevice(false) ;
		super.onPause();
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * SWITCH_ON means on; any other status turns scanning off, drops the link and clears the list.
	 */
	private void switchChanged(int status){
		if (status == SlideSwitch.SWITCH_ON) {
			// No scan starts here; the next one comes from pull-to-refresh or the onResume timer,
			// once openBluetooth is true.
			openBluetooth = UtilsHelper.openBluetooth(this) ;
			Log.i(TAG, "open bluetooth: " + openBluetooth);
		} else {
			openBluetooth = false ;
			scanLeDevice(false);
			// Switching off also drops the current link and empties the device list.
			deviceBin.disconnect() ;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.clear() ;
					mAdapter.notifyDataSetChanged() ;
				}
			});
		}
	
	}
	
	private void checkedChanged(boolean checked){
		SharedPreferences sp = getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE);
		// The stored "auto" value follows the checkbox; commit writes synchronously on the calling
		// thread.
		if (checked) {
			sp.edit().putBoolean("auto", true).commit();
		} else {
			sp.edit().putBoolean("auto", false).commit();
		}
		Log.d(TAG, "checked "+checked);
	}
	
	@Override
	public void finish() {
		// Every way of leaving sets RESULT_OK, including the back bar and the finish calls in
		// initManager.
		setResult(RESULT_OK);
		super.finish();
	}
	
	SlideSwitch.OnSwitchChangedListener switchC = new SlideSwitch.OnSwitchChangedListener() {
		
		@Override
		public void onSwitchChanged(SlideSwitch slideSwitch, int status) {
			switchChanged(status);
		}
		
	};
	
	
	/**
	 * Handles GATT events for the device held by DeviceBin; the address is read back from
	 * DeviceBin, not from the intent.
	 */
	private class MyReceiverListener implements GattBroadcastReceiver.ReceiverListener {
		
		@Override
		public void gattConnected(Intent intent) {
			deviceBin.setConnectionState(DeviceBin.ConnectionState.connected);
			refreshList(deviceBin.getDeviceAddress(), LeDeviceListAdapter.ConnectState.Connected);
			SharedPreferences sp = getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE);
			// The address is saved only on connect, under the key "ble_adrress" as spelled.
			sp.edit().putString("ble_adrress", deviceBin.getDeviceAddress()).commit() ;
		}

		@Override
		public void gattDisconnected(Intent intent) {
			deviceBin.setConnectionState(DeviceBin.ConnectionState.disconnected);
			refreshList(deviceBin.getDeviceAddress(), LeDeviceListAdapter.ConnectState.Disconneted);
		}

		/**
		 * Service discovery and incoming data are not handled on this screen.
		 */
		@Override
		public void gattServicesDiscovered(Intent intent) {
		}

		@Override
		public void dataAvailable(Intent intent) {
		}

	}
	
	private class RefreshTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			layout.setRefreshing(false) ;
			scan() ;
			super.onPostExecute(result);
		}
		
	}
	
}
