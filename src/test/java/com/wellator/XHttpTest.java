/*
 * Drives XHttp's get and post against the MApp server replacement and turns each delegate callback
 * into one log line, so a test can compare the whole callback sequence with a list. The call
 * helper starts one request and waits until two lines are logged: the start, then either the
 * success or the error. The tests cover a JSON answer, a post with parameters, an unknown action,
 * an HTML page, a closed port, a manifest without meta-data, and a request made from a thread with
 * no Looper.
 */
package com.wellator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellator.tools.ManifestData;
import com.wellator.tools.XHttp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** XHttp's answer and error paths, through a delegate, against the server replacement. */
public class XHttpTest extends AppTestBase {

    /**
     * A success line is the code and the message joined by a space, so an answer with code 1 and
     * an empty message logs "1 ".
     */
    private static class Delegate extends XHttp.XHttpDelegate {
        List<String> mLog = new ArrayList<String>();
        JSONObject mData;
        Thread mAnswerThread;

        @Override
        public void onXHttpStart(String pModule, String pAction, XHttp.XRequestParams pParams) {
            mLog.add("start " + pAction);
        }

        @Override
        public void onXHttpError(String pModule, String pAction, int pCode, String pMessage, XHttp.XRequestParams pParams) {
            mLog.add("error " + pCode);
        }

        @Override
        public void onXHttpSuccess(String pModule, String pAction, int pCode, String pMessage, JSONObject pReturnData, XHttp.XRequestParams pParams) {
            mLog.add(pCode + " " + pMessage);
            mData = pReturnData;
            // Kept so the Looper test can check which thread delivered the answer.
            mAnswerThread = Thread.currentThread();
        }
    }

    private Delegate call(boolean pPost, String pAction, XHttp.XRequestParams pParams) {
        Delegate delegate = new Delegate();
        if (pPost) {
            new XHttp(mApp).post("MApp", pAction, pParams, delegate);
        } else {
            new XHttp(mApp).get("MApp", pAction, pParams, delegate);
        }
        // Two entries are the start line plus exactly one outcome line, either success or error.
        waitFor(() -> delegate.mLog.size() == 2);
        return delegate;
    }

    @Test
    public void answers() throws Exception {
        Delegate home = call(false, "Home", null);
        assertEquals(List.of("start Home", "1 "), home.mLog);
        assertTrue(home.mData.getJSONObject("data").getJSONArray("task").length() > 0);

        XHttp.XRequestParams params = new XHttp.XRequestParams();
        params.put("account", "x@y");
        params.put("password", 1234);
        Delegate account = call(true, "SetAccount", params);
        assertEquals("x@y", account.mData.getJSONObject("data").getString("account"));

        // An unknown action still reaches onXHttpSuccess, with the server's code 0 and its
        // message; the error lines in the next test come through onXHttpError instead and carry
        // -1.
        assertEquals("0 未知的操作: Nope", call(true, "Nope", null).mLog.get(1));
    }

    @Test
    public void errors() throws Exception {
        // A page is HTML, not JSON.
        assertEquals("error -1", call(false, "Profile", null).mLog.get(1));

        int closed;
        // Port 0 lets the system pick a free port, and closing the socket at the end of the try
        // leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // The manifest's SERVER_URL now names a closed port.
        pointServerAt("http://127.0.0.1:" + closed + "/");
        assertEquals(List.of("start Home", "error -1"), call(false, "Home", null).mLog);

        // A manifest with no meta-data at all names no server, as one without the key.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = null;
        // The text "null" comes back here, not a Java null.
        assertEquals("null", ManifestData.getString(mApp, "SERVER_URL"));
    }

    @Test
    public void requestFromAThreadWithoutLooperIsAnsweredOnTheMainThread() throws Exception {
        Delegate delegate = new Delegate();
        // The worker has no Looper and has already ended before the wait begins, so the callbacks
        // have to run elsewhere; the last assert checks that they ran on the main thread.
        Thread worker = new Thread(() -> new XHttp(mApp).get("MApp", "Home", null, delegate));
        worker.start();
        worker.join();
        waitFor(() -> delegate.mLog.size() == 2);
        assertEquals(List.of("start Home", "1 "), delegate.mLog);
        assertSame(Looper.getMainLooper().getThread(), delegate.mAnswerThread);
    }
}
