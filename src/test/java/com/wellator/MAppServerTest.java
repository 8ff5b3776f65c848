/*
 * Runs a local MAppServer from the JSON data file before each test and stops it after, then checks
 * its HTTP answers at the level of JSON fields. Requests go through send, which builds a URL under
 * /MApp/ carrying the test's udid. call, step and nav are thin layers over send for form posts,
 * incentive steps and reading one Home task's nav. The server keeps state per udid between
 * requests, so the assertions inside each test depend on their order.
 */
package com.wellator;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import mapp.MAppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the server replacement in stubs/ that the app rests on. */
public class MAppServerTest {

    private MAppServer mServer;
    /**
     * JUnit makes a new instance for each test, so each test gets its own udid; accountRules
     * replaces it mid-test to act as a second device.
     */
    private String mUdid = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        // The URL is built from getPort, so the port the server ends up on comes from the server,
        // not from the 0 passed here.
        mServer = MAppServer.start(0, "stubs/server/mapp/data.json");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** GETs pAction when pBody is null, else POSTs pBody; returns the JSON answer. */
    private JSONObject send(String pAction, String pBody, String pType) throws Exception {
        // Only a GET carries the udid in the query string, so a POST body must include it itself,
        // as call does. Example: send("Home", null, t) requests /MApp/Home?udid=<uuid>.
        URL url = new URL("http://127.0.0.1:" + mServer.getPort() + "/MApp/" + pAction + (pBody == null ? "?udid=" + mUdid : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (pBody != null) {
            // Asking for output makes HttpURLConnection send a POST instead of a GET.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", pType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(pBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Refusals tested here arrive as a "code" field in the JSON answer (2, 3, 10003), which
        // this line reads like any other answer.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private JSONObject call(String pAction, String pForm) throws Exception {
        // A null form gives a GET and the content type is then unused; otherwise the udid is put
        // in front of the form fields.
        return send(pAction, pForm == null ? null : "udid=" + mUdid + "&" + pForm, "application/x-www-form-urlencoded");
    }

    private JSONObject step(int pSeconds, String pImages) throws Exception {
        // images is a comma-separated list of paths, for example "/a.png,/b.png".
        return call("AppIncentiveDo", "app_id=1&use_seconds=" + pSeconds + "&images=" + pImages);
    }

    private JSONObject nav(int pTask) throws Exception {
        // pTask is the task's position in Home's task array; the tests use 0 and 2.
        return call("Home", null).getJSONObject("data").getJSONArray("task").getJSONObject(pTask).getJSONObject("nav");
    }

    @Test
    public void incentiveSteps() throws Exception {
        // A first step with no seconds moves the incentive to status 4; 10 seconds is then refused
        // with 10003 and a message naming 20, while 30 seconds reaches status 6 and credits 50
        // points.
        assertEquals(4, step(0, "").getJSONObject("data").getInt("new_status"));
        JSONObject early = step(10, "");
        assertEquals(10003, early.getInt("code"));
        assertTrue(early.getString("message").contains("20"));
        JSONObject done = step(30, "").getJSONObject("data");
        assertEquals(6, done.getInt("new_status"));
        assertEquals(2, done.getJSONArray("incentive").getJSONObject(1).getInt("status"));
        assertEquals(50, call("GetPoint", null).getJSONObject("data").getInt("point"));

        // A list of empty paths is refused; two real paths set status 5, which Home's nav then
        // shows, and a later step without images is refused again.
        assertEquals(2, step(0, ",").getInt("code"));
        assertEquals(5, step(0, "/a.png,/b.png").getJSONObject("data").getInt("new_status"));
        assertEquals(5, nav(0).getJSONObject("app").getJSONArray("incentive").getJSONObject(1).getInt("status"));
        assertEquals(2, step(0, "").getInt("code"));
    }

    @Test
    public void accountRules() throws Exception {
        // A three-letter password is refused with code 2; four letters create the account and a
        // session id.
        assertEquals(2, call("SetAccount", "account=a@b&nickname=n&password=abc").getInt("code"));
        JSONObject data = call("SetAccount", "account=a@b&nickname=n&password=abcd").getJSONObject("data");
        assertEquals("a@b", data.getString("account"));
        assertFalse(data.getString("sessionid").isEmpty());
        mUdid = UUID.randomUUID().toString();
        // From the new udid the same account answers 3 to a wrong password and 1 to the right one.
        assertEquals(3, call("SetAccount", "account=a@b&nickname=n&password=abce").getInt("code"));
        assertEquals(1, call("SetAccount", "account=a@b&nickname=n&password=abcd").getInt("code"));
    }

    @Test
    public void snsDoNeedsImages() throws Exception {
        // Empty images are refused and leave the third Home task's sns status at 1; one image
        // moves it to 4.
        assertEquals(2, call("SNSDo", "sns_id=1&images=").getInt("code"));
        assertEquals(1, nav(2).getJSONObject("sns").getInt("status"));
        assertEquals(1, call("SNSDo", "sns_id=1&images=/a.png").getInt("code"));
        assertEquals(4, nav(2).getJSONObject("sns").getInt("status"));
    }

    @Test
    public void uploadNeedsToken() throws Exception {
        String token = call("Home", null).getJSONObject("data").getString("upload_token");
        // Each part starts with CRLF, the boundary "b" from the content type, then its header. The
        // form holds udid, token (filled in by String.format) and a file s.png whose body is
        // "PNG".
        String part = "\r\n--b\r\nContent-Disposition: form-data; name=";
        String form = part + "\"udid\"\r\n\r\n" + mUdid + part + "\"token\"\r\n\r\n%s" + part
                + "\"image\"; filename=\"s.png\"\r\n\r\nPNG\r\n--b--\r\n";
        // A wrong token is refused with code 2; the token from Home is accepted and the stored
        // path keeps the file name.
        assertEquals(2, send("Upload", String.format(form, "x"), "multipart/form-data; boundary=b").getInt("code"));
        JSONObject kept = send("Upload", String.format(form, token), "multipart/form-data; boundary=b");
        assertTrue(kept.getJSONObject("data").getString("file_path").endsWith("s.png"));
    }
}
