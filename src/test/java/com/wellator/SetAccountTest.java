/*
 * Drives the account form that the left menu's avatar opens on the home screen. Each test fills in
 * account, nickname and password, taps the button, then checks the toast, the stored ModelAccount
 * and the screen shown next. openForm must run first in each test, because submit works on the
 * view it returns. The cases cover input refused by the form itself, a refusal from the server, a
 * success, an answer that arrives after the main screen is destroyed, and the find-password link.
 */
package com.wellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.wellator.model.ModelAccount;
import com.wellator.tools.ProgressHUD;
import com.wellator.xearn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The set-account form, opened from the left menu's avatar while no account is stored.
 */
public class SetAccountTest extends AppTestBase {

    /**
     * Starts home and taps the avatar inside the left navigation fragment. It waits until shown()
     * holds a view with the password field id, then returns that view.
     */
    private View openForm() throws Exception {
        startHome();
        mMain.findViewById(R.id.nav_left_fragment).findViewById(R.id.avatar).performClick();
        waitFor(() -> shown().findViewById(R.id.pwd) != null);
        return shown();
    }

    private void submit(View pForm, String pAccount, String pPassword) {
        ((TextView) pForm.findViewById(R.id.account)).setText(pAccount);
        ((TextView) pForm.findViewById(R.id.nickname)).setText("Nick");
        ((TextView) pForm.findViewById(R.id.pwd)).setText(pPassword);
        // The toast record is cleared just before the tap, so the toast asserted afterwards can
        // only come from this submit and not from an earlier step.
        ShadowToast.reset();
        pForm.findViewById(R.id.button).performClick();
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedWithItsToast() throws Exception {
        View form = openForm();
        // An empty account is refused first. The second submit keeps a valid account, so only the
        // empty password can produce the next toast.
        submit(form, "", "secret");
        assertEquals("请输入邮箱或手机号码", ShadowToast.getTextOfLatestToast());
        submit(form, "a@b.c", "");
        assertEquals("请输入大于4位数的密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusalShowsItsMessage() throws Exception {
        View form = openForm();
        // A two-character password gets past the form's own empty check, so the refusal here comes
        // from the server's answer; the test waits for that toast.
        submit(form, "a@b.c", "12");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码至少需要4位", ShadowToast.getTextOfLatestToast());
        // A refused account leaves nothing in the database.
        assertEquals(null, ModelAccount.fromDB(mApp));
    }

    @Test
    public void successStoresTheAccountAndReturnsHome() throws Exception {
        View form = openForm();
        submit(form, "a@b.c", "secret");
        // The progress HUD must be showing right after the tap, before any answer comes, and it
        // must be dismissed by the time the success toast appears.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD && hud.isShowing());
        waitFor(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(hud.isShowing());
        assertEquals("a@b.c", ModelAccount.fromDB(mApp).mAccount);
        assertNotNull(shown().findViewById(R.id.view_pager));
        // Home is shown again, with the points title reading 0 for the new account.
        assertEquals("0", ((TextView) mMain.findViewById(R.id.point_title)).getText().toString());
    }

    @Test
    public void anAnswerAfterTheMainScreenClosedStillStoresTheAccount() throws Exception {
        View form = openForm();
        submit(form, "a@b.c", "secret");
        // The main screen is paused, stopped and destroyed while the request is still in flight;
        // the account must still reach the database.
        mMainController.pause().stop().destroy();
        waitFor(() -> ModelAccount.fromDB(mApp) != null);
        assertEquals("a@b.c", ModelAccount.fromDB(mApp).mAccount);
    }

    @Test
    public void findPasswordLinkOpensItsPage() throws Exception {
        openForm().findViewById(R.id.findpassword).performClick();
        waitFor(() -> shown().findViewById(R.id.webview) != null);
        // The find-password page's URL must carry the device's udid as a query parameter.
        assertTrue(shownPageURL().contains("/MApp/FindPassword?udid="));
    }
}
