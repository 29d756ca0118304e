/*
 * Shows a heart-rate-variability report for one recorded ECG file, whose path and a "load" flag
 * arrive in the launching Intent. onCreate runs a native analysis that fills two int arrays and
 * returns a float. If the heart rate comes back zero, a popup lets the user exit or re-measure,
 * and both choices delete the record and the file. Otherwise a load_what message on mHandler hides
 * the progress layout and renders texts, bars, an image and a suggestion. With "load" set,
 * rendering waits 4 s while the file is uploaded, a download URL is fetched and a result message
 * goes to the cloud service; the analysis is then saved to the local database.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACACL;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACMsg;
import com.bltech.mobile.utils.EcgNative;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.PopupManage;
import com.lansatra.goje.healthcare.utils.SharedHelper;
import com.lansatra.goje.healthcare.utils.Tools;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.EqualDivisionBar;
import com.lansatra.goje.healthcare.view.HealthRateRulerBar;

import java.io.File;
import java.text.ParseException;

/**
 * Relies on mDb and mUser, which this class does not declare and takes from BaseActivity.
 */
public class ReportHrvActivity extends BaseActivity {
    private static final String TAG = ReportHrvActivity.class.getSimpleName();

    /**
     * Dim overlay: faded in while the share popup is up and faded out by backgroundLight.
     */
    private View backAlpha;
    private LinearLayout progressLayout;
    private HealthRateRulerBar hrBar;

    private TextView rTitle;
    private TextView rContent;
    private TextView suggestion;

    private ImageView cfaImage;

    private TextView cfaTv;
    private TextView fTv;
    private TextView plTv;
    private TextView mTv;
    private TextView pqTv;
    private TextView paraTv;

    private EqualDivisionBar fBar;
    private EqualDivisionBar plBar;
    private EqualDivisionBar mBar;
    private EqualDivisionBar pqBar;
    private EqualDivisionBar paraBar;

    /**
     * Kept in a field so the popup's own button listeners can dismiss it.
     */
    PopupWindow warn;
    /**
     * Path from the "file" extra; it feeds the native analysis, the database lookups, the upload
     * and the deletion.
     */
    private String filePath;
    /**
     * Codes for mHandler: analyze_what means no exception was flagged, had_analyze carries the
     * flagged index in arg1, and load_what hides the progress layout and renders.
     */
    private final int analyze_what = 101;
    private final int had_analyze = 102;
    private final int load_what = 103;

    /**
     * Indexed in parallel with exception_contents and by the index of the first nonzero entry in
     * analyze; all three have 12 entries.
     */
    private int[] exception_titles = {R.string.exception0, R.string.exception1, R.string.exception2,
            R.string.exception3, R.string.exception4, R.string.exception5,
            R.string.exception6, R.string.exception7, R.string.exception8,
            R.string.exception9, R.string.exception10, R.string.exception11};

    private int[] exception_contents = {R.string.exception_content0, R.string.exception_content1, R.string.exception_content2,
            R.string.exception_content3, R.string.exception_content4, R.string.exception_content5,
            R.string.exception_content6, R.string.exception_content7, R.string.exception_content8,
            R.string.exception_content9, R.string.exception_content10, R.string.exception_content11};

    /**
     * Indexed by the band 0..4 from matchInt5Value, so it needs five entries.
     */
    private int[] qualitys = {R.string.evaluation_quality1, R.string.evaluation_quality2,
            R.string.evaluation_quality3, R.string.evaluation_quality3, R.string.evaluation_quality4};

    /**
     * mentals, fatigues and paras are indexed by a band 0..3 from matchInt4Value or
     * matchFloat4Value.
     */
    private int[] mentals = {R.string.mental1, R.string.mental2, R.string.mental3, R.string.mental4};

    private int[] fatigues = {R.string.fatigue1, R.string.fatigue2, R.string.fatigue3, R.string.fatigue4};

    private int[] paras = {R.string.evaluation_para1, R.string.evaluation_para2, R.string.evaluation_para3,
            R.string.evaluation_para4};

    /**
     * Created on the first share click and kept, so onResume can tell that a share went ahead and
     * lift the dim.
     */
    private SharedHelper helper;

