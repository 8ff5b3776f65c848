// Stand-in for the WeChat SDK's BaseResp: the result WeChat reports back.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
