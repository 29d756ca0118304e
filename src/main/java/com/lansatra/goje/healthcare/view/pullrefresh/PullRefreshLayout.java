/*
 * This ViewGroup measures its first child to fill the space inside the padding and lays it out
 * pushed down by offset. A downward drag turns into offset, and dispatchDraw paints a ring in the
 * gap opened above the child. The touch methods and setRefreshing share offset, dragging,
 * refreshing and refreshStart. onInterceptTouchEvent claims a gesture only after a downward move
 * past the touch slop while the child is at its top; onTouchEvent then moves the child. On
 * release, the layout either starts refreshing or snaps back to 0.
 */
package com.lansatra.goje.healthcare.view.pullrefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lansatra.goje.healthcare.R;

/**
 * Pull to refresh around one child (a list). Dragging down while the child is at its top pulls it
 * down; released past the trigger distance it stays open with a spinning ring and onRefresh is
 * called, until setRefreshing(false) closes it. The ring takes refreshColors in turn, or
 * refreshColor; every refreshType draws this same ring.
 */
public class PullRefreshLayout extends ViewGroup {

    /**
     * This is the platform's minimum move before a gesture counts as a drag. The two distances are
     * 64 dp and 120 dp, which at density 2 are 128 px and 240 px.
     */
    private final int touchSlop;
    private final int triggerDistance;
    private final int maxDistance;
    private final float ringRadius;
    /**
     * This array is never null; without a refreshColors resource it holds the single refreshColor.
     */
    private int[] colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private View target;
    /**
     * The number of pixels the child is pushed down: 0 when closed, up to maxDistance while
     * dragging, and triggerDistance while refreshing.
     */
    private int offset;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    /**
     * The spin animation measures its angle and colour from this time.
     */
    private long refreshStart;
    private OnRefreshListener listener;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (64 * density);
        maxDistance = (int) (120 * density);
        ringRadius = 12 * density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.refresh_PullRefreshLayout);
        int colorsId = ta.getResourceId(R.styleable.refresh_PullRefreshLayout_refreshColors, 0);
        int color = ta.getColor(R.styleable.refresh_PullRefreshLayout_refreshColor, Color.argb(255, 29, 222, 194));
        ta.recycle();
        colors = colorsId != 0 ? getResources().getIntArray(colorsId) : new int[]{color};
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        refreshStart = SystemClock.uptimeMillis();
        // true holds the list open at triggerDistance, and false closes it to 0.
        setOffset(refreshing ? triggerDistance : 0);
    }

    private View getTarget() {
        // The first child is cached at first use. Any later children are never measured, laid out
        // or moved.
        if (target == null && getChildCount() > 0) {
            target = getChildAt(0);
        }
        return target;
    }

    private void setOffset(int newOffset) {
        if (getTarget() != null) {
            // offsetTopAndBottom takes a change in position, not a position, so only the
            // difference is applied. Going from 40 to 100 moves the child 60 px.
            target.offsetTopAndBottom(newOffset - offset);
        }
        offset = newOffset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getTarget() != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getTarget() != null) {
            // The offset is applied again here, so a layout pass during a pull or refresh keeps
            // the list pushed down instead of resetting it to the top.
            int top = getPaddingTop() + offset;
            target.layout(getPaddingLeft(), top, getPaddingLeft() + target.getMeasuredWidth(),
                    top + target.getMeasuredHeight());
        }
    }

    private boolean canPull() {
        // canScrollVertically(-1) is true while the list can still scroll up, so a pull may begin
        // only when the list is at its top. It also needs the layout to be enabled and not already
        // refreshing.
        return isEnabled() && !refreshing && getTarget() != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When no pull is possible the child receives every event as usual.
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move counts; moving up leaves the list to scroll.
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        // Returning true takes over the rest of the gesture. The child gets ACTION_CANCEL, and the
        // following moves arrive in onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // A down event reaches this method only when no child consumed it. Returning
                // canPull() keeps the gesture only when a pull could actually start.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                // The slop is checked again here for gestures that began in this layout itself
                // rather than through interception.
                if (!dragging && canPull() && ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The list follows the finger at half speed.
                    float pulled = (ev.getY() - downY - touchSlop) / 2;
                    // Example at density 2 with a 16 px slop: a 200 px drag gives (200 − 16) / 2 =
                    // 92 px. That is short of the 128 px trigger, which needs 16 + 2 × 128 = 272
                    // px of finger travel.
                    setOffset((int) Math.max(0, Math.min(maxDistance, pulled)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= triggerDistance) {
                        // Refreshing is set before the listener runs, so a listener that calls
                        // setRefreshing(false) straight away closes the layout again.
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setOffset(0);
                    }
                }
                break;
        }
        // Every event that reaches this method is consumed.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // While the layout is closed, only the child is drawn.
        if (offset <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        // The ring is centred in the gap between the top padding and the child's shifted top.
        float cy = getPaddingTop() + offset / 2f;
        oval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        if (refreshing) {
            long elapsed = SystemClock.uptimeMillis() - refreshStart;
            // The colour changes every 600 ms, and the start angle turns 0.36° per ms, one full
            // turn per second. At 1500 ms with three colours, the index is 2 and the arc starts at
            // 180°.
            paint.setColor(colors[(int) (elapsed / 600 % colors.length)]);
            canvas.drawArc(oval, elapsed * 0.36f % 360, 270, false, paint);
            // Scheduling the next frame keeps the ring spinning for as long as the layout is
            // refreshing and open.
            postInvalidateOnAnimation();
        } else {
            paint.setColor(colors[0]);
            // While pulling, the ring grows clockwise from the top. Half the trigger distance
            // draws 180°, and the circle is complete at the trigger distance and beyond.
            canvas.drawArc(oval, -90, 360f * Math.min(1f, (float) offset / triggerDistance), false, paint);
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
