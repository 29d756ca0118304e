/*
 * Collects a feedback description and a contact string, lets the user attach a picture from the
 * camera or a picker activity, and submits the two text fields to the cloud service. Tapping add
 * opens a bottom popup whose two buttons each start an activity for a result, while a dimming
 * overlay stays visible until the popup is dismissed. onActivityResult turns either result into a
 * local file path and shows it in the preview image. Commit requires both trimmed fields to be
 * non-empty, and the submission carries only the description and contact keys. On success the form
 * and preview are cleared.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFeedback;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.ImageLoaderHelper;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 意见反馈Activity
 */
public class FeedBackActivity extends Activity {
	/**
	 * Tag passed to every LogUtils call in this activity.
	 */
	protected static final String TAG = FeedBackActivity.class.getSimpleName();
	/**
	 * Overlay that darkens the screen while the picture popup is open; it starts hidden.
	 */
	private View backAlpha;
	private EditText editContent, editMail;
	private ImageView pickImage;
	private TextView editL;

	/**
	 * Request codes that tell the camera result from the picker result in onActivityResult.
	 */
	private static final int REQUEST_CAMERA = 100;
	private static final int REQUEST_PICK = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		// initView must run before addListener, because addListener uses editContent, which
		// initView assigns.
		initBar();
		initView();
		addListener();
	}

	private void initBar() {
		BaseBar.initLeftBar32F7(this, R.string.feedback, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		backAlpha = findViewById(R.id.back_alpha);
		// Hidden at start so the screen is only dimmed after backgroundDark runs.
		backAlpha.setVisibility(View.GONE);

		editContent = (EditText) findViewById(R.id.act_feedback_edit1);
		editMail = (EditText) findViewById(R.id.act_feedback_edit2);
		editL = (TextView) findViewById(R.id.act_feedback_edit_length);
		pickImage = (ImageView) findViewById(R.id.act_picked_image);
	}

	private void addListener() {
		editContent.addTextChangedListener(watcher);
	}

	/* 增加图片 */
	public void clickAdd(View v) {
		// The tapped view serves as the anchor whose window the popup is shown in.
		showPickPictureWay(v);
	}

	/* 提交反馈 */
	public void clickCommit(View v) {
		// Both values are trimmed, so input made only of spaces counts as empty and is rejected
		// below.
		String description = editContent.getText().toString().trim();
		String contact = editMail.getText().toString().trim();

		// If either field is empty, only a warning toast is shown and nothing is sent.
		if (TextUtils.isEmpty(description) || TextUtils.isEmpty(contact)) {
			UtilsHelper.toastMessage(this, R.string.feedback_warn_null);
		} else {
			submit2Cloud(description, contact);
		}
	}

	private void submit2Cloud(String description, String contact) {
		ACFeedback feedback = new ACFeedback();
		// The cloud record carries exactly two keys, "description" and "contact"; the previewed
		// picture is not part of it.
		feedback.addFeedback("description", description);
		feedback.addFeedback("contact", contact);
		ACHelper.submitFeedback(feedback, new VoidCallback() {

			@Override
			public void success() {
				LogUtils.i(TAG, "submitFeedback", "success");
				UtilsHelper.toastMessage(FeedBackActivity.this,
						R.string.feedback_submit_success);
				// reset changes views, so it is posted with runOnUiThread; if the callback already
				// runs on the UI thread, it runs immediately.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reset();
					}
				});
			}

			@Override
			public void error(ACException e) {
				// On failure the error is only logged; the form keeps its text and the user sees
				// no message.
				LogUtils.e(TAG, "submitFeedback", "failure | " + e.getMessage());
			}
		});
	}

	/* 重置 */
	private void reset() {
		editContent.setText("");
		editMail.setText("");
		// Hiding the preview matches the state before any picture was chosen.
		pickImage.setVisibility(View.GONE);
	}

	/* 选择取图的方式 */
	private void showPickPictureWay(View v) {
		// The overlay is darkened before the popup appears; the dismiss listener below lightens it
		// again, so each path that closes the popup restores the screen.
		backgroundDark(this);
		final PopupWindow window = new PopupWindow(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.window_pick_picture, null);
		Button camera = (Button) contentView.findViewById(R.id.camera);
		Button screenshot = (Button) contentView.findViewById(R.id.screenshot);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before starting the camera fires onDismiss, which hides the overlay.
				window.dismiss();
				Intent camera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(camera, REQUEST_CAMERA);
			}
		});
		screenshot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				Intent intent = new Intent(FeedBackActivity.this,
						PickPictureActivity.class);
				startActivityForResult(intent, REQUEST_PICK);
			}
		});
		window.setContentView(contentView);
		window.setFocusable(true);
		window.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.back_window));
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundLight(FeedBackActivity.this);
			}
		});
		window.setAnimationStyle(R.style.ShareWindow);
		// Shown at the bottom edge of the window that v belongs to, full width and as tall as its
		// content.
		window.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	/* 背景变暗 */
	private void backgroundDark(Context context) {
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.back_dark);
		backAlpha.startAnimation(anim);
		backAlpha.setVisibility(View.VISIBLE);
	}

	/* 背景变亮 */
	private void backgroundLight(Context context) {
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.back_light);
		backAlpha.startAnimation(anim);
		backAlpha.setVisibility(View.GONE);
	}

	/**
	 * Writes the bitmap as a JPEG into DCIM/hc under external storage and creates the folder if
	 * needed. The name has the form hc_yyyyMMdd_hhmmss.jpg. The absolute path is returned in every
	 * case; a FileNotFoundException or IOException is only printed.
	 */
	private String saveCameraBitmap(Bitmap resultBitmap) {
		String filePath = Environment.getExternalStorageDirectory()
				+ File.separator + Environment.DIRECTORY_DCIM + File.separator
				+ "hc";
		File bitmapFile = new File(filePath);
		if (!bitmapFile.exists()) {
			bitmapFile.mkdirs();
		}
		DateFormat df = new DateFormat();
		String fileSaveName = "hc_"
				+ DateFormat.format("yyyyMMdd_hhmmss",
						Calendar.getInstance(Locale.CHINA)) + ".jpg";
		File saveFile = new File(bitmapFile, fileSaveName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFile);
			// Quality 100 is the highest JPEG quality setting.
			resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// flush and close sit in finally so the stream is closed even when compress throws.
			try {
				if (null != fos) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saveFile.getAbsolutePath();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ImageLoader imageLoader = ImageLoaderHelper.getImageLoder(this);
		DisplayImageOptions options = ImageLoaderHelper.getOptions();
		String filePath = null;
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (resultCode == RESULT_OK) {
				// The camera intent is started without an output file, so the picture comes back
				// as a small bitmap in the "data" extra.
				Bundle extras = data.getExtras();
				Bitmap resultBitmap = (Bitmap) extras.get("data");
				if (resultBitmap != null) {
					filePath = saveCameraBitmap(resultBitmap);
				}
			}
			break;

		case REQUEST_PICK:
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns a list of paths under "selected"; only the first is used.
				ArrayList<String> list = (ArrayList<String>) data
						.getSerializableExtra("selected");
				filePath = list.get(0);
			}
			break;
		}

		// filePath stays null when an activity is cancelled or the request code is unknown, and
		// then the preview is left unchanged.
		if (null != filePath && !TextUtils.isEmpty(filePath)) {
			LogUtils.d(TAG, "onActivityResult", "" + filePath);
			pickImage.setVisibility(View.VISIBLE);
			// The path is wrapped in the file scheme so the loader reads it from local storage.
			imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(filePath), pickImage, options);
		}
	}

	/* 简单的反馈编辑监听器 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The counter is only updated up to 300 characters; beyond that the label keeps its
			// last value, e.g. typing a 301st character leaves "300/300".
			final int length = s.length();

			if (length <= 300) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						editL.setText(length + "/300");
					}
				});
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
