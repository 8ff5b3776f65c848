// Stand-in for the WeChat SDK's WXMediaMessage: title, description and thumbnail of a shared page.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public WXWebpageObject mMediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject pObject) {
        mMediaObject = pObject;
    }
}
