package com.bradalin.cloudservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bradalin.service.ACException;

/** A callback whose outcome the test waits for. */
class Result<T> implements PayloadCallback<T>, VoidCallback {
    private volatile boolean done;
    private T value;
    ACException error;

    @Override
    public void success(T response) {
        value = response;
        done = true;
    }

    @Override
    public void success() {
        done = true;
    }

    @Override
    public void error(ACException e) {
        error = e;
        done = true;
    }

    void await() throws InterruptedException {
        for (int i = 0; i < 1000 && !done; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback", done);
    }

    T get() throws InterruptedException {
        await();
        if (error != null) {
            throw new AssertionError("error " + error.getErrorCode() + ": " + error.getMessage());
        }
        return value;
    }

    int errorCode() throws InterruptedException {
        await();
        return error.getErrorCode();
    }
}
