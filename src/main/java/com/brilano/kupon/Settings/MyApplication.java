/*
 * Keeps the running Application in a static field so classes without an Activity can get the
 * application Context; getContext needs onCreate to have run first.
 */
package com.brilano.kupon.Settings;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
