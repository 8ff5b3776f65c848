package com.wellator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with a progress arc and a centred label. Progress is in degrees (0 to 360), drawn
 * clockwise from the top.
 */
public class ProgressWheel extends View {

	private static final int S_RIM_COLOR = 0xFFDDDDDD;
	private static final int S_BAR_COLOR = 0xFF3399FF;

	private Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	private String mText = "";
	private int mProgress = 0;

	public ProgressWheel(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);

		float density = pContext.getResources().getDisplayMetrics().density;

		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(4 * density);
		mRimPaint.setColor(S_RIM_COLOR);

		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(4 * density);
		mBarPaint.setColor(S_BAR_COLOR);

		mTextPaint.setColor(S_BAR_COLOR);
		mTextPaint.setTextSize(14 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String pText) {
		mText = pText;
		invalidate();
	}

	public void setProgress(int pDegrees) {
		mProgress = pDegrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);

		// The ring fits the smaller side, inset by half the stroke so it is not clipped.
		float half = mRimPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		mRect.set(left + half, top + half, left + size - half, top + size - half);

		pCanvas.drawArc(mRect, 0, 360, false, mRimPaint);
		pCanvas.drawArc(mRect, -90, mProgress, false, mBarPaint);

		// Baseline shifted so the text's vertical middle sits on the centre.
		float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		pCanvas.drawText(mText, getWidth() / 2f, y, mTextPaint);
	}
}
