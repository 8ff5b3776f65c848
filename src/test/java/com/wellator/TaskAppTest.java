/*
 * Exercises the app task screen, TaskAppActivity, built from the intent that tapping a home row
 * starts; open gets that intent through taskIntent and build. The tests check the title, size,
 * tips, steps and screenshots shown for a task, the dialog for a closed task, and leaving with two
 * back presses. They also cover a download that ends in the package installer or in a network
 * alert, and a package-added broadcast that starts the installed app. The size field reads 4 kb
 * for the 4096-byte pack the download test checks, since 4096 / 1024 = 4.
 */
package com.wellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellator.activity.TaskAppActivity;
import com.wellator.broadcast.ReceiverApk;
import com.wellator.model.ModelApp;
import com.wellator.xearn.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app task screen, downloading and installing its app, leaving it. */
public class TaskAppTest extends TaskTestBase {

    /**
     * pTab is the id of a home tab view and pTitle is a row title on it. The built activity is
     * registered with TaskTestBase, so it is destroyed after the test.
     */
    private TaskAppActivity open(int pTab, String pTitle) throws Exception {
        return build(TaskAppActivity.class, taskIntent(pTab, pTitle)).get();
    }

    /**
     * Only a key-down event is sent, with no key-up; each call counts as one back press in the
     * tests below.
     */
    private static void back(TaskAppActivity pActivity) {
        pActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void appScreenShowsTheTask() throws Exception {
        TaskAppActivity activity = open(R.id.home_tab_recommend, "Word Cards");
        assertEquals("Word Cards", text(activity, R.id.title));
        assertEquals("大小:4 kb", text(activity, R.id.size));
        assertEquals("体验满30秒后返回即可领取积分", text(activity, R.id.tips));
        assertEquals("每天十个单词，轻松记住。", text(activity, R.id.desc));
        assertEquals(View.GONE, activity.findViewById(R.id.pull_enable_false).getVisibility());
        // The icon arrives asynchronously, so the test waits for its drawable instead of asserting
        // it at once.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.icon)).getDrawable() != null);

        ViewGroup rows = activity.findViewById(R.id.incentive_container);
        assertEquals(3, rows.getChildCount());
        // Of the three steps, the first is current and the other two are disabled; the third row
        // also carries its own date text.
        assertStep(activity, 0, "1", R.color.incentive_doing);
        assertStep(activity, 1, "2", R.color.incentive_disable);
        assertStep(activity, 2, "3", R.color.incentive_disable);
        assertEquals("明天开放", ((TextView) rows.getChildAt(2).findViewById(R.id.date)).getText().toString());
        assertEquals("立即安装", text(activity, R.id.button));

        ViewGroup shots = activity.findViewById(R.id.images);
        assertEquals(2, shots.getChildCount());
        // Tapping the second screenshot opens the large gallery holding both images. Back then
        // closes only the gallery, so the activity keeps running.
        shots.getChildAt(1).performClick();
        View big = activity.findViewById(R.id.images_big_wrap);
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.images_big)).getChildCount());
        back(activity);
        assertEquals(View.GONE, big.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closedTaskWarnsWithDialog() throws Exception {
        // Block Jump on the game tab is served as a closed task. The overlay and the warning
        // dialog appear as soon as the screen is built, with no tap.
        TaskAppActivity activity = open(R.id.home_tab_game, "Block Jump");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pull_enable_false).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("该任务今天已经被其他用户抢光啦，过了0点会重新开放，再等等吧!", dialogText(cn.pedant.SweetAlert.R.id.content_text));
    }

    @Test
    public void backTwiceLeavesTheScreen() throws Exception {
        TaskAppActivity activity = open(R.id.home_tab_recommend, "Word Cards");
        // The first back press only shows a toast; the second finishes the activity.
        back(activity);
        assertEquals("再按一次返回上级页面", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadOpensTheInstaller() throws Exception {
        TaskAppActivity activity = open(R.id.home_tab_recommend, "Word Cards");
        View root = activity.findViewById(R.id.root_view);
        // A progress view is added under root_view at once. It is removed when the download ends
        // and the installer intent has been started.
        activity.findViewById(R.id.button).performClick();
        assertNotNull(root.findViewById(R.id.progress));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's data path is the downloaded pack, whose length must equal the
        // 4096 bytes the size field reported.
        File pack = new File(install.getData().getPath());
        assertEquals(4096, pack.length());
        assertNull(root.findViewById(R.id.progress));
        // the pack waits for the installer readable by all and writable by this app alone
        Thread.sleep(1000);
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(pack.toPath())));
    }

    @Test
    public void failedDownloadShowsNetworkAlert() throws Exception {
        // a pack the server lacks, then a pack shorter than the task says: both end in the alert
        for (int tries = 0; tries < 2; tries++) {
            // Each pass takes a fresh intent from taskIntent and changes its ModelApp, so the two
            // failure causes do not mix.
            Intent intent = taskIntent(R.id.home_tab_recommend, "Word Cards");
            ModelApp app = intent.getParcelableExtra("app");
            if (tries == 0) {
                // First pass: same host, but the pack path is replaced with a file the server does
                // not have.
                app.mURLPack = Uri.parse(app.mURLPack).buildUpon().path("files/missing.apk").toString();
            } else {
                // Second pass: the task declares 8192 bytes while the served pack has 4096, so the
                // download comes up short of what the task says.
                app.mSize = 8192;
            }
            // Dialogs are reset so the wait below cannot match the alert left by the previous
            // pass.
            ShadowDialog.reset();
            TaskAppActivity activity = build(TaskAppActivity.class, intent.putExtra("app", app)).get();
            activity.findViewById(R.id.button).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("网络不给力!", dialogText(cn.pedant.SweetAlert.R.id.title_text));
            // In both passes no installer is started and the progress view is gone.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(activity.findViewById(R.id.root_view).findViewById(R.id.progress));
        }
    }

    @Test
    public void installedAppIsStarted() throws Exception {
        TaskAppActivity activity = open(R.id.home_tab_recommend, "Word Cards");
        // The package is registered with the shadow package manager together with a launcher
        // entry. Then the package-added broadcast is handed straight to ReceiverApk, as the system
        // would deliver it.
        installApp("com.example.wordcards", "1.2.0");
        new ReceiverApk().onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.wordcards")));
        // Once the screen learns of the install, its button text changes and it starts the app's
        // launcher activity.
        waitFor(() -> text(activity, R.id.button).equals("继续体验"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.wordcards", started.getComponent().getPackageName());
        // Starting the app does not complete the first step; that step stays current.
        assertStep(activity, 0, "1", R.color.incentive_doing);
    }
}
