/*
 * Reads the installed app's version code and version name from the package manager. Any failure is
 * logged and replaced with a fallback: -1 for the code and an empty string for the name.
 */
package com.quatalor.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

    public static int getVersionCode(Context context){
        try {
            PackageInfo pInfo = getPackageInfo(context);
            return pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 is below every real version code, so callers that compare against it see any positive
        // stored version as newer.
        return -1;
    }

    public static String getVersionName(Context context){
        try {
            PackageInfo pInfo = getPackageInfo(context);
            return pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        // Flag 0 requests only the basic package info, which is enough for both version fields.
        return manager.getPackageInfo(context.getPackageName(), 0);
    }
}
