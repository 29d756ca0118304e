/*
 * Shows a pulsing two-ring wave before an HRV measurement, then opens either the breathing screen
 * or the ECG screen. On the very first visit, tracked by a shared-preferences flag, a button is
 * shown and the user must press it. Later visits show a countdown driven by a Timer instead.
 * onResume starts the waves after 500 ms, with the second ring 800 ms behind the first, and
 * schedules the countdown; onPause clears the animations and cancels the timer. Timer ticks run
 * off the main thread and pass the remaining seconds to mHandler, which updates the text.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;

import java.util.Timer;
import java.util.TimerTask;

public class HrvMeasureTipActivity extends Activity {

    private static final int MSG_WAVE_ANIMATION = 1;
    private static final int MSG_SET_TEXT = 2;
    private ImageView wave1, wave2;
    private Button btn;
    private TextView downTime;
    private AnimationSet mAnimationSet1;
    private AnimationSet mAnimationSet2;

    /**
     * Delay before the second ring starts; at 800 ms it is half of the 1600 ms cycle, so the two
     * rings pulse half a cycle apart.
     */
    private static final long OFFSET = 800l;

    private SharedPreferences sp;
    private boolean isFirst;

    /**
     * Read from the launching intent: breath picks the target screen, and level is passed on only
     * to BreathStartActivity.
     */
    private boolean isBreath;
    private int level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrv_measure_tip);

        initView();
    }

    private void initView() {
        wave1 = (ImageView) findViewById(R.id.act_tip_wave1);
        wave2 = (ImageView) findViewById(R.id.act_tip_wave2);
        btn = (Button) findViewById(R.id.act_tip_btn);
        downTime = (TextView) findViewById(R.id.act_tip_downtime);

        mAnimationSet1 = initAnimationSet();
        mAnimationSet2 = initAnimationSet();

        Intent intent = getIntent();
        isBreath = intent.getBooleanExtra("breath", false);
        level = intent.getIntExtra("level", -1);

        sp = getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE);
        isFirst = sp.getBoolean("first_measure", true);
        // The flag is written false at once, so the button appears only on the first visit and
        // every later visit uses the countdown.
        if (isFirst) {
            downTime.setVisibility(View.GONE);
            btn.setVisibility(View.VISIBLE);
            sp.edit().putBoolean("first_measure", false).commit();
        } else {
            btn.setVisibility(View.GONE);
            downTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Period between countdown ticks, in milliseconds.
     */
    private static final long interval = 1000l;

    /**
     * Each set scales its view from 1x to 2.5x about its centre while fading from 1 to 0.1, over
     * 1600 ms, repeating without end; a separate set is built for each ring.
     */
    private AnimationSet initAnimationSet() {
        AnimationSet as = new AnimationSet(true);

        ScaleAnimation sa = new ScaleAnimation(1f, 2.5f, 1f, 2.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        sa.setDuration(1600);
        sa.setInterpolator(new LinearInterpolator());
        sa.setRepeatCount(Animation.INFINITE);

        AlphaAnimation aa = new AlphaAnimation(1f, 0.1f);
        aa.setDuration(1600);
        aa.setRepeatCount(Animation.INFINITE);
        aa.setInterpolator(new LinearInterpolator());

        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    private void showWaveAnimation() {
        wave1.startAnimation(mAnimationSet1);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE_ANIMATION, OFFSET);
    }

    private void clearWaveAnimation() {
        wave1.clearAnimation();
        wave2.clearAnimation();
    }

    public void clickBtn(View v) {
        startActivity();
    }

    /**
     * finish removes this tip screen, so Back from the measurement screen does not return here.
     */
    private void startActivity() {
        if (isBreath) {
            Intent intent = new Intent(this, BreathStartActivity.class);
            intent.putExtra("level", level);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ShowECGActivity.class);
            startActivity(intent);
        }
        
        finish();
    }

    private Timer mTimer;
    private int runNumber = 0;

    /**
     * On ticks 1 to 5 runNumber rises from 1 to 5 and the text shows 4, 3, 2, 1, 0; the sixth tick
     * cancels the timer and launches. With the 500 ms delay and 1000 ms period, 0 shows at 4.5 s
     * and the launch happens at 5.5 s.
     */
    private TimerTask getTimerTask() {
        return new TimerTask() {

            @Override
            public void run() {
                if (runNumber < 5) {
                    Message msg = mHandler.obtainMessage(MSG_SET_TEXT);
                    msg.arg1 = 5 - (++runNumber);
                    msg.sendToTarget();
                } else {
                    mTimer.cancel();
                    // This runs on the Timer's own thread, not through mHandler.
                    startActivity();
                }
            }
        };
    }

    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_WAVE_ANIMATION:
                wave2.startAnimation(mAnimationSet2);
                break;
            case MSG_SET_TEXT:
                downTime.setText(msg.arg1 + "");
                break;
            }
        };
    };

    @Override
    protected void onResume() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 显示
                showWaveAnimation();
            }
        }, 500l);

        // A fresh Timer is made on every resume because onPause cancels the old one. It is also
        // made on the first visit, so onPause always has a timer to cancel. runNumber is not
        // reset, so a paused countdown continues from where it stopped.
        mTimer = new Timer();
        if (!isFirst) {
            mTimer.scheduleAtFixedRate(getTimerTask(), 500, interval);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // 去除动画
        clearWaveAnimation();
        // Stops further ticks, so the countdown cannot launch the next screen while this one is
        // paused.
        mTimer.cancel();
        super.onPause();
    }
}
