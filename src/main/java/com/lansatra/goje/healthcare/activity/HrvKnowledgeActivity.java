/*
 * Shows three HRV knowledge fragments in a swipeable pager, with a radio-button page indicator
 * that starts hidden. init builds the adapter and a page listener: selecting a page marks the
 * matching button through chageGroupSelected, and starting a drag sends a show message to
 * mHandler. The handler fades the indicator in, sets showing and queues a hide message for three
 * seconds later, which fades it out and clears the flag. Drags while the indicator is visible are
 * ignored, so it hides three seconds after the first drag no matter how many follow.
 */
package com.lansatra.goje.healthcare.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.fragment.KnowledgeHrv1;
import com.lansatra.goje.healthcare.fragment.KnowledgeHrv2;
import com.lansatra.goje.healthcare.fragment.KnowledgeHrv3;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;

import java.util.ArrayList;

public class HrvKnowledgeActivity extends FragmentActivity {

    protected static final String TAG = HrvKnowledgeActivity.class
            .getSimpleName();
    
    KnowPagerAdapter mAdapter;
    ViewPager pager;
    
    RadioGroup group;
    
    /**
     * Message codes for mHandler: what_show reveals the indicator and what_gone hides it.
     */
    private final int what_show = 1001;
    private final int what_gone = 1002;
    
    /**
     * True from a show until its matching hide; it stops each drag from queuing another delayed
     * hide.
     */
    boolean showing = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrv_knowledge);
        initView();
        init();
    }

    private void initView() {
        BaseBar.initLeftBar32F7(this, R.string.hrv_knowledge,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        
        pager = (ViewPager) findViewById(R.id.know_pager);
        group = (RadioGroup) findViewById(R.id.know_radio);
        // The indicator stays hidden until the user first drags the pager.
        group.setVisibility(View.GONE);
    }

    private void init() {
        // The order in which fragments are added sets their page index, which must line up with
        // the radio button at the same index in the group.
        mAdapter = new KnowPagerAdapter(getSupportFragmentManager());
        mAdapter.addFragment(new KnowledgeHrv1());
        mAdapter.addFragment(new KnowledgeHrv2());
        mAdapter.addFragment(new KnowledgeHrv3());
        
        pager.setAdapter(mAdapter);
        // Pages change by swipe only, so this listener is what keeps the indicator in step and
        // triggers its display.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                chageGroupSelected(position);
            }
            
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                LogUtils.d(TAG, "onPageScrolled", "state = " + state);
                // Only the start of a drag counts; idle and settling states neither show nor hide
                // the indicator.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    LogUtils.d(TAG, "onPageScrolled", "show group");
                    mHandler.sendEmptyMessage(what_show);
                }
            }
        });

        pager.setCurrentItem(0);
        ((RadioButton)group.getChildAt(0)).setSelected(true);
    }
    
    /**
     * Clears every button and then selects the one whose index equals position; for example, page
     * 2 selects the third child, and a position past the child count leaves none selected.
     */
    private void chageGroupSelected(int position) {
        int size = group.getChildCount();
        for (int i = 0; i < size ;i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            rb.setSelected(false);
            if (i == position) {
                rb.setSelected(true);
            }
        }
    }

    /**
     * Holds the fragment instances in the order added, and getItem returns that stored instance
     * rather than building a new one.
     */
    class KnowPagerAdapter extends FragmentPagerAdapter {

        ArrayList<Fragment> list;

        public KnowPagerAdapter(FragmentManager fm) {
            super(fm);
            list = new ArrayList<Fragment>();
        }
        
        public void addFragment(Fragment fragment) {
            list.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }
    
    /**
     * Fades from transparent to opaque over one second, and fill-after keeps the final alpha once
     * it ends.
     */
    private Animation getFadeInAnimation() {
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        return alpha;
    }
    
    /**
     * Mirror of the fade-in, going from opaque to transparent over one second.
     */
    private Animation getFadeOutAnimation() {
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        return alpha;
    }
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case what_show:
                if (!showing) {
                    group.setVisibility(View.VISIBLE);
                    group.setAnimation(getFadeInAnimation());
                    showing = true;
                    // Schedules the hide 3000 ms after the show, which gives the indicator's
                    // visible period.
                    mHandler.sendEmptyMessageDelayed(what_gone, 3000);
                }
                break;
            case what_gone:
                // Clearing the flag lets the next drag show the indicator again.
                showing = false;
                group.setAnimation(getFadeOutAnimation());
                group.setVisibility(View.GONE);
                break;
            }
        }
    };
    
}