    static {
        // Loads the ecgalgo library behind the EcgNative calls. Catching Throwable is needed
        // because a load failure is an UnsatisfiedLinkError, an Error rather than an Exception, so
        // it is only logged instead of failing class init.
        try {
            System.loadLibrary("ecgalgo");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary error");
        }
    }

    /**
     * The order matters: views must exist before the handler or popups touch them, and initData
     * must set filePath and showLoad before loading() runs the analysis that uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_hrv);
        initView();
        initData();
        initEcgNative();
        loading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume", "");
        // Back from a share, the dismiss listener skipped the undim because the helper was marked
        // shared, so the undim and flag reset happen here.
        if (helper != null && helper.getShared()) {
            backgroundLight(this);
            helper.resetShared();
        }
    }

    private void initView() {
        // The bar's back button uses mClick, which finishes the activity.
        BaseBar.initLeftBar32F7(this, R.string.hrv_report, mClick);
        backAlpha = findViewById(R.id.back_alpha);
        backAlpha.setVisibility(View.GONE);
        progressLayout = (LinearLayout) findViewById(R.id.layout_progress);
        hrBar = (HealthRateRulerBar) findViewById(R.id.health_rate_ruler_bar);
        rTitle = (TextView) findViewById(R.id.act_report_rate_title);
        rContent = (TextView) findViewById(R.id.act_report_rate_content);
        suggestion = (TextView) findViewById(R.id.act_report_evaluation_suggestion);
        cfaTv = (TextView) findViewById(R.id.cardiac_functional_age);
        fTv = (TextView) findViewById(R.id.fatigue);
        plTv = (TextView) findViewById(R.id.physical_mental_load);
        mTv = (TextView) findViewById(R.id.mental);
        pqTv = (TextView) findViewById(R.id.physical_quality);
        paraTv = (TextView) findViewById(R.id.para);
        cfaImage = (ImageView) findViewById(R.id.cardiac_functional_age_image);
        fBar = (EqualDivisionBar) findViewById(R.id.fatigue_bar);
        plBar = (EqualDivisionBar) findViewById(R.id.physical_mental_load_bar);
        mBar = (EqualDivisionBar) findViewById(R.id.mental_bar);
        pqBar = (EqualDivisionBar) findViewById(R.id.physical_quality_bar);
        paraBar = (EqualDivisionBar) findViewById(R.id.para_bar);
    }

    /**
     * There are three paths. Bad data shows the warn popup and never renders. A fresh measurement
     * (showLoad) keeps the progress layout up for 4000 ms while the upload starts. Otherwise it
     * renders through a zero-delay message, which still runs only after onCreate returns.
     */
    private void loading() {
        if (!hrvAnalysis()) {
            showWarnWindow();
        } else if (showLoad) {
            mHandler.sendEmptyMessageDelayed(load_what, 4000);
            // loading() runs from onCreate on the main thread, so runOnUiThread runs uploadFile at
            // once rather than queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadFile();
                }
            });
        } else {
            mHandler.sendEmptyMessageDelayed(load_what, 0);
        }
    }

    /**
     * From the "load" extra, default false; true turns on the upload, the cloud message, the
     * database save and the 4 s delay.
     */
    private boolean showLoad = false;

    private void initData() {
        Intent intent = getIntent();
        filePath = intent.getStringExtra("file");
        showLoad = intent.getBooleanExtra("load", false);
    }

    private void initEcgNative() {
        int i = EcgNative.EcgIni(50);
        Log.d(TAG, "init ecg " + i);
    }

    // filled by the native analysis: mental, fatigue, load, quality, functional age, heart rate, ...
    private int[] HRV_des = new int[8];
    /**
     * Twelve flags from the native analysis; the first nonzero index picks the exception text, and
     * the whole array is serialized for the database and the cloud message.
     */
    private int[] analyze = new int[12];
    /**
     * Float result of EcgNative.HRV_des; refreshUI shows it truncated to two decimals and sorts it
     * into a band.
     */
    private float para_sympathetic;

    /**
     * Returns false for a null path or when confirmDataCorrectly rejects the result; the native
     * call fills HRV_des and analyze in place.
     */
    private boolean hrvAnalysis() {
        boolean flag = false;
        if (filePath == null) {
            Log.e(TAG, "hrvAnalysis: the file path is null");
        } else {
            para_sympathetic = EcgNative.HRV_des(filePath, HRV_des, analyze);
            Log.i(TAG, "hrvAnalysis: " + UtilsHelper.intArr2String(HRV_des));
            Log.i(TAG, "hrvAnalysis: " + UtilsHelper.intArr2String(analyze));
            if (confirmDataCorrectly()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Stores the serialized analyze array and heartRate for this path; heartRate is assigned in
     * refreshUI just before this call, and before that it is still 0.
     */
    private void saveData() {
        mDb.modifyEcg(filePath, UtilsHelper.obtainAnalyzeString(analyze), heartRate);
    }

    /**
     * Set by uploadFile and read later by sendToCloud inside the upload callback chain.
     */
    private String fileName;
    /**
     * Uploads the file as non-public into the "hc-ecg" bucket under its local file name, with
     * progress ignored. Success continues to getDownloadUrl; an error is only logged, so the chain
     * stops there.
     */
    private void uploadFile() {
        File file = new File(filePath);
        ACACL acl = new ACACL();
        String bucket = "hc-ecg";
        fileName = file.getName();
        final ACFileInfo fileInfo = new ACFileInfo(bucket, fileName);
        fileInfo.setACL(acl);
        fileInfo.setIsPublic(false);
        fileInfo.setFile(file);
        ACHelper.uploadFile(fileInfo, new ProgressCallback() {
            @Override
            public void progress(double v) {
            }
        }, new VoidCallback() {
            @Override
            public void success() {
                getDownloadUrl(fileInfo);
            }

            @Override
            public void error(ACException e) {
                LogUtils.e(TAG, "uploadFile", "failure |" + e.getMessage());
            }
        });
    }

    private void getDownloadUrl(ACFileInfo fileInfo) {
        // Asks for a URL to the uploaded file with a fixed lifetime argument; success passes it to
        // sendToCloud, and failure ends the chain with a log.
        ACHelper.getDownloadUrl(fileInfo, 31536000L, new PayloadCallback<String>() {
            @Override
            public void success(String s) {
                Log.i(TAG, "upload file success and get url:" + s);
                sendToCloud(s);
            }

            @Override
            public void error(ACException e) {
                Log.e(TAG, "get url failure: No permissions or network errors etc.");
            }
        });
    }

    /**
     * Builds an "hc_dataE" message with the user's ids, the record time, the file URL and the
     * analysis results. The time comes from the database entry for filePath; if it can't be parsed
     * the message is not sent at all.
     */
    private void sendToCloud(String downloadUrl) {
        ACMsg acMsg = new ACMsg();
        acMsg.setName("hc_dataE");
        long time;
        try {
            time = Tools.getTimeFromStr(mDb.getEcgTime(filePath));
        } catch (ParseException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "sendToCloud", "the pattern of the time is error");
            return;
        }
        acMsg.put("extra", "create");
        acMsg.put("account_id", UserManager.getInstance().getUser().getUserId());
        acMsg.put("openId", UserManager.getInstance().getUser().getOpenId());
        acMsg.put("timestamp", time);
        acMsg.put("ecg_url", downloadUrl);
        // Reads HRV_des[5] directly, which is filled before the upload starts, while the heartRate
        // field is only assigned later in refreshUI.
        acMsg.put("heart_rate", HRV_des[5]);
        acMsg.put("analyze", UtilsHelper.obtainAnalyzeString(analyze));
        acMsg.put("bucket", "hc-ecg");
        acMsg.put("file_name", fileName);
        ACHelper.sendToService(acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                LogUtils.d(TAG, "sendToService", "success and respond " + String.valueOf((Object) acMsg.get("respond")));
            }

            @Override
            public void error(ACException e) {
                LogUtils.e(TAG, "sendToService", "failure and " + e.getMessage());
            }
        });
    }

    /**
     * The only check is a nonzero heart rate; the other values are not validated here.
     */
    private boolean confirmDataCorrectly() {
        boolean flag = true;
        if (HRV_des[5] == 0) {
            flag = false;
            Log.e(TAG, "confirmDataCorrectly: heart rate is zore and the data of the .ecg file is error");
        }
        return flag;
    }

    /**
     * Copy of HRV_des[5] made in refreshUI and written to the database by saveData.
     */
    private int heartRate;

    private void refreshUI() {
        int mental = HRV_des[0];
        int fatigue = HRV_des[1];
        int load = HRV_des[2];
        int quality = HRV_des[3];
        int fAge = HRV_des[4];
        heartRate = HRV_des[5];
        // Truncates to two decimals toward zero: 1.237 gives (int) 123.7 = 123, then 1.23.
        float para = (int) (para_sympathetic * 100) / (float) 100;

        cfaTv.setText(getCardiacFunctionalAge(fAge));
        fTv.setText(getFatigue(fatigue));
        plTv.setText(getPhysicalMentalLoad(load));
        mTv.setText(getMental(mental));
        pqTv.setText(getPhysicalQuality(quality));
        paraTv.setText(getPara_SympatheticNerveBalance(para));

        fBar.setValue(fatigue);
        plBar.setValue(load);
        mBar.setValue(mental);
        pqBar.setValue(quality);
        paraBar.setParaValue(para);

        // -1 means fAge fell outside 1..5, and the image is then left as laid out.
        int resId = getCardiacFunctionalAgeImage(fAge);
        if (resId != -1) {
            cfaImage.setImageResource(resId);
        }

        hrBar.setRate(heartRate);
        // Only posts a message, so the title and content change after refreshUI returns.
        matchAnalyze();
        // Example: quality 65, mental 30, fatigue 80 and para 2.3 give bands [3, 1, 3, 2].
        refreshSuggestion(matchValue(quality, mental, fatigue, para_sympathetic));
        // Only a fresh measurement is saved; reopening an old report does not rewrite it.
        if (showLoad) {
            saveData();
        }
    }

    /**
     * The first nonzero flag wins and later flags are not shown; when all twelve are zero the
     * no-exception text is posted.
     */
    private void matchAnalyze() {
        for (int i = 0; i < analyze.length; i++) {
            if (analyze[i] != 0) {
                Message message = mHandler.obtainMessage(had_analyze);
                message.arg1 = i;
                message.sendToTarget();
                Log.e(TAG, "had analyze exception at " + i);
                return;
            }
        }
        mHandler.sendEmptyMessage(analyze_what);
    }

    private void refreshSuggestion(int[] value) {
        // Joins four evaluation phrases with commas, then a semicolon and the advice from
        // getSuggestion.
        String content = getQualityEvaluation(value[0]) + "," + getMentalEvaluation(value[1]) + ","
                + getFatigueEvaluation(value[2]) + "," + getParaSymEvaluation(value[3]);
        String advice = getSuggestion(value);
        suggestion.setText(content + ";" + advice);
    }

    /**
     * Decision tree over the bands [quality, mental, fatigue, para]. Quality band 0..2 picks
     * evaluation1..6, otherwise 7..12. Inside, an extreme para band (0 or 3) decides first, then
     * an extreme mental band, then fatigue band 3, else the default. Example [3, 1, 3, 2]: quality
     * is above 2, para and mental are not extreme, and fatigue is 3, giving evaluation11.
     */
    private String getSuggestion(int[] value) {
        String suggestion;
        int quality = value[0];
        int mental = value[1];
        int fatigue = value[2];
        int para = value[3];
        if (quality <= 2) {
            if (para == 0) {
                suggestion = getString(R.string.evaluation1);
            } else if (para == 3) {
                suggestion = getString(R.string.evaluation2);
            } else {
                if (mental == 0) {
                    suggestion = getString(R.string.evaluation3);
                } else if (mental == 3) {
                    suggestion = getString(R.string.evaluation4);
                } else {
                    if (fatigue == 3) {
                        suggestion = getString(R.string.evaluation5);
                    } else {
                        suggestion = getString(R.string.evaluation6);
                    }
                }
            }
        } else {
            if (para == 0) {
                suggestion = getString(R.string.evaluation7);
            } else if (para == 3) {
                suggestion = getString(R.string.evaluation8);
            } else {
                if (mental == 0) {
                    suggestion = getString(R.string.evaluation9);
                } else if (mental == 3) {
                    suggestion = getString(R.string.evaluation10);
                } else {
                    if (fatigue == 3) {
                        suggestion = getString(R.string.evaluation11);
                    } else {
                        suggestion = getString(R.string.evaluation12);
                    }
                }
            }
        }
        return suggestion;
    }

    private String getQualityEvaluation(int value) {
        // The value is a band index from matchValue and is used directly as the array index.
        return getString(qualitys[value]);
    }

    private String getMentalEvaluation(int value) {
        // Prefixes the mental0 text before the banded mental text.
        return getString(R.string.mental0) + getString(mentals[value]);
    }

    private String getFatigueEvaluation(int value) {
        return getString(fatigues[value]);
    }

    private String getParaSymEvaluation(int value) {
        return getString(paras[value]);
    }

    /**
     * The order [quality, mental, fatigue, para] is the one refreshSuggestion and getSuggestion
     * read by position.
     */
    private int[] matchValue(int quality, int mental, int fatigue, float para) {
        int[] value = new int[4];
        value[0] = matchInt5Value(quality);
        value[1] = matchInt4Value(mental);
        value[2] = matchInt4Value(fatigue);
        value[3] = matchFloat4Value(para);
        return value;
    }

    /**
     * Bands: up to 0.8 gives 0, up to 1.5 gives 1, up to 4.0 gives 2, above 4.0 gives 3; for
     * example 1.5 gives 1 and 1.51 gives 2. Only NaN fails every comparison and reaches -1.
     */
    private int matchFloat4Value(float value) {
        return (value <= 0.8F) ? 0 : ((value > 0.8F && value <= 1.5) ? 1 :
                (value > 1.5 && value <= 4.0) ? 2 : (value > 4.0 ? 3 : -1));
    }

    /**
     * Boundaries 25, 50 and 75 are inclusive at the top: 50 gives 1 and 51 gives 2. The -1 case is
     * unreachable for an int, since the bands cover every value.
     */
    private int matchInt4Value(int value) {
        return (value <= 25) ? 0 : ((value > 25 && value <= 50) ? 1 :
                (value > 50 && value <= 75) ? 2 : (value > 75 ? 3 : -1));
    }

    /**
     * Boundaries 20, 40, 60 and 80: 80 gives 3 and 81 gives 4; the -1 case is unreachable for an
     * int.
     */
    private int matchInt5Value(int value) {
        return (value <= 20) ? 0 : ((value > 20 && value <= 40) ? 1 :
                (value > 40 && value <= 60) ? 2 : ((value > 60 && value <= 80) ? 3 :
                (value > 80 ? 4 : -1)));
    }

    private String[] getAnalyzeStr(int which) {
        String[] str = new String[2];
        // An index past the table gives two empty strings; the same index is valid for
        // exception_contents because both tables have the same length.
        if (which < exception_titles.length) {
            str[0] = getString(exception_titles[which]);
            str[1] = getString(exception_contents[which]);
        } else {
            str[0] = "";
            str[1] = "";
        }
        return str;
    }

    /**
     * Dims the screen, screenshots the whole scroll content and saves it under "hrv". The helper
     * is built only on the first click, with that first path.
     */
    public void clickShare(View v) {
        LogUtils.d(TAG, "clickShare", "");
        backgroundDark(this);
        ScrollView sv = (ScrollView) findViewById(R.id.act_report_scroll);
        Bitmap bitmap = UtilsHelper.takeScrollScreenshot(sv);
        String path = UtilsHelper.saveBitmap("hrv", bitmap);
        if (helper == null) {
            helper = SharedHelper.obtainHelper(this, mHandler, path);
        }
        // The popup is shown only when the helper is not already marked shared.
        if (!helper.getShared()) {
            PopupWindow sharedWindow = helper.obtainSharedWindow(new SharedHelper.OnCancleClickListener() {
                @Override
                public void cancle(PopupWindow sharedWindow) {
                    sharedWindow.dismiss();
                    backgroundLight(ReportHrvActivity.this);
                    helper.resetShared();
                }
            });

            // Undims only when no share went ahead; otherwise onResume undims on return.
            sharedWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (!helper.getShared()) {
                        backgroundLight(ReportHrvActivity.this);
                        helper.resetShared();
                    }
                }
            });
            sharedWindow.showAtLocation(hrBar, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * An empty listener, passed to the warn popup so it has a dismiss listener that does nothing.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {

        }
    };

    /**
     * Builds a text popup for bad data with exit as the negative button and re-measure as the
     * positive one; both delete the bad record and file before finishing.
     */
    private void showWarnWindow() {
        TextView contentView = new TextView(this);
        contentView.setText(R.string.warn_data_err);
        contentView.setTextSize(20);
        contentView.setTextColor(Color.argb(255, 50, 50, 50));
        Drawable background = getResources().getDrawable(R.drawable.back_window_corners);
        warn = PopupManage.getInstance(this).obtainWindow(contentView, R.string.exit
                , R.string.remeasure, background, new PopupManage.OnNegativeClickListener() {
                    @Override
                    public void onClick(PopupWindow popupWindow) {
                        warn.dismiss();
                        deleteIncorrectEcg();
                        finish();
                    }
                }, new PopupManage.OnPositiveClickListener() {
                    @Override
                    public void onClick(PopupWindow popupWindow) {
                        warn.dismiss();
                        deleteIncorrectEcg();
                        // Re-measure opens the measurement tip screen before this report finishes.
                        Intent intent = new Intent(getActivity()
                                , HrvMeasureTipActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, dismissListener);

        // Delayed through the handler because during onCreate the anchor view hrBar is not yet
        // attached to a window, and showing a PopupWindow then fails.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                warn.showAtLocation(hrBar, Gravity.CENTER, 0, 0);
            }
        }, 200);
    }

    /**
     * Same effect as the bar's back listener.
     */
    public void clickBack(View view) {
        finish();
    }

    @Deprecated
    private void changeWindowAlpha(float alpha) {
        UtilsHelper.backgroundAlpha(this, alpha);
    }

    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Lets the anonymous listeners pass this activity, where a bare this would mean the listener
     * itself.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Removes the database row for the path and then the file itself; both results are only
     * logged.
     */
    private void deleteIncorrectEcg() {
        int r = mDb.deleteEcgFromPath(filePath);
        boolean rs = UtilsHelper.deleteFile(filePath);
        Log.e(TAG, "deleteIncorrectEcg: delete ecg " + r + "and file " + rs);
    }

    /**
     * Same 25/50/75 bands as matchInt4Value, but returns the text directly; the logging else
     * branch cannot be reached for an int, and result would then stay "".
     */
    private String getMental(int value) {
        String result = "";
        if (value <= 25) {
            result = getString(R.string.mental1);
        } else if (value > 25 && value <= 50) {
            result = getString(R.string.mental2);
        } else if (value > 50 && value <= 75) {
            result = getString(R.string.mental3);
        } else if (value > 75){
            result = getString(R.string.mental4);
        } else {
            Log.e(TAG, "the value of mental is error");
        }
        return result;
    }

    private String getFatigue(int value) {
        String result = "";
        if (value <= 25) {
            result = getString(R.string.fatigue1);
        } else if (value > 25 && value <= 50) {
            result = getString(R.string.fatigue2);
        } else if (value > 50 && value <= 75) {
            result = getString(R.string.fatigue3);
        } else if (value > 75) {
            result = getString(R.string.fatigue4);
        } else {
            Log.e(TAG, "the value of fatigue is error");
        }
        return result;
    }

    private String getPhysicalMentalLoad(int value) {
        String result = "";
        if (value <= 25) {
            result = getString(R.string.physical_mental_load1);
        } else if (value > 25 && value <= 50) {
            result = getString(R.string.physical_mental_load2);
        } else if (value > 50 && value <= 75) {
            result = getString(R.string.physical_mental_load3);
        } else if (value > 75) {
            result = getString(R.string.physical_mental_load4);
        } else {
            Log.e(TAG, "the value of physical and mental load is error");
        }
        return result;
    }

    /**
     * Five texts over the same 20/40/60/80 bands as matchInt5Value.
     */
    private String getPhysicalQuality(int value) {
        String result = "";
        if (value <= 20) {
            result = getString(R.string.physical_quality1);
        } else if (value > 20 && value <= 40) {
            result = getString(R.string.physical_quality2);
        } else if (value > 40 && value <= 60) {
            result = getString(R.string.physical_quality3);
        } else if (value > 60 && value <= 80) {
            result = getString(R.string.physical_quality4);
        } else if (value > 80) {
            result = getString(R.string.physical_quality5);
        } else {
            Log.e(TAG, "the value of physical quality is error");
        }
        return result;
    }

    /**
     * The three tables have five entries each and are indexed by functional age minus one, for
     * ages 1..5.
     */
    private int[] functionAge = {R.string.cardiac_functional_age1, R.string.cardiac_functional_age2,
            R.string.cardiac_functional_age3, R.string.cardiac_functional_age4,
            R.string.cardiac_functional_age5};
    private int[] ageImageBoy = {R.drawable.boy_age1, R.drawable.boy_age2, R.drawable.boy_age3,
            R.drawable.boy_age4, R.drawable.boy_age5};
    private int[] ageImageGirl = {R.drawable.girl_age1, R.drawable.girl_age2, R.drawable.girl_age3,
            R.drawable.girl_age4, R.drawable.girl_age5};
    /**
     * Gender 1 picks the boy images and any other value the girl images; an age outside 1..5
     * returns -1.
     */
    private int getCardiacFunctionalAgeImage(int value) {
        int result = -1;
        int gender = mUser.getUser().getGender();
        if (value >= 1 && value <= 5) {
            result = (gender == 1) ? ageImageBoy[value - 1] : ageImageGirl[value - 1];
        } else {
            Log.e(TAG, "the value of cardiac functional age is error");
        }
        return result;
    }

    private String getCardiacFunctionalAge(int value) {
        String result = "";
        if (value >= 1 && value <= 5) {
            result = getString(functionAge[value - 1]);
        } else {
            Log.e(TAG, "the value of cardiac functional age is error");
        }
        return result;
    }

    /**
     * Same bands as matchFloat4Value; only NaN reaches the logging branch, which leaves the empty
     * string.
     */
    private String getPara_SympatheticNerveBalance(float value) {
        String result = "";
        if (value <= 0.8F) {
            result = getString(R.string.para_sympathetic_nerve_balance1);
        } else if (value > 0.8F && value <= 1.5) {
            result = getString(R.string.para_sympathetic_nerve_balance2);
        } else if (value > 1.5 && value <= 4.0) {
            result = getString(R.string.para_sympathetic_nerve_balance3);
        } else if (value > 4.0) {
            result = getString(R.string.para_sympathetic_nerve_balance4);
        } else {
            Log.e(TAG, "the value of para-sympathetic nerve balance is error");
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs: filePath is not read again, so the report keeps showing its original file.
        super.onNewIntent(intent);
        LogUtils.d(TAG, "onNewIntent", "");
    }

    /**
     * Created during field init on the main thread, so it runs on the main looper; the render and
     * exception-text steps of the report pass through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case analyze_what:
                    rTitle.setText(getString(R.string.no_exception));
                    rContent.setText(getString(R.string.no_exception_content));
                    break;
                case had_analyze:
                    String[] str = getAnalyzeStr(msg.arg1);
                    rTitle.setText(str[0]);
                    rContent.setText(str[1]);
                    break;
                case load_what:
                    progressLayout.setVisibility(View.GONE);
                    refreshUI();
                    break;
            }
        }
    };

    /**
     * Starts the fade animation and makes the overlay visible so it stays after the animation
     * ends.
     */
    private void backgroundDark(Context context) {
        backAlpha.startAnimation(AnimationUtils.loadAnimation(context, R.anim.back_dark));
        backAlpha.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the fade-out and hides the overlay.
     */
    private void backgroundLight(Context context) {
        backAlpha.startAnimation(AnimationUtils.loadAnimation(context, R.anim.back_light));
        backAlpha.setVisibility(View.GONE);
    }
}
