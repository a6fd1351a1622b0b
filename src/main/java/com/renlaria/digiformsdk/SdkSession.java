/*
 * Keeps process-wide SDK state in one lazily created shared object: the host Activity, a
 * RenlariaParam and a public ready flag. Other code, such as Utils.readBarcode, reads this state
 * back through getInstance.
 */
package com.renlaria.digiformsdk;

import android.app.Activity;

public class SdkSession {
    private static SdkSession instance = null;
    public boolean ready;
    private Activity activity;
    private RenlariaParam param;
    protected SdkSession() {
    }
    public static SdkSession getInstance() {
        if (instance == null) {
            instance = new SdkSession();
        }
        return instance;
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    public void setParam(RenlariaParam param) {
        this.param = param;
    }
    public RenlariaParam getParam() {
        return this.param;
    }
    public Activity getActivity() {
        return this.activity;
    }
}
