package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseCircleView extends View {
    protected Handler handler;
    protected final Context context;

    BaseCircleView(Context context) {
        this(context, null);
    }

    BaseCircleView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        doSomething();
    }

    private void doSomething() {
        // The handler belongs to this background thread's looper, so anything posted to it runs
        // off the UI thread and must use postInvalidate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The handler is assigned asynchronously and stays null until this thread has
                // started.
                handler = new Handler();
                Looper.loop();
            }
        }).start();
    }



    protected abstract void circleAnim(long period);

    protected abstract void doCircle();
}
