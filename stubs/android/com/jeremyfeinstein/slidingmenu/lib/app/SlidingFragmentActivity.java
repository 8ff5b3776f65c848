// Stand-in for the SlidingMenu library's SlidingFragmentActivity: a FragmentActivity whose content
// view is a SlidingMenu holding the layout set by setContentView and the behind (menu) views.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void setBehindContentView(int pLayoutResID) {
        mSlidingMenu.setMenu(pLayoutResID);
    }

    @Override
    public void setContentView(int pLayoutResID) {
        mSlidingMenu.setContent(getLayoutInflater().inflate(pLayoutResID, mSlidingMenu, false));
        super.setContentView(mSlidingMenu);
    }

}
