// Stand-in for the WeChat SDK's IWXAPI. WeChat is a separate app: requests go to it as an intent
// and responses come back as intent extras under the keys below.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    String WX_PACKAGE = "com.tencent.mm";
    // Reported by getWXAppSupportAPI when WeChat is installed; high enough for timeline sharing.
    int WX_SUPPORT_API = 0x21020001;

    String EXTRA_APP_ID = "wxapi_app_id";
    String EXTRA_TRANSACTION = "wxapi_transaction";
    String EXTRA_TITLE = "wxapi_title";
    String EXTRA_DESCRIPTION = "wxapi_description";
    String EXTRA_WEBPAGE_URL = "wxapi_webpage_url";
    String EXTRA_THUMB_DATA = "wxapi_thumb_data";
    String EXTRA_SCENE = "wxapi_scene";
    String EXTRA_ERR_CODE = "wxapi_err_code";

    boolean registerApp(String pAppId);

    boolean handleIntent(Intent pIntent, IWXAPIEventHandler pHandler);

    boolean sendReq(BaseReq pReq);

    int getWXAppSupportAPI();
}
