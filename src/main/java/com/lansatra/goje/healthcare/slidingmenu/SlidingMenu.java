/*
 * Keeps the menu as child 0 and the content above it, both laid out at rest and moved only by
 * translationX according to percentOpen. setPercentOpen clamps the value and calls update. update
 * shifts the content by percentOpen times the behind width, and the menu by the distance still
 * hidden times behindScrollScale. onInterceptTouchEvent decides on DOWN whether a drag may start
 * and takes the gesture once it moves past the slop. onTouchEvent then turns moves into
 * percentOpen and settles on release through slideTo's animation.
 */
package com.lansatra.goje.healthcare.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lansatra.goje.healthcare.R;

/**
 * A menu view behind the content. Opening slides the content aside (right for LEFT, left for
 * RIGHT) so that the menu shows on all but behindOffset of the width (or on behindWidth). A
 * horizontal drag opens or closes it as the touch modes allow; while it is open a tap on the
 * content's visible strip closes it. The menu fades from black by fadeDegree while closed, and a
 * shadow of shadowWidth is drawn at the content's edge.
 */
public class SlidingMenu extends ViewGroup {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /**
     * A drag opens the menu only from the edge of the content (or, when open, only on the content).
     */
    public static final int TOUCHMODE_MARGIN = 0;
    /**
     * A drag anywhere opens (or closes) the menu.
     */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int EDGE_DP = 48;
    /**
     * Duration of a full closed-to-open slide; shorter moves are scaled in slideTo.
     */
    private static final long SLIDE_MS = 250;

    private int mode = LEFT;
    private int behindOffset;
    /**
     * -1 means no fixed width: the menu then takes the view's width less behindOffset.
     */
    private int behindWidth = -1;
    /**
     * How far the menu lags behind the content: 0 keeps it still, 1 moves it fully with the
     * content, and the default 0.33 gives a third of that motion.
     */
    private float behindScrollScale;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private Drawable shadowDrawable;
    private int shadowWidth;
    private boolean fadeEnabled;
    private float fadeDegree;
    private boolean slidingEnabled = true;

    private View content;
    private View menu;
    /**
     * 0 closed, 1 open.
     */
    private float percentOpen;
    private ValueAnimator animator;

    /**
     * Distance a finger must move before the move counts as a drag.
     */
    private final int touchSlop;
    private final int edge;
    private final Paint fadePaint = new Paint();
    /**
     * downX and downY are where the gesture started; lastX is the last x already applied to
     * percentOpen during a drag.
     */
    private float downX, downY, lastX;
    /**
     * dragAllowed is set on DOWN from the touch modes, dragging turns true once a move passes the
     * slop, and downOnContent marks a DOWN on the visible content strip while open.
     */
    private boolean dragAllowed, dragging, downOnContent;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // For example, at density 3 the 48 dp edge strip is 144 px wide.
        edge = (int) (EDGE_DP * getResources().getDisplayMetrics().density);
        fadePaint.setColor(Color.BLACK);

