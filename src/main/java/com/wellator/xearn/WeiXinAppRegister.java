package com.wellator.xearn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellator.tools.Global;

public class WeiXinAppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The returned value is discarded; only the call itself happens on every received
		// broadcast.
		Global.getWeixinApi(context);
	}

}
