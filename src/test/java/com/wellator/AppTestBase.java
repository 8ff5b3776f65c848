/*
 * Provides shared setup and helpers for Robolectric tests that drive the real app. Before each
 * test it clears named static fields by reflection. Once per JVM, it starts an MAppServer on the
 * port from the manifest's SERVER_URL. Helpers then start the launcher activity, pump the main
 * looper until a condition holds, and read the home pager's pages, task rows and visible content
 * view. startHome must run first, because the row, title, tap and shown helpers all read mMain.
 */
package com.wellator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellator.activity.MainActivity;
import com.wellator.fragment.FragmentHome;

import com.wellator.tools.ManifestData;
import com.wellator.view.TaskListView;
import com.wellator.view.XViewPager;
import com.wellator.xearn.R;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mapp.MAppServer;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test is a fresh install on a new device: the app's static caches are emptied, and the server
 * replacement from stubs/ answers at the address the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so one server serves every test in the JVM. It stays null when the port was already
     * bound, and server() then returns null.
     */
    private static MAppServer S_SERVER;

    protected Application mApp;

    @Before
    public void setUpApp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Names are matched exactly, so renaming any of these fields in the app makes every test
        // fail in setup.
        clearStatic("com.wellator.tools.Global", "S_IWXAPI");
        clearStatic("com.wellator.tools.ErrorLog", "S_INSTANCE");
        clearStatic("com.wellator.activity.MainActivity", "S_CURRENT_TASK");
        clearStatic("com.wellator.fragment.FragmentHome", "S_INSTANCE");
        clearStatic("com.wellator.model.DB", "S_INSTANCE");
        if (S_SERVER == null) {
            // Uri.getPort returns -1 when SERVER_URL has no explicit port.
            int port = Uri.parse(ManifestData.getString(mApp, "SERVER_URL")).getPort();
            try {
                S_SERVER = MAppServer.start(port, "stubs/server/mapp/data.json");
            } catch (BindException e) {
                // Already started by another sandbox of this run.
            }
        }
    }

    private static void clearStatic(String pClass, String pField) throws Exception {
        Field field = Class.forName(pClass).getDeclaredField(pField);
        field.setAccessible(true);
        // Reads the static field. A Map is emptied in place, so the field keeps its map object;
        // any other value, null included, is set to null.
        Object value = field.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
    }

    protected static MAppServer server() {
        return S_SERVER;
    }

    /** Points the app's SERVER_URL meta-data (the manifest's setting) at another address. */
    protected void pointServerAt(String pURL) {
        // Edits the metadata Robolectric's package manager holds for this app, so later reads of
        // SERVER_URL through it see pURL.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.putString("SERVER_URL", pURL);
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    @SuppressWarnings("unchecked")
    protected ActivityController<Activity> startMain() throws Exception {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // The class comes from the launch intent's component, so the test follows whatever the
        // manifest names. setup() then takes the activity through create, start, resume and
        // visible.
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until pDone holds, while network answers and background work come in. */
    protected static void waitFor(BooleanSupplier pDone) {
        // Gives up after 15 seconds. Each round idles the main looper, then sleeps 20 ms so work
        // from other threads, such as HTTP answers posted to the main looper, can arrive.
        long end = System.currentTimeMillis() + 15000;
        while (!pDone.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle after the condition holds runs anything the last round posted.
        ShadowLooper.idleMainLooper();
    }

    ////////////////////////////////////////////////////////////////////////// the main screen

    protected MainActivity mMain;

    protected ActivityController<Activity> mMainController;

    protected MainActivity startHome() throws Exception {
        mMainController = startMain();
        mMain = (MainActivity) mMainController.get();
        // Home counts as ready once page 0 exists and has at least one task row.
        waitFor(() -> rows(0) != null && rows(0).getChildCount() > 0);
        return mMain;
    }

    protected TaskListView page(int pIndex) {
        XViewPager pager = (XViewPager) mMain.findViewById(R.id.view_pager);
        // Returns null until the pager has an adapter. The cast takes the adapter to be
        // FragmentHome.XPagerAdapter, whose mListViews holds TaskListView pages by index.
        return pager.getAdapter() == null ? null : (TaskListView) ((FragmentHome.XPagerAdapter) pager.getAdapter()).mListViews.get(pIndex);
    }

    protected LinearLayout rows(int pPage) {
        TaskListView page = page(pPage);
        return page == null ? null : (LinearLayout) page.findViewById(R.id.task_container);
    }

    protected List<String> titles(int pPage) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows(pPage).getChildCount(); i++) {
            titles.add(((TextView) rows(pPage).getChildAt(i).findViewById(R.id.task_item_title)).getText().toString());
        }
        return titles;
    }

    protected void tapTask(String pTitle) {
        // Every row whose title matches is clicked, not just the first; if none matches, nothing
        // is clicked.
        for (int i = 0; i < rows(0).getChildCount(); i++) {
            View row = rows(0).getChildAt(i);
            if (((TextView) row.findViewById(R.id.task_item_title)).getText().toString().equals(pTitle)) {
                row.performClick();
            }
        }
        // With a condition that already holds, this just idles the main looper once, running what
        // the click posted.
        waitFor(() -> true);
    }

    /** The content fragment's view that shows now. */
    protected View shown() {
        ViewGroup frame = (ViewGroup) mMain.findViewById(R.id.content_frame);
        View shown = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            // If several children are visible, the last one wins; if none is, the result is null.
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = frame.getChildAt(i);
            }
        }
        return shown;
    }

    protected String shownPageURL() {
        // Needs shown() to hold a view with a webview child. Returns the URL last loaded into that
        // WebView.
        return shadowOf((WebView) shown().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
