/*
 * Records a live ECG session from a Bluetooth device, drawing the waveform and heart rates on
 * screen and writing the incoming bytes to a pair of files. Packets reach the activity as
 * broadcasts through the GATT receiver and go through DataParse; ten-byte results are saved and
 * decoded by accessEcgData, then fed sample by sample to the native EcgNative algorithm. Each
 * block the algorithm returns goes into a ring buffer shared with forwardData, which copies
 * 125-point slices into the ECGView. When the countdown ends, a stop command is sent, the
 * recording is checked and saved as a database entry, and the report screen opens.
 */
package com.lansatra.goje.healthcare.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lansatra.goje.healthcare.utils.PopupManage;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.CountDownView;
import com.lansatra.goje.healthcare.view.ECGView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowECGActivity2 extends BaseActivity {
    private static final String TAG = ShowECGActivity2.class.getSimpleName();

    private TextView realHR;
    private TextView minHR;
    private TextView maxHR;

    private ECGView mECGView;
    private CountDownView mCountDownView;
    private ConnectionManager mConnManager;
    private DeviceBin deviceBin;

    /**
     * Receives connection and data broadcasts; registered in onResume with receiverListener
     * attached and unregistered only in onDestroy.
     */
    private GattBroadcastReceiver mGattBroadcastReceiver = new GattBroadcastReceiver();
    private File mFile;
    private File mFileTxt;

    /**
     * Kept so the shared negative and positive listeners can tell which popup was clicked by
     * comparing references.
     */
    PopupWindow exit;
    PopupWindow warn;

    private Handler mHandler = new Handler();
    /**
     * Output stream for the raw .ecg file; fosT writes a hex text copy of the same bytes. Both
     * stay null until initFile succeeds.
     */
    private FileOutputStream fos;
    private FileOutputStream fosT;

    static {
        // Loads the native library used by EcgNative; a load failure is only logged and the
        // activity still starts.
        try {
            System.loadLibrary("ecgalgo");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary error");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ecg);

        // deviceBin is read by the countdown finish listener, but that listener only runs later,
        // so setListener can come before initManger.
        initBar();
        initView();
        setListener();
        initManger();
        initEcgNative();
    }

    private void initBar() {
        BaseBar.initLeftBar(this, R.string.tab_hrv, -1, R.drawable.image_cancel, Color.argb(255, 14, 20, 32), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    private void initView() {
        mECGView = (ECGView) findViewById(R.id.ecg_view);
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

    private final int fs = 250;
    /**
     * tempBuf receives DEAULT_ALGO_SIZE processed samples each time EcgProcessData reports a
     * finished block; hearrate[0] carries the rate the algorithm computed.
     */
    private final int DEAULT_ALGO_SIZE = 500;
    public short[] tempBuf = new short[DEAULT_ALGO_SIZE];
    public short[] hearrate = new short[2];

    /**
     * Starts at 80 until the algorithm gives an accepted value. minHeartRate starts at 255 and
     * maxHeartRate at 0, so the first refreshHR sets both to the current rate.
     */
    public short mHeartRate = 80;
    public short minHeartRate = 255;
    public short maxHeartRate = 0;

    private void initEcgNative() {
        // Initialises the native algorithm once per activity creation; only the return code is
        // logged.
        int i = EcgNative.EcgIni(50);
        Log.e(TAG, "init ecg " + i);
    }

    /**
     * storedOffset is the write index and getOffset the read index of the 1000-slot ecgBuffer
     * ring. Both move in steps of datasPerSec, so reads follow writes exactly.
     */
    public int storedOffset = 0;
    public int getOffset = 0;
    private final int bufferSize = 1000;
    private final short datasPerSec = 125;
    public short[] ecgBuffer = new short[bufferSize];

    private void initFile() {
        String path = UtilsHelper.getFilePath();
        // Both names are built from the user's openId and their own call to
        // System.currentTimeMillis.
        mFile = new File(path, "hc-" + UserManager.getInstance().getUser().getOpenId() + "-" + System.currentTimeMillis() + ".ecg");
        mFileTxt = new File(path, "hc-" + UserManager.getInstance().getUser().getOpenId() + "-" + System.currentTimeMillis() + ".txt");

        try {
            if (!mFile.exists())
                mFile.createNewFile();

            if (!mFileTxt.exists())
                mFileTxt.createNewFile();


            // Opening a FileOutputStream without the append flag truncates the file. If creation
            // or opening throws, the exception is printed and the stream stays null, so later
            // writes are skipped.
            fos = new FileOutputStream(mFile);
            fosT = new FileOutputStream(mFileTxt);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e(TAG, mFile.toString() + "");
    }

    private void setListener() {
        mCountDownView.setOnFinishedListener(new CountDownView.OnFinishedListener() {
            @Override
            public void finished() {
                // Sends the stop command before the file-size check, so the device is stopped on
                // both outcomes.
                deviceBin.write(DataPackage.getHrvMeasureStop());

                //判断文件大小是否符合
                if (!UtilsHelper.checkFileSize(mFile)) {
                    finish();
                    return;
                }

                //保存心电文件
                saveEcg();
                //跳转到报告页面
                toReport();
            }
        });
    }

    private void saveEcg() {
        // Only the file path is filled in; time and analysis are empty and the heart rate is 0.
        // The entry is stored through the inherited mDb.
        EcgInfo ecg = new EcgInfo(UserManager.getInstance().getUser().getUserId());
        ecg.put("time", "");
        ecg.put("ecg_path", mFile.toString());
        ecg.put("analyze", "");
        ecg.put("heart_rate", 0);

        mDb.addEcg(ecg, true);
    }

    private void toReport() {
        Intent intent = new Intent(this, ReportHrvActivity.class);
        // Passes the .ecg path to ReportHrvActivity and finishes this screen, so going back does
        // not return to the measurement.
        intent.putExtra("file", mFile.toString());
        intent.putExtra("load", true);
        startActivity(intent);
        finish();
    }

    private void registerReceiver() {
        mGattBroadcastReceiver.setListener(receiverListener);
        // From Android 13 (TIRAMISU) a receiver must be registered with an export flag;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattBroadcastReceiver, getGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattBroadcastReceiver, getGattIntentFilter());
        }
    }

    private void unregisterReceiver() {
        unregisterReceiver(mGattBroadcastReceiver);
    }

    private IntentFilter getGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lansatra.goje.healthcare.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.lansatra.goje.healthcare.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.lansatra.goje.healthcare.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.lansatra.goje.healthcare.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Writes the raw packet to the .ecg file and a hex dump to the .txt file, then decodes the
     * bytes in place and feeds them to the algorithm. The caller's array is changed by the
     * decoding step.
     */
    private void accessEcgData(byte[] data) {
        if (fos != null) {
            try {
                fos.write(data, 0, data.length);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        StringBuilder sb = new StringBuilder();
        for (byte byteChar : data) {
            // %02X on a byte prints two unsigned hex digits, so -1 gives "FF " rather than a
            // sign-extended value.
            sb.append(String.format("%02X ", byteChar));
        }
        byte[] hexBytes = sb.toString().getBytes();
        if (fosT != null) {
            try {
                fosT.write(hexBytes, 0, hexBytes.length);
                fosT.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int i;
        for (i = 0; i < data.length; i++) {
            // Decoding comes after both file writes, so the files hold the undecoded bytes.
            data[i] = EcgNative.decode_raw(data[i]);
        }

        logArrayToString(data);

        for (i = 0; i < data.length; i++) {
            // Masking with 0xff makes the byte unsigned and the shift scales it by 8. For example,
            // byte 0x80 becomes 128 << 3 = 1024, giving a range of 0 to 2040.
            if (EcgNative.EcgInserData((short) (((short) data[i] & 0x00ff) << 3)) == 0) {
                Log.d(TAG, "time");
            }

            // Called once per inserted sample; it returns 1 only when a full block of
            // DEAULT_ALGO_SIZE samples is ready in tempBuf.
            if (EcgNative.EcgProcessData(tempBuf, hearrate) == 1) {
                // Rates outside 30 to 220 bpm inclusive are dropped and the previous rate is kept,
                // so a reading of 250 leaves mHeartRate unchanged.
                mHeartRate = (hearrate[0] <= 220 && hearrate[0] >= 30) ? hearrate[0] : mHeartRate;
                Log.d("xinlv", ":" + mHeartRate);

                for (int j = 0; j < DEAULT_ALGO_SIZE; j++) {
                    //缓存心电显示数据
                    ecgBuffer[storedOffset] = (short) (tempBuf[j] / 32);
                    // Wraps the write index at 1000. Because each block is 500 samples, starting
                    // from 0 it passes 125, 250 and so on up to 875, then 0, calling refreshUI
                    // four times per block.
                    if (storedOffset >= bufferSize - 1) {
                        storedOffset = 0;
                    } else {
                        storedOffset++;
                    }

                    // The check runs after the increment, so reaching 125 means slots 0 to 124 are
                    // complete and ready for forwardData.
                    if (storedOffset % datasPerSec == 0) {
                        Log.e("test", "" + storedOffset);
                        refreshUI();
                    }
                }
            }
        }
    }

    /**
     * Runs once per 125 stored samples: moves that slice into the view, redraws it, then updates
     * the three rate labels.
     */
    private void refreshUI() {
        forwardData();
        mECGView.invalidate();
        refreshHR();
    }

    /**
     * 向前移动
     */
    private void forwardData() {
        // Copies exactly datasPerSec points starting at getOffset and wraps at bufferSize, reading
        // the slice the write loop has just filled.
        for (int i = 0; i < datasPerSec; i++) {
            if (getOffset >= bufferSize) {
                getOffset = 0;
            }

            mECGView.addPoint(ecgBuffer[getOffset]);
            getOffset++;
        }
    }

    private void refreshHR() {
        // Running minimum and maximum over every refresh since the activity started; they are
        // never reset.
        minHeartRate = mHeartRate < minHeartRate ? mHeartRate : minHeartRate;
        maxHeartRate = mHeartRate > maxHeartRate ? mHeartRate : maxHeartRate;

        setHealthRateUI(mHeartRate + "", minHeartRate + "", maxHeartRate + "");
    }

    private void setHealthRateUI(String realtime, String min, String max) {
        realHR.setText(realtime);
        minHR.setText(min);
        maxHR.setText(max);
    }


    private void logArrayToString(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : data) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        Log.i(TAG, "data: " + stringBuilder.toString());
    }

    private GattBroadcastReceiver.ReceiverListener receiverListener = new GattBroadcastReceiver.ReceiverListener() {
        @Override
        public void gattConnected(Intent intent) {

        }

        @Override
        public void gattDisconnected(Intent intent) {
            // Pausing the countdown and showing the toast are posted to mHandler, while finish()
            // is called right away.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCountDownView.pause();
                    Toast.makeText(ShowECGActivity2.this, "蓝牙已断开", Toast.LENGTH_SHORT).show();
                }
            });

            finish();
        }

        @Override
        public void gattServicesDiscovered(Intent intent) {

        }

        @Override
        public void dataAvailable(Intent intent) {
            // DataParse.parse may return null, and such packets are ignored after the raw record
            // is logged.
            byte[] record = intent.getByteArrayExtra("com.lansatra.goje.healthcare.EXTRA_DATA");

            logArrayToString(record);

            byte[] data = DataParse.parse(record);
            if (data != null) {
                logArrayToString(data);

                // A 10-byte result is ECG data; a 1-byte result holding 0x0B opens the warning
                // popup. Other lengths are ignored.
                switch (data.length) {
                    case 10:
                        // Data arriving restarts a countdown paused by a popup or by onPause, and
                        // closes an open warning popup.
                        if (!mCountDownView.isRunning()) {
                            mCountDownView.start();
                        }

                        if (warn != null) {
                            warn.dismiss();
                        }

                        accessEcgData(data);
                        break;
                    case 1:
                        if (data[0] == 0x0B) {
                            showWarnDialog();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // The receiver is registered before initFile, so a packet can be handled while fos and
        // fosT are still null. The null checks in accessEcgData skip writing in that case.
        registerReceiver();
        // The first resume creates the pair of files named with the current time and opens their
        // output streams; later resumes go on writing to them.
        if (mFile == null) {
            initFile();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only the countdown is paused here; the receiver stays registered, so packets keep being
        // handled in the background.
        mCountDownView.pause();
        super.onPause();
    }

    /**
     * Cancel on either popup only dismisses it; the countdown resumes when the next ECG packet
     * arrives.
     */
    private PopupManage.OnNegativeClickListener negative = new PopupManage.OnNegativeClickListener() {
        @Override
        public void onClick(PopupWindow window) {
            if (window == exit) {
                exit.dismiss();
            } else if (window == warn) {
                warn.dismiss();
            }
        }
    };

    private PopupManage.OnPositiveClickListener positive = new PopupManage.OnPositiveClickListener() {
        @Override
        public void onClick(PopupWindow window) {
            if (window == exit) {
                exit.dismiss();

                // Confirming exit deletes the .ecg file before finishing; onDestroy then closes
                // both streams.
                mFile.delete();
                finish();
            } else if (window == warn) {
                warn.dismiss();
            }
        }
    };

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Restores the full window alpha dimmed to 0.5 by showExitDialog or showWarnDialog.
            UtilsHelper.backgroundAlpha(ShowECGActivity2.this, 1f);
        }
    };

    private void closeFos() {
        try {
            // Both closes share one try block, and each stream is skipped if it was never opened.
            if (fos != null) {
                fos.close();
            }

            if (fosT != null) {
                fosT.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showExitDialog() {
        // Builds a new popup only if none is showing, so repeated taps or back presses do not
        // stack dialogs; the countdown is paused while it is open.
        if (exit == null || !exit.isShowing()) {
            mCountDownView.pause();
            UtilsHelper.backgroundAlpha(this, 0.5f);

            TextView contentView = new TextView(this);
            contentView.setText(R.string.exit_ecg);
            contentView.setTextColor(Color.argb(255, 50, 50, 50));
            contentView.setTextSize(20f);

            exit = PopupManage.getInstance(this).obtainWindow(contentView,
                    R.string.cancel, R.string.ensure,
                    getResources().getDrawable(R.drawable.back_window_corners),
                    negative, positive, dismissListener);
            exit.showAtLocation(mCountDownView, Gravity.CENTER, 0, 0);
        }
    }

    private void showWarnDialog() {
        // Same guard as the exit dialog. Its confirm and cancel buttons both just dismiss it.
        if (warn == null || !warn.isShowing()) {
            mCountDownView.pause();
            UtilsHelper.backgroundAlpha(this, 0.5f);

            TextView contentView = new TextView(this);
            contentView.setText("警告：贴片已脱落");
            contentView.setTextColor(Color.argb(255, 50, 50, 50));
            contentView.setTextSize(20f);

            warn = PopupManage.getInstance(this).obtainWindow(contentView,
                    R.string.cancel, R.string.ensure,
                    getResources().getDrawable(R.drawable.back_window_corners),
                    negative, positive, dismissListener);
            warn.showAtLocation(mCountDownView, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        // Streams are closed before the receiver is unregistered.
        closeFos();
        unregisterReceiver();
        super.onDestroy();
    }
}
