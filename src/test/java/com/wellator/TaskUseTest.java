/*
 * Walks the first step of an app task through use time, and the second, deep-use step through a
 * screenshot upload. useFirstStep installs Word Cards, starts it from the task screen's button,
 * then writes a use time of 5 seconds and later 30 into app_use_log with setUseTime. After each
 * write it pauses and resumes the screen, so the screen checks the time on returning. Five seconds
 * gives the too-short toast, and 30 completes the step and switches the button to deep use.
 * cachedStatus reads the home JSON cached in the sys table to check the step statuses afterwards.
 */
package com.wellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ViewSwitcher;

import com.wellator.activity.TaskAppActivity;
import com.wellator.xearn.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Using the installed app for the first step's reward, then the deep-use screenshots. */
public class TaskUseTest extends TaskTestBase {

    /** Word Cards installed, started from its screen's button, used too short, then long enough. */
    private ActivityController<TaskAppActivity> useFirstStep() throws Exception {
        installApp("com.example.wordcards", "1.2.0");
        ActivityController<TaskAppActivity> controller = build(TaskAppActivity.class, taskIntent(R.id.home_tab_recommend, "Word Cards"));
        TaskAppActivity activity = controller.get();
        activity.findViewById(R.id.button).performClick();
        // The button starts the installed app and changes its own text once the app is launched.
        waitFor(() -> text(activity, R.id.button).equals("继续体验"));
        assertEquals("com.example.wordcards", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // App id 1 is Word Cards; 5 seconds is under the 30 seconds the step requires.
        setUseTime(1, 5);
        controller.pause().resume();
        assertEquals("体验时间不够，请点击继续体验", ShadowToast.getTextOfLatestToast());
        setUseTime(1, 30);
        controller.pause().resume();
        // With 30 seconds logged, the step is met, and the button moves on to the deep-use label.
        waitFor(() -> text(controller.get(), R.id.button).equals("深度使用"));
        return controller;
    }

    /** Status of step pStep of app pAppID in the home data cached in table sys. */
    private int cachedStatus(int pAppID, int pStep) throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("xearn.db").getPath(), null, 0);
        // The cached home data is a JSON string stored under key home in table sys.
        Cursor cursor = db.rawQuery("SELECT val FROM sys WHERE key = ?", new String[]{"home"});
        cursor.moveToFirst();
        JSONArray tasks = new JSONObject(cursor.getString(0)).getJSONArray("task");
        cursor.close();
        db.close();
        // Each task's nav.app object holds an incentive array indexed by step. The method returns
        // -1 when no task has app id pAppID, and getJSONObject throws when pStep is out of range.
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject app = tasks.getJSONObject(i).getJSONObject("nav").optJSONObject("app");
            if (app != null && app.getInt("id") == pAppID) {
                return app.getJSONArray("incentive").getJSONObject(pStep).getInt("status");
            }
        }
        return -1;
    }

    @Test
    public void usedAppEarnsTheStep() throws Exception {
        TaskAppActivity activity = useFirstStep().get();
        assertEquals("成功啦!", dialogText(cn.pedant.SweetAlert.R.id.title_text));
        // The finished first step shows a check mark in the done colour, and the second step
        // becomes current.
        assertStep(activity, 0, "\u2713", R.color.incentive_done);
        assertStep(activity, 1, "2", R.color.incentive_doing);
        // The cached statuses are polled rather than read once, expecting 6 for the first step and
        // 2 for the second. Exceptions from cachedStatus are rethrown as AssertionError because
        // the condition cannot throw checked ones.
        waitFor(() -> {
            try {
                return cachedStatus(1, 0) == 6 && cachedStatus(1, 1) == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void stepStartedElsewhereShowsServerMessage() throws Exception {
        installApp("com.example.wordcards", "1.2.0");
        Intent intent = taskIntent(R.id.home_tab_recommend, "Word Cards");
        // the step is started on the server after the home data came, as from an earlier session
        postToServer("AppIncentiveDo", "app_id=1&use_seconds=0&images=");
        // The activity is built from the intent fetched before the post, so its task data still
        // shows the step as not started. The tap then gets the server's message about the seconds
        // still needed, and step 1 stays current.
        TaskAppActivity activity = build(TaskAppActivity.class, intent).get();
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> "还需体验30秒才能领取积分".equals(ShadowToast.getTextOfLatestToast()));
        assertStep(activity, 0, "1", R.color.incentive_doing);
    }

    @Test
    public void deepUseUploadsScreenshots() throws Exception {
        TaskAppActivity activity = useFirstStep().get();
        // Tapping deep use with no image picked shows a toast and flips the view switcher to its
        // second child, index 1.
        activity.findViewById(R.id.button).performClick();
        assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.view_switcher)).getDisplayedChild());

        pickImage(activity, R.id.image_upload_1);
        assertEquals("马上上传", text(activity, R.id.button));
        activity.findViewById(R.id.image_upload_1).performLongClick();
        assertEquals("请选择图片", text(activity, R.id.button));

        // Slot 1 was cleared, so only slot 2 holds an image when the upload starts.
        pickImage(activity, R.id.image_upload_2);
        activity.findViewById(R.id.button).performClick();
        assertNotNull(activity.findViewById(R.id.root_view).findViewById(R.id.progress));
        // After the upload the button is disabled while the submission waits for review, and step
        // 2 takes the checking colour.
        waitFor(() -> text(activity, R.id.button).equals("等待审核"));
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        assertStep(activity, 1, "2", R.color.incentive_doing_checking);
    }
}
