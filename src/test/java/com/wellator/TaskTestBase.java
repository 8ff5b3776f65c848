package com.wellator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellator.activity.MainActivity;
import com.wellator.tools.ManifestData;
import com.wellator.tools.XHttp;
import com.wellator.xearn.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The task screens as a user reaches them: a row of a home tab tapped, the screen MainActivity.navTo
 * starts built from its intent; every activity built here is destroyed after the test.
 */
public abstract class TaskTestBase extends AppTestBase {

    private final ArrayList<ActivityController<?>> mControllers = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            mControllers.get(i).destroy();
        }
    }

    /** Starts the main screen, taps tab pTab and the row titled pTitle; the intent navTo started. */
    protected Intent taskIntent(int pTab, String pTitle) throws Exception {
        ActivityController<Activity> main = startMain();
        mControllers.add(main);
        mMain = (MainActivity) main.get();
        View[] row = new View[1];
        waitFor(() -> {
            View tab = mMain.findViewById(pTab);
            if (tab != null) {
                tab.performClick();
            }
            return (row[0] = findRow(mMain.getWindow().getDecorView(), pTitle)) != null;
        });
        row[0].performClick();
        return shadowOf(mMain).getNextStartedActivity();
    }

    protected <T extends Activity> ActivityController<T> build(Class<T> pClass, Intent pIntent) {
        ActivityController<T> controller = Robolectric.buildActivity(pClass, pIntent).setup();
        mControllers.add(controller);
        return controller;
    }

    private static View findRow(View pView, String pTitle) {
        if (pView.getId() == R.id.task_item_title && ((TextView) pView).getText().toString().equals(pTitle)) {
            View row = pView;
            while (((View) row.getParent()).getId() != R.id.task_container) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                View row = findRow(((ViewGroup) pView).getChildAt(i), pTitle);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    protected static String text(Activity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    protected static String dialogText(int pId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(pId)).getText().toString();
    }

    /** Row pRow of the steps of an app task screen: its step label and colour. */
    protected static void assertStep(Activity pActivity, int pRow, String pStep, int pColor) {
        View row = ((ViewGroup) pActivity.findViewById(R.id.incentive_container)).getChildAt(pRow);
        TextView step = row.findViewById(R.id.step);
        assertEquals(pStep, step.getText().toString());
        assertEquals(pActivity.getColor(pColor), step.getCurrentTextColor());
    }

    /** The device gets pPackage at version pVersion, with a launcher activity. */
    protected void installApp(String pPackage, String pVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = pPackage;
        info.versionName = pVersion;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pPackage;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pPackage;
        launcher.activityInfo.name = pPackage + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pPackage), launcher);
    }

    /** Use time of app pAppId as the screens track it (table app_use_log of xearn.db). */
    protected void setUseTime(int pAppId, int pSeconds) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("xearn.db").getPath(), null, 0);
        db.execSQL("INSERT OR REPLACE INTO app_use_log (app_id, log_start, log_total, log_ing) VALUES (?, 0, ?, 0)",
                new Object[]{pAppId, pSeconds});
        db.close();
    }

    /** Taps upload slot pSlot and answers the picker it starts with a real small PNG. */
    protected void pickImage(Activity pActivity, int pSlot) throws Exception {
        File png = File.createTempFile("shot", ".png", mApp.getCacheDir());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        pActivity.findViewById(pSlot).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(pActivity).getNextStartedActivityForResult();
        assertEquals("com.wellator.ACTION_PICK", pick.intent.getAction());
        shadowOf(pActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("single_path", png.getPath()));
    }

    /** This device's request to the server made outside the app, as from an earlier session. */
    protected void postToServer(String pAction, String pBody) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(ManifestData.getString(mApp, "SERVER_URL") + "MApp/" + pAction).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("udid=" + XHttp.getUDID(mApp) + "&" + pBody).getBytes());
        post.getInputStream().close();
    }
}
