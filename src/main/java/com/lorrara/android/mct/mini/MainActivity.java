package com.lorrara.android.mct.mini;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.pm.PackageInfoCompat;
import android.util.Log;

/**
 * The launcher activity: starts the hardware through SunmiOperator with the manifest's version
 * code and keeps it for the rest of the package.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    SunmiOperator mSunmiOperator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            long versionCode = PackageInfoCompat.getLongVersionCode(
                    getPackageManager().getPackageInfo(getPackageName(), 0));
            mSunmiOperator = new SunmiOperator(this, versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "no package info > " + e);
        }
    }
}
