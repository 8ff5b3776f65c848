/*
 * Builds the dialog's whole view in code inside the static show method: a vertical, centred
 * LinearLayout with 20 dp padding and a rounded translucent background, holding a ProgressBar over
 * a white TextView. show creates, styles, shows and returns the dialog in one call, so callers
 * keep the returned instance in order to dismiss it later.
 */
package com.wellator.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small untitled dialog: a spinner above a message, on a dark rounded box.
 */
public class ProgressHUD extends Dialog {

    /**
     * A dialog made with this constructor alone has no content; all the look is set up in show.
     */
    public ProgressHUD(Context pContext) {
        super(pContext);
    }

    public static ProgressHUD show(Context pContext, CharSequence pMessage, boolean pIndeterminate,
            boolean pCancelable, DialogInterface.OnCancelListener pCancelListener) {
        ProgressHUD dialog = new ProgressHUD(pContext);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Dp2Px rounds to whole pixels. At density 2, the 20 dp padding is 40 px and the 8 dp
        // radius is 16 px.
        int padding = XMath.Dp2Px(pContext, 20);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xCC000000);
        box.setCornerRadius(XMath.Dp2Px(pContext, 8));

        LinearLayout layout = new LinearLayout(pContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundDrawable(box);

        ProgressBar spinner = new ProgressBar(pContext);
        spinner.setIndeterminate(pIndeterminate);
        layout.addView(spinner);

        TextView message = new TextView(pContext);
        message.setTextColor(Color.WHITE);
        message.setPadding(0, XMath.Dp2Px(pContext, 10), 0, 0);
        // An empty message leaves just the spinner.
        if (pMessage == null || pMessage.length() == 0) {
            // GONE rather than INVISIBLE, so the empty TextView and its 10 dp top padding take no
            // room in the box.
            message.setVisibility(View.GONE);
        } else {
            message.setText(pMessage);
        }
        layout.addView(message);

        dialog.setContentView(layout);
        // The window itself is see-through so only the rounded box shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(pCancelable);
        // pCancelListener may be null. With pCancelable false, back presses and outside touches do
        // not cancel, so the listener is reached only by an explicit cancel().
        dialog.setOnCancelListener(pCancelListener);
        // Shown immediately, so pContext must be able to host a window, such as a running
        // Activity.
        dialog.show();
        return dialog;
    }

}
