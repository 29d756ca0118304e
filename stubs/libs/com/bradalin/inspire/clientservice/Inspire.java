// Stand-in for the Inspire analytics library (not served by any registry): only the members the
// SDK calls; it records and sends nothing.
package com.bradalin.inspire.clientservice;

import android.content.Context;

import org.json.JSONObject;

public class Inspire {
    private static Inspire instance;

    public static synchronized Inspire getInstance(Context context) {
        if (instance == null) {
            instance = new Inspire();
        }
        return instance;
    }

    public void track(String event, JSONObject properties) {
    }
}
