/*
 * Rebuilds a circular clip path on every draw from the view's current size, then draws the normal
 * ImageView content inside it, so the circle follows any resize.
 */
package com.wellator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to the largest circle that fits its bounds.
 */
public class RoundedImageView extends ImageView {

	private Path mClip = new Path();

	public RoundedImageView(Context pContext) {
		super(pContext);
	}

	public RoundedImageView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		// The radius is half the shorter side. For example, a 200 by 120 view gets a radius-60
		// circle centred at (100, 60).
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		mClip.reset();
		mClip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);

		pCanvas.save();
		pCanvas.clipPath(mClip);
		super.onDraw(pCanvas);
		pCanvas.restore();
	}
}
