/*
 * Tests the screen that shows server pages in a web view, reached by tapping the invite task on
 * home. call looks up the object registered on the web view as nativeCall and invokes one of its
 * String-argument methods by reflection, as page script would. The tests cover the progress HUD
 * and error view, driven through the WebViewClient, and the back key. They cover bridge calls that
 * open the account form or home, and the invite sheet: the share image saved in the cache as
 * share.jpg, the WeChat chat, timeline and QQ targets, cancel, and a share tapped before the image
 * arrives. They also check that the main activity is recreated and rotated without losing the
 * sheet or page.
 */
package com.wellator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.wellator.activity.MainActivity;
import com.wellator.fragment.FragmentHome;
import com.wellator.model.ModelAccount;
import com.wellator.tools.ProgressHUD;
import com.wellator.xearn.R;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Server pages in the web view, their nativeCall bridge, and the invite sheet it opens.
 */
public class WebShareTest extends AppTestBase {

    /**
     * Starts home and taps the invite task row, then takes the WebView from whatever shown()
     * returns.
     */
    private WebView openInvitePage() throws Exception {
        startHome();
        tapTask("邀请好友");
        return (WebView) shown().findViewById(R.id.webview);
    }

    private static void call(WebView pWeb, String pName, String... pArgs) throws Exception {
        Object bridge = shadowOf(pWeb).getJavascriptInterface("nativeCall");
        // Every argument is typed as String so getMethod matches the bridge method's signature.
        // setAccessible lets the call go through even when the bridge class is not public.
        Class<?>[] types = new Class<?>[pArgs.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(pName, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) pArgs);
        waitFor(() -> true);
    }

    @Test
    public void pageShowsProgressErrorRetryAndGoesBack() throws Exception {
        WebView web = openInvitePage();
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        View error = shown().findViewById(R.id.network_err);

        // The client callbacks are called directly, since the shadow web view loads no page of its
        // own.
        client.onPageStarted(web, url, null);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD && hud.isShowing());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. After the page finishes, the HUD must be
        // dismissed and the error view must stay visible.
        client.onReceivedError(web, -2, "unreachable", url);
        client.onPageFinished(web, url);
        assertFalse(hud.isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());

        // The error view's button reloads the web view exactly once; a clean start and finish then
        // hide the error view again.
        error.findViewById(R.id.button).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        assertEquals(View.GONE, error.getVisibility());

        // The back key reaches the page's key listener as the web view hands keys on.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // mListenerInfo and mOnKeyListener are the View fields that hold the listener set by
        // setOnKeyListener. They are read by reflection because View has no getter for them.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        // With history, back goes back within the page. Without history, back leaves the page and
        // home is shown again with its view pager.
        keys.onKey(web, KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        keys.onKey(web, KeyEvent.KEYCODE_BACK, back);
        waitFor(() -> true);
        assertNotNull(shown().findViewById(R.id.view_pager));
    }

    @Test
    public void bridgeOpensTheAccountFormAndHomeWithNewPoints() throws Exception {
        WebView web = openInvitePage();
        call(web, "navToSetAccount");
        assertNotNull(shown().findViewById(R.id.pwd));

        // An account with 777 points is stored first, so the wait below can only pass once
        // navToHomeUpdateAccount has refreshed the stored points to 0.
        ModelAccount account = new ModelAccount();
        account.mAccount = "a@b.c";
        account.mPoint = 777;
        account.toDB(mApp);
        call(web, "navToHomeUpdateAccount");
        assertNotNull(shown().findViewById(R.id.view_pager));
        waitFor(() -> ModelAccount.fromDB(mApp).mPoint == 0);
    }

    private String openSheet() throws Exception {
        WebView web = openInvitePage();
        // Both the invite page and the share image point at the test server's port.
        String base = "http://127.0.0.1:" + server().getPort() + "/";
        call(web, "navToInvite", "Title", "Msg", base + "MApp/Invite", base + "files/share.png");
        assertNotNull(mMain.findViewById(R.id.action_sheet).findViewById(R.id.send_emotion_panel));
        // The test waits for a non-empty share.jpg in the cache, so the image download has
        // finished before any share button is tapped.
        waitFor(() -> new File(mMain.getCacheDir(), "share.jpg").length() > 0);
        return base + "MApp/Invite";
    }

    @Test
    public void inviteSharesToAWeChatChatThroughTheWeChatApi() throws Exception {
        String url = openSheet();
        // No WeChat package is installed in this test, yet the chat share still goes out as an
        // intent through the WeChat API.
        mMain.findViewById(R.id.bt_send_to_weixin).performClick();
        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(IWXAPI.WX_PACKAGE, sent.getPackage());
        assertEquals("Title", sent.getStringExtra(IWXAPI.EXTRA_TITLE));
        assertEquals("Msg", sent.getStringExtra(IWXAPI.EXTRA_DESCRIPTION));
        assertEquals(url, sent.getStringExtra(IWXAPI.EXTRA_WEBPAGE_URL));
        assertTrue(sent.getByteArrayExtra(IWXAPI.EXTRA_THUMB_DATA).length > 0);
        // Scene 0 is a chat; the timeline test expects scene 1.
        assertEquals(0, sent.getIntExtra(IWXAPI.EXTRA_SCENE, -1));
    }

