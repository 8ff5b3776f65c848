/*
 * Static helpers for network checks, a Chinese-locale test, tagged logging, a dialog that sends
 * the user to network settings, a cached digit typeface, package lookups, and a shared WeChat API
 * object. The typeface and the WeChat object are both built on first use with the context passed
 * then, and are reused after that.
 */
package com.wellator.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Locale;

public class Global {

    private static IWXAPI S_IWXAPI;

    private static Typeface S_NUMBER_TYPE_FACE = null;



    /**
     * Returns true whenever any active network is reported, without checking whether it is
     * available, and shows no dialog, unlike checkNetworkState.
     */
    public static boolean isNetworkActive(Context pContext) {

        ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null) {

            return true;

        }

        return false;

    }

    /**
     * True only for language "zh" with country "CN"; zh_TW or a bare zh locale gives false.
     */
    public static Boolean isZH() {

        Locale locale = Locale.getDefault();

        if (locale.getLanguage().equals("zh") && locale.getCountry().equals("CN")) {

            return true;

        }

        return false;

    }
    /**
     * Error and debug output use separate tags, cxs-err and cxs-debug, and wrap each message in
     * markers.
     */
    public static void e(String pInfo) {
        Log.e("cxs-err", "<--------->" + pInfo + "<--------->");
    }

    public static void i(String pInfo) {
        Log.i("cxs-debug", "<--------->" + pInfo + "<--------->");
    }

    /**
     * Requires an active network that also reports isAvailable; when there is none, the warning
     * dialog is shown before false is returned.
     */
    public static boolean checkNetworkState(final Context pContext)
    {
        boolean available = false;
        //得到网络连接信息
        ConnectivityManager manager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        //去进行判断网络是否连接
        if (manager.getActiveNetworkInfo() != null)
        {
            available = manager.getActiveNetworkInfo().isAvailable();
        }

        if (!available) {
            showNetworkErr(pContext);
        }
        return  available;
    }

    /**
     * The cancel action finishes pContext, so callers must pass an Activity, or the cast throws.
     */
    public static void showNetworkErr(final Context pContext) {
        new SweetAlertDialog(pContext, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("网络异常")
                .setContentText("请检查您的网络状况")
                .setConfirmText("设置网络")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Activity activity = (Activity) pContext;
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                })
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(
                            SweetAlertDialog sweetAlertDialog) {
                        // The dialog is closed before the settings screen is launched.
                        sweetAlertDialog.cancel();
                        Intent intent = null;

                        // Above API 10 the public wireless settings action is used; older systems
                        // target the settings component by its class name.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent("/");
                            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                            intent.setComponent(comp);
                            intent.setAction("android.intent.action.VIEW");
                        }
                        pContext.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Loaded once from assets/fonts/number.ttf and then reused for every caller.
     */
    public static Typeface getNumberTypeFace(Context pContext) {
        if (S_NUMBER_TYPE_FACE != null) {
            return S_NUMBER_TYPE_FACE;
        }
        else {
            S_NUMBER_TYPE_FACE = Typeface.createFromAsset(pContext.getAssets(), "fonts/number.ttf");
            return S_NUMBER_TYPE_FACE;
        }
    }

    /**
     * Returns null when the package is not installed, and no flags are requested.
     */
    public static PackageInfo getPackageInfo(Context pContext, String pPackage) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = pContext.getPackageManager().getPackageInfo(pPackage, 0);
        }
        catch (PackageManager.NameNotFoundException e) {

        }
        return packageInfo;
    }

    public static boolean getPackageInstalled(Context pContext, String pPackage) {
        return getPackageInfo(pContext,pPackage) != null;
    }

    /**
     * Created once with the first context and the app id; contexts passed later are ignored.
     */
    public static IWXAPI getWeixinApi(Context pContext) {
        if (S_IWXAPI == null) {
            S_IWXAPI = WXAPIFactory.createWXAPI(pContext, Const.WEI_XIN_APP_ID);
        }
        return S_IWXAPI;
    }

    /**
     * Registers the shared API object under the same app id it was created with.
     */
    public static void regToWeixin(Context pContext) {

        getWeixinApi(pContext).registerApp(Const.WEI_XIN_APP_ID);
    }
}
