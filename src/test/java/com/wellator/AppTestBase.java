package com.wellator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.wellator.tools.ManifestData;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mapp.MAppServer;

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

    private static MAppServer S_SERVER;

    protected Application mApp;

    @Before
    public void setUpApp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        clearStatic("com.wellator.tools.Global", "S_IWXAPI");
        clearStatic("com.wellator.tools.ErrorLog", "S_INSTANCE");
        clearStatic("com.wellator.activity.MainActivity", "S_CURRENT_TASK");
        clearStatic("com.wellator.fragment.FragmentHome", "S_INSTANCE");
        clearStatic("com.wellator.model.DB", "S_INSTANCE");
        if (S_SERVER == null) {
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
        Object value = field.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    @SuppressWarnings("unchecked")
    protected ActivityController<Activity> startMain() throws Exception {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until pDone holds, while network answers and background work come in. */
    protected static void waitFor(BooleanSupplier pDone) {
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
        ShadowLooper.idleMainLooper();
    }
}
