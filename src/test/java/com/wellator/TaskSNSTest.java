/*
 * Covers TaskSNSActivity, the SNS task screen: picking screenshots into upload slots, submitting
 * them, and the retry after a network failure. It also checks the status the home data reports
 * once the submission is accepted. snsStatus returns the status of the first task in GlobalData's
 * list that has an SNS entry, or -1 when no task has one. The second test shows that a home data
 * refresh updates the ModelSNS of an open SNS screen even while an app task screen for a task no
 * longer listed is also open.
 */
package com.wellator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.wellator.activity.MainActivity;
import com.wellator.activity.TaskAppActivity;
import com.wellator.activity.TaskSNSActivity;
import com.wellator.model.ModelApp;
import com.wellator.model.ModelSNS;
import com.wellator.model.ModelTask;
import com.wellator.tools.GlobalData;
import com.wellator.xearn.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SNS task screen, its screenshot upload and submission; open task screens get refreshed tasks. */
public class TaskSNSTest extends TaskTestBase {

    private static int snsStatus() {
        for (ModelTask task : GlobalData.getTaskList()) {
            if (task.mNav != null && task.mNav.mSNS != null) {
                return task.mNav.mSNS.mStatus;
            }
        }
        return -1;
    }

    @Test
    public void screenshotIsSubmitted() throws Exception {
        TaskSNSActivity activity = build(TaskSNSActivity.class, taskIntent(R.id.home_tab_sns, "关注公众号")).get();
        assertEquals("关注公众号", text(activity, R.id.title));
        assertEquals("截图需包含关注成功页面", text(activity, R.id.tips));
        assertEquals("上传使用截图", text(activity, R.id.button));
        // The status is 1 before submission; after the server accepts the screenshots, the
        // refreshed home data must report 4.
        assertEquals(1, snsStatus());

        pickImage(activity, R.id.image_upload_1);
        assertEquals("马上上传", text(activity, R.id.button));
        // A long press clears the slot, and the button goes back to asking for an image.
        activity.findViewById(R.id.image_upload_1).performLongClick();
        assertEquals("请选择图片", text(activity, R.id.button));
        pickImage(activity, R.id.image_upload_3);
        // The first SNSDo finds no server; the retry 7 s later reaches it.
        pointServerAt("http://127.0.0.1:1/");
        // The first submit goes to the closed port, so the network toast appears.
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> "网络不给力哦，可能会导致任务失败".equals(ShadowToast.getTextOfLatestToast()));
        // The real server's address has to be restored before the delayed retry fires, so that the
        // retry reaches it and finishes the screen.
        pointServerAt("http://127.0.0.1:" + server().getPort() + "/");
        waitFor(activity::isFinishing);
        assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());

        ((MainActivity) mMain).getHomeData();
        // The status only changes to 4 after getHomeData re-fetches the task list.
        waitFor(() -> snsStatus() == 4);
    }

    @Test
    public void refreshReachesOpenTaskScreensPassingOverOtherKinds() throws Exception {
        Intent intent = taskIntent(R.id.home_tab_sns, "关注公众号");
        TaskSNSActivity sns = build(TaskSNSActivity.class, intent).get();
        // An app task that has left the list is open too; the list's first tasks are of another kind.
        ModelApp gone = ModelApp.fromJsonObject(new JSONObject("{\"id\": 99, \"name\": \"Gone\", \"pos\": 1, \"icon\": \"\","
                + " \"images\": [], \"type\": 1, \"point\": 0, \"package\": \"com.example.gone\", \"vs\": \"1\", \"vs_name\": \"1\","
                + " \"short_desc\": \"\", \"desc\": \"\", \"pack\": \"\", \"size\": 1, \"incentive\": [], \"tips\": \"\", \"pull_enable\": true}"));
        // The app task screen for the unlisted task stays open during the refresh and is destroyed
        // with the other controllers after the test.
        build(TaskAppActivity.class, new Intent().putExtra("app", gone));
        // The SNS task is submitted straight to the server, so only the refresh can carry the
        // change to the open screen.
        postToServer("SNSDo", "sns_id=1&images=elsewhere.png");

        ((MainActivity) mMain).getHomeData();
        // The screen's mModel field is read by reflection; its status must reach 4 even with the
        // unlisted app task screen open.
        waitFor(() -> ((ModelSNS) ReflectionHelpers.getField(sns, "mModel")).mStatus == 4);
    }
}
