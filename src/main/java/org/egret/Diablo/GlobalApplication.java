/*
 * Stores the process's Application in instance, then calls ADjustSdk.initSdk as soon as the
 * process is created.
 */
package org.egret.Diablo;

import android.app.Application;

public class GlobalApplication extends Application {
    public static GlobalApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ADjustSdk.initSdk();
    }
}
