package com.lansatra.goje.healthcare.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.AppTitleHelper;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.SlideSwitch;

import java.math.BigDecimal;

public class AddDataActivity extends BaseActivity {

    private static final String TAG = AddDataActivity.class.getSimpleName();

    private RadioGroup group;
    private EditText age, weight, height;
    private TextView bmiT;

    private int gender, ageValue, heightValue;
    private float bmi, weightValue;

    private SlideSwitch slideSwitch;
    /**
     * The switch reports 1 for men and 0 for women, and the stored value is flipped to match the
     * comment: status 1 gives gender 0, status 0 gives gender 1.
     */
    private SlideSwitch.OnSwitchChangedListener switchChangedListener = new SlideSwitch.OnSwitchChangedListener() {
        @Override
        public void onSwitchChanged(SlideSwitch slideSwitch, int status) {
            Log.i(TAG, "onSwitchChanged: status " + status);
            // 0  men, 1 woman, return value equals 1 at men, 0 is women
            gender = Math.abs(status - 1);
        }
    };
    private RadioGroup.OnCheckedChangeListener checkedChange = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkId) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_data);

        initView();
        setListener();
        // 初始化默认性别为男
        gender = 1;
    }

    private void initView() {
        BaseBar.initBar32F7(this, R.string.add);

        slideSwitch = (SlideSwitch) findViewById(R.id.add_data_switch);
        slideSwitch.setThumbAbove(false);

        age = (EditText) findViewById(R.id.edit_add_act_age);
        height = (EditText) findViewById(R.id.edit_add_act_height);
        weight = (EditText) findViewById(R.id.edit_add_act_weight);

        bmiT = (TextView) findViewById(R.id.add_act_bmi);

        group = (RadioGroup) findViewById(R.id.act_add_group);
    }

    private void setListener() {
        slideSwitch.setOnSwitchChangedListener(switchChangedListener);
        height.addTextChangedListener(new EditChangedListener());
        weight.addTextChangedListener(new EditChangedListener());
        group.setOnCheckedChangeListener(checkedChange);
    }

    private View getActivityTitle() {
        AppTitleHelper title = new AppTitleHelper(this);
        title.setTitleGravity(AppTitleHelper.TitleGravity.Left);
        title.setTitle(R.string.add);
        title.setBtnVisibility(View.GONE);
        title.setBackgroundColor(Color.argb(255, 247, 247, 247));
        return title.getTitleView();
    }

    public void onClickAddSure(View view) {

        /**
         * verify these editTexts must not be empty.
         * if they are empty, will make a toast to user warn the user.
         * if not, skip to next activity MainActivity.
         * */
        String strA = age.getText().toString().trim();
        String strH = height.getText().toString().trim();
        String strW = weight.getText().toString().trim();
        if (strA.isEmpty() || strH.isEmpty() || strW.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.add_edit_empty, Toast.LENGTH_SHORT).show();
        } else {
            // A choice in the radio group is required before anything is saved.
            if (group.getCheckedRadioButtonId() == -1) {
                Toast.makeText(getApplicationContext(), R.string.add_checked, Toast.LENGTH_SHORT).show();
            } else {
                // Only emptiness is checked above. These parses run only after all three fields
                // are non-empty.
                ageValue = Integer.parseInt(age.getText().toString().trim());
                heightValue = Integer.parseInt(height.getText().toString().trim());
                weightValue = Float.parseFloat(weight.getText().toString().trim());
                UserInfo user = mUser.getUser();
                user.setGender(gender);
                user.setAge(ageValue);
                user.setHeight(heightValue);
                user.setWeight(weightValue);
                // The local database is updated before the cloud call, so it keeps the new values
                // even if the upload fails.
                mDb.updateUserProperty(user);

                // send user property to cloud
                setUserProfile();
            }
        }
    }

    private void setUserProfile() {
        ACObject userProfile = new ACObject();
        userProfile.put("gender", UtilsHelper.getSex(this, gender));
        userProfile.put("age", ageValue);
        userProfile.put("height", heightValue);
        userProfile.put("weight", weightValue);
        // Leaving the screen depends on this call. On error the user stays here with no message,
        // while the local copy is already updated.
        ACHelper.setUserProfile(userProfile, new VoidCallback() {
            @Override
            public void success() {
                // The service message is fire-and-forget. skip() runs at once, without waiting for
                // its result.
                sendToCloud();
                skip();
            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * Sends the account fields from the stored user, together with the values just parsed on this
     * screen.
     */
    private void sendToCloud() {
        UserInfo info = mUser.getUser();
        Log.i(TAG, "hc:" + info.toString());
        ACMsg acMsg = new ACMsg();
        acMsg.setName("hc_user");
        acMsg.put("extra", "replace");
        acMsg.put("account_id", info.getUserId());
        acMsg.put("openId", info.getOpenId());
        acMsg.put("platform", info.getPlatform());
        acMsg.put("nickName", info.getName());
        acMsg.put("icon_url", info.getIcon());
        acMsg.put("age", ageValue);
        acMsg.put("height", heightValue);
        acMsg.put("weight", weightValue);
        acMsg.put("gender", UtilsHelper.getSex(this, gender));
        ACHelper.sendToService(acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                Log.i(TAG, "sendToService: success " + acMsg.get("respond"));
            }

            @Override
            public void error(ACException e) {
                Log.e(TAG, "sendToService: failure " + e.getMessage());
            }
        });
    }

    private void skip() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private class EditChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Recomputes BMI only when both height and weight are non-empty. Height is in centimetres
         * and is divided by 100 to get metres.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String strH = height.getText().toString().trim();
            String strW = weight.getText().toString().trim();
            if (!TextUtils.isEmpty(strH) && !TextUtils.isEmpty(strW)) {
                int heightValue = Integer.parseInt(height.getText().toString().trim());
                if (heightValue == 0) {
                    // On a zero height the label keeps its previous value.
                    return; // no BMI for a zero height
                }
                float weightValue = Float.parseFloat(weight.getText().toString().trim());
                double squaredHeight = Math.pow(heightValue / 100f, 2);
                // Scaling by 100, rounding half up, then dividing by 100 gives two decimals.
                // Example: 170 cm and 65 kg give 65 / 2.89 ≈ 22.491, then 2249.1, rounded to 2249,
                // shown as 22.49.
                double scaledBmi = (weightValue / squaredHeight) * 100;
                BigDecimal bg = new BigDecimal(scaledBmi);
                // bmi is only shown on the label. It is never written to the user record or sent
                // to the cloud.
                bmi = ((float) bg.setScale(0, BigDecimal.ROUND_HALF_UP).intValue()) / 100f;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bmiT.setText(bmi + "");
                    }
                });
            }
        }
    }
}
