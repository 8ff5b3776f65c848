/*
 * Reads application meta-data values and package details from the package manager, logging each
 * result through Global.i. The typed getters all go through readKey, which yields "" when the
 * lookup fails, null when there is no meta-data or no such key, and otherwise the raw value.
 */
package com.wellator.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestData {

    ///////////////////////////////////////////////////////////////////////////////// private fun

    private static Object readKey(Context pContext, String pKeyName) {
        // The "" default is returned only when NameNotFoundException is caught.
        Object value = "";

        try {
            ApplicationInfo appInfo = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            // appInfo.metaData is null when the application declares no meta-data: no key is there.
            value = bundle == null ? null : bundle.get(pKeyName);

            Global.i("meta-data:" + pKeyName + "-->" + value);
        }
        catch (PackageManager.NameNotFoundException e) {
            Global.i("meta-data:error-->" + e.toString());
        }

        return value;
    }

    ///////////////////////////////////////////////////////////////////////////////// fun

    public static int getInt(Context pContext, String pKeyName) {
        // Works only when the key holds an integer; a null value throws on unboxing, and "" throws
        // ClassCastException.
        return (Integer)readKey(pContext, pKeyName);
    }

    public static String getString(Context pContext, String pKeyName) {
        // Concatenation turns any value into text, so a missing key comes back as "null".
        return readKey(pContext, pKeyName) + "";
    }

    public static Boolean getBoolean(Context pContext, String pKeyName) {
        // A missing key returns null, while a failed lookup ("") throws ClassCastException.
        return (Boolean)readKey(pContext, pKeyName);
    }

    public static Object get(Context pContext, String pKeyName) {
        return readKey(pContext, pKeyName);
    }

    /**
     * Returns "0" when the package lookup fails.
     */
    public static String getVersionCode(Context pContext) {
        int result = 0;

        try {
            result = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {

        }

        Global.i("manifest:versionCode-->" + result);
        return result + "";
    }

    /**
     * Returns "" when the lookup fails.
     */
    public static String getPackageName(Context pContext) {
        String result = "";

        try {
            result = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).packageName;
        }
        catch (PackageManager.NameNotFoundException e) {

        }

        Global.i("manifest:packageName-->" + result);
        return result + "";
    }

    /**
     * Returns "" on failure, and "null" when no version name is set.
     */
    public static String getVersionName(Context pContext) {
        String result = "";

        try {
            result = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {

        }

        Global.i("manifest:versionName-->" + result);
        return result + "";
    }

}