        // Missing attributes fall back to LEFT mode, no offset, full width (-1), a 0.33 scroll
        // scale, margin touch modes, and fading on at 0.33.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
        mode = ta.getInt(R.styleable.SlidingMenu_mode, LEFT);
        int above = ta.getResourceId(R.styleable.SlidingMenu_viewAbove, 0);
        int behind = ta.getResourceId(R.styleable.SlidingMenu_viewBehind, 0);
        behindOffset = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
        behindWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindWidth, -1);
        behindScrollScale = ta.getFloat(R.styleable.SlidingMenu_behindScrollScale, 0.33f);
        touchModeAbove = ta.getInt(R.styleable.SlidingMenu_touchModeAbove, TOUCHMODE_MARGIN);
        touchModeBehind = ta.getInt(R.styleable.SlidingMenu_touchModeBehind, TOUCHMODE_MARGIN);
        shadowDrawable = ta.getDrawable(R.styleable.SlidingMenu_shadowDrawable);
        shadowWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
        fadeEnabled = ta.getBoolean(R.styleable.SlidingMenu_fadeEnabled, true);
        fadeDegree = ta.getFloat(R.styleable.SlidingMenu_fadeDegree, 0.33f);
        ta.recycle();

        // setMenu inserts at index 0, so the menu ends up below the content whichever is set
        // first.
        if (behind != 0) {
            setMenu(LayoutInflater.from(context).inflate(behind, this, false));
        }
        if (above != 0) {
            setContent(LayoutInflater.from(context).inflate(above, this, false));
        }
    }

    public void setContent(View view) {
        // The old view is removed first, so repeated calls replace the content instead of stacking
        // views.
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Applies the current percentOpen to the new view, so a view set while the menu is open
        // appears in its shifted place.
        update();
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        // The menu stays below the content.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    public View getContent() {
        return content;
    }

    public View getMenu() {
        return menu;
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setBehindOffset(int offset) {
        this.behindOffset = offset;
        // Setting an offset drops any fixed width, because a behindWidth of 0 or more takes
        // precedence over the offset.
        this.behindWidth = -1;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
        invalidate();
    }

    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    /**
     * True during any part of a slide, not only when the menu is fully open.
     */
    public boolean isMenuShowing() {
        return percentOpen > 0;
    }

    public void showMenu() {
        slideTo(1f);
    }

    public void showContent() {
        slideTo(0f);
    }

    private int getBehindWidth() {
        // For example, width 1080 with behindOffset 200 and no behindWidth gives 880, and a
        // behindWidth of 1200 is clamped to 1080. Before the first layout getWidth is 0, so the
        // result is 0.
        int w = behindWidth >= 0 ? behindWidth : getWidth() - behindOffset;
        return Math.max(0, Math.min(getWidth(), w));
    }

    private void slideTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Not laid out yet, so the value is set at once without animating.
        if (getWidth() == 0) {
            setPercentOpen(target);
            return;
        }
        // Starting from the current position lets an interrupted slide continue without a jump.
        animator = ValueAnimator.ofFloat(percentOpen, target);
        // Duration scales with distance: going from 0.4 to 1 takes 0.6 × 250 = 150 ms.
        animator.setDuration((long) (SLIDE_MS * Math.abs(target - percentOpen)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercentOpen((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setPercentOpen(float percent) {
        // Clamping keeps a drag past either end from pushing the views further.
        percentOpen = Math.max(0f, Math.min(1f, percent));
        update();
    }

    /**
     * Places the two views for percentOpen.
     */
    private void update() {
        int sign = mode == LEFT ? 1 : -1;
        // For example, in LEFT mode with a behind width of 880, scale 0.33 and half open, the
        // content moves 440 px right and the menu sits at -(880 - 440) × 0.33 ≈ -145 px. The menu
        // reaches 0 when fully open.
        float shift = percentOpen * getBehindWidth();
        if (content != null) {
            content.setTranslationX(sign * shift);
        }
        if (menu != null) {
            // Hidden while fully closed, since the content then covers it.
            menu.setVisibility(percentOpen > 0 ? VISIBLE : INVISIBLE);
            menu.setTranslationX(-sign * (getBehindWidth() - shift) * behindScrollScale);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers. The menu's width is computed as in getBehindWidth but
        // from this new width, because getWidth still holds the old size during measure.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), hSpec);
        }
        if (menu != null) {
            int bw = behindWidth >= 0 ? behindWidth : width - behindOffset;
            menu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, Math.min(width, bw)), MeasureSpec.EXACTLY), hSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (content != null) {
            // Both views are laid out at rest. All sliding is translation applied by update, so no
            // new layout is needed during a slide.
            content.layout(0, 0, width, height);
        }
        if (menu != null) {
            // LEFT puts the menu at the left edge and RIGHT puts it against the right edge.
            int left = mode == LEFT ? 0 : width - menu.getMeasuredWidth();
            menu.layout(left, 0, left + menu.getMeasuredWidth(), height);
        }
        // Re-applies the translation, because the behind width may have changed with the size.
        update();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The shadow sits just outside the content's leading edge; getX includes the translation,
        // so the shadow follows the sliding edge.
        if (child == content && percentOpen > 0 && shadowDrawable != null && shadowWidth > 0) {
            int x = (int) content.getX();
            if (mode == LEFT) {
                shadowDrawable.setBounds(x - shadowWidth, 0, x, getHeight());
            } else {
                x += content.getWidth();
                shadowDrawable.setBounds(x, 0, x + shadowWidth, getHeight());
            }
            shadowDrawable.draw(canvas);
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == menu && fadeEnabled && percentOpen > 0) {
            // For example, fadeDegree 0.33 at 40% open gives alpha 255 × 0.33 × 0.6 ≈ 50, and
            // fully open gives 0. The rectangle is drawn after the menu and covers the menu only.
            fadePaint.setAlpha((int) (255 * fadeDegree * (1 - percentOpen)));
            canvas.drawRect(menu.getLeft(), 0, menu.getRight(), getHeight(), fadePaint);
        }
        return more;
    }

    /**
     * Whether x falls on the part of the content that shows beside the open menu.
     */
    private boolean isOnContent(float x) {
        // Uses the translated position. In LEFT mode with the content shifted 880 px on a 1080 px
        // view, any x from 880 up counts as content.
        float left = content.getX();
        return x >= left && x < left + content.getWidth();
    }

    private boolean isOnEdge(float x) {
        // For example, with a 144 px edge on a 1080 px view, LEFT accepts x below 144 and RIGHT
        // accepts x above 936.
        return mode == LEFT ? x < edge : x > getWidth() - edge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When sliding is off or either view is missing, touches reach the children as usual.
        if (!slidingEnabled || content == null || menu == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                downOnContent = isMenuShowing() && isOnContent(downX);
                if (isMenuShowing()) {
                    // While open, FULLSCREEN allows a drag anywhere and MARGIN only on the content
                    // strip.
                    dragAllowed = touchModeBehind == TOUCHMODE_FULLSCREEN || downOnContent;
                } else {
                    // While closed, FULLSCREEN allows a drag anywhere and MARGIN only from the
                    // edge strip.
                    dragAllowed = touchModeAbove == TOUCHMODE_FULLSCREEN || isOnEdge(downX);
                }
                // While open, the content's strip takes no touches of its own.
                return downOnContent;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                // Once a drag starts, returning true takes the rest of the gesture from the child,
                // which receives ACTION_CANCEL.
                return dragging;
            default:
                return false;
        }
    }

    private void startDragIfMoved(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // A drag needs mostly horizontal movement past the slop, so vertical scrolling inside the
        // children still works.
        if (!dragging && dragAllowed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            // Restarting lastX here keeps the slop distance from being applied as a jump.
            lastX = ev.getX();
            // A running slide stops so that the finger takes over from the current position.
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || content == null || menu == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the intercept took the DOWN or no child handled it. True keeps the
                // rest of the gesture coming here; false lets it go.
                return dragAllowed || downOnContent;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                if (dragging && getBehindWidth() > 0) {
                    // The sign flips for RIGHT, where dragging left opens the menu. For example,
                    // with a behind width of 880, a 220 px move adds 0.25.
                    float dx = (ev.getX() - lastX) * (mode == LEFT ? 1 : -1);
                    lastX = ev.getX();
                    setPercentOpen(percentOpen + dx / getBehindWidth());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Release settles to the nearer end: 0.6 open finishes opening, and 0.5 or
                    // less closes.
                    slideTo(percentOpen > 0.5f ? 1f : 0f);
                } else if (downOnContent) {
                    // A tap on the content strip while the menu is open closes it.
                    showContent();
                }
                return true;
        }
        return true;
    }
}
