/*
 * Wraps an inflated layout holding a progress wheel and a message, which can be attached to and
 * removed from a given parent. Progress is given as a percent, clamped to 0–100 and stored as
 * wheel degrees. show attaches the view only when it is detached, and dismiss removes it only when
 * it is attached. message and progress apply at once and return this, so calls can be chained.
 */
package com.wellator.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellator.view.ProgressWheel;
import com.wellator.xearn.R;

public class WheelProgress {

    ////////////////////////////////////////////////////////////////////////// private property

    private ProgressWheel mWheelView;

    private TextView mMessageView;

    private int progress;

    private String message;

    private ViewGroup mParent;

    private ViewGroup.LayoutParams mParams;

    private View mView;

    ////////////////////////////////////////////////////////////////////////// system override method

    public WheelProgress(ViewGroup pParent, ViewGroup.LayoutParams pParams) {

        // Inflated with no root, so the params given here are the ones applied when show adds the
        // view.
        mParent = pParent;
        mParams = pParams;

        mView = LayoutInflater.from(mParent.getContext()).inflate(R.layout.wheel_progress, null);
        mWheelView = (ProgressWheel)mView.findViewById(R.id.progress);

        mMessageView = (TextView)mView.findViewById(R.id.message);

        mWheelView.setText("0%");
    }

    ////////////////////////////////////////////////////////////////////////// self fun

    public int getProgress() {
        // Returns degrees, not percent: after progress(50) this gives 180.
        return progress;
    }

    public WheelProgress message(String message) {
        this.message = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
        return this;
    }

    public void show() {
        if (mView.getParent() == null) {
            // Reapplies the stored values so the view matches them before it is attached.
            mWheelView.setProgress(progress);
            mMessageView.setText(message);
            mParent.addView(mView, mParams);
        }
    }

    /**
     * Example: progress(33) stores 33*360/100 = 118 with integer division and shows "33%";
     * progress(150) clamps to 100, stores 360 and shows "100%".
     */
    public WheelProgress progress(int progress) {
        if (progress < 0) {
            progress = 0;
        }

        if (progress > 100) {
            progress = 100;
        }

        // percentage is stored as degrees of the wheel
        this.progress = progress * 360 / 100;
        if (mWheelView != null) {
            mWheelView.setProgress(this.progress);
            mWheelView.setText(progress + "%");
        }
        return this;
    }

    public void dismiss() {
        // Safe to call repeatedly, since the view is removed only while it still has a parent.
        if (mView.getParent() != null) {
            mParent.removeView(mView);
        }
    }

}
