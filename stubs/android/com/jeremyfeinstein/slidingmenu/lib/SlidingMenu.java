// Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout holding the content with a left
// and a right menu on top, shown one at a time without drag or animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private View mContent;
    private View mMenu;
    private View mSecondaryMenu;
    private int mBehindOffset = 0;
    private OnOpenListener mOpenListener;
    private OnOpenListener mSecondaryOpenListener;

    public SlidingMenu(Context pContext) {
        super(pContext);
    }

    public void setContent(View pView) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = pView;
        // Index 0 keeps the menus drawn above the content.
        addView(mContent, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int pLayoutRes) {
        mMenu = addMenu(pLayoutRes, Gravity.LEFT);
        applyBehindOffset();
    }

    public void setSecondaryMenu(int pLayoutRes) {
        mSecondaryMenu = addMenu(pLayoutRes, Gravity.RIGHT);
        applyBehindOffset();
    }

    private View addMenu(int pLayoutRes, int pGravity) {
        View view = LayoutInflater.from(getContext()).inflate(pLayoutRes, this, false);
        view.setVisibility(View.GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, pGravity));
        return view;
    }

    // A menu covers the content but leaves a strip of the behind offset at its far side.
    private void applyBehindOffset() {
        if (mMenu != null) {
            ((LayoutParams) mMenu.getLayoutParams()).setMargins(0, 0, mBehindOffset, 0);
            mMenu.requestLayout();
        }
        if (mSecondaryMenu != null) {
            ((LayoutParams) mSecondaryMenu.getLayoutParams()).setMargins(mBehindOffset, 0, 0, 0);
            mSecondaryMenu.requestLayout();
        }
    }

    public void setBehindOffset(int pOffset) {
        mBehindOffset = pOffset;
        applyBehindOffset();
    }

    public void setBehindOffsetRes(int pRes) {
        setBehindOffset((int) getResources().getDimension(pRes));
    }

    public void showMenu() {
        showOne(mMenu, mSecondaryMenu, mOpenListener);
    }

    /**
     * pAnimate is ignored and the menu appears at once, whereas the library slides it in when
     * asked to animate.
     */
    public void showSecondaryMenu(boolean pAnimate) {
        showOne(mSecondaryMenu, mMenu, mSecondaryOpenListener);
    }

    private void showOne(View pShow, View pHide, OnOpenListener pListener) {
        if (pHide != null) {
            pHide.setVisibility(View.GONE);
        }
        if (pShow != null) {
            pShow.setVisibility(View.VISIBLE);
            if (pListener != null) {
                pListener.onOpen();
            }
        }
    }

    public void showContent() {
        if (mMenu != null) {
            mMenu.setVisibility(View.GONE);
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(View.GONE);
        }
    }

    public void setOnOpenListener(OnOpenListener pListener) {
        mOpenListener = pListener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener pListener) {
        mSecondaryOpenListener = pListener;
    }

    // Look-and-feel setters: nothing to do without drag or animation.
    public void setMode(int pMode) {
    }

    public void setTouchModeAbove(int pMode) {
    }

    public void setFadeDegree(float pDegree) {
    }

    public void setFadeEnabled(boolean pEnabled) {
    }

    public void setBehindScrollScale(float pScale) {
    }

    public void setShadowDrawable(int pRes) {
    }

    /**
     * Does nothing here; in the library, a touch on this view does not start the menu's drag.
     */
    public void addIgnoredView(View pView) {
    }
}
