package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseCircleView extends View {
    protected Handler handler;
    protected final Context context;
    private HandlerThread thread;

    BaseCircleView(Context context) {
        this(context, null);
    }

    BaseCircleView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        startHandlerThread();
    }

    private void startHandlerThread() {
        // The handler belongs to this background thread's looper, so anything posted to it runs
        // off the UI thread and must use postInvalidate. getLooper waits until the thread has
        // its looper, so the handler is set when this returns.
        thread = new HandlerThread("BaseCircleView");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: a new background thread.
        if (thread == null) {
            startHandlerThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        thread.quit();
        thread = null;
    }



    protected abstract void circleAnim(long period);

    protected abstract void doCircle();
}
