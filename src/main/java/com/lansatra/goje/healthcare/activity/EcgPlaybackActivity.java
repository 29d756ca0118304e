/*
 * Replays a recorded ECG file, named by the "file" intent extra, through the native ECG filter and
 * draws it on EcgDescribeView. A Timer ticks every 2 s and reads up to 500 bytes at dataOffset.
 * Each byte is decoded and fed to EcgNative, and when the native code returns a processed block it
 * is copied to ecgData and dataOffset advances. The play button and the seek bar both cancel and
 * recreate the timer; the seek bar's maximum is the file length, so progress and dataOffset share
 * units. At end of file the timer stops, and the next button press starts over from the beginning.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.bltech.mobile.utils.EcgNative;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.EcgDescribeView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class EcgPlaybackActivity extends Activity {
	private static final String TAG = EcgPlaybackActivity.class.getSimpleName();
	private EcgDescribeView ecgView;
	/**
	 * Bytes read per tick, and also the length of the processed block buffers.
	 */
	final int dataSize = 500;
	/**
	 * Advances by 500 only when the native code returns a block; in a tick with no block it stays
	 * put and the same chunk is read again.
	 */
	long dataOffset = 0;
	/**
	 * File length in bytes; it stays 0 if the length cannot be read, which leaves the seek bar
	 * with a maximum of 0.
	 */
	long ecgLength;
	private String ecgPath;
	final long delayTime = 2000;
	short[] ecgData = new short[dataSize];
	short heartRate;
	private ImageButton btn;
	private SeekBar seek;

	//ECG算法
	static {
		try{
			System.loadLibrary("ecgalgo");
		} catch (Exception e){
			Log.e("ecgalgo","error");
		} catch (Throwable e){
			Log.e("ecgalgo","error");
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecg_palyback);
		initView();
		initBar();
		initData();
		init();
		listener();
	}
	
	private void initView(){
		ecgView = (EcgDescribeView) findViewById(R.id.ecg_view);
		btn = (ImageButton) findViewById(R.id.act_playback_btn);
		seek = (SeekBar) findViewById(R.id.act_playback_seekbar);
	}

	private void initBar(){
		
		BaseBar.initLeftBar(this, R.string.playback, Color.WHITE, R.drawable.image_cancel,
				Color.argb(255, 14, 20, 32), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
	}

	private void initData(){
		EcgNative.EcgIni(50);
		ecgPath = getIntent().getStringExtra("file");
		try {
			ecgLength = UtilsHelper.getFileLength(ecgPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		seek.setMax((int) ecgLength);
		seek.setProgress(0);
	}

	private void listener(){
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				btn.setImageResource(R.drawable.btn_pause);
				playing = true;
				// The dragged position becomes the new byte offset, because the seek range equals
				// the file length.
				dataOffset = seekBar.getProgress();
				startAccessEcgData();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the seek bar pauses playback until the drag ends.
				btn.setImageResource(R.drawable.btn_start);
				playing = false;
				pauseAccessEcgData();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.i(TAG, "progress " + progress);
			}
		});
		
	}

	private void init(){
		dataOffset = 0;
		seek.setProgress(0);
		playing = false;
		ecgView.clear();
	}
	
	/**
	 * 处理心电数据
	 * @return
	 * 是否得到有效的心电数据
	 */
	private boolean accessEcgData(){
		short[] heartBeat = new short[2];
		short[] tempBuffer = new short[dataSize];
		boolean isValid = false;
		try {
			// Opens the file again on every call and seeks to the current offset.
			RandomAccessFile raf = new RandomAccessFile(ecgPath, "r");

			if(dataOffset >= ecgLength){ //数据处理完毕
				isFileEnd = true;
				raf.close();
				return isValid;
			}
			
			int size = 0;
			// Near the end only the remaining bytes are read; for example, a length of 1200 at
			// offset 1000 reads 200.
			if(dataOffset + dataSize > ecgLength) //数据不够
				size = (int) (ecgLength - dataOffset);
			else
				size = dataSize;

			byte[] buffer = new byte[dataSize];
			raf.seek(dataOffset);
			raf.read(buffer, 0, size);
			
			for(int i = 0; i < size; i++) {
				byte temp = buffer[i];
				temp = EcgNative.decode_raw(temp);
				
				// Masks the byte to an unsigned 0 to 255, then shifts it left by 3; for example,
				// 0x80 gives 128, which becomes 1024.
				short ecgVal = (short) (temp & 0xff); 
				EcgNative.EcgInserData((short) (ecgVal << 3));
				// A return of 1 means tempBuffer holds a processed block and heartBeat[0] holds
				// the heart rate.
				int ret = EcgNative.EcgProcessData(tempBuffer, heartBeat);
				
				if(ret == 1)
				{
					for(int j = 0; j < tempBuffer.length; j++)
					{
						// Each processed sample is divided by 32 to scale it for the view.
						ecgData[j] = (short) (tempBuffer[j] / 32);
						dataOffset++;
					}
					heartRate = heartBeat[0];
					isValid = true;
				}
				
			}
			
			raf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return isValid;
	}
	
	private Timer mTimer = new Timer();
	private boolean playing = false;
	private boolean isFileEnd;
	
	public void clickBtn(View v){
		if(isFileEnd){
			init();
			isFileEnd = false;
		}
		
		ImageButton bt = (ImageButton) v;
		if(!playing){
			startAccessEcgData();
			bt.setImageResource(R.drawable.btn_pause);
		}else{
			pauseAccessEcgData();
			bt.setImageResource(R.drawable.btn_start);
		}
		// Toggles playing after the timer has been started or paused.
		playing = !playing ? true : false;
	}
	
	private void startAccessEcgData(){
		if(mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		// Reads once at once, then every delayTime (2000 ms).
		mTimer.schedule(getTimerTask(), 0, delayTime);
	}
	
	private void pauseAccessEcgData(){
		if(mTimer != null)
			mTimer.cancel();
	}	
	
	private void refreshUI(){
		refreshEcg();
		// The seek bar follows dataOffset as playback advances.
		seek.setProgress((int) dataOffset);
	}
	
	private void refreshEcg(){
		ecgView.setEcgData(ecgData);
		ecgView.refreshEcg();
	}

	@Override
	protected void onDestroy() {
		if(mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}
	
	private TimerTask getTimerTask(){
		return new TimerTask() {
			
			@Override
			public void run() {
				// File reading runs on the timer thread; only the view updates are posted to the
				// UI thread.
				if(accessEcgData()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshUI();
						}
					});
				}else if(isFileEnd){
					Log.i(TAG, "file end");
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							btn.setImageResource(R.drawable.btn_start);
						}
					});
					playing = false;
					// Cancels its own timer; clickBtn later resets the offset and view because
					// isFileEnd is set.
					mTimer.cancel();
				}
			}
		};
	}
	
}
