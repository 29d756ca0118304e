package com.lansatra.goje.healthcare;

import android.app.Application;

import com.bradalin.cloudservice.AC;
import com.lansatra.goje.healthcare.utils.ACHelper;

/**
 * Starts the cloud SDK with the app's domain before any screen uses it.
 */
public class HealthcareApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any activity, so the SDK is set up before first use.
        AC.init(this, ACHelper.MAJOR_DOMAIN, ACHelper.MAJOR_DOMAIN_ID);
    }
}
