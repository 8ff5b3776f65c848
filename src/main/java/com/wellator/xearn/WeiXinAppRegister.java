/*
 * Reacts to each delivered broadcast by passing the receiving context to Global.regToWeixin.
 */
package com.wellator.xearn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellator.tools.Global;

public class WeiXinAppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Global.regToWeixin(context);
	}

}
