/*
 * Shows a bottom share sheet and sends one local image to WeChat chat, WeChat Moments, QQ or
 * QZone, depending on which icon the user taps. A caller creates the helper with obtainHelper,
 * gets the PopupWindow from obtainSharedWindow and shows it. Each icon gets a ShareOnClick that
 * raises the shared flag, dismisses the window and hands its index to doShare. doShare sends
 * WeChat requests directly through the WeChat API; QQ requests have their Bundle built first and
 * are posted to the supplied Handler. The shared flag stays true until resetShared, so a caller
 * can check after the sheet closes whether a target was chosen.
 */
package com.lansatra.goje.healthcare.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.UserManager;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * To share to qq or wechat
 * */
public class SharedHelper {

    protected static final String TAG = SharedHelper.class.getSimpleName();

    /**
     * Set to true by any platform tap, even if the send later fails; only resetShared clears it,
     * so one helper reports a share across several showings of the window.
     */
    private boolean shared = false;

    private String imagePath;

    private Activity activity;

    private Handler handler;

    private SharedHelper(Activity activity, Handler mainHandler, String imagePath) {

        this.activity = activity;
        this.handler = mainHandler;
        this.imagePath = imagePath;
    }

    /**
     * Each call builds a fresh helper, so the shared flag and the image path are never carried
     * between callers; mainHandler is the Handler that QQ share requests are posted to.
     */
    public static SharedHelper obtainHelper(Activity activity,
                                            Handler mainHandler, String imagePath) {
        return new SharedHelper(activity, mainHandler, imagePath);
    }

    public boolean getShared() {
        return shared;
    }

    public void resetShared() {
        this.shared = false;
    }

    /**
     * 获取分享界面
     *
     * @param cancle 在取消按钮点击时执行
     * @return 返回分享界面
     */
    public PopupWindow obtainSharedWindow(final OnCancleClickListener cancle) {

        // The window and every listener built here capture this helper, so all icons share its
        // imagePath and shared flag.
        final PopupWindow share = new PopupWindow();
        View contentView = LayoutInflater.from(activity).inflate(R.layout.window_share, null);
        ImageView[] clicks = {(ImageView) contentView.findViewById(R.id.click1),
                (ImageView) contentView.findViewById(R.id.click2), (ImageView) contentView.findViewById(R.id.click3),
                (ImageView) contentView.findViewById(R.id.click4), (ImageView) contentView.findViewById(R.id.click5)};
        // The fifth icon is hidden, so only indices 0 to 3 can reach doShare; index 4 would fall
        // to the default branch and send nothing.
        clicks[4].setVisibility(View.GONE);

        // The array index is the platform code: 0 WeChat chat, 1 WeChat Moments, 2 QQ, 3 QZone.
        for (int i = 0; i < clicks.length; i++)
            clicks[i].setOnClickListener(new ShareOnClick(share, i));

        // Cancel does not touch the shared flag and does not dismiss the window itself; closing it
        // is left to the supplied listener.
        contentView.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cancle.cancle(share);
            }
        });

        share.setContentView(contentView);
        share.setWidth(LayoutParams.MATCH_PARENT);
        share.setHeight(LayoutParams.WRAP_CONTENT);
        share.setFocusable(true);
        share.setAnimationStyle(R.style.ShareWindow);
        share.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_window));

        return share;
    }

    private class ShareOnClick implements OnClickListener {

        PopupWindow share;
        int platform;

        /**
         * @param share    share's window
         * @param platform 0 to wechat, 1 to friends, 2 to qq to page photo, 3 to QZone
         */
        public ShareOnClick(PopupWindow share, int platform) {
            this.share = share;
            this.platform = platform;
        }

        @Override
        public void onClick(View v) {
            // The flag is raised before the window is dismissed, so a dismiss listener that reads
            // getShared already sees true.
            shared = true;
            if (share != null) {
                share.dismiss();
            }
            doShare(platform, imagePath);
        }

    }

    /**
     * Codes 0 and 1 both go to WeChat and are told apart later by the scene; codes 2 and 3 differ
     * only in the QQ flag bits; any other code does nothing.
     */
    private void doShare(int platform, String path) {

        switch (platform) {

            case 0:
            case 1:// wechat
                doShare2WeChat(platform, path);
                break;
            case 2: // photo
                doShareToQQ(getQQShareParams(2, path));
                break;
            case 3: // QZone
                doShareToQQ(getQQShareParams(3, path));
                break;
            default:
                break;
        }

    }

    private void doShare2WeChat(int platform, String path) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(path);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // decodeFile returns null for a missing or unreadable file; the image then goes without
        // a thumbnail.
        Bitmap bmp = BitmapFactory.decodeFile(path);

        // The thumbnail is a fixed 150 by 150, so a non-square image is stretched; the source
        // bitmap is recycled straight after, unless it is already 150 by 150 and is itself the
        // thumbnail.
        if (bmp != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            if (thumbBmp != bmp) {
                bmp.recycle();
            }
            msg.thumbData = UtilsHelper.bmpToByteArray(thumbBmp, true);
        }
        // The scene picks the target: platform 0 sends to a chat session, and any other value
        // reaching here (only 1) posts to Moments.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = UtilsHelper.buildTransaction("img");
        req.message = msg;
        req.scene = platform == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);

    }

    /**
     * Builds a QQ image share from the local file path, labelled with the app name from resources.
     */
    private Bundle getQQShareParams(int platform, String imagePath) {

        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, activity.getString(R.string.app_name));
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, 5);
        int mExtarFlag = 0x00;
        // Platform 2 hides the QZone entry in the QQ share screen, and platform 3 opens QZone
        // directly; any other value leaves the flags at zero.
        if (platform == 2)
            mExtarFlag |= QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE;
        else if (platform == 3)
            mExtarFlag |= QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN;
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, mExtarFlag);

        return params;
    }

    /**
     * The share call is posted to the Handler rather than run inline, so it runs on whatever
     * thread that Handler's looper serves.
     */
    private void doShareToQQ(final Bundle params) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                Tencent tencent = UserManager.getInstance().getTencent();

                // A Tencent instance already held by UserManager is reused; only when it has none
                // is a new one created for this share.
                if (null == tencent)
                    tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
                if (null != tencent)
                    tencent.shareToQQ(activity, params, qqShareListener);
            }
        });
    }

    /**
     * The callbacks only log the result; nothing here changes the shared flag, so a cancelled or
     * failed QQ share still counts as shared.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            LogUtils.d(TAG, "onCancel", "qqShareListener");
        }

        @Override
        public void onComplete(Object response) {
            LogUtils.d(TAG, "onComplete", "qqShareListener");
        }

        @Override
        public void onError(UiError e) {
            LogUtils.d(TAG, "onError", "qqShareListener");
        }
    };

    /**
     * 点击取消按钮后进行执行事件接口
     */
    public interface OnCancleClickListener {
        /**
         * Gets the share window itself so the implementer can dismiss it or keep it open.
         */
        void cancle(PopupWindow pre);
    }

}
