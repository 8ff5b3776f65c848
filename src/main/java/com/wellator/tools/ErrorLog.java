/*
 * Reports an error message both to the log and to the server. It reads the caller's file, method
 * and line from the current thread's stack, writes each to Global.e, and posts them with the
 * message through XHttp as "MApp"/"Error". A single shared instance is kept in a static field, and
 * every constructor call overwrites it.
 */
package com.wellator.tools;

import android.content.Context;

public class ErrorLog {

    private XHttp mHttp;

    private Context mContext;

    private static ErrorLog S_INSTANCE;

    /**
     * The constructor itself replaces S_INSTANCE, so after a direct construction getInstance
     * returns the newest object.
     */
    public ErrorLog(Context pContext) {
        S_INSTANCE = this;
        mContext = pContext;
        mHttp = new XHttp(mContext);
    }

    public static ErrorLog getInstance(Context pContext) {
        if (S_INSTANCE == null) {
            S_INSTANCE = new ErrorLog(pContext);
        }
        return S_INSTANCE;
    }

    public void log(String pError) {
        // Any exception here, such as a short stack or a failing post, is swallowed, so logging
        // never throws into the caller.
        try {
            StackTraceElement[] stackTraceList = Thread.currentThread().getStackTrace();
            // Frame 3 is taken as the code that called log; if the call path into log gains or
            // loses a level, the reported location shifts.
            String fileName = stackTraceList[3].getFileName();
            String funName = stackTraceList[3].getMethodName();
            int lineNum = stackTraceList[3].getLineNumber();

            Global.e("Error-->" + fileName);
            Global.e("Error-->" + funName);
            Global.e("Error-->" + lineNum);
            Global.e("Error-->" + pError);

            XHttp.XRequestParams params = new XHttp.XRequestParams();
            params.put("file_name", fileName);
            params.put("fun_name", funName);
            params.put("line_num", lineNum);
            params.put("error", pError);
            mHttp.post("MApp", "Error", params);
        }
        catch (Exception e) {

        }
    }
}
