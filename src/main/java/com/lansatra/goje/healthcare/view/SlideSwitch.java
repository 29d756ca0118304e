/*
 * A two-state slide toggle view that draws an off, on or scrolling track bitmap with a thumb
 * bitmap on top of or under it. init decodes the images from XML attributes, setLayoutParams
 * scales the stored sizes, and onLayout scales the bitmaps the first time it runs. onTouchEvent
 * sorts a gesture into click or drag using the touch slop, flips mSwitchStatus, and calls
 * animationRun, whose runnable sets thumbScrollDrift and posts a redraw. onDraw reads mTouchMode,
 * mSwitchStatus and thumbScrollDrift to place the thumb, and the listener is told the status after
 * a touch ends.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lansatra.goje.healthcare.R;

public class SlideSwitch extends View {
	public static final String TAG = "SlideSwitch";
	public static final int SWITCH_OFF = 0, SWITCH_ON = 1;
	private Context context;
	/**
	 * 滑动开关的开关状态， 右边是1，左边是0，默认左边
	 */
	private int mSwitchStatus = SWITCH_OFF;
	/**
	 * 移动状态
	 */
	private TouchMode mTouchMode = TouchMode.No;
	/**
	 * 触摸按下的位置x1， 触摸移动的位置x2
	 */
	private float mSrcX = 0.0F, mDstX = 0.0F;
	/**
	 * 滑动开关的宽、高
	 */
	private int mBmpWidth = 0, mBmpHeight = 0, mThumbWidth = 0;
	/**
	 * 首次布局时按比例缩放位图
	 */
	private boolean isLayout = true;
	/**
	 * Horizontal thumb offset while dragging, set by the runnable to dstX - srcX; positive means
	 * rightward, and onDraw clamps it to the track travel.
	 */
	private int thumbScrollDrift = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Touch slop in pixels; a move shorter than it keeps the gesture a click.
	 */
	private int mTouchSlop, mMinFlingVelocity;
	/**
	 * Read from the XML scale attribute with default 1.0, and applied to both the stored sizes and
	 * the bitmaps.
	 */
	private float scale;
	Bitmap mSwitch_off, mSwitch_on, mSwitch_scroll, mSwitch_thumb;
	/**
	 * 开关监听
	 */
	private OnSwitchChangedListener mOnSwitchChangedListener = null;
	/**
	 * thumb 于back的层叠关系
	 */
	private boolean isThumbAbove = true;

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SlideSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public SlideSwitch(Context context) {
		this(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		Resources res = getResources();
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.SlideSwitch);
		// A switch made in code has no attributes and takes the Bluetooth switch's images.
		scale = ta.getFloat(R.styleable.SlideSwitch_scale, 1.0f);

		mSwitch_off = BitmapFactory.decodeResource(res,
				ta.getResourceId(R.styleable.SlideSwitch_image_off, R.drawable.switch_off));
		mSwitch_on = BitmapFactory.decodeResource(res,
				ta.getResourceId(R.styleable.SlideSwitch_image_on, R.drawable.switch_on));
		mSwitch_thumb = BitmapFactory.decodeResource(res,
				ta.getResourceId(R.styleable.SlideSwitch_image_thumb, R.drawable.switch_thumb));
		mSwitch_scroll = BitmapFactory.decodeResource(res,
				ta.getResourceId(R.styleable.SlideSwitch_image_scroll, R.drawable.switch_scroll));
		// The track size comes from the on image, and the thumb travel used in onDraw is mBmpWidth
		// - mThumbWidth.
		mBmpWidth = mSwitch_on.getWidth();
		mBmpHeight = mSwitch_on.getHeight();
		mThumbWidth = mSwitch_thumb.getWidth();
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		
		// Recycled only after every attribute is read, since the TypedArray must not be used
		// afterwards.
		ta.recycle();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Sizes are scaled and kept as ints, e.g. 100 px at scale 1.5 becomes 150, then written
		// over the caller's width and height.
		mBmpWidth *= scale;
		mBmpHeight *= scale;
		mThumbWidth *= scale;
		params.width = mBmpWidth;
		params.height = mBmpHeight;
		super.setLayoutParams(params);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The flag limits bitmap scaling to the first layout pass, because later passes would
		// scale bitmaps that are already scaled.
		if (isLayout) {
			mSwitch_off = scaleBitmap(mSwitch_off, scale);
			mSwitch_on = scaleBitmap(mSwitch_on, scale);
			mSwitch_scroll = scaleBitmap(mSwitch_scroll, scale);
			mSwitch_thumb = scaleBitmap(mSwitch_thumb, scale);
			isLayout = false;
		}
	}

	/**
	 * 设置滑动开关监听
	 * 
	 * @param onSwitchChangedListener
	 *            开关监听
	 */
	public void setOnSwitchChangedListener(
			OnSwitchChangedListener onSwitchChangedListener) {
		mOnSwitchChangedListener = onSwitchChangedListener;
	}

	/**
	 * Changes the state and redraws without calling the listener; notificationListener reports it
	 * separately.
	 */
	public void setStatus(boolean isOn) {
		mSwitchStatus = isOn ? SWITCH_ON : SWITCH_OFF;
		this.invalidate();
	}

	public void notificationListener() {
		if (this.mOnSwitchChangedListener != null) {
			this.mOnSwitchChangedListener.onSwitchChanged(this, mSwitchStatus);
		}
	}

	/**
	 * 设置thumb 的层叠关系
	 * 
	 * @param isAbove
	 *            ： true 为 ThumbAbove 是默认的
	 */
	public void setThumbAbove(boolean isAbove) {
		isThumbAbove = isAbove;
		invalidate();
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mSrcX = event.getX();
			mTouchMode = TouchMode.Click;
			break;
		case MotionEvent.ACTION_MOVE:
			mDstX = event.getX();
			// A move within the slop still counts as a click; past it, every move event starts a
			// thread with the offset from the down point.
			if (Math.abs(mDstX - mSrcX) < mTouchSlop) {
				mTouchMode = TouchMode.Click;
			} else {
				mTouchMode = TouchMode.Scrolling;
				this.animationRun(mSrcX, mDstX, mTouchMode);
			}
			break;
		case MotionEvent.ACTION_UP:
			switch (mTouchMode) {
			case Click:
				// Math.abs(status - 1) turns 0 into 1 and 1 into 0.
				mSwitchStatus = Math.abs(mSwitchStatus - 1);
				animationRun(0.0F, 0.0F, mTouchMode);
				break;
			case Scrolling:
				// A drag of at most half the travel snaps back, e.g. width 120 and thumb 40 give
				// travel 80 and half 40, so a 30 px drag leaves the status unchanged.
				if (Math.abs(mDstX - mSrcX) <= (mBmpWidth - mThumbWidth) / 2) {
					mTouchMode = TouchMode.No;
					animationRun(0.0F, 0.0F, mTouchMode);
				} else {
					// A long drag toward the side the thumb already rests on returns here, before
					// the listener call, with mTouchMode still Scrolling.
					if ((mSwitchStatus == SWITCH_OFF && mDstX - mSrcX < 0)
							|| (mSwitchStatus == SWITCH_ON && mDstX - mSrcX > 0)) {
						return true;
					}
					mSwitchStatus = Math.abs(mSwitchStatus - 1);
					mTouchMode = TouchMode.No;
					animationRun(0.0F, 0.0F, mTouchMode);
				}
				break;
			default:
				break;
			}
			// Runs after a click, a snap-back or a switch, so the listener can get an unchanged
			// status.
			notificationListener();// 当ACTION_UP 触发
			break;
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// When not dragging, the thumb sits at x 0 for off or at mBmpWidth - mThumbWidth for on,
		// and isThumbAbove sets which bitmap is drawn last.
		if (mTouchMode != TouchMode.Scrolling) {
			if (mSwitchStatus ==SWITCH_OFF) {
				if (isThumbAbove) {
					this.drawBitmap(canvas, null, null, mSwitch_off);
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
				} else {
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
					this.drawBitmap(canvas, null, null, mSwitch_off);
				}
			} else if (mSwitchStatus == SWITCH_ON) {
				if (isThumbAbove) {
					this.drawBitmap(canvas, null, null, mSwitch_on);
					canvas.save();
					canvas.translate(mBmpWidth - mThumbWidth, 0);
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
					canvas.restore();
				} else {
					canvas.save();
					canvas.translate(mBmpWidth - mThumbWidth, 0);
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
					canvas.restore();
					this.drawBitmap(canvas, null, null, mSwitch_on);
				}
			}
		} else {
			if (isThumbAbove) {
				this.drawBitmap(canvas, null, null, mSwitch_scroll);
				// While dragging, the thumb is drawn only for a rightward drift from off or a zero
				// or leftward drift from on; e.g. from on with travel 80, a drift of -100 clamps
				// to -80 and the thumb is drawn at x 0.
				if (thumbScrollDrift > 0 && mSwitchStatus == SWITCH_OFF) {
					thumbScrollDrift = Math.min(thumbScrollDrift, mBmpWidth
							- mThumbWidth);
					canvas.save();
					canvas.translate(thumbScrollDrift, 0);
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
					canvas.restore();
				} else if (thumbScrollDrift <= 0 && mSwitchStatus == SWITCH_ON) {
					canvas.save();
					thumbScrollDrift = Math.max(thumbScrollDrift, -(mBmpWidth
							- mThumbWidth));
					canvas.translate(mBmpWidth - mThumbWidth + thumbScrollDrift,
							0);
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
					canvas.restore();
				}
			} else {
				if (thumbScrollDrift > 0 && mSwitchStatus == SWITCH_OFF) {
					thumbScrollDrift = Math.min(thumbScrollDrift, mBmpWidth
							- mThumbWidth);
					canvas.save();
					canvas.translate(thumbScrollDrift, 0);
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
					canvas.restore();
				} else if (thumbScrollDrift <= 0 && mSwitchStatus == SWITCH_ON) {
					canvas.save();
					thumbScrollDrift = Math.max(thumbScrollDrift, -(mBmpWidth
							- mThumbWidth));
					canvas.translate(mBmpWidth - mThumbWidth + thumbScrollDrift,
							0);
					this.drawBitmap(canvas, null, null, mSwitch_thumb);
					canvas.restore();
				}
				this.drawBitmap(canvas, null, null, mSwitch_scroll);
			}
		}
	}

	/**
	 * 绘制位图
	 * 
	 * @param canvas
	 *            画布
	 * @param src
	 *            裁剪位图 如果为null 就裁剪整张位图
	 * @param dst
	 *            绘制区域 如果为null 就按位图原尺寸绘制
	 * @param bitmap
	 *            需要绘制的位图
	 */
	private void drawBitmap(Canvas canvas, Rect src, Rect dst, Bitmap bitmap) {
		// With src null the whole bitmap is used, and dst defaults to the bitmap's own size at the
		// origin, so scaled bitmaps draw at their scaled size.
		if (dst == null)
			dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, src, dst, paint);
	}

	/**
	 * 动画线程
	 * 
	 * @param srcX
	 * @param dstX
	 * @param touchMode
	 */
	private void animationRun(float srcX, float dstX, TouchMode touchMode) {
		// The runnable only stores the drift and calls postInvalidate, which may be called from a
		// thread other than the UI thread.
		Thread mAnimation = new Thread(new AnimationTransRunnable(srcX, dstX,
				touchMode));
		mAnimation.start();
	}

	/**
	 * 缩放图片
	 * @param src 原图
	 * @param rate 比例
	 * @return 目标图
	 */
	private Bitmap scaleBitmap(Bitmap src, float rate) {
		Matrix matrix = new Matrix();
		matrix.postScale(rate, rate);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

	private enum TouchMode {
		Click, Scrolling, No
	}

	/**
	 * 动画线程类
	 */
	private class AnimationTransRunnable implements Runnable {
		private float srcX = 0.0f, dstX = 0.0f;
		private TouchMode mode;
		public AnimationTransRunnable(float srcX, float dstX, TouchMode mode) {
			this.srcX = srcX;
			this.dstX = dstX;
			this.mode = mode;
		}

		@Override
		public void run() {
			switch (mode) {
			case Click:
			case No:
				// Status and mode were already set on the UI thread, so a redraw is all these
				// modes need.
				postInvalidate();
				break;
			case Scrolling:
				// The offset is truncated to int; a drift against the free direction for the
				// current status is stored but posts no redraw.
				thumbScrollDrift = (int) (dstX - srcX);
				if (!((mSwitchStatus == SWITCH_OFF && thumbScrollDrift < 0) || (mSwitchStatus == SWITCH_ON && thumbScrollDrift > 0))) {
					postInvalidate();
				}
				break;
			}
		}
	}

	/**
	 * 滑动开关监听器，当开关发生触发时，调用
	 */
	public interface OnSwitchChangedListener {
		/**
		 * 回调方法，用来处理开关触发的事件
		 * 
		 * @param obj
		 *            当前对象
		 * @param status
		 *            当前开关的状态：SWITCH_ON 或者 SWITCH_OFF
		 */
		public void onSwitchChanged(SlideSwitch obj, int status);
	}

}
