/*
 * Shows a read-only summary of the signed-in user: name, gender, age, height, weight and BMI. The
 * values come from the local database row for the session user's id. The avatar bitmap is fetched
 * from mUser on a background thread and handed to mHandler, which sets it on the image view on the
 * main thread. If no bitmap is returned, the icon keeps the image from its layout.
 */
package com.lansatra.goje.healthcare.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.utils.AppTitleHelper;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

public class PersonalInfoActivity extends BaseActivity {

    private FrameLayout mTitleContainer;
    private TextView nameT;
    private TextView sexT;
    private TextView ageT;
    private TextView heightT;
    private TextView weightT;
    private TextView bmiT;
    private ImageView icon;

    /**
     * Message code for the avatar bitmap, the only message mHandler handles.
     */
    private final int what_bitmap = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        initView();
        initData();
    }

    private void initView() {

        mTitleContainer = (FrameLayout) findViewById(R.id.title_container);
        mTitleContainer.addView(getActivityTitle());

        nameT = (TextView) findViewById(R.id.person_info_name);
        sexT = (TextView) findViewById(R.id.person_info_sex);
        ageT = (TextView) findViewById(R.id.person_info_age);
        heightT = (TextView) findViewById(R.id.person_info_height);
        weightT = (TextView) findViewById(R.id.person_info_weight);
        bmiT = (TextView) findViewById(R.id.person_info_bmi);
        icon = (ImageView) findViewById(R.id.person_info_icon);
    }

    private void initData() {

        UserInfo user = mDb.queryUser(mUser.getUser().getUserId());
        nameT.setText(user.getName());
        sexT.setText(UtilsHelper.getSex(this, user.getGender()));
        ageT.setText(user.getAge() + "");
        heightT.setText(user.getHeight() + "");
        weightT.setText(user.getWeight() + "");
        // BMI is taken from the stored user through getUserBmi, not worked out here from height
        // and weight.
        bmiT.setText(user.getUserBmi() + "");

        // This runs on its own thread, so it changes no view and passes the bitmap through
        // mHandler instead; a null bitmap sends no message.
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

    private View getActivityTitle() {
        AppTitleHelper title = new AppTitleHelper(this);
        title.setTitleGravity(AppTitleHelper.TitleGravity.Left);
        title.setTitle(R.string.personal_information);
        title.setTitleColor(Color.argb(255, 50, 50, 50));
        title.setImage(R.drawable.image_back);
        title.setBackgroundColor(Color.argb(255, 247, 247, 247));
        title.setBtnClickListener(mClick);
        return title.getTitleView();
    }

    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case what_bitmap:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    icon.setImageBitmap(bitmap);
                    break;
            }
        }
    };
}
