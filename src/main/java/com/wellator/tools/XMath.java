package com.wellator.tools;

import android.content.Context;

/**
 * Unit conversions.
 */
public class XMath {

    public static int Dp2Px(Context pContext, float pDp) {
        float density = pContext.getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel.
        return (int) (pDp * density + 0.5f);
    }

}
