// A stand-in for the app's MApp server, which can't be had here: serves the MApp protocol from data.json, state in memory.
package mapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MAppServer {

    // keys whose relative values are made absolute from the request's Host
    private static final Set<String> S_URL_KEYS = Set.of("icon", "image", "pack", "url", "upload_url", "upload_url_sns", "app_update_pack");
    private static final Set<String> S_PAGES = Set.of("Profile", "ExchangeLog", "FindPassword", "Invite");

    private HttpServer mServer;
    private Map<String, Object> mData;
    // file name -> {width, height} of a generated PNG, or {-1, size} of an app pack
    private final Map<String, int[]> mFiles = new HashMap<>();
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final List<String> mReports = Collections.synchronizedList(new ArrayList<>());
    private Path mUploadDir;

    private static class User {
        String mToken = UUID.randomUUID().toString().replace("-", "");
        int mPoint;
        String mAccount = "";
        String mNickname = "";
        Map<Integer, int[]> mSteps = new HashMap<>();
        Map<Integer, Integer> mSNS = new HashMap<>();
        List<String> mLog = new ArrayList<>();
    }

    private static class Account {
        String mPassword;
        String mUdid;
    }

    @SuppressWarnings("unchecked")
    public static MAppServer start(int pPort, String pDataPath) throws IOException {
        System.setProperty("java.awt.headless", "true");
        MAppServer server = new MAppServer();
        server.mData = (Map<String, Object>) new Json(Files.readString(Paths.get(pDataPath))).read();
        server.collectFiles(server.mData);
        server.mUploadDir = Files.createTempDirectory("mapp-upload");
        server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        server.mServer.createContext("/", server::handle);
        server.mServer.setExecutor(Executors.newCachedThreadPool());
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The counts and error reports received so far, in order. */
    public List<String> getReports() {
        return new ArrayList<>(mReports);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] pArgs) throws IOException {
        MAppServer server = start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8765,
                pArgs.length > 1 ? pArgs[1] : "stubs/server/mapp/data.json");
        System.out.println("MApp server on http://127.0.0.1:" + server.getPort() + "/");
    }

    // Requests run on their own threads: a slow client holds up no other. Files are fixed; the rest
    // reads and changes the state one request at a time.
    private void handle(HttpExchange pEx) throws IOException {
        String path = pEx.getRequestURI().getPath();
        byte[] body = pEx.getRequestBody().readAllBytes();
        if (path.startsWith("/files/")) {
            serveFile(pEx, path.substring(7));
        } else {
            answer(pEx, path, body);
        }
    }

    private synchronized void answer(HttpExchange pEx, String pPath, byte[] pBody) throws IOException {
        try {
            String host = pEx.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
            String[] parts = pPath.substring(1).split("/");
            if (parts.length != 2 || !parts[0].equals("MApp")) {
                json(pEx, 0, "未知的模块: " + pPath, null);
                return;
            }
            String action = parts[1];
            String type = pEx.getRequestHeaders().getFirst("Content-Type");
            if (action.equals("Upload") || action.equals("UploadSNS")) {
                upload(pEx, type == null ? "" : type, pBody, action.equals("UploadSNS"));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(pEx.getRequestURI().getRawQuery(), params);
            if (type == null || !type.startsWith("multipart/")) {
                parseForm(new String(pBody, StandardCharsets.UTF_8), params);
            }
            String udid = params.getOrDefault("udid", "");
            User user = mUsers.computeIfAbsent(udid, k -> new User());
            switch (action) {
                case "Home":
                    json(pEx, 1, "", home(user, base));
                    break;
                case "GetPoint":
                    json(pEx, 1, "", Map.of("point", user.mPoint));
                    break;
                case "SetAccount":
                    setAccount(pEx, user, udid, params);
                    break;
                case "AppIncentiveDo":
                    incentiveDo(pEx, user, params, base);
                    break;
                case "SNSDo":
                    snsDo(pEx, user, params);
                    break;
                case "UpdateMarketAppCount":
                    report(pEx, action + " udid=" + udid + " app_id=" + params.get("app_id") + " sa=" + params.get("sa")
                            + " use_seconds=" + params.get("use_seconds"));
                    break;
                case "Error":
                    report(pEx, action + " udid=" + udid + " " + params.get("file_name") + " " + params.get("fun_name")
                            + ":" + params.get("line_num") + " " + params.get("error"));
                    break;
                default:
                    if (S_PAGES.contains(action) || map(mData.get("pages")).containsKey(action)) {
                        send(pEx, 200, "text/html; charset=utf-8", page(action, user, udid, params, base).getBytes(StandardCharsets.UTF_8));
                    } else {
                        json(pEx, 0, "未知的操作: " + action, null);
                    }
            }
        } catch (Exception e) {
            json(pEx, 0, e.toString(), null);
        }
    }

    private Map<String, Object> home(User pUser, String pBase) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("upload_url", mData.get("upload_url"));
        data.put("upload_url_sns", mData.get("upload_url_sns"));
        data.put("upload_token", pUser.mToken);
        data.put("point", pUser.mPoint);
        // an update of the app is offered when the data names its pack
        data.put("app_update_pack", mData.getOrDefault("app_update_pack", ""));
        data.put("app_update_msg", mData.getOrDefault("app_update_msg", ""));
        data.put("task", mData.get("task"));
        data.put("banner", mData.get("banner"));
        data.put("menu", mData.get("menu"));
        Map<String, Object> out = map(expand(data, pUser, pBase));
        // a menu item carries its nav as a JSON string
        for (Object item : list(out.get("menu"))) {
            map(item).put("nav", Json.write(map(item).get("nav")));
        }
        return out;
    }

    // copies a data node, making urls absolute, filling navs and putting in the user's apps and SNS tasks
    private Object expand(Object pNode, User pUser, String pBase) {
        if (pNode instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : list(pNode)) {
                out.add(expand(item, pUser, pBase));
            }
            return out;
        }
        if (!(pNode instanceof Map)) {
            return pNode;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map(pNode).entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            if (key.equals("app_id")) {
                out.put("app", app(num(val), pUser, pBase));
            } else if (key.equals("sns_id")) {
                out.put("sns", sns(num(val), pUser, pBase));
            } else if (S_URL_KEYS.contains(key) && val instanceof String && !((String) val).isEmpty()
                    && !((String) val).startsWith("http")) {
                out.put(key, pBase + val);
            } else {
                out.put(key, expand(val, pUser, pBase));
            }
        }
        if (out.get("nav") instanceof Map) {
            Map<String, Object> nav = map(out.get("nav"));
            for (String key : List.of("url", "module", "action", "params")) {
                nav.putIfAbsent(key, "");
            }
            nav.putIfAbsent("weal_id", 0);
        }
        return out;
    }

    private Map<String, Object> find(String pKey, int pID) {
        for (Object item : list(mData.get(pKey))) {
            if (num(map(item).get("id")) == pID) {
                return map(item);
            }
        }
        return null;
    }

    private int[] steps(User pUser, Map<String, Object> pApp) {
        return pUser.mSteps.computeIfAbsent(num(pApp.get("id")), k -> {
            List<Object> incentive = list(pApp.get("incentive"));
            int[] status = new int[incentive.size()];
            for (int i = 0; i < status.length; i++) {
                status[i] = num(map(incentive.get(i)).get("status"));
            }
            return status;
        });
    }

    private Map<String, Object> app(int pID, User pUser, String pBase) {
        Map<String, Object> app = find("apps", pID);
        Map<String, Object> out = map(expand(app, pUser, pBase));
        int[] status = steps(pUser, app);
        List<Object> incentive = list(out.get("incentive"));
        for (int i = 0; i < status.length; i++) {
            map(incentive.get(i)).put("status", status[i]);
        }
        return out;
    }

    private Map<String, Object> sns(int pID, User pUser, String pBase) {
        Map<String, Object> sns = find("sns", pID);
        Map<String, Object> out = map(expand(sns, pUser, pBase));
        out.put("status", pUser.mSNS.getOrDefault(pID, num(sns.get("status"))));
        return out;
    }

    private void setAccount(HttpExchange pEx, User pUser, String pUdid, Map<String, String> pParams) throws IOException {
        String account = pParams.getOrDefault("account", "");
        String password = pParams.getOrDefault("password", "");
        Account known = mAccounts.get(account);
        if (password.length() < 4) {
            json(pEx, 2, "密码至少需要4位", null);
            return;
        }
        if (known != null && !known.mPassword.equals(password)) {
            json(pEx, 3, "账号已存在，密码不正确", null);
            return;
        }
        if (known == null) {
            known = new Account();
            known.mPassword = password;
            mAccounts.put(account, known);
        }
        known.mUdid = pUdid;
        pUser.mAccount = account;
        pUser.mNickname = pParams.getOrDefault("nickname", "");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("account", account);
        data.put("nickname", pUser.mNickname);
        data.put("sessionid", UUID.randomUUID().toString().replace("-", ""));
        data.put("point", pUser.mPoint);
        data.put("token", UUID.randomUUID().toString().replace("-", ""));
        json(pEx, 1, "", data);
    }

    private void incentiveDo(HttpExchange pEx, User pUser, Map<String, String> pParams, String pBase) throws IOException {
        int id = num(pParams.get("app_id"));
        Map<String, Object> app = find("apps", id);
        if (app == null) {
            json(pEx, 2, "没有这个任务", null);
            return;
        }
        int[] status = steps(pUser, app);
        int cur = -1;
        for (int i = 0; i < status.length && cur < 0; i++) {
            if (status[i] == 2 || status[i] == 4) {
                cur = i;
            }
        }
        if (cur < 0) {
            json(pEx, 2, "当前没有可以进行的步骤", null);
            return;
        }
        Map<String, Object> step = map(list(app.get("incentive")).get(cur));
        String title = app.get("name") + " · " + step.get("title");
        if (status[cur] == 4) {
            int remain = num(step.get("use_seconds")) - num(pParams.getOrDefault("use_seconds", "0"));
            if (remain > 0) {
                json(pEx, 10003, "还需体验" + remain + "秒才能领取积分", null);
                return;
            }
            status[cur] = 6;
            pUser.mPoint += num(step.get("point"));
            log(pUser, title + " +" + step.get("point"));
            if (cur + 1 < status.length && status[cur + 1] == 1) {
                status[cur + 1] = 2;
            }
        } else if (num(step.get("type")) != 2) {
            status[cur] = 4;
        } else if (hasImages(pParams.get("images"))) {
            status[cur] = 5;
            log(pUser, title + " 审核中");
        } else {
            json(pEx, 2, "请先上传截图", null);
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("incentive", app(id, pUser, pBase).get("incentive"));
        data.put("new_status", status[cur]);
        data.put("pull_enable", app.get("pull_enable"));
        json(pEx, 1, "", data);
    }

    private void snsDo(HttpExchange pEx, User pUser, Map<String, String> pParams) throws IOException {
        int id = num(pParams.get("sns_id"));
        Map<String, Object> sns = find("sns", id);
        if (sns == null) {
            json(pEx, 2, "没有这个任务", null);
        } else if (!hasImages(pParams.get("images"))) {
            json(pEx, 2, "请先上传截图", null);
        } else {
            pUser.mSNS.put(id, 4);
            log(pUser, sns.get("name") + " 审核中");
            json(pEx, 1, "", Map.of("sns_id", id, "status", 4));
        }
    }

    private void report(HttpExchange pEx, String pLine) throws IOException {
        mReports.add(pLine);
        System.out.println(pLine);
        json(pEx, 1, "", Map.of());
    }

    private static boolean hasImages(String pImages) {
        return pImages != null && !pImages.replace(",", "").isBlank();
    }

    private static void log(User pUser, String pText) {
        pUser.mLog.add(LocalDateTime.now().withNano(0).toString().replace('T', ' ') + "  " + pText);
    }

    private void upload(HttpExchange pEx, String pType, byte[] pBody, boolean pSNS) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(pType);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        // ISO-8859-1 keeps one char per byte, so the file part survives the round trip
        String all = boundary.find() ? new String(pBody, StandardCharsets.ISO_8859_1) : "";
        for (String part : all.split(Pattern.quote("--" + (all.isEmpty() ? "" : boundary.group(1))))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            byte[] content = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            Matcher fname = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (name.group(1).equals("image")) {
                fileName = fname.find() ? fname.group(1) : "image";
                file = content;
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        User user = mUsers.get(fields.getOrDefault("udid", ""));
        if (user == null || !user.mToken.equals(fields.get("token"))) {
            json(pEx, 2, "上传凭证无效，请刷新首页后再试", null);
        } else if (file == null) {
            json(pEx, 2, "没有收到图片", null);
        } else {
            Path kept = mUploadDir.resolve((pSNS ? "sns_" : "app_") + System.nanoTime() + "_"
                    + fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.write(kept, file);
            json(pEx, 1, "", Map.of("file_path", kept.toString()));
        }
    }

    private void collectFiles(Object pNode) {
        if (pNode instanceof List) {
            for (Object item : list(pNode)) {
                collectFiles(item);
            }
        } else if (pNode instanceof Map) {
            Map<String, Object> node = map(pNode);
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                if (entry.getValue() instanceof String && ((String) entry.getValue()).startsWith("files/")) {
                    String name = ((String) entry.getValue()).substring(6);
                    if (entry.getKey().equals("pack")) {
                        mFiles.put(name, new int[]{-1, num(node.get("size"))});
                    } else if (node.containsKey("image_width")) {
                        mFiles.put(name, new int[]{num(node.get("image_width")), num(node.get("image_height"))});
                    } else {
                        mFiles.putIfAbsent(name, new int[]{96, 96});
                    }
                } else {
                    collectFiles(entry.getValue());
                }
            }
        }
    }

    /**
     * The content is made up on each request, not read from disk: a pack is bytes built from its
     * name up to the size given in data.json, and an image is a PNG of one colour, taken from the
     * name's hash, at the size that collectFiles recorded.
     */
    private void serveFile(HttpExchange pEx, String pName) throws IOException {
        int[] spec = mFiles.get(pName);
        if (spec == null) {
            send(pEx, 404, "text/plain; charset=utf-8", ("no such file: " + pName).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (spec[0] < 0) {
            byte[] pack = new byte[spec[1]];
            for (int i = 0; i < pack.length; i++) {
                pack[i] = (byte) (pName.charAt(i % pName.length()) + i / pName.length());
            }
            send(pEx, 200, "application/vnd.android.package-archive", pack);
            return;
        }
        BufferedImage image = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(pName.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, spec[0], spec[1]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(pEx, 200, "image/png", out.toByteArray());
    }

    private String page(String pAction, User pUser, String pUdid, Map<String, String> pParams, String pBase) {
        String query = "?udid=" + URLEncoder.encode(pUdid, StandardCharsets.UTF_8);
        StringBuilder b = new StringBuilder();
        String title;
        switch (pAction) {
            case "Profile":
                title = "我的资料";
                if (pUser.mAccount.isEmpty()) {
                    b.append("<p>还没有绑定账号。</p>").append(link("设置账号", "navToSetAccount()"));
                } else {
                    b.append("<p>账号: ").append(esc(pUser.mAccount)).append("<br>昵称: ").append(esc(pUser.mNickname)).append("</p>");
                }
                b.append("<p>积分: ").append(pUser.mPoint).append("</p>");
                b.append("<p><a href=\"ExchangeLog").append(query).append("\">积分记录</a> | <a href=\"FindPassword")
                        .append(query).append("\">找回密码</a> | <a href=\"Invite").append(query).append("\">邀请好友</a></p>");
                b.append(link("刷新积分并返回首页", "navToHomeUpdateAccount()"));
                break;
            case "ExchangeLog":
                title = "积分记录";
                b.append("<ul>");
                for (String line : pUser.mLog) {
                    b.append("<li>").append(esc(line)).append("</li>");
                }
                b.append(pUser.mLog.isEmpty() ? "<li>还没有记录</li>" : "").append("</ul><p>积分: ").append(pUser.mPoint).append("</p>");
                break;
            case "FindPassword":
                title = "找回密码";
                String account = pParams.get("account");
                if (account != null) {
                    Account known = mAccounts.get(account);
                    b.append("<p>").append(esc(known == null ? "没有找到账号 " + account : account
                            + (known.mUdid.equals(pUdid) ? " 绑定在本设备，可以重新设置密码" : " 绑定在其他设备"))).append("</p>");
                }
                b.append("<form action=\"FindPassword\"><input type=\"hidden\" name=\"udid\" value=\"").append(esc(pUdid))
                        .append("\"><input name=\"account\" placeholder=\"邮箱或手机号码\"> <button>查找</button></form>");
                b.append(link("重新设置账号", "navToSetAccount()"));
                break;
            case "Invite":
                Map<String, Object> share = map(expand(mData.get("share"), pUser, pBase));
                title = (String) share.get("title");
                String msg = (String) share.get("msg");
                b.append("<p>").append(esc(msg)).append("</p><p><img src=\"").append(esc((String) share.get("image"))).append("\"></p>");
                b.append(link("邀请好友", "navToInvite(" + js(title) + "," + js(msg) + "," + js((String) share.get("url"))
                        + "," + js((String) share.get("image")) + ")"));
                break;
            default:
                Map<String, Object> page = map(map(mData.get("pages")).get(pAction));
                title = (String) page.get("title");
                b.append("<p>").append(esc((String) page.get("text"))).append("</p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + b + link("返回首页", "navToHome()") + "</body></html>";
    }

    private static String link(String pText, String pCall) {
        return "<p><a href=\"#\" onclick=\"" + esc("window.nativeCall." + pCall + ";return false;") + "\">" + esc(pText) + "</a></p>";
    }

    private static String js(String pText) {
        return "'" + pText.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String esc(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parseForm(String pText, Map<String, String> pOut) {
        if (pText == null) {
            return;
        }
        for (String pair : pText.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                pOut.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void json(HttpExchange pEx, int pCode, String pMessage, Object pData) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", pCode);
        out.put("message", pMessage);
        if (pData != null) {
            out.put("data", pData);
        }
        send(pEx, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange pEx, int pStatus, String pType, byte[] pBody) throws IOException {
        pEx.getResponseHeaders().set("Content-Type", pType);
        pEx.sendResponseHeaders(pStatus, pBody.length);
        try (OutputStream out = pEx.getResponseBody()) {
            out.write(pBody);
        }
    }

    private static int num(Object pVal) {
        return pVal instanceof Number ? ((Number) pVal).intValue() : Integer.parseInt(((String) pVal).trim());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object pVal) {
        return (Map<String, Object>) pVal;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object pVal) {
        return (List<Object>) pVal;
    }

    // just enough JSON: objects, arrays, strings, numbers, true/false/null
    private static class Json {
        private final String mText;
        private int mPos;

        Json(String pText) {
            mText = pText;
        }

        Object read() {
            skip();
            char c = mText.charAt(mPos);
            if (c == '{' || c == '[') {
                Map<String, Object> obj = new LinkedHashMap<>();
                List<Object> arr = new ArrayList<>();
                mPos++;
                skip();
                char end = c == '{' ? '}' : ']';
                if (mText.charAt(mPos) == end) {
                    mPos++;
                } else {
                    do {
                        if (c == '{') {
                            String key = (String) read();
                            skip();
                            mPos++; // ':'
                            obj.put(key, read());
                        } else {
                            arr.add(read());
                        }
                        skip();
                    } while (mText.charAt(mPos++) != end);
                }
                return c == '{' ? obj : arr;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                mPos++;
                while ((c = mText.charAt(mPos++)) != '"') {
                    if (c == '\\') {
                        c = mText.charAt(mPos++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                            mPos += 4;
                        } else {
                            c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = mPos;
            while (mPos < mText.length() && ",}] \t\r\n".indexOf(mText.charAt(mPos)) < 0) {
                mPos++;
            }
            String word = mText.substring(start, mPos);
            if (word.equals("true") || word.equals("false") || word.equals("null")) {
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
            return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
        }

        private void skip() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        static String write(Object pVal) {
            StringBuilder b = new StringBuilder();
            write(b, pVal);
            return b.toString();
        }

        private static void write(StringBuilder pOut, Object pVal) {
            if (pVal instanceof Map) {
                pOut.append('{');
                String sep = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) pVal).entrySet()) {
                    pOut.append(sep);
                    write(pOut, String.valueOf(entry.getKey()));
                    pOut.append(':');
                    write(pOut, entry.getValue());
                    sep = ",";
                }
                pOut.append('}');
            } else if (pVal instanceof List) {
                pOut.append('[');
                String sep = "";
                for (Object item : (List<?>) pVal) {
                    pOut.append(sep);
                    write(pOut, item);
                    sep = ",";
                }
                pOut.append(']');
            } else if (pVal instanceof String) {
                pOut.append('"');
                for (char c : ((String) pVal).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        pOut.append('\\').append(c);
                    } else if (c < 0x20) {
                        pOut.append(String.format("\\u%04x", (int) c));
                    } else {
                        pOut.append(c);
                    }
                }
                pOut.append('"');
            } else {
                pOut.append(pVal);
            }
        }
    }
}