    @Test
    public void timelineShareNeedsWeChatInstalled() throws Exception {
        // The timeline button, whose id is bt_send_to_sina_weibo, needs the WeChat package
        // installed, so a bare PackageInfo for it is registered first.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = IWXAPI.WX_PACKAGE;
        shadowOf(mApp.getPackageManager()).installPackage(weChat);
        openSheet();
        mMain.findViewById(R.id.bt_send_to_sina_weibo).performClick();
        assertEquals(1, shadowOf(mApp).getNextStartedActivity().getIntExtra(IWXAPI.EXTRA_SCENE, -1));
    }

    @Test
    public void qqShareGoesToQQsSendActivity() throws Exception {
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.activity.JumpActivity";
        // The resolve info is registered for the ACTION_SEND intent with the default category and
        // an image type, so the QQ button can find QQ's activity.
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("image/*");
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(send, qq);
        String url = openSheet();
        mMain.findViewById(R.id.bt_send_to_qq).performClick();
        Intent sent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(qq.activityInfo.name, sent.getComponent().getClassName());
        // The text sent is the message, a newline, then the invite URL.
        assertEquals("Msg\n" + url, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cancelSlidesTheSheetAway() throws Exception {
        openSheet();
        // The panel is kept in a variable before cancel because the slide-out removes it from the
        // view tree.
        View panel = mMain.findViewById(R.id.send_emotion_panel);
        mMain.findViewById(R.id.bt_cancel).performClick();
        assertNotNull(panel.getAnimation());
        waitFor(() -> mMain.findViewById(R.id.send_emotion_panel) == null);
    }

    @Test
    public void aShareTappedBeforeTheImageCameClosesTheSheetAndTheLateImageIsDropped() throws Exception {
        WebView web = openInvitePage();
        // This local socket accepts the image request but holds back the answer. Its 15-second
        // accept timeout makes the test fail instead of hanging when no request comes.
        try (ServerSocket images = new ServerSocket(0)) {
            images.setSoTimeout(15000);
            call(web, "navToInvite", "Title", "Msg", "http://x/", "http://127.0.0.1:" + images.getLocalPort() + "/share.png");
            try (Socket image = images.accept()) {
                // The share is tapped while the image request is still open, and the sheet closes.
                mMain.findViewById(R.id.bt_send_to_weixin).performClick();
                waitFor(() -> mMain.findViewById(R.id.send_emotion_panel) == null);
                // A one-byte response is sent only after the sheet has closed. The one-second wait
                // gives the late image time to arrive, and share.jpg must still not exist
                // afterwards.
                image.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\nConnection: close\r\n\r\nx".getBytes());
                long end = System.currentTimeMillis() + 1000;
                waitFor(() -> System.currentTimeMillis() > end);
            }
        }
        assertFalse(new File(mMain.getCacheDir(), "share.jpg").exists());
    }

    @Test
    public void recreationRestoresItsFragmentsAndLetsTheOldScreenGo() throws Exception {
        openSheet();
        MainActivity old = mMain;
        // The fragment looked up for the old activity must differ after recreate, which shows the
        // recreated screen no longer holds the instance bound to the old one.
        FragmentHome home = FragmentHome.getInstance(old);
        mMainController.recreate();
        mMain = (MainActivity) mMainController.get();
        // The recreated activity loads its home rows again, so rows(0) is polled until its list
        // has children.
        waitFor(() -> rows(0) != null && rows(0).getChildCount() > 0);
        assertNotNull(mMain.findViewById(R.id.action_sheet).findViewById(R.id.send_emotion_panel));
        assertNotSame(home, FragmentHome.getInstance(old));
    }

    @Test
    public void rotationKeepsThePageAndTheSheet() throws Exception {
        openSheet();
        String page = shownPageURL();
        // Width and height are swapped, so a 360 by 640 dp portrait configuration becomes 640 by
        // 360.
        Configuration landscape = new Configuration(mMain.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = mMain.getResources().getConfiguration().screenWidthDp;
        mMainController.configurationChange(landscape);
        // The same activity instance stays, so the main screen handles this change itself instead
        // of being recreated, and both the page URL and the sheet survive.
        assertSame(mMain, mMainController.get());
        assertEquals(page, shownPageURL());
        assertNotNull(mMain.findViewById(R.id.action_sheet).findViewById(R.id.send_emotion_panel));
    }
}
