/*
 * Settings screen with a custom title bar whose back button closes it. It shows the user's avatar,
 * which a background thread loads and hands to a main-thread Handler to set on the ImageView. Two
 * buttons open account and profile-edit screens. The update and feedback handlers do nothing.
 */
package com.lansatra.goje.healthcare.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.utils.AppTitleHelper;

public class SettingActivity extends BaseActivity {
	

	private FrameLayout mTitleContainer;
	private ImageView icon;
	/**
	 * Message code that tells handleMessage the payload is the avatar bitmap.
	 */
	private final int what_bitmap = 100;
	
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI thread
	 * and can touch icon.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case what_bitmap:
				Bitmap bitmap = (Bitmap) msg.obj;
				icon.setImageBitmap(bitmap);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		initData();
	}

	private void initView(){
		mTitleContainer = (FrameLayout) findViewById(R.id.title_container);
		mTitleContainer.addView(getActivityTitle());
		// icon has to be found before initData starts the thread that posts the bitmap.
		icon = (ImageView) findViewById(R.id.act_set_icon);
	}
	
	void initData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Loaded off the main thread. A null bitmap sends no message and the layout's
				// default image stays.
				Bitmap bitmap = mUser.getBitmap();
				if(bitmap != null){
					Message msg = mHandler.obtainMessage(what_bitmap);
					msg.obj = bitmap;
					msg.sendToTarget();
				}
				
			}
		}).start();
	}
	
	/**
	 * A field initialiser runs before onCreate, so mClick is set by the time getActivityTitle
	 * passes it to the title bar.
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SettingActivity.this.finish();
		}
	};
	
	private View getActivityTitle(){
		AppTitleHelper title = new AppTitleHelper(this);
		title.setTitleGravity(AppTitleHelper.TitleGravity.Left);
		title.setTitle(R.string.setting);
		// Opaque dark grey, with alpha 255 and each channel at 50.
		title.setTitleColor(Color.argb(255,50,50,50));
		title.setImage(R.drawable.image_back);
		title.setBackgroundColor(Color.argb(255, 247, 247, 247));
		title.setBtnClickListener(mClick);
		return title.getTitleView();
	}
	
	public void clickAccount(View v){
		startActivity(new Intent(this, PersonalInfoActivity.class));
	}
	
	public void clickModify(View v){
		startActivity(new Intent(this, ModifyInfoActivity.class));
	}
	
	public void clickUpdate(View v){
		
	}
	
	public void clickFeedback(View v){
		
	}
	
	
}
