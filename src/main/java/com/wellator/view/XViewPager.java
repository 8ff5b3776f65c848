package com.wellator.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class XViewPager extends ViewPager {

	private boolean mMoveEnable = true;
	private View mIgnore;

	public XViewPager(Context pContext) {
		super(pContext);
	}

	public XViewPager(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// A nested pager counts as scrollable, so horizontal drags inside it go to the child pager
		// instead of paging this one.
		if (v != this && v instanceof ViewPager) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}

	public void setIgnoreView(View pView) {
		mIgnore = pView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent pEvent) {
		if (mIgnore != null) {
			// The ignored view's place on screen, compared with the event's place on screen, so
			// the view may sit anywhere in the window.
			int[] location = new int[2];
			mIgnore.getLocationOnScreen(location);
			Rect rect = new Rect(location[0], location[1], location[0] + mIgnore.getWidth(), location[1] + mIgnore.getHeight());
			 if (rect.contains((int) pEvent.getRawX(), (int) pEvent.getRawY())) {
				 // Touches on the ignored view are left to it and block paging moves
				 mMoveEnable = false;
				 return false;
			 } else {
				 mMoveEnable = true;
			 }
		}
		return super.onInterceptTouchEvent(pEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
			if (pEvent.getAction() == MotionEvent.ACTION_MOVE) {
				// Set by the intercept check; drags are dropped until ACTION_UP.
				if (!mMoveEnable) {
					return false;
				}
			} else if (pEvent.getAction() == MotionEvent.ACTION_UP) {
				// Reset on release so the next gesture starts enabled.
				mMoveEnable = true;
			}
		return super.onTouchEvent(pEvent);
	}
	
}
