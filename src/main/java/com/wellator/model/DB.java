/*
 * Keeps one SQLite database wrapper per caller-chosen key in a static map, so callers open the
 * database with newInstance, fetch it with getInstance and release it with close. Each new wrapper
 * opens the app-private file (mode 0) and creates the usage-log and key/value tables if they are
 * absent, so repeated opens are harmless.
 */
package com.wellator.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * com.wellator.model
 * 本地数据持久化模块
 */
public class DB {

    /**
     * Shared registry keyed by caller string; an entry exists only between newInstance and close
     * for that key, and getInstance returns null outside that window.
     */
    private static HashMap<String, DB> S_INSTANCE = new HashMap<String, DB>();

    private Context mContext;
    private SQLiteDatabase mDB;

    public static DB newInstance(Context pContext, String pKey) {
        if (S_INSTANCE.get(pKey) == null) {
            S_INSTANCE.put(pKey, new DB(pContext));
        }
        // The context is rebound even when the entry is reused, so it follows the latest caller.
        S_INSTANCE.get(pKey).mContext = pContext;
        return S_INSTANCE.get(pKey);
    }

    public static DB getInstance(String pKey) {
        return S_INSTANCE.get(pKey);
    }

    public DB(Context pContext) {
        mContext = pContext;
        init();
    }

    private void init() {
        mDB = mContext.openOrCreateDatabase("xearn.db", 0, null);

        //app使用时间统计表
        mDB.execSQL("CREATE TABLE IF NOT EXISTS app_use_log (id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER UNIQUE, log_start INTEGER, log_total INTEGER, log_ing INTEGER)");

        //系统数据表
        mDB.execSQL("CREATE TABLE IF NOT EXISTS sys (key CHAR PRIMARY KEY, val TEXT)");
    }

    public static void close(String pKey) {
        if (S_INSTANCE.get(pKey) != null) {
            S_INSTANCE.get(pKey).mDB.close();
            S_INSTANCE.get(pKey).mDB = null;
            S_INSTANCE.remove(pKey);
        }
    }

    public SQLiteDatabase getDB() {
        return mDB;
    }
}
