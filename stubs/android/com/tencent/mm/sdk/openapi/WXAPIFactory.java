// Stand-in for the WeChat SDK's WXAPIFactory: the API talks to the WeChat app through intents.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context pContext, String pAppId) {
        return new WXAPI(pContext.getApplicationContext(), pAppId);
    }

    private static class WXAPI implements IWXAPI {
        private Context mContext;
        private String mAppId;

        WXAPI(Context pContext, String pAppId) {
            mContext = pContext;
            mAppId = pAppId;
        }

        @Override
        public boolean registerApp(String pAppId) {
            mAppId = pAppId;
            return true;
        }

        @Override
        public boolean handleIntent(Intent pIntent, IWXAPIEventHandler pHandler) {
            if (!pIntent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = pIntent.getIntExtra(EXTRA_ERR_CODE, 0);
            pHandler.onResp(resp);
            return true;
        }

        @Override
        public boolean sendReq(BaseReq pReq) {
            Bundle extras = new Bundle();
            extras.putString(EXTRA_APP_ID, mAppId);
            pReq.toBundle(extras);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(WX_PACKAGE);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            try {
                mContext.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public int getWXAppSupportAPI() {
            // Gives one fixed level whenever the WeChat package is installed, instead of the level
            // that the installed WeChat reports.
            try {
                mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                return WX_SUPPORT_API;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
    }
}
