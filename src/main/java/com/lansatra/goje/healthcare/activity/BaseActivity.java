/*
 * Base screen that, right after the platform's onCreate, fetches the database manager for the
 * application context and the user manager, leaving both in protected fields for subclasses.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.sql.DataBaseManager;

public class BaseActivity extends Activity {

    protected DataBaseManager mDb;
    protected UserManager mUser;

    protected void initDataBase() {
        mDb = DataBaseManager.getInstance(getApplicationContext());
        mUser = UserManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDataBase();
    }
}
