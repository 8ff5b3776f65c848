// Stand-in for the WeChat SDK's SendMessageToWX: the share request and its response.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public void toBundle(Bundle pBundle) {
            super.toBundle(pBundle);
            pBundle.putInt(IWXAPI.EXTRA_SCENE, scene);
            pBundle.putString(IWXAPI.EXTRA_TITLE, message.title);
            pBundle.putString(IWXAPI.EXTRA_DESCRIPTION, message.description);
            pBundle.putByteArray(IWXAPI.EXTRA_THUMB_DATA, message.thumbData);
            // Assumes a web page object; the SDK's message can carry other media kinds.
            pBundle.putString(IWXAPI.EXTRA_WEBPAGE_URL, message.mMediaObject.webpageUrl);
        }
    }

    public static class Resp extends BaseResp {
    }
}
