package com.wellator.tools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Small bitmap helpers.
 */
public class Util {

    /**
     * PNG bytes of the bitmap. With pNeedRecycle the bitmap is recycled afterwards and must not be
     * used again.
     */
    public static byte[] bmpToByteArray(Bitmap pBmp, boolean pNeedRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        pBmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (pNeedRecycle) {
            pBmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
        }
        return result;
    }

}
