// Stand-in for RootTools: only the free-space check on external storage.
package com.stericson.RootTools;

import android.os.Environment;
import android.os.StatFs;

public class RootTools {

    public static boolean hasEnoughSpaceOnSdCard(long pBytes) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() >= pBytes;
    }
}
