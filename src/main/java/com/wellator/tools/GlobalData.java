/*
 * Wraps the "cxs_data" preferences file, keeping every value as a string: ints as decimal text and
 * booleans as "1" or "0". It also keeps the task and banner lists in memory. initDataStore must
 * run before any store or get call, because S_STORAGE is null until then.
 */
package com.wellator.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellator.model.ModelBanner;
import com.wellator.model.ModelTask;

import java.util.ArrayList;

public class GlobalData {

    public static SharedPreferences S_STORAGE;

    private static ArrayList<ModelTask> S_TASK;

    private static ArrayList<ModelBanner> S_BANNER;

    public static void initDataStore(Context pContext) {
        S_STORAGE = pContext.getSharedPreferences("cxs_data", Context.MODE_PRIVATE);
    }

    public static void storeInt(String pKeyName, int pValue) {
        storeString(pKeyName, pValue + "");
    }

    public static int getInt(String pKeyName) {
        return getInt(pKeyName, 0);
    }

    public static int getInt(String pKeyName, int pDefValue) {
        // Parses the stored text: storeInt("n", 5) stores "5" and reads back 5, while a missing
        // key reads the default text "0" and gives 0. Text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(getString(pKeyName, pDefValue + ""));
    }

    public static void storeString(String pKeyName, String pValue) {
        // commit writes to disk before it returns.
        S_STORAGE.edit().putString(pKeyName, pValue).commit();
    }

    public static String getString(String pKeyName) {
        return getString(pKeyName, "");
    }

    public static String getString(String pKeyName, String pDefValue) {
        // An empty stored string counts as absent: after storeString("k", ""), getString("k", "x")
        // returns "x".
        return !S_STORAGE.getString(pKeyName, "").equals("") ? S_STORAGE.getString(pKeyName, pDefValue) : pDefValue;
    }

    public static void storeBoolean(String pKeyName, Boolean pValue) {
        storeString(pKeyName, pValue ? "1" : "0");
    }

    public static boolean getBoolean(String pKeyName) {
        return getBoolean(pKeyName, false);
    }

    public static boolean getBoolean(String pKeyName, Boolean pDefValue) {
        // Any stored text other than "1" reads as false.
        return getString(pKeyName, pDefValue ? "1" : "0").equals("1");
    }

    /**
     * Keeps the caller's list object itself, so later changes to it are visible through
     * getTaskList.
     */
    public static void setTaskList(ArrayList<ModelTask> pTask) {
        S_TASK = pTask;
    }

    public static ArrayList<ModelTask> getTaskList() {
        return S_TASK;
    }

    public static void setBannerList(ArrayList<ModelBanner> pBanner) {
        S_BANNER = pBanner;
    }

    public static ArrayList<ModelBanner> getBannerList() {
        return S_BANNER;
    }
}
