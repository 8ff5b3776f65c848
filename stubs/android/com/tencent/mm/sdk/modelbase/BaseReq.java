// Stand-in for the WeChat SDK's BaseReq: a request handed to WeChat as intent extras.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;

public class BaseReq {
    public String transaction;

    public void toBundle(Bundle pBundle) {
        pBundle.putString(IWXAPI.EXTRA_TRANSACTION, transaction);
    }
}
