/*
 * Covers three paths of the app under Robolectric. ReceiverApk turns system package broadcasts
 * into the app's own actions, carrying the package name as an extra. ErrorLog sends a one-line
 * report that the local MAppServer records. The start-up update offer appears when the server's
 * data names an update pack. The update test runs a second server from a modified temp copy of the
 * data file and stops it in finally.
 */
package com.wellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import com.wellator.broadcast.ReceiverApk;
import com.wellator.tools.ErrorLog;
import com.wellator.tools.XHttp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import mapp.MAppServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The package relay, error reports and the self-update offer.
 */
public class ReceiversAndReportsTest extends AppTestBase {

    @Test
    public void packageBroadcastsAreRelayedUnderTheAppsOwnActions() {
        // Each pair maps a system action to the action the app relays.
        String[][] cases = { { Intent.ACTION_PACKAGE_ADDED, "xearn_PACKAGE_ADDED" },
                { Intent.ACTION_PACKAGE_REMOVED, "xearn_PACKAGE_REMOVED" },
                { Intent.ACTION_PACKAGE_REPLACED, "xearn_PACKAGE_REPLACED" } };
        for (String[] c : cases) {
            // The package name comes from the package: URI and is relayed as the "package" extra.
            Intent system = new Intent(c[0], Uri.parse("package:com.example.game"));
            // The manifest declares the receiver for the system broadcast; the system delivers it.
            ResolveInfo declared = mApp.getPackageManager().queryBroadcastReceivers(system, 0).get(0);
            assertEquals(ReceiverApk.class.getName(), declared.activityInfo.name);
            // onReceive is called directly, and the relay is the most recent broadcast the shadow
            // recorded.
            new ReceiverApk().onReceive(mApp, system);
            List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
            Intent relayed = sent.get(sent.size() - 1);
            assertEquals(c[1], relayed.getAction());
            assertEquals("com.example.game", relayed.getStringExtra("package"));
        }
    }

    @Test
    public void errorLogPostsFileFunctionLineAndError() {
        ErrorLog.getInstance(mApp).log("java.lang.IllegalStateException: boom");
        // Reports from other sources may also reach the server, so this one is found by its udid
        // prefix.
        String prefix = "Error udid=" + XHttp.getUDID(mApp) + " ";
        waitFor(() -> server().getReports().stream().anyMatch(r -> r.startsWith(prefix)));
        String report = server().getReports().stream().filter(r -> r.startsWith(prefix)).findFirst().get();
        // After the udid come a file name, then function:line with an optional minus sign, then
        // the message, for example "Error udid=u1 A.java run:42 java.lang.IllegalStateException:
        // boom".
        assertTrue(report, report.matches("Error udid=\\S+ \\S+ \\S+:-?\\d+ java.lang.IllegalStateException: boom"));
    }

    @Test
    public void anUpdateOfThisAppWithItsSignatureIsOffered() throws Exception {
        // The two update keys are inserted right after the first "{", so they become top-level
        // keys when the file starts with an object.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/mapp/data.json")), StandardCharsets.UTF_8)
                .replaceFirst("\\{", "{\"app_update_pack\": \"files/pack_1.apk\", \"app_update_msg\": \"New look\",");
        Path dataFile = Files.createTempFile("update", ".json");
        Files.write(dataFile, data.getBytes(StandardCharsets.UTF_8));
        MAppServer updateServer = MAppServer.start(0, dataFile.toString());
        try {
            pointServerAt("http://127.0.0.1:" + updateServer.getPort() + "/");
            // The same signature is set on the installed package and on the archive at packPath,
            // so the two match.
            Signature signature = new Signature("0a0b0c");
            shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures = new Signature[] { signature };
            PackageInfo pack = new PackageInfo();
            pack.packageName = mApp.getPackageName();
            pack.signatures = new Signature[] { signature };
            String packPath = mApp.getCacheDir() + "/xearn.apk";
            // packPath is the archive location the install intent must point to.
            shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(packPath, pack);

            startMain();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text);
            assertEquals("New look", content.getText().toString());
            ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            Intent install = shadowOf(mApp).getNextStartedActivity();
            // Confirming starts a VIEW intent with the package-archive MIME type on that file.
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(packPath, install.getData().getPath());
        } finally {
            updateServer.stop();
        }
    }
}
