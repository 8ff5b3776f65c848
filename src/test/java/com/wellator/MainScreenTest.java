/*
 * Drives MainActivity under Robolectric through the AppTestBase helpers. They start the screen,
 * wait on conditions with waitFor and point the app at a live or closed server with pointServerAt.
 * The local helpers find menu entries by their shown title and send raw touch events to the
 * window's decor view, so a tap lands on whatever view is topmost at that point. That is how the
 * tests can tell which layer covers which. The tests check views, started intents, dialogs and
 * toasts, and some switch the server address between starts, so their steps must stay in order.
 */
package com.wellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.wellator.activity.MainActivity;
import com.wellator.activity.TaskAppActivity;
import com.wellator.activity.TaskSNSActivity;
import com.wellator.fragment.FragmentHome;
import com.wellator.model.ModelAccount;
import com.wellator.model.ModelApp;
import com.wellator.tools.XMath;
import com.wellator.view.XViewPager;
import com.wellator.xearn.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen: start, home tabs, task list, navigation, menus, points, WeChat answers, network
 * errors and leaving.
 */
public class MainScreenTest extends AppTestBase {

    private ViewGroup menuItems(int pContainer) {
        return (ViewGroup) mMain.findViewById(pContainer).findViewById(R.id.item_container);
    }

    /**
     * Linear search by the text of nav_item_title; it returns null when no entry matches, and
     * callers click the result directly, so a missing title fails with a NullPointerException.
     */
    private View menuItem(int pContainer, String pTitle) {
        ViewGroup items = menuItems(pContainer);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i).findViewById(R.id.nav_item_title)).getText().toString().equals(pTitle)) {
                return items.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startShowsTitleAndHomeDataThenHidesTheOverlay() throws Exception {
        mMain = (MainActivity) startMain().get();
        // The launch overlay is visible at once and hides only after the home rows have loaded and
        // the point title reads "0".
        View launch = mMain.findViewById(R.id.launch);
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertNotNull(mMain.findViewById(R.id.nav_left));
        assertNotNull(mMain.findViewById(R.id.nav_right));

        waitFor(() -> rows(0) != null && rows(0).getChildCount() > 0);
        assertEquals(Arrays.asList("Word Cards", "关注公众号", "邀请好友", "设置账号"), titles(0));
        assertEquals("0", ((TextView) mMain.findViewById(R.id.point_title)).getText().toString());
        waitFor(() -> launch.getVisibility() == View.GONE);
    }

    /** A tap at the middle of pView, sent to the window as a finger's: the topmost view there takes it. */
    private void tap(View pView) {
        // getLocationInWindow gives the top-left in window coordinates; adding half the size gives
        // the centre. Example: a view at (100, 200) sized 80×40 is tapped at (140, 220).
        int[] at = new int[2];
        pView.getLocationInWindow(at);
        float x = at[0] + pView.getWidth() / 2f;
        float y = at[1] + pView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap. Hit-testing from the decor view picks
        // the topmost view, unlike performClick on a chosen view.
        mMain.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mMain.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drawn across pView from pFromX to pToX at height pY, in ten moves. */
    private void swipe(View pView, float pFromX, float pToX, float pY) {
        int[] at = new int[2];
        pView.getLocationInWindow(at);
        View decor = mMain.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + pFromX, at[1] + pY, 0));
        // Ten MOVE events 10 ms apart, with x stepping linearly. Example: from 800 to 100, step 5
        // is at 800 + (−700)·5/10 = 450 plus the view's left; UP follows 10 ms after the last
        // move.
        for (int step = 1; step <= 10; step++) {
            float x = at[0] + pFromX + (pToX - pFromX) * step / 10;
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x, at[1] + pY, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, at[0] + pToX, at[1] + pY, 0));
    }

    @Test
    public void aFailedRequestShowsTheRetryViewAboveTheOverlayAndOverTheCache() throws Exception {
        // With no server and no cache, the launch overlay still goes after 5 s.
        pointServerAt("http://127.0.0.1:1/");
        // Port 1 on the loopback address gives a failing request in these tests.
        MainActivity offline = (MainActivity) startMain().get();
        waitFor(() -> offline.findViewById(R.id.launch).getVisibility() == View.GONE);
        // Finishing lets the next startMain build a new activity from scratch.
        offline.finish();

        // A first start finds no server: the retry view shows above the launch overlay and takes a tap.
        mMain = (MainActivity) startMain().get();
        View error = mMain.findViewById(R.id.network_err);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The address is restored before the retry, so the retried request reaches the running
        // server.
        pointServerAt("http://127.0.0.1:" + server().getPort() + "/");
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.launch).getVisibility());
        // The overlay is still visible here, so this tap reaches the retry button only if the
        // retry view lies above the overlay.
        tap(error.findViewById(R.id.button));
        waitFor(() -> error.getVisibility() == View.GONE && rows(0) != null && rows(0).getChildCount() == 4);
        waitFor(() -> mMain.findViewById(R.id.launch).getVisibility() == View.GONE);
        mMain.finish();

        // The answer was cached; the next start finds no server and shows the cache.
        pointServerAt("http://127.0.0.1:1/");
        mMain = (MainActivity) startMain().get();
        waitFor(() -> mMain.findViewById(R.id.network_err).getVisibility() == View.VISIBLE);
        // The four rows come from the cache while the retry view is still shown.
        waitFor(() -> rows(0) != null && rows(0).getChildCount() == 4);
    }

    @Test
    public void noNetworkOffersTheSettings() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the start show a dialog whose confirm button opens the wireless
        // settings.
        shadowOf(manager).setActiveNetworkInfo(null);
        mMain = (MainActivity) startMain().get();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("网络异常", ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(mMain).getNextStartedActivity().getAction());
    }

    @Test
    public void tabsRouteTasksByPosAndATapHighlightsItsTab() throws Exception {
        startHome();
        TextView game = (TextView) mMain.findViewById(R.id.home_tab_game);
        TextView recommend = (TextView) mMain.findViewById(R.id.home_tab_recommend);
        int selected = mMain.getResources().getColor(R.color.tab_bg);
        // The tab whose text has the tab_bg colour is the selected one; recommend is selected at
        // start.
        assertEquals(selected, recommend.getCurrentTextColor());

        // Once the overlay is gone, a swipe over the rows just below the banner turns the page.
        waitFor(() -> mMain.findViewById(R.id.launch).getVisibility() == View.GONE);
        XViewPager pager = (XViewPager) mMain.findViewById(R.id.view_pager);
        // Dragging from 80% to 10% of the width moves toward the next page; 140 dp is converted to
        // pixels for the screen density.
        swipe(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.1f, XMath.Dp2Px(mMain, 140));
        assertEquals(1, pager.getCurrentItem());

        game.performClick();
        waitFor(() -> rows(2).getChildCount() > 0);
        assertEquals(2, ((XViewPager) mMain.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(selected, game.getCurrentTextColor());
        assertFalse(selected == recommend.getCurrentTextColor());
        // Each tab shows the tasks of its kind followed by the account row.
        assertEquals(Arrays.asList("Block Jump", "设置账号"), titles(2));

        mMain.findViewById(R.id.home_tab_app).performClick();
        waitFor(() -> rows(1).getChildCount() > 0);
        assertEquals(Arrays.asList("Word Cards", "设置账号"), titles(1));
        mMain.findViewById(R.id.home_tab_sns).performClick();
        waitFor(() -> rows(3).getChildCount() > 0);
        assertEquals(Arrays.asList("关注公众号", "设置账号"), titles(3));
    }

    @Test
    public void taskTapSetsTheCurrentTaskAndOpensItsScreen() throws Exception {
        startHome();
        tapTask("Word Cards");
        // The tapped task becomes MainActivity's current task, and its app travels as a parcelable
        // extra to the started screen.
        assertEquals("Word Cards", MainActivity.getCurrentTask().mTitle);
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(TaskAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, ((ModelApp) started.getParcelableExtra("app")).mID);

        tapTask("关注公众号");
        started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(TaskSNSActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("sns"));
    }

    @Test
    public void bannerTapNavigates() throws Exception {
        startHome();
        ViewGroup banners = (ViewGroup) page(0).findViewById(R.id.task_banner_pager);
        waitFor(() -> banners.getChildCount() > 0);
        // The recommend tab's first banner opens the invite page (nav type 5).
        banners.getChildAt(0).performClick();
        waitFor(() -> shown().findViewById(R.id.webview) != null);
        assertTrue(shownPageURL().contains("MApp/Invite?udid="));
    }

    @Test
    public void navToOpensWebPagesAndTheAccountForm() throws Exception {
        startHome();
        tapTask("邀请好友");
        // The invite URL starts with the server address set for the test, so it is built from that
        // address plus the udid.
        assertTrue(shownPageURL().startsWith("http://127.0.0.1:" + server().getPort() + "/MApp/Invite?udid="));

        mMain.findViewById(R.id.nav_right).performClick();
        menuItem(R.id.main_right_fragment, "帮助").performClick();
        waitFor(() -> true);
        assertTrue(shownPageURL().endsWith("/MApp/Help"));

        FragmentHome home = FragmentHome.getInstance(mMain);
        // The help page has replaced the home content, so home is switched back in before another
        // task row can be tapped.
        mMain.switchContent(home);
        tapTask("设置账号");
        assertNotNull(shown().findViewById(R.id.pwd));
    }

    @Test
    public void leftMenuShowsAccountTextsItemsAndAvatarTargets() throws Exception {
        startHome();
        View left = mMain.findViewById(R.id.nav_left_fragment);
        mMain.findViewById(R.id.nav_left).performClick();
        assertTrue(left.isShown());
        // With no account stored, the menu shows a prompt as nickname and the point with a text
        // prefix.
        assertEquals("点击设置账号", ((TextView) left.findViewById(R.id.nickname)).getText().toString());
        assertEquals("积分:0", ((TextView) left.findViewById(R.id.point)).getText().toString());
        ViewGroup items = menuItems(R.id.nav_left_fragment);
        assertEquals(4, items.getChildCount());
        assertEquals("首页", ((TextView) items.getChildAt(0).findViewById(R.id.nav_item_title)).getText().toString());

        menuItem(R.id.nav_left_fragment, "我的资料").performClick();
        waitFor(() -> true);
        // Choosing an entry also closes the left menu.
        assertFalse(left.isShown());
        assertTrue(shownPageURL().contains("MApp/Profile?udid="));

        left.findViewById(R.id.avatar).performClick();
        waitFor(() -> true);
        // With no stored account the avatar opens the account form, identified by its password
        // field.
        assertNotNull(shown().findViewById(R.id.pwd));

        ModelAccount account = new ModelAccount();
        account.mAccount = "a@b.c";
        account.mNickname = "Nick";
        // The avatar reads the stored account at click time, so after this save the same tap opens
        // the profile page.
        account.toDB(mMain);
        left.findViewById(R.id.avatar).performClick();
        waitFor(() -> true);
        assertTrue(shownPageURL().contains("MApp/Profile?udid="));

        // The first entry brings back the home pager.
        items.getChildAt(0).performClick();
        waitFor(() -> true);
        assertNotNull(shown().findViewById(R.id.view_pager));
    }

    @Test
    public void rightMenuListsServerItemsThenTheExchangeLog() throws Exception {
        startHome();
        View right = mMain.findViewById(R.id.main_right_fragment);
        mMain.findViewById(R.id.nav_right).performClick();
        assertTrue(right.isShown());
        ViewGroup items = menuItems(R.id.main_right_fragment);
        assertEquals(4, items.getChildCount());
        // The fourth and last entry is the exchange log, placed after the entries from the server.
        View exchange = items.getChildAt(3);
        assertEquals("兑换记录", ((TextView) exchange.findViewById(R.id.nav_item_title)).getText().toString());
        exchange.performClick();
        waitFor(() -> true);
        assertTrue(shownPageURL().contains("MApp/ExchangeLog?udid="));
    }

    @Test
    public void getPointIsStoredAndShownWithThousandsCommas() throws Exception {
        ModelAccount account = new ModelAccount();
        account.mAccount = "a@b.c";
        account.mPoint = 777;
        account.toDB(mApp);
        startHome();
        // The point stored locally is replaced by the server's answer of 0, both in storage and in
        // the title.
        waitFor(() -> ModelAccount.fromDB(mApp).mPoint == 0);
        assertEquals("0", ((TextView) mMain.findViewById(R.id.point_title)).getText().toString());

        TextView title = (TextView) mMain.findViewById(R.id.point_title);
        // Each pair is input and expected text: commas go in every three digits from the right,
        // and 999 gets none.
        String[][] cases = { { "999", "999" }, { "1234", "1,234" }, { "123456", "123,456" }, { "1234567", "1,234,567" } };
        for (String[] c : cases) {
            mMain.updateTitlePoint(Integer.parseInt(c[0]));
            assertEquals(c[1], title.getText().toString());
        }
    }

    @Test
    public void weChatAnswerReachesTheRunningMainScreen() throws Exception {
        // WeChat answers to .wxapi.WXEntryActivity: it must be the single-task launcher itself.
        ComponentName entry = new ComponentName(mApp, "com.wellator.xearn.wxapi.WXEntryActivity");
        // The launcher component is the WXEntryActivity entry, and the next line checks that it
        // runs as single task.
        assertEquals(entry, mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()).getComponent());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, mApp.getPackageManager().getActivityInfo(entry, 0).launchMode);

        ActivityController<?> controller = startMain();
        Dialog before = ShadowDialog.getLatestDialog();
        // A non-zero code shows no dialog, checked by identity against the dialog shown before;
        // code 0 shows the success dialog.
        controller.newIntent(new Intent().putExtra(IWXAPI.EXTRA_ERR_CODE, -2));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        controller.newIntent(new Intent().putExtra(IWXAPI.EXTRA_ERR_CODE, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("分享成功!", ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
    }

    @Test
    public void backTwiceLeavesWithAToastFirst() throws Exception {
        mMain = (MainActivity) startMain().get();
        // The first back press only shows a toast; a second one finishes the activity.
        mMain.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(mMain.isFinishing());
        mMain.onBackPressed();
        assertTrue(mMain.isFinishing());
    }
}
