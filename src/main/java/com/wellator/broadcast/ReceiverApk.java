/*
 * Re-broadcasts the system's package added, removed and replaced events under this app's own
 * action names, with the affected package name in the "package" extra.
 */
package com.wellator.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverApk extends BroadcastReceiver {
	
	public static final String PACKAGE_ADDED = "xearn_PACKAGE_ADDED";
	public static final String PACKAGE_REMOVED = "xearn_PACKAGE_REMOVED";
	public static final String PACKAGE_REPLACED = "xearn_PACKAGE_REPLACED";

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		Intent newIntent = new Intent();
		
		if (Intent.ACTION_PACKAGE_ADDED.equals(pIntent.getAction())) {
			newIntent.setAction(PACKAGE_ADDED);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(pIntent.getAction())) {
			newIntent.setAction(PACKAGE_REMOVED);
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(pIntent.getAction())) {
			newIntent.setAction(PACKAGE_REPLACED);
		}
		
		// For these system events the data is a "package:" URI, so the scheme-specific part is the
		// bare package name; an unmatched action still sends the intent, with no action set.
		newIntent.putExtra("package", pIntent.getData().getSchemeSpecificPart());
		
		pContext.sendBroadcast(newIntent);
	}

}
