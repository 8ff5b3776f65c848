package com.wellator.xearn.wxapi;

import com.wellator.activity.MainActivity;

/**
 * 微信由于有自己专门的回调Activity
 */
public class WXEntryActivity extends MainActivity {
}
