/*
 * Shows the signed-in user's gender, age, height and weight from the local database and lets the
 * user change each one through a dialog. A dialog's confirm handler writes the new value to the
 * local database at once and posts a message to mHandler. The handler then runs on the activity's
 * looper, updates the on-screen text, sends the change to the cloud service and writes it to the
 * user profile. The gender, age, height and weight fields start from the stored user in initData
 * and then hold the latest value entered. initView must run before initData, because initData
 * writes into the text views that initView looks up.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.AppTitleHelper;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.dialog.Builder;

public class ModifyInfoActivity extends BaseActivity {

    private static final String TAG = ModifyInfoActivity.class.getSimpleName();

    private FrameLayout mTitleContainer;

    private TextView sexT;
    private TextView ageT;
    private TextView heightT;
    private TextView weightT;
    /**
     * Local database record for the current user, read once in initData; its user id keys every
     * updateUserProperty call below.
     */
    private UserInfo user;

    /**
     * Working copies of the stored values. initData loads them and each confirmed edit overwrites
     * them; gender is 0 or 1 as set by choiceGender.
     */
    private int gender;
    private int age;
    private int height;
    private float weight;

    /**
     * Message codes 101 to 104 for mHandler. The sex message carries its value in arg1, and the
     * other three carry the entered text in obj.
     */
    private final int MSG_WHAT_SEX = 100 + 1;
    private final int MSG_WHAT_AGE = 100 + 2;
    private final int MSG_WHAT_HEIGHT = 100 + 3;
    private final int MSG_WHAT_WEIGHT = 100 + 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);
        initView();
        initData();
    }

    private void initView() {

        mTitleContainer = (FrameLayout) findViewById(R.id.title_container);
        mTitleContainer.addView(getActivityTitle());

        sexT = (TextView) findViewById(R.id.act_modify_sex);
        ageT = (TextView) findViewById(R.id.act_modify_age);
        heightT = (TextView) findViewById(R.id.act_modify_height);
        weightT = (TextView) findViewById(R.id.act_modify_weight);
    }

    private void initData() {

        // The user id comes from the session user in mUser, but the values shown come from the
        // local database row for that id.
        user = mDb.queryUser(mUser.getUser().getUserId());
        gender = user.getGender();
        age = user.getAge();
        height = user.getHeight();
        weight = user.getWeight();

        sexT.setText(UtilsHelper.getSex(this, gender));
        // Numbers are turned into text by concatenation, so a weight of 70 shows as 70.0.
        ageT.setText(age + "");
        heightT.setText(height + "");
        weightT.setText(weight + "");
    }

    private View getActivityTitle() {
        AppTitleHelper title = new AppTitleHelper(this);
        title.setTitleGravity(AppTitleHelper.TitleGravity.Left);
        title.setTitle(R.string.modify);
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

    /**
     * Built with no looper argument, so it handles messages on the thread that creates the
     * activity, the main thread, where views may be changed. Each case updates the view, then
     * sends the value to the cloud, then writes the profile.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_AGE:
                    String ageS = (String)msg.obj;
                    // Parsed before any view or cloud update; the dialog's field takes digits
                    // only, so the text is a whole number.
                    int aInt = Integer.parseInt(ageS);
                    ageT.setText((String)msg.obj);
                    // The cloud message carries the raw text, while the profile gets the parsed
                    // int; for example, an entry of 35 goes out as the text "35" and the number
                    // 35.
                    sendToCloud("age", msg.obj);
                    setUserProfile("age", aInt);
                    break;
                case MSG_WHAT_SEX:
                    // arg1 is turned into a display label by UtilsHelper.getSex. That label, not
                    // the 0 or 1, is what the view, the cloud message and the profile receive.
                    String gender = UtilsHelper.getSex(ModifyInfoActivity.this, msg.arg1);
                    sexT.setText(gender);
                    sendToCloud("gender", gender);
                    setUserProfile("gender", gender);
                    break;
                case MSG_WHAT_HEIGHT:
                    String hS = (String)msg.obj;
                    int hInt = Integer.parseInt(hS);
                    heightT.setText((String)msg.obj);
                    sendToCloud("height", msg.obj);
                    setUserProfile("height", hInt);
                    break;
                case MSG_WHAT_WEIGHT:
                    String wS = (String)msg.obj;
                    // The profile receives the float, as AddDataActivity sends it.
                    float wFloat = Float.parseFloat(wS);
                    weightT.setText((String)msg.obj);
                    sendToCloud("weight", msg.obj);
                    setUserProfile("weight", wFloat);
                    break;
            }
        }
    };

    /**
     * Both helpers queue a message instead of calling the handler directly, so the handler runs
     * only after the current click callback has returned and its database write is done.
     */
    private void sendIntegerMessage(int what, int value) {
        Message msg = mHandler.obtainMessage(what);
        msg.arg1 = value;
        msg.sendToTarget();
    }

    private void sendStringMessage(int what, String value) {
        Message msg = mHandler.obtainMessage(what);
        msg.obj = value;
        msg.sendToTarget();
    }

    /**
     * These four public methods take a View, which is the signature a layout's android:onClick
     * attribute needs; each one only opens the matching dialog.
     */
    public void clickGender(View v) {
        choiceGender();
    }

    public void clickAge(View v) {
        editAge();
    }

    public void clickHeight(View v) {
        editHeight();
    }

    public void clickWeight(View v) {
        editWeight();
    }

    void choiceGender() {
        final Builder builder = new Builder(this);
        builder.setTitle(R.string.gender);
        View view = LayoutInflater.from(this).inflate(R.layout.window_choice_gander, null);
        RadioGroup group = (RadioGroup) view.findViewById(R.id.group);
        // Each change of choice updates the field, queues the display and cloud update, and saves
        // to the local database right away.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // the second button (text2) is female (0), the first (text1) male (1)
                if (checkedId == R.id.text2) {
                    LogUtils.i(TAG, "", "checked girl " + checkedId);
                    gender = 0;
                    sendIntegerMessage(MSG_WHAT_SEX, gender);
                    mDb.updateUserProperty(user.getUserId(), "gender", gender);
                } else {
                    LogUtils.i(TAG, "", "checked boy " + checkedId);
                    gender = 1;
                    sendIntegerMessage(MSG_WHAT_SEX, gender);
                    mDb.updateUserProperty(user.getUserId(), "gender", gender);
                }
                // The dialog closes half a second after the choice through mHandler, so the
                // checked state stays visible briefly.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        builder.dismiss();
                    }
                }, 500L);
            }
        });
        // The RadioGroup itself, not the inflated root view, is handed to the dialog as its
        // content.
        builder.setView(group);
        builder.show();
    }

    /**
     * The which codes for editDialog are 0 for age, 1 for height and 2 for weight.
     */
    void editAge() {
        editDialog(R.string.age, 0);
    }
    void editHeight() {
        editDialog(R.string.height, 1);
    }
    void editWeight() {
        editDialog(R.string.weight, 2);
    }

    void editDialog(int resid, final int which) {
        final Builder builder = new Builder(this);
        builder.setTitle(resid);
        View view = LayoutInflater.from(this).inflate(R.layout.edit, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        // Weight (2) keeps the default input type of the edit layout.
        if (which != 2) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER); // age and height take whole numbers only
        }
        builder.setView(edit);
        builder.setOnPositiveClick(R.string.ensure, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = edit.getText().toString().trim();
                // Blank input saves nothing, but the dialog still closes below.
                if (!str.isEmpty()) {
                    switch (which) {
                        case 0:
                            // The handler receives the raw text, and the same text is parsed again
                            // here for the database. The field takes digits only, so the text is a
                            // whole number on both paths.
                            sendStringMessage(MSG_WHAT_AGE, str);
                            age = Integer.parseInt(str);
                            mDb.updateUserProperty(user.getUserId(), "age", age);
                            break;
                        case 1:
                            sendStringMessage(MSG_WHAT_HEIGHT, str);
                            height = Integer.parseInt(str);
                            mDb.updateUserProperty(user.getUserId(), "height", height);
                            break;
                        case 2:
                            sendStringMessage(MSG_WHAT_WEIGHT, str);
                            // Weight keeps its fraction in the local database and in the profile.
                            weight = Float.parseFloat(str);
                            mDb.updateUserProperty(user.getUserId(), "weight", weight);
                            break;
                    }
                }
                builder.dismiss();
            }
        }).setOnNegativiClick(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        }).show();
    }

    /**
     * Follows the same flow as editDialog but uses a plain AlertDialog. The index uses the same 0,
     * 1, 2 codes, and weight gets a number keyboard with decimals allowed.
     */
    @Deprecated
    void editTest(String title, final int index) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final EditText edit = new EditText(this);
        edit.setInputType(index == 2 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_NUMBER);
        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setTitle(title);
        dialog.setView(edit);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String str = edit.getText().toString().trim();
                if (!str.isEmpty()) {
                    switch (index) {
                        case 0:
                            sendStringMessage(MSG_WHAT_AGE, str);
                            age = Integer.parseInt(str);
                            mDb.updateUserProperty(user.getUserId(), "age", age);
                            break;
                        case 1:
                            sendStringMessage(MSG_WHAT_HEIGHT, str);
                            height = Integer.parseInt(str);
                            mDb.updateUserProperty(user.getUserId(), "height", height);
                            break;
                        case 2:
                            sendStringMessage(MSG_WHAT_WEIGHT, str);
                            weight = Float.parseFloat(str);
                            mDb.updateUserProperty(user.getUserId(), "weight", weight);
                            break;
                    }
                }
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        dialog.show();
    }

    /**
     * Builds an "hc_user" service message from the session user with the account id, openId,
     * column name and new value, and sends it asynchronously. Both outcomes are only logged, so
     * the local database keeps the value whatever the result.
     */
    private void sendToCloud(String column, Object value) {
        UserInfo info = mUser.getUser();
        Log.i(TAG, "hc:" + info.toString());
        ACMsg acMsg = new ACMsg();
        acMsg.setName("hc_user");
        acMsg.put("extra", "modify");
        acMsg.put("account_id", info.getUserId());
        acMsg.put("openId", info.getOpenId());
        acMsg.put("specify-column", column);
        acMsg.put("specify-value", value);
        ACHelper.sendToService(acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void error(ACException e) {
                Log.e(TAG, "sendToService: failure " + e.getMessage());
            }

            @Override
            public void success(ACMsg resp) {
                Log.i(TAG, "sendToService: success " + resp.get("respond"));
            }
        });
    }

    /**
     * Wraps one key and value in an ACObject and writes it to the user profile; neither callback
     * acts on the result.
     */
    private void setUserProfile(String key, Object value) {
        ACObject userProfile = new ACObject();
        userProfile.put(key, value);
        ACHelper.setUserProfile(userProfile, new VoidCallback() {
            @Override
            public void success() {
            }

            @Override
            public void error(ACException e) {
            }
        });
    }
}
