/*
 * Shows a looping strip of five adapter views inside the first child LinearLayout, with the middle
 * view enlarged and marked as selected. initAdapter builds the first five views (positions 0 to 4)
 * and must come before any swipe. A swipe of more than 20 px drops the view at one end, builds the
 * next adapter position at the other end, and wraps positions around the adapter count. After each
 * change the strip is scrolled back to centre through the Handler from setHandler, and
 * showSelected restyles the children and reports the centre position. mViewMap keeps each child's
 * adapter position in step with the container.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lansatra.goje.healthcare.adapter.ImageHorizontalScrollAdapter;
import com.lansatra.goje.healthcare.utils.AnimationHelp;

import java.util.HashMap;
import java.util.Map;

public class ImageHorizontalScrollView extends HorizontalScrollView {

	private static final String TAG = ImageHorizontalScrollView.class
			.getSimpleName();

	/**
	 * Number of children kept in the container; showSelected walks exactly this many, and
	 * initialisation asks the adapter for positions 0 to 4.
	 */
	private static final int COUNT_VIEW_SCREEN = 5;

	private int mScreenWidth;

	private LinearLayout mContainer;

	private int mChildWidth;

	private int mChildHeight;

	private ImageHorizontalScrollAdapter mAdapter;

	private int mTouchSlop;

	private float eventX1;
	private float eventX2;

	/**
	 * Maps each child now in mContainer to its adapter position; each add or remove on the
	 * container is paired with a put or remove here, so the lookup in showSelected finds the
	 * centre child.
	 */
	private Map<View, Integer> mViewMap;

	private Handler mHandler;

	private boolean isCircle = true;
	
	private boolean isEnable = true;

	/**
	 * Adapter positions of the leftmost and rightmost of the five children; centerIndex is the
	 * middle one.
	 */
	private int firstIndex;
	private int lastIndex;

	private int centerIndex;

	private OnSelectedListener selectedListener;
	
	private OnScrollingListener scrollingListner;

	private final Context context;

	public ImageHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		mScreenWidth = outMetrics.widthPixels;

		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mContainer = (LinearLayout) getChildAt(0);
	}

	protected void loadNextImg() {
		centerIndex++;

		if (isCircle) {
			// Wrap example with 8 items: centerIndex 7 becomes 8 and wraps to 0; range() then
			// gives firstIndex 6 and lastIndex 2, so the visible positions move from 5,6,7,0,1 to
			// 6,7,0,1,2.
			if (centerIndex > mAdapter.getCount() - 1) {
				centerIndex = centerIndex - mAdapter.getCount();
			}
			range();

			// After range(), lastIndex is the adapter position that newly enters on the right. The
			// view removed from the left leaves mViewMap, as in loadPreImg.
			View lastView = getViewFromAdapter(lastIndex);
			mViewMap.put(lastView, lastIndex);
			mViewMap.remove(mContainer.getChildAt(0));
			mContainer.removeViewAt(0);
			mContainer.addView(lastView);
			scrollToCenter();
			showSelected();
		}

	}

	protected void loadPreImg() {
		centerIndex--;
		if (isCircle) {
			if (centerIndex < 0) {
				centerIndex = mAdapter.getCount() + centerIndex;
			}
			range();

			// The mirror of loadNextImg: the rightmost child is dropped and the new firstIndex
			// view is inserted at index 0. With 8 items and centre 0, centre becomes 7 and the
			// visible positions 6,7,0,1,2 become 5,6,7,0,1.
			int oldViewPos = mContainer.getChildCount() - 1;
			View oldView = mContainer.getChildAt(oldViewPos);
			mContainer.removeViewAt(oldViewPos);
			mViewMap.remove(oldView);
			View firstView = getViewFromAdapter(firstIndex);
			mViewMap.put(firstView, firstIndex);
			mContainer.addView(firstView, 0);
			scrollToCenter();
			showSelected();
		}
	}

	private void toLeftAnimation() {
		int[] location = new int[2];
		View view = mContainer.getChildAt(centerIndex);
		view.getLocationOnScreen(location);
		Animation animation = new TranslateAnimation(0, -mChildWidth, 0, 0);
		animation.setDuration(500);
		view.startAnimation(animation);
	}

	public void initAdapter(ImageHorizontalScrollAdapter mAdapter) {
		this.mAdapter = mAdapter;

		mContainer = (LinearLayout) getChildAt(0);
		// Each child is a quarter of the screen width, so five children span 1.25 screens and the
		// outer two are partly out of view at the centred scroll.
		mChildWidth = mScreenWidth / 4;
		mChildHeight = mChildWidth;
		int itemViewCount = mAdapter.getCount();
		mViewMap = new HashMap<View, Integer>(itemViewCount);
		initFirstScreenChildren(COUNT_VIEW_SCREEN);
	}

	public void initFirstScreenChildren(int count) {
		mContainer = (LinearLayout) getChildAt(0);
		// Rebuilds from scratch: old children and their map entries are dropped, positions 0 to 4
		// are loaded, and position 2 becomes the centre.
		mContainer.removeAllViews();
		mViewMap.clear();

		View view;
		for (int i = 0; i < count; i++) {
			view = getViewFromAdapter(i);
			mContainer.addView(view);
			mViewMap.put(view, i);
			lastIndex = i;
		}
		centerIndex = 2;
		range();
		scrollToCenter();

		showSelected();
	}

	private View getViewFromAdapter(int position) {
		// A new view is created on every call, since no convertView is passed; it gets a fixed
		// width and the container's full height.
		View view = mAdapter.getView(position, null, mContainer);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mChildWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(lp);
		return view;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	private void scrollToCenter() {
		// Nothing scrolls if no Handler has been set. For a view as wide as a 1080 px screen, each
		// child is 270 px and scrolling to 135 puts the middle child's centre (675 in content) at
		// 540 on screen.
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(mChildWidth / 2, 0);
				}
			}, 100);
		}
	}

	private void showSelected(){
		View view;
		// Index 2 is the centre (scale 1.2, selected, reported with its mapped adapter position),
		// 1 and 3 are its neighbours (0.9, 60% alpha), and 0 and 4 are the outer pair (0.7, 30%
		// alpha); every child is reset first, so styles never carry over.
		for(int i = 0; i < COUNT_VIEW_SCREEN;i++){
			view = mContainer.getChildAt(i);
			view.setSelected(false);
			view.setScaleX(1);
			view.setScaleY(1);
			view.setAlpha(1);
			if(i == COUNT_VIEW_SCREEN / 2){
				view.setSelected(true);
				view.setScaleX(1.2f);
				view.setScaleY(1.2f);
				if(selectedListener != null){
					selectedListener.onSelected(view, mViewMap.get(view));
				}
			}else if(i == COUNT_VIEW_SCREEN / 2 - 1 || i == COUNT_VIEW_SCREEN / 2 + 1){
				view.setAlpha(0.6f);
				view.setScaleX(0.9f);
				view.setScaleY(0.9f);
			}else{
				view.setAlpha(0.3f);
				view.setScaleX(0.7f);
				view.setScaleY(0.7f);
			}
		}
	}
	
	// Adapter positions of the first and last visible child, wrapping around the adapter
	private void range(){

        // Each bound is wrapped at most once, by adding or subtracting the count; with 8 items and
        // centre 1, firstIndex is -1+8 = 7 and lastIndex is 3.
        firstIndex = centerIndex - COUNT_VIEW_SCREEN / 2 < 0 ? centerIndex - COUNT_VIEW_SCREEN / 2 + mAdapter.getCount() : centerIndex - COUNT_VIEW_SCREEN / 2;
		lastIndex = centerIndex + COUNT_VIEW_SCREEN / 2 > mAdapter.getCount() - 1 ? centerIndex + COUNT_VIEW_SCREEN / 2 - mAdapter.getCount() : centerIndex + COUNT_VIEW_SCREEN / 2;

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Swipes are read only from the DOWN and UP positions, and events are never passed to
		// HorizontalScrollView, so the strip does not follow the finger and moves only through
		// smoothScrollTo.
		if(!isEnable){
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			eventX1 = ev.getX();
			break;

		case MotionEvent.ACTION_UP:
			eventX2 = ev.getX();

			// A finger moving more than 20 px right to left advances to the next item; the right
			// neighbour that becomes the centre is handed to AnimationHelp with a shift of one
			// child width before the container is rebuilt.
			if (eventX1 - eventX2 > 20) {

				
				AnimationHelp.translateAndScale(mContainer.getChildAt(COUNT_VIEW_SCREEN / 2 + 1),
						-mChildWidth);

				loadNextImg();
				
			} else if (eventX1 - eventX2 < -20) {

				AnimationHelp.translateAndScale(mContainer.getChildAt(COUNT_VIEW_SCREEN / 2 - 1),
						mChildWidth);

				loadPreImg();
				
			}
			break;
		}
		return true;
	}

	public interface OnSelectedListener {
		void onSelected(View view, int position);
	};
	
	public interface OnScrollingListener{
		
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		this.selectedListener = listener;
	}
	
	public void setOnScrollListener(OnScrollingListener scrollingListner){
		this.scrollingListner = scrollingListner;
	};
	
	@Override
	public void setEnabled(boolean enable){
		// Only the local flag changes; while it is false, onTouchEvent returns false and swipes
		// are ignored.
		this.isEnable = enable;
	}
}
