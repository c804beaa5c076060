/*
 * Stand-in for the media-portal backend, which cannot be had: the main API (the app's
 * https://login.media-portal.example/v1/), the ad API (https://ads.media-portal.example/v1/) and the
 * REST API behind AuthApi/MeApi (https://login.example). A plain JDK HTTP server on 127.0.0.1. Its
 * data is portal-data.json beside this file; accounts, codes, sessions, devices, favourites, play
 * history, ratings, downloads and orders live in memory. Every answer is computed from data, state
 * and request. It takes no payment: an order stays unpaid unless a test calls markPaid.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xmedia.crypto.jni.JNICryptoAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public final class PortalServer {

    private static final Gson GSON = new Gson();
    private static final ZoneId ZONE = ZoneId.systemDefault();
    /** Keys of the data that the server keeps to itself. */
    private static final List<String> INTERNAL = Arrays.asList("categoryIds", "labels", "productIds", "playUrls",
            "drmCode", "drmAuthUrl", "catchupUrl", "schedules", "free", "i18n", "parentId", "days", "hours",
            "adFree", "offlineDownload");

    private final JsonObject data;
    private final JsonObject config;
    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    /** Address → purpose of the last code checked for it and not yet used. */
    private final Map<String, Integer> verified = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> plays = new HashMap<>();
    /** The seconds each play has reported so far: a record carries the play's running total. */
    private final Map<String, Long> playSeconds = new HashMap<>();
    private final List<String> mediaRequests = new ArrayList<>();
    private final Map<String, String> storeTokens = new HashMap<>();
    private final Set<String> usedRedeemCodes = new HashSet<>();
    private final Map<String, Integer> adTurns = new HashMap<>();
    private int nextUser = 1001;
    private int nextOrder = 1;

    static final class Account {
        String userid, memberId, account, password = "", phone = "", email = "", nickName = "", sex = "",
                birthday = "", pin = "", parentControlUsed = "0", registerType = "", payPlan = "prepaid";
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, LinkedHashSet<String>> favorites = new HashMap<>();
        final Map<String, LinkedHashMap<String, JsonObject>> history = new HashMap<>();
        final Map<String, Float> ratings = new HashMap<>();
        final Map<String, JsonObject> downloads = new LinkedHashMap<>();
        final Set<String> readMessages = new HashSet<>();
        String playingTerminal, pushToken = "";
        long playingSince, playedSeconds;
    }

    static final class Session {
        Account account;
        String token, accessToken, terminal;
        long accessExpires;
    }

    static final class Code {
        String code;
        int purpose;
        long sent;
    }

    static final class Order {
        String orderId, userid, contentId, contentType, gateway;
        JsonObject product;
        long created, paidAt;
        boolean paid;
    }

    /** Ends a call early with a result code. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String text) {
            super(text, null, false, false);
            this.code = code;
        }
    }

    static final class Req {
        final JsonObject params;
        final Headers headers;

        Req(JsonObject params, Headers headers) {
            this.params = params;
            this.headers = headers;
        }

        String s(String key) {
            JsonElement value = params.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
        }

        int i(String key) {
            String value = s(key);
            try {
                return value.isEmpty() ? 0 : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new Fail(1, "not a number: " + key);
            }
        }

        String header(String name) {
            String value = headers.getFirst(name);
            return value == null ? "" : value;
        }
    }

    private PortalServer(JsonObject data, int port) throws IOException {
        this.data = data;
        this.config = data.getAsJsonObject("config");
        for (JsonElement seed : arr(data, "accounts")) {
            JsonObject s = seed.getAsJsonObject();
            Account a = newAccount(str(s, "account"));
            a.password = str(s, "password");
            a.phone = str(s, "phone");
            a.email = str(s, "email");
            a.nickName = str(s, "nickName");
            a.pin = str(s, "pin");
            a.parentControlUsed = s.has("parentControlUsed") ? str(s, "parentControlUsed") : "0";
            if (s.has("payPlan")) {
                a.payPlan = str(s, "payPlan");
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 at port (0 for a free one) with the data file beside this class. */
    public static PortalServer start(int port) throws IOException {
        try (InputStream in = PortalServer.class.getResourceAsStream("portal-data.json")) {
            if (in == null) {
                throw new IOException("portal-data.json is not on the class path");
            }
            return start(port, new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public static PortalServer start(int port, Reader data) throws IOException {
        return new PortalServer(JsonParser.parseReader(data).getAsJsonObject(), port);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:port; the main API is under /v1/, the ad API under /ads/v1/, the REST API under /api/. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- Hooks for tests only: what the real services (SMS, e-mail, payment) would do ----

    /** The verification code last sent to phoneOrEmail, or null. */
    public synchronized String sentCode(String phoneOrEmail) {
        Code code = codes.get(phoneOrEmail.trim().toLowerCase());
        return code == null ? null : code.code;
    }

    /** Marks an order paid, as a payment provider would; false for an unknown order. */
    public synchronized boolean markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return false;
        }
        order.paid = true;
        order.paidAt = System.currentTimeMillis();
        return true;
    }

    /** The ids of the ads whose results were reported, in the order they came. */
    public synchronized List<String> reportedAds() {
        List<String> ids = new ArrayList<>();
        adReports.forEach(report -> ids.add(str(report, "adId")));
        return ids;
    }

    /** The play time the account's devices have reported (play/record), in seconds. */
    public synchronized long playedSeconds(String account) {
        return findAccount(account).playedSeconds;
    }

    /** Moves every paid order millis into the past, as time passing would. */
    public synchronized void passTime(long millis) {
        for (Order o : orders.values()) {
            o.paidAt -= millis;
        }
    }

    /** The position an offline play of a download last reported (offline/playRecord), or null. */
    public synchronized String downloadProgress(String account, String assetId) {
        JsonObject record = findAccount(account).downloads.get(assetId);
        return record == null ? null : str(record, "playProgress");
    }

    /** Lets every access token run out, as time would. */
    /** Test hook: the media addresses asked for so far (path and query), oldest first. */
    public synchronized List<String> mediaRequests() {
        return new ArrayList<>(mediaRequests);
    }

    public synchronized void expireAccessTokens() {
        for (Session s : sessions.values()) {
            s.accessExpires = 0;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("portal.port", "0"));
        PortalServer server = args.length > 1
                ? start(port, Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) : start(port);
        System.out.println("Media-portal stand-in at " + server.url() + "; run the app with -Dralvivo.api.url="
                + server.url() + "/v1/ -Dralvivo.ad.url=" + server.url() + "/ads/v1/ -Dralvivo.auth.url=" + server.url() + "/");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        if (path.startsWith("/pay/")) {
            type = "text/html; charset=utf-8";
            out = payPage(path.substring(5)).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/img/")) {
            type = "image/png";
            out = image(path);
            status = out.length > 0 ? 200 : 404;
        } else if (path.startsWith("/media/")) {
            type = "video/mp4";
            out = media(path);
            status = out.length > 0 ? 200 : 404;
            synchronized (this) {
                mediaRequests.add(exchange.getRequestURI().toString());
            }
        } else {
            JsonObject reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject params = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                reply = dispatch(path, new Req(params, exchange.getRequestHeaders()));
                if (reply == null) {
                    status = 404;
                    reply = fail(1, "no such call: " + path);
                }
            } catch (RuntimeException e) {
                status = 400;
                reply = fail(1, "bad request: " + e.getMessage());
            }
            out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JsonObject dispatch(String path, Req r) {
        try {
            if (path.startsWith("/v1/")) {
                return main(path.substring(4), r);
            } else if (path.equals("/ads/v1/ad/queryAdsByAdsense")) {
                return ad(r);
            } else if (path.equals("/ads/v1/ad/report")) {
                return adReport(r);
            } else if (path.startsWith("/api/")) {
                return rest(path.substring(5), r);
            }
            return null;
        } catch (Fail f) {
            return fail(f.code, f.getMessage());
        }
    }

    private JsonObject main(String call, Req r) {
        switch (call) {
            case "base/heartBeat": return heartBeat(r);
            case "base/startAnimation": return ok("animation", config.get("animation"));
            case "base/config": return ok("sysInfo", pick(config, "logo", "pLiveDuration", "pVodDuration", "playerLimitDuration", "termsUrl", "privacyUrl"));
            case "device/list": return ok("devices", new JsonArray(), session(r).account.devices.values());
            case "device/remove": return removeDevice(r);
            case "live/channels": return channels(r);
            case "live/detail": return ok("channel", channelInfo(channelBySchedule(r.s("contentId")), optionalAccount(r)));
            case "live/epg": return ok("schedules", schedules(channel(r.s("channelId")), r.i("day")));
            case "play/auth": return playAuth(r);
            case "play/record": return playRecord(r);
            case "product/contentProducts": return contentProducts(r);
            case "product/purchase": return purchase(r);
            case "product/payResult": return payResult(r);
            case "product/phonePayCallback": return phonePayCallback(r);
            case "product/googlePayCheck": return googlePayCheck(r);
            case "product/orders": return orderList(r);
            case "product/features": return ok("features", arr(data, "features"));
            case "product/redeemCheck": return redeem(r, true);
            case "product/redeem": return redeem(r, false);
            case "ralvivo/effectiveProducts": return effectiveProducts(r);
            case "ralvivo/products": return products(r);
            case "ralvivo/bill": return bill(r);
            case "record/favorites": return favorites(r);
            case "record/favoriteAction": return favoriteAction(r);
            case "record/historyClear": return historyDelete(r, true);
            case "record/historyDelete": return historyDelete(r, false);
            case "record/historyAdd": return historyAdd(r);
            case "record/history": return history(r);
            case "sms/unreadCount": return unreadCount(r);
            case "sms/markRead": return markRead(r);
            case "sms/list": return ok("messages", new JsonArray(), delivered(r));
            case "user/login": return login(r);
            case "user/refreshToken": return refreshToken(r);
            case "user/register": return register(r);
            case "user/logout": return logout(r);
            case "user/pushToken": session(r).account.pushToken = r.s("token"); return ok();
            case "user/getCode": return getCode(r);
            case "user/checkCode": return checkCode(r);
            case "user/updatePhoneOrEmail": return updatePhoneOrEmail(r);
            case "user/updatePassword": return updatePassword(r);
            case "user/update": return updateProfile(r);
            case "user/getPin": return getPin(r);
            case "vod/menus": return menus(r);
            case "vod/menuRecommends": return menuRecommends(r);
            case "vod/categories": return categories(r);
            case "vod/detail": return ok("contentInfo", contentDetail(content(r.s("contentId")), optionalAccount(r)));
            case "vod/similar": return similar(r);
            case "vod/rate": return rate(r);
            case "vod/filterGroups": return ok("groups", arr(data, "filterGroups"));
            case "vod/filterContents": return filterContents(r);
            case "vod/search": return search(r);
            default: return null;
        }
    }

    // ---- Accounts, sessions, codes ----

    private Account newAccount(String name) {
        Account a = new Account();
        a.userid = String.valueOf(nextUser++);
        a.memberId = a.userid;
        a.account = name;
        accounts.put(a.userid, a);
        return a;
    }

    /** The account whose name, phone or e-mail is name. */
    private Account findAccount(String name) {
        for (Account a : accounts.values()) {
            if (!name.isEmpty() && (name.equalsIgnoreCase(a.account) || name.equalsIgnoreCase(a.phone)
                    || name.equalsIgnoreCase(a.email))) {
                return a;
            }
        }
        return null;
    }

    /** The caller's session: by access token when one is sent, else by user token. */
    private Session session(Req r) {
        String access = r.header("X-accessToken");
        String token = r.header("X-token");
        if (!access.isEmpty()) {
            Session s = byAccess.get(access);
            failIf(s == null, 1006, "token useless");
            failIf(s.accessExpires < System.currentTimeMillis(), 1005, "token expired");
            return s;
        }
        if (!token.isEmpty()) {
            Session s = sessions.get(token);
            failIf(s == null, 1006, "token useless");
            return s;
        }
        throw new Fail(1009, "not signed in");
    }

    private Account optionalAccount(Req r) {
        try {
            return session(r).account;
        } catch (Fail f) {
            return null;
        }
    }

    private String newId(String prefix) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private Session openSession(Account a, Req r) {
        Session s = new Session();
        s.account = a;
        s.token = newId("t");
        s.terminal = r.header("X-deviceId");
        sessions.put(s.token, s);
        renewAccess(s);
        JsonObject device = new JsonObject();
        device.addProperty("terminalId", s.terminal);
        device.addProperty("terminalName", r.header("X-deviceModel"));
        device.addProperty("mac", s.terminal);
        a.devices.put(s.terminal, device);
        return s;
    }

    private void renewAccess(Session s) {
        byAccess.remove(s.accessToken);
        s.accessToken = newId("a");
        s.accessExpires = System.currentTimeMillis() + num(config, "accessTokenMinutes") * 60_000L;
        byAccess.put(s.accessToken, s);
    }

    private void closeSession(Session s) {
        sessions.remove(s.token);
        byAccess.remove(s.accessToken);
    }

    private JsonObject sessionReply(Session s) {
        JsonObject reply = ok("userInfo", userInfo(s.account));
        reply.addProperty("token", s.token);
        reply.addProperty("accessToken", s.accessToken);
        return reply;
    }

    private JsonObject userInfo(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("userid", a.userid);
        u.addProperty("memberId", a.memberId);
        u.addProperty("username", a.account);
        u.addProperty("nickName", a.nickName);
        u.addProperty("phone", a.phone);
        u.addProperty("email", a.email);
        u.addProperty("sex", a.sex);
        u.addProperty("birthday", a.birthday);
        u.addProperty("isSmsVerified", a.phone.isEmpty() ? 0 : 1);
        u.addProperty("parentControlPin", a.pin);
        u.addProperty("parentControlUsed", a.parentControlUsed);
        u.addProperty("payPlan", a.payPlan);
        u.addProperty("adDuration", num(config, "adDuration"));
        String vip = "";
        boolean adFree = false;
        boolean timeShift = false;
        for (Order o : activeOrders(a)) {
            if ("base".equals(str(o.product, "productType")) && str(o.product, "grade").compareTo(vip) > 0) {
                vip = str(o.product, "grade");
            }
            adFree |= bool(o.product, "adFree");
            timeShift |= bool(o.product, "timeShift");
        }
        u.addProperty("vip", vip);
        u.addProperty("isAd", adFree ? "N" : "Y");
        u.addProperty("isTimeShift", timeShift ? "Y" : "N");
        return u;
    }

    private JsonObject login(Req r) {
        String type = r.s("loginType");
        Account a = findAccount(r.s("account"));
        failIf(a == null, 1001, "user not exists");
        if (type.isEmpty()) {
            failIf(r.s("password").isEmpty(), 1017, "empty password");
            failIf(a.password.isEmpty() || !a.password.equals(r.s("password")), 1002, "wrong password");
        } else if (!type.equals(a.registerType) || r.s("thirdPartyToken").isEmpty()) {
            throw new Fail(1015, "sign-in not verified");
        }
        String terminal = r.header("X-deviceId");
        if (!a.devices.isEmpty() && !a.devices.containsKey(terminal)) {
            boolean checked = false;
            for (String address : new String[]{a.account, a.phone, a.email}) {
                checked |= verified.remove(address.toLowerCase(), 3);
            }
            failIf(!checked, 1064, "new device: check a code first");
        }
        return sessionReply(openSession(a, r));
    }

    /** New access token for a session whose access token has run out, found by either token. */
    private JsonObject refreshToken(Req r) {
        Session s = byAccess.get(r.header("X-accessToken"));
        if (s == null) {
            s = sessions.get(r.header("X-token"));
        }
        failIf(s == null, 1006, "token useless");
        renewAccess(s);
        return sessionReply(s);
    }

    private JsonObject register(Req r) {
        String name = r.s("account");
        String type = r.s("registerType");
        failIf(name.isEmpty(), 1023, "empty user name");
        failIf(findAccount(name) != null, 1000, "user exists");
        if (type.isEmpty()) {
            failIf(r.s("password").isEmpty(), 1017, "empty password");
            Integer checked = verified.get(name.toLowerCase());
            failIf(checked == null || checked != 0, 1022, "code not checked");
            verified.remove(name.toLowerCase());
        } else if (!type.equals("facebook") && !type.equals("google")) {
            throw new Fail(1014, "unsupported sign-in");
        }
        Account a = newAccount(name);
        a.password = r.s("password");
        a.registerType = type;
        a.phone = r.s("phone");
        a.email = r.s("email");
        a.nickName = r.s("displayName");
        a.pin = String.format("%04d", random.nextInt(10_000));
        System.out.println("[portal] PIN for " + name + ": " + a.pin);
        return ok("userInfo", userInfo(a));
    }

    private JsonObject logout(Req r) {
        Session s = session(r);
        closeSession(s);
        s.account.devices.remove(s.terminal);
        return ok();
    }

    /** Sends a code (here: prints it; sentCode gives it to tests). Purpose 0 needs a free address, 1 and 3 a known one. */
    private JsonObject getCode(Req r) {
        String address = r.s("phoneOrEmail").toLowerCase();
        int purpose = r.i("purpose");
        failIf(address.isEmpty(), 1, "empty address");
        failIf(purpose == 0 && findAccount(address) != null, 1000, "address taken");
        failIf(purpose != 0 && findAccount(address) == null, 1001, "user not exists");
        long now = System.currentTimeMillis();
        Code last = codes.get(address);
        failIf(last != null && now - last.sent < num(config, "codeResendSeconds") * 1000L, 1038, "use the code already sent");
        Code code = new Code();
        code.code = String.format("%06d", random.nextInt(1_000_000));
        code.purpose = purpose;
        code.sent = now;
        codes.put(address, code);
        System.out.println("[portal] code for " + address + ": " + code.code);
        return ok();
    }

    private JsonObject checkCode(Req r) {
        String address = r.s("phoneOrEmail").toLowerCase();
        Code code = codes.get(address);
        failIf(code == null, 1036, "no code sent");
        if (System.currentTimeMillis() - code.sent > num(config, "codeMinutes") * 60_000L) {
            codes.remove(address);
            throw new Fail(1035, "code expired");
        }
        failIf(!code.code.equals(r.s("code")), 1021, "wrong code");
        codes.remove(address);
        verified.put(address, code.purpose);
        return ok();
    }

    private JsonObject updatePhoneOrEmail(Req r) {
        Account a = session(r).account;
        setAddress(a, r.s("phone"), true);
        setAddress(a, r.s("email"), false);
        return ok("userInfo", userInfo(a));
    }

    /** A new phone or e-mail must be free and checked with a code of purpose 0. */
    private void setAddress(Account a, String value, boolean phone) {
        if (value.isEmpty() || value.equalsIgnoreCase(phone ? a.phone : a.email)) {
            return;
        }
        Account owner = findAccount(value);
        failIf(owner != null && owner != a, phone ? 1011 : 1012, "address used");
        Integer checked = verified.get(value.toLowerCase());
        failIf(checked == null || checked != 0, 1022, "code not checked");
        verified.remove(value.toLowerCase());
        if (phone) {
            a.phone = value;
        } else {
            a.email = value;
        }
    }

    private JsonObject updatePassword(Req r) {
        Account a;
        if (r.s("verifyMode").equals("oldPasswordVerify")) {
            a = session(r).account;
            failIf(findAccount(r.s("account")) != a, 1001, "not this user");
            failIf(!a.password.equals(r.s("oldPassword")), 1002, "wrong password");
        } else {
            a = findAccount(r.s("account"));
            failIf(a == null, 1001, "user not exists");
            Integer checked = verified.get(r.s("account").toLowerCase());
            failIf(checked == null || checked != 1, 1022, "code not checked");
            verified.remove(r.s("account").toLowerCase());
        }
        failIf(r.s("newPassword").isEmpty(), 1017, "empty password");
        a.password = r.s("newPassword");
        return ok();
    }

    private JsonObject updateProfile(Req r) {
        Account a = session(r).account;
        String pin = r.s("pin");
        failIf(!pin.isEmpty() && !pin.matches("\\d{4}"), 1019, "PIN is four digits");
        for (String[] field : new String[][]{{"phone", a.phone}, {"email", a.email}}) {
            Account owner = findAccount(r.s(field[0]));
            failIf(owner != null && owner != a, field[0].equals("phone") ? 1011 : 1012, "address used");
        }
        if (!r.s("phone").isEmpty()) {
            a.phone = r.s("phone");
        }
        if (!r.s("email").isEmpty()) {
            a.email = r.s("email");
        }
        if (r.i("sex") == 1 || r.i("sex") == 2) {
            a.sex = String.valueOf(r.i("sex"));
        }
        if (!r.s("birthday").isEmpty()) {
            a.birthday = r.s("birthday");
        }
        if (!r.s("nickName").isEmpty()) {
            a.nickName = r.s("nickName");
        }
        if (!pin.isEmpty()) {
            a.pin = pin;
        }
        if (r.s("parentControlUsed").matches("[01]")) {
            a.parentControlUsed = r.s("parentControlUsed");
        }
        return ok("userInfo", userInfo(a));
    }

    /** Sends the PIN to the account's phone (here: prints it). */
    private JsonObject getPin(Req r) {
        Account a = session(r).account;
        failIf(!"1".equals(a.parentControlUsed), 1026, "parental lock is off");
        failIf(a.phone.isEmpty(), 1024, "no phone");
        System.out.println("[portal] PIN for " + a.phone + ": " + a.pin);
        return ok();
    }

    private JsonObject removeDevice(Req r) {
        Session s = session(r);
        String terminal = r.s("terminalId");
        failIf(!s.account.devices.containsKey(terminal), 1045, "no such device");
        failIf(terminal.equals(s.terminal), 1067, "this device cannot be removed");
        s.account.devices.remove(terminal);
        for (Session other : new ArrayList<>(sessions.values())) {
            if (other.account == s.account && terminal.equals(other.terminal)) {
                closeSession(other);
            }
        }
        return ok();
    }

    /** The signed-in account's messages already sent (createTime reached), newest first. */
    private List<JsonObject> delivered(Req r) {
        session(r);
        long now = System.currentTimeMillis();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement m : arr(data, "messages")) {
            if (Long.parseLong(str(m.getAsJsonObject(), "createTime")) <= now) {
                out.add(strip(m.getAsJsonObject()));
            }
        }
        out.sort((a, b) -> Long.compare(Long.parseLong(str(b, "createTime")), Long.parseLong(str(a, "createTime"))));
        return out;
    }

    private JsonObject unreadCount(Req r) {
        Account a = session(r).account;
        long unread = delivered(r).stream().filter(m -> !a.readMessages.contains(str(m, "id"))).count();
        return ok("count", new JsonPrimitive(String.valueOf(unread)));
    }

    private JsonObject markRead(Req r) {
        String id = r.s("messageId");
        failIf(delivered(r).stream().noneMatch(m -> str(m, "id").equals(id)), 1045, "no such message");
        session(r).account.readMessages.add(id);
        return ok();
    }

    // ---- Menus, categories, contents ----

    private JsonObject menus(Req r) {
        int menuId = r.i("menuId");
        JsonArray source = menuId == 0 ? arr(data, "menus") : arr(menu(menuId), "childMenus");
        JsonArray out = new JsonArray();
        for (JsonElement e : source) {
            JsonObject m = menuReply(e.getAsJsonObject(), r.s("languageCode"));
            JsonArray children = new JsonArray();
            if (r.s("withChildren").equals("true")) {
                for (JsonElement child : arr(e.getAsJsonObject(), "childMenus")) {
                    children.add(menuReply(child.getAsJsonObject(), r.s("languageCode")));
                }
            }
            m.add("childMenus", children);
            out.add(m);
        }
        return ok("menus", out);
    }

    private JsonObject menuReply(JsonObject m, String language) {
        JsonObject out = strip(m);
        out.remove("recommend");
        out.remove("childMenus");
        JsonObject names = m.getAsJsonObject("i18n");
        if (names != null && names.has(language)) {
            out.add("menuName", names.get(language));
        }
        return out;
    }

    private JsonObject menu(int menuId) {
        JsonObject found = findMenu(arr(data, "menus"), menuId);
        failIf(found == null, 1, "no such menu");
        return found;
    }

    private static JsonObject findMenu(JsonArray menus, int menuId) {
        for (JsonElement e : menus) {
            JsonObject m = e.getAsJsonObject();
            JsonObject found = num(m, "menuId") == menuId ? m : findMenu(arr(m, "childMenus"), menuId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JsonObject menuRecommends(Req r) {
        JsonObject m = strip(menu(r.i("menuId")));
        m.remove("childMenus");
        Account a = optionalAccount(r);
        for (JsonElement row : arr(m, "recommend")) {
            for (JsonElement item : arr(row.getAsJsonObject(), "rContent")) {
                JsonObject i = item.getAsJsonObject();
                JsonObject c = "vod".equals(str(i, "type")) ? findContent(str(i, "url")) : null;
                i.addProperty("isLock", c != null && !entitled(a, c, str(c, "contentId")));
            }
        }
        JsonArray out = new JsonArray();
        out.add(m);
        return ok("menus", out);
    }

    private JsonObject categories(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(data, "categories")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "type").equals(r.s("type")) && str(c, "parentId").equals(r.s("categoryId"))) {
                out.add(strip(c));
            }
        }
        return ok("categorys", out);
    }

    private JsonObject findContent(String id) {
        for (JsonElement e : arr(data, "contents")) {
            JsonObject c = e.getAsJsonObject();
            if (!id.isEmpty() && (id.equals(str(c, "contentId")) || id.equals(str(c, "guid")))) {
                return c;
            }
        }
        return null;
    }

    private JsonObject content(String id) {
        JsonObject c = findContent(id);
        failIf(c == null, 1, "no such content");
        return c;
    }

    /** A content in lists: no episodes or media, with the account's lock and last play. */
    private JsonObject brief(JsonObject c, Account a) {
        JsonObject out = strip(c);
        for (String key : new String[]{"episodes", "trailers", "screenShot", "tracks", "captions"}) {
            out.remove(key);
        }
        addUserState(out, c, a);
        return out;
    }

    private JsonObject contentDetail(JsonObject c, Account a) {
        JsonObject out = strip(c);
        boolean entitled = entitled(a, c, str(c, "contentId"));
        JsonArray episodes = new JsonArray();
        for (JsonElement e : arr(c, "episodes")) {
            JsonObject episode = strip(e.getAsJsonObject());
            episode.addProperty("isLock", !entitled && !bool(e.getAsJsonObject(), "free"));
            episodes.add(episode);
        }
        out.add("episodes", episodes);
        JsonArray trailers = new JsonArray();
        for (JsonElement t : arr(c, "trailers")) {
            trailers.add(strip(t.getAsJsonObject()));
        }
        out.add("trailers", trailers);
        out.addProperty("productId", arr(c, "productIds").size() > 0 ? arr(c, "productIds").get(0).getAsString() : "");
        out.addProperty("isPreview", !entitled);
        // Downloading a downloadable title takes the account's offline-download right.
        out.addProperty("offlineDownloadAuth", a != null && "Y".equals(str(c, "isDownload"))
                && "1".equals(str(offlineAuth(a), "status")) ? "Y" : "N");
        addUserState(out, c, a);
        return out;
    }

    private void addUserState(JsonObject out, JsonObject c, Account a) {
        String id = str(c, "contentId");
        out.addProperty("isLock", !entitled(a, c, id));
        out.addProperty("isFavorites", a != null && a.favorites.getOrDefault("vod", new LinkedHashSet<>()).contains(id));
        JsonObject last = a == null ? null : a.history.getOrDefault("vod", new LinkedHashMap<>()).get(id);
        out.addProperty("playProgress", last == null ? "" : str(last, "playProgress"));
        out.addProperty("playSort", last == null ? "" : str(last, "playSort"));
        float sum = Float.parseFloat(str(c, "rate").isEmpty() ? "0" : str(c, "rate"));
        int votes = 1;
        for (Account other : accounts.values()) {
            Float rating = other.ratings.get(id);
            if (rating != null) {
                sum += rating;
                votes++;
            }
        }
        out.addProperty("rate", String.format(java.util.Locale.ROOT, "%.1f", sum / votes));
    }

    private JsonObject similar(Req r) {
        JsonObject c = content(r.s("contentId"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(data, "contents")) {
            JsonObject other = e.getAsJsonObject();
            if (other != c && shares(arr(c, "categoryIds"), arr(other, "categoryIds"), 1)) {
                found.add(brief(other, optionalAccount(r)));
            }
        }
        return page(found, r.i("pageIndex"), r.i("pageSize"));
    }

    /** Contents in any of the categories (all when none given) carrying every label. */
    private JsonObject filterContents(Req r) {
        List<JsonObject> found = new ArrayList<>();
        JsonArray categories = csv(r.s("categoryId"));
        JsonArray labels = csv(r.s("labelIds"));
        for (JsonElement e : arr(data, "contents")) {
            JsonObject c = e.getAsJsonObject();
            if ((categories.size() == 0 || shares(categories, arr(c, "categoryIds"), 1))
                    && shares(labels, arr(c, "labels"), labels.size())) {
                found.add(brief(c, optionalAccount(r)));
            }
        }
        return page(found, r.i("pageIndex"), r.i("pageSize"));
    }

    /** Contents whose name, actors or director hold the keyword, ignoring case. */
    private JsonObject search(Req r) {
        String keyword = r.s("keyword").toLowerCase();
        failIf(keyword.isEmpty(), 1, "keyword is empty");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(data, "contents")) {
            JsonObject c = e.getAsJsonObject();
            if ((str(c, "name") + "\n" + str(c, "actor") + "\n" + str(c, "director")).toLowerCase().contains(keyword)) {
                found.add(brief(c, optionalAccount(r)));
            }
        }
        return page(found, r.i("pageIndex"), r.i("pageSize"));
    }

    private JsonObject rate(Req r) {
        Account a = session(r).account;
        JsonObject c = content(r.s("contentId"));
        float rating;
        try {
            rating = Float.parseFloat(r.s("rating"));
        } catch (NumberFormatException e) {
            throw new Fail(1, "rating is a number");
        }
        failIf(rating < 0 || rating > 5, 1, "rating is 0 to 5");
        a.ratings.put(str(c, "contentId"), rating);
        return ok();
    }

    // ---- Live ----

    private JsonObject channel(String channelId) {
        for (JsonElement e : arr(data, "channels")) {
            if (str(e.getAsJsonObject(), "channelId").equals(channelId)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(1, "no such channel");
    }

    private JsonObject channelBySchedule(String scheduleId) {
        for (JsonElement e : arr(data, "channels")) {
            if (str(e.getAsJsonObject(), "scheduleId").equals(scheduleId)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(1, "no such channel");
    }

    private JsonObject channels(Req r) {
        Account a = optionalAccount(r);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(data, "channels")) {
            JsonObject ch = e.getAsJsonObject();
            if (r.s("categoryId").isEmpty() || shares(csv(r.s("categoryId")), arr(ch, "categoryIds"), 1)) {
                found.add(channelInfo(ch, a));
            }
        }
        JsonObject reply = page(found, r.i("pageIndex"), r.i("pageSize"));
        reply.add("channels", reply.remove("contents"));
        return reply;
    }

    private JsonObject channelInfo(JsonObject ch, Account a) {
        JsonObject out = strip(ch);
        out.addProperty("isLock", !entitled(a, ch, str(ch, "scheduleId")));
        out.addProperty("isFavorites", a != null
                && a.favorites.getOrDefault("live", new LinkedHashSet<>()).contains(str(ch, "scheduleId")));
        out.add("todayProgram", schedules(ch, 0));
        return out;
    }

    /** Programmes of day (0 today): times from the channel's daily plan; catch-up for ended ones in the time-shift window. */
    private JsonArray schedules(JsonObject ch, int day) {
        LocalDate date = LocalDate.now(ZONE).plusDays(day);
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(ch, "schedules")) {
            JsonObject plan = e.getAsJsonObject();
            long[] span = span(date, plan);
            JsonObject s = strip(plan);
            s.addProperty("scheduleId", str(ch, "channelId") + "_" + date.format(DateTimeFormatter.BASIC_ISO_DATE)
                    + "_" + str(plan, "startTime").replace(":", ""));
            s.addProperty("date", date.toString());
            s.addProperty("hasAd", bool(plan, "hasAd"));
            boolean catchUp = "yes".equals(str(ch, "isTimeShift")) && span[1] <= now
                    && now - span[1] <= num(ch, "timeShift") * 3_600_000L;
            s.addProperty("isCatchUp", catchUp ? "1" : "0");
            out.add(s);
        }
        return out;
    }

    private static long[] span(LocalDate date, JsonObject plan) {
        long start = date.atTime(LocalTime.parse(str(plan, "startTime"))).atZone(ZONE).toInstant().toEpochMilli();
        String end = str(plan, "endTime");
        long stop = end.equals("24:00") ? date.plusDays(1).atStartOfDay(ZONE).toInstant().toEpochMilli()
                : date.atTime(LocalTime.parse(end)).atZone(ZONE).toInstant().toEpochMilli();
        return new long[]{start, stop};
    }

    // ---- Playing ----

    private JsonObject playAuth(Req r) {
        Session s = session(r);
        String id = r.s("contentId");
        String mode = r.s("mode");
        JsonObject entitlement;
        JsonObject media;
        String topId;
        JsonArray urls;
        if (r.s("contentType").equals("live") && mode.equals("catchup")) {
            String[] parts = id.split("_");
            failIf(parts.length != 3, 1, "no such programme");
            JsonObject ch = channel(parts[0]);
            LocalDate date = LocalDate.parse(parts[1], DateTimeFormatter.BASIC_ISO_DATE);
            int day = (int) ChronoUnit.DAYS.between(LocalDate.now(ZONE), date);
            JsonObject programme = null;
            for (JsonElement e : schedules(ch, day)) {
                if (str(e.getAsJsonObject(), "scheduleId").equals(id)) {
                    programme = e.getAsJsonObject();
                }
            }
            failIf(programme == null || !"1".equals(str(programme, "isCatchUp")), 1, "no catch-up of this programme");
            long[] span = span(date, programme);
            JsonObject url = arr(ch, "playUrls").get(0).getAsJsonObject().deepCopy();
            url.remove("timeShiftUrl");
            url.addProperty("playUrl", str(ch, "catchupUrl").replace("{start}", String.valueOf(span[0] / 1000))
                    .replace("{end}", String.valueOf(span[1] / 1000)));
            urls = new JsonArray();
            urls.add(url);
            entitlement = media = ch;
            topId = str(ch, "scheduleId");
        } else if (r.s("contentType").equals("live")) {
            entitlement = media = channelBySchedule(id);
            topId = id;
            urls = arr(media, "playUrls");
        } else {
            entitlement = null;
            media = null;
            topId = id;
            for (JsonElement e : arr(data, "contents")) {
                JsonObject c = e.getAsJsonObject();
                if (id.equals(str(c, "contentId"))) {
                    entitlement = media = c;
                }
                for (JsonElement part : arr(c, "episodes")) {
                    if (id.equals(str(part.getAsJsonObject(), "contentId"))) {
                        media = part.getAsJsonObject();
                        entitlement = bool(media, "free") ? media : c;
                        topId = str(c, "contentId");
                    }
                }
                for (JsonElement part : arr(c, "trailers")) {
                    if (id.equals(str(part.getAsJsonObject(), "assetId"))) {
                        entitlement = media = part.getAsJsonObject();
                    }
                }
            }
            failIf(media == null, 1, "no such content");
            urls = arr(media, "playUrls");
            if (urls.size() == 0 && arr(media, "episodes").size() > 0) {
                urls = arr(arr(media, "episodes").get(0).getAsJsonObject(), "playUrls");
            }
        }
        boolean preview = mode.equals("preview") && !r.s("contentType").equals("live");
        failIf(!preview && !entitled(s.account, entitlement, topId), 2000, "not purchased");
        // "areas" limits where a title plays: the country of the device's language, as mn_MN gives MN.
        JsonArray areas = arr(media, "areas");
        failIf(areas.size() > 0 && !areas.contains(new JsonPrimitive(r.header("X-languageCode").replaceAll(".*_", ""))),
                1051, "not available in this area");
        Account a = s.account;
        long now = System.currentTimeMillis();
        if (a.playingTerminal != null && !a.playingTerminal.equals(s.terminal)
                && now - a.playingSince < num(config, "playSlotSeconds") * 1000L) {
            throw new Fail(1054, "playing on another device");
        }
        a.playingTerminal = s.terminal;
        a.playingSince = now;
        String playCode = newId("p");
        plays.put(playCode, a.userid);
        // Each address carries signCode, the cookie that opens its segments and AES keys for this play;
        // a relative address is served by this server.
        JsonArray signed = new JsonArray();
        for (JsonElement u : urls) {
            JsonObject url = u.getAsJsonObject().deepCopy();
            url.addProperty("signCode", "playCode=" + playCode);
            for (String key : new String[]{"playUrl", "timeShiftUrl"}) {
                if (str(url, key).startsWith("/")) {
                    url.addProperty(key, "http://" + r.header("Host") + str(url, key));
                }
            }
            signed.add(url);
        }
        JsonObject reply = ok("playUrlList", signed);
        reply.addProperty("playCode", playCode);
        reply.addProperty("drmCode", str(media, "drmCode"));
        if ("drm".equals(str(media, "drmCode"))) {
            reply.addProperty("drmAuthUrl", str(media, "drmAuthUrl"));
            reply.addProperty("drmToken", "?token=" + newId("d"));
        }
        return reply;
    }

    private JsonObject playRecord(Req r) {
        Session s = session(r);
        failIf(!s.account.userid.equals(plays.get(r.s("playCode"))), 1, "no such play");
        try {
            long total = Math.max(0, (long) Double.parseDouble(r.s("playSeconds").isEmpty() ? "0" : r.s("playSeconds")));
            long before = playSeconds.getOrDefault(r.s("playCode"), 0L);
            if (total > before) {
                playSeconds.put(r.s("playCode"), total);
                s.account.playedSeconds += total - before;
            }
        } catch (NumberFormatException e) {
            throw new Fail(1, "playSeconds is a number");
        }
        if (r.s("releaseFlag").equals("1")) {
            plays.remove(r.s("playCode"));
            if (s.terminal.equals(s.account.playingTerminal)) {
                s.account.playingTerminal = null;
            }
        }
        return ok();
    }

    /** 1063 once another device holds this account's play slot. */
    private JsonObject heartBeat(Req r) {
        Session s = session(r);
        Account a = s.account;
        long now = System.currentTimeMillis();
        if (a.playingTerminal != null && !a.playingTerminal.equals(s.terminal)
                && now - a.playingSince < num(config, "playSlotSeconds") * 1000L) {
            throw new Fail(1063, "another device is playing");
        }
        if (s.terminal.equals(a.playingTerminal)) {
            a.playingSince = now;
        }
        return ok();
    }

    // ---- Products and orders ----

    private JsonObject product(String productId) {
        for (JsonElement e : arr(data, "products")) {
            if (str(e.getAsJsonObject(), "productId").equals(productId)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(2003, "no such product");
    }

    private static long expires(Order o) {
        if ("Y".equals(str(o.product, "isPermanent"))) {
            return Long.MAX_VALUE;
        }
        return o.paidAt + num(o.product, "days") * 86_400_000L + num(o.product, "hours") * 3_600_000L;
    }

    private List<Order> activeOrders(Account a) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (a != null && o.paid && o.userid.equals(a.userid) && expires(o) > System.currentTimeMillis()) {
                out.add(o);
            }
        }
        return out;
    }

    /** Free when the item names no product; else a paid, running order of one of them (a rental for this content). */
    private boolean entitled(Account a, JsonObject item, String contentId) {
        JsonArray products = arr(item, "productIds");
        if (products.size() == 0) {
            return true;
        }
        for (Order o : activeOrders(a)) {
            if (products.contains(new JsonPrimitive(str(o.product, "productId")))
                    && (!"consume".equals(str(o.product, "productType")) || contentId.equals(o.contentId))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject productReply(JsonObject p, Account a) {
        JsonObject out = strip(p);
        boolean held = false;
        for (Order o : activeOrders(a)) {
            held |= o.product == p && !"consume".equals(str(p, "productType"));
        }
        out.addProperty("isBuy", held ? "Y" : "N");
        return out;
    }

    /** The products that sell a content or channel, or that give time-shift or offline downloads. */
    private JsonObject contentProducts(Req r) {
        Account a = optionalAccount(r);
        String type = r.s("contentType");
        JsonArray out = new JsonArray();
        if (type.equals("timeshift") || type.equals("offlineDownload")) {
            for (JsonElement e : arr(data, "products")) {
                if (bool(e.getAsJsonObject(), type.equals("timeshift") ? "timeShift" : "offlineDownload")) {
                    out.add(productReply(e.getAsJsonObject(), a));
                }
            }
        } else {
            for (JsonElement id : arr(item(type, r.s("contentId")), "productIds")) {
                out.add(productReply(product(id.getAsString()), a));
            }
        }
        return ok("products", out);
    }

    private JsonObject item(String contentType, String id) {
        return contentType.equals("vod") ? content(id) : channelBySchedule(id);
    }

    private JsonObject purchase(Req r) {
        Session s = session(r);
        JsonObject p = product(r.s("productId"));
        boolean gateway = false;
        for (JsonElement g : arr(p, "payGateways")) {
            gateway |= str(g.getAsJsonObject(), "gatewayCode").equals(r.s("payGatewayCode"));
        }
        failIf(!gateway, 2006, "pay gateway not offered");
        boolean consume = "consume".equals(str(p, "productType"));
        if (consume) {
            failIf(!arr(item(r.s("contentType"), r.s("contentId")), "productIds").contains(new JsonPrimitive(str(p, "productId"))), 2001, "product does not sell this content");
        }
        for (Order o : activeOrders(s.account)) {
            failIf(o.product == p && (!consume || o.contentId.equals(r.s("contentId"))), 2014, "already held");
        }
        Order o = new Order();
        o.orderId = "o" + (nextOrder++);
        o.userid = s.account.userid;
        o.product = p;
        o.contentId = r.s("contentId");
        o.contentType = r.s("contentType");
        o.gateway = r.s("payGatewayCode");
        o.created = System.currentTimeMillis();
        orders.put(o.orderId, o);
        JsonObject reply = ok("orderId", new JsonPrimitive(o.orderId));
        reply.addProperty("payUrl", "http://" + r.header("Host") + "/pay/" + o.orderId);
        return reply;
    }

    private Order ownOrder(Account a, String orderId) {
        Order o = orders.get(orderId);
        return o != null && o.userid.equals(a.userid) ? o : null;
    }

    private JsonObject payResult(Req r) {
        Order o = ownOrder(session(r).account, r.s("orderId"));
        failIf(o == null, 2009, "no such order");
        return o.paid ? ok() : fail(2020, "waiting for payment");
    }

    /** A store purchase reported by the app. The store cannot be asked here, so the order stays unpaid; its purchase token and store order id are bound to the account (googlePayCheck is sent either). */
    private JsonObject phonePayCallback(Req r) {
        Account a = session(r).account;
        Order order = null;
        for (String key : new String[]{"first", "second", "third"}) {
            Order o = ownOrder(a, r.s(key));
            order = o != null ? o : order;
            try {
                JsonObject purchase = JsonParser.parseString(r.s(key)).getAsJsonObject();
                for (String id : new String[]{"purchaseToken", "orderId"}) {
                    if (purchase.has(id)) {
                        storeTokens.put(str(purchase, id), a.memberId);
                    }
                }
            } catch (RuntimeException notJson) {
                // only the purchase's JSON carries a token and the store's order id
            }
        }
        failIf(order == null, 2009, "no such order");
        return order.paid ? ok() : fail(2002, "the store payment could not be confirmed; the order stays unpaid");
    }

    private JsonObject googlePayCheck(Req r) {
        session(r);
        String member = "";
        for (JsonElement token : csv(r.s("purchaseTokens"))) {
            member = member.isEmpty() ? storeTokens.getOrDefault(token.getAsString(), "") : member;
        }
        return ok("memberId", new JsonPrimitive(member));
    }

    private JsonObject orderList(Req r) {
        Account a = session(r).account;
        JsonArray types = csv(r.s("purchaseTypes"));
        JsonArray out = new JsonArray();
        for (Order o : orders.values()) {
            if (!o.paid || !o.userid.equals(a.userid) || !types.contains(new JsonPrimitive(str(o.product, "purchaseType")))) {
                continue;
            }
            JsonObject order = pick(o.product, "productName", "price", "currency", "isPermanent", "poster");
            order.addProperty("orderId", o.orderId);
            order.addProperty("icon", str(o.product, "poster"));
            order.addProperty("fee", "offline-pay".equals(o.gateway) ? 0 : num(o.product, "price"));
            order.addProperty("effectiveTime", String.valueOf(o.paidAt));
            order.addProperty("expiredTime", String.valueOf(expires(o) == Long.MAX_VALUE ? 0 : expires(o)));
            JsonObject c = o.contentType.equals("live") ? null : findContent(o.contentId);
            if (c != null) {
                order.add("contentInfo", pick(c, "contentId", "title", "poster", "type"));
            }
            out.add(order);
        }
        return ok("orders", out);
    }

    private JsonObject effectiveProducts(Req r) {
        Account a = session(r).account;
        JsonArray out = new JsonArray();
        for (Order o : activeOrders(a)) {
            if (str(o.product, "productType").equals(r.s("productType"))) {
                JsonObject p = productReply(o.product, a);
                p.addProperty("expiredTime", String.valueOf(expires(o) == Long.MAX_VALUE ? 0 : expires(o)));
                p.addProperty("paymentMethod", o.gateway);
                out.add(p);
            }
        }
        return ok("products", out);
    }

    private JsonObject products(Req r) {
        Account a = optionalAccount(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(data, "products")) {
            if ("base".equals(str(e.getAsJsonObject(), "productType"))) {
                out.add(productReply(e.getAsJsonObject(), a));
            }
        }
        JsonObject reply = ok("products", out);
        reply.addProperty("isMongolia", r.header("X-languageCode").startsWith("mn"));
        return reply;
    }

    /** What a postpaid account owes: its unpaid orders. */
    private JsonObject bill(Req r) {
        Account a = session(r).account;
        double amount = 0;
        for (Order o : orders.values()) {
            if (!o.paid && o.userid.equals(a.userid) && "postpaid".equals(a.payPlan)) {
                amount += num(o.product, "price");
            }
        }
        JsonObject bill = new JsonObject();
        bill.addProperty("paymentAmount", amount);
        bill.addProperty("payUrl", "http://" + r.header("Host") + "/pay/bill-" + a.userid);
        return ok("bill", bill);
    }

    private JsonObject redeem(Req r, boolean checkOnly) {
        Account a = session(r).account;
        JsonObject code = null;
        for (JsonElement e : arr(data, "redeemCodes")) {
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(r.s("redeemCode"))) {
                code = e.getAsJsonObject();
            }
        }
        failIf(code == null, 1069, "unknown code");
        failIf(usedRedeemCodes.contains(str(code, "code")), 6009, "code already used");
        if (checkOnly) {
            return ok("billingType", code.get("billingType"));
        }
        JsonArray choices = arr(code, "contentIds");
        String contentId = r.s("contentId");
        if (choices.size() > 0 && contentId.isEmpty()) {
            JsonArray contents = new JsonArray();
            for (JsonElement id : choices) {
                contents.add(brief(content(id.getAsString()), a));
            }
            return ok("contents", contents);
        }
        failIf(choices.size() > 0 && !choices.contains(new JsonPrimitive(contentId)), 1, "content not offered by this code");
        usedRedeemCodes.add(str(code, "code"));
        Order o = new Order();
        o.orderId = "o" + (nextOrder++);
        o.userid = a.userid;
        o.product = product(str(code, "productId"));
        o.contentId = contentId;
        o.contentType = "vod";
        o.gateway = "offline-pay";
        o.created = o.paidAt = System.currentTimeMillis();
        o.paid = true;
        orders.put(o.orderId, o);
        return ok();
    }

    /** The media file that a data play URL names under /media/ on this server: bytes made from its path (a playlist: live, still empty). */
    private byte[] media(String path) {
        String named = GSON.toJson(data);
        if (!named.contains("\"" + path + "\"") && !named.contains("\"" + path + "?")) {
            return new byte[0];
        }
        if (path.endsWith(".m3u8")) {
            // A live playlist before its first segment: a player waits for it to grow.
            return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n".getBytes(StandardCharsets.UTF_8);
        }
        // The body is 64 KiB of the path's bytes repeated with a rising offset, not an MP4
        // container, so a player cannot decode it. Range headers are never read, so every request
        // gets the whole body with status 200.
        byte[] out = new byte[64 * 1024];
        byte[] seed = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (seed[i % seed.length] + i / seed.length);
        }
        return out;
    }

    /** The image that a data URL names under /img/ on this server: one colour made from its path. */
    private byte[] image(String path) {
        if (!GSON.toJson(data).contains("\"" + path + "\"")) {
            return new byte[0];
        }
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(32, 18, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 18; y++) {
                picture.setRGB(x, y, path.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    private String payPage(String orderId) {
        return "<html><head><title>Payment</title></head><body><p>This stand-in of the media-portal backend takes no"
                + " payment. Order " + orderId.replaceAll("[^A-Za-z0-9-]", "") + " stays unpaid.</p></body></html>";
    }

    // ---- Favourites and play history ----

    private JsonObject favorites(Req r) {
        Account a = session(r).account;
        String type = r.s("type");
        List<JsonObject> found = new ArrayList<>();
        for (String id : a.favorites.getOrDefault(type, new LinkedHashSet<>())) {
            if (type.equals("live")) {
                JsonObject ch = channelBySchedule(id);
                JsonObject item = pick(ch, "channelId", "channelName", "scheduleId", "logo");
                item.addProperty("contentId", id);
                item.addProperty("type", "live");
                item.add("todayProgram", schedules(ch, 0));
                found.add(item);
            } else {
                found.add(brief(content(id), a));
            }
        }
        return page(found, r.i("page"), r.i("pageSize"));
    }

    private JsonObject favoriteAction(Req r) {
        Account a = session(r).account;
        String type = r.s("type");
        List<String> ids = new ArrayList<>();
        for (JsonElement id : csv(r.s("ids"))) {
            ids.add(type.equals("live") ? str(channelBySchedule(id.getAsString()), "scheduleId")
                    : str(content(id.getAsString()), "contentId"));
        }
        failIf(ids.isEmpty(), 1, "no ids");
        LinkedHashSet<String> set = a.favorites.computeIfAbsent(type, k -> new LinkedHashSet<>());
        if (r.i("action") == 1) {
            set.addAll(ids);
        } else {
            ids.forEach(set::remove);
        }
        return ok();
    }

    private JsonObject historyAdd(Req r) {
        Account a = session(r).account;
        JsonObject c = content(r.s("contentId"));
        String id = str(c, "contentId");
        LinkedHashMap<String, JsonObject> list = a.history.computeIfAbsent(r.s("type"), k -> new LinkedHashMap<>());
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"episodeContentId", "name", "playSort", "playProgress"}) {
            entry.addProperty(key, r.s(key));
        }
        list.remove(id);
        list.put(id, entry);
        return ok();
    }

    private JsonObject history(Req r) {
        Account a = session(r).account;
        List<JsonObject> found = new ArrayList<>();
        List<String> ids = new ArrayList<>(a.history.getOrDefault(r.s("type"), new LinkedHashMap<>()).keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            JsonObject item = brief(content(ids.get(i)), a);
            item.addProperty("assetId", ids.get(i));
            found.add(item);
        }
        return page(found, r.i("page"), r.i("pageSize"));
    }

    private JsonObject historyDelete(Req r, boolean all) {
        Account a = session(r).account;
        LinkedHashMap<String, JsonObject> list = a.history.computeIfAbsent(r.s("type"), k -> new LinkedHashMap<>());
        if (all) {
            list.clear();
            return ok();
        }
        JsonArray ids = csv(r.s("assetIds"));
        for (JsonElement id : ids) {
            failIf(!list.containsKey(id.getAsString()), 1, "not in the history: " + id.getAsString());
        }
        ids.forEach(id -> list.remove(id.getAsString()));
        return ok();
    }

    // ---- Ads ----

    /** The next ad of the adsense for this device, its JSON encrypted for the app's key pair. */
    private JsonObject ad(Req r) {
        List<JsonObject> placed = new ArrayList<>();
        for (JsonElement e : arr(data, "ads")) {
            if (str(e.getAsJsonObject(), "adsense").equals(r.s("adsense"))) {
                placed.add(e.getAsJsonObject());
            }
        }
        if (placed.isEmpty()) {
            return fail(0, "no ad placed");
        }
        String mac = r.header("X-mac");
        int turn = adTurns.merge(mac + "/" + r.s("adsense"), 1, Integer::sum) - 1;
        JsonObject ad = pick(placed.get(turn % placed.size()), "adId", "scheduleId", "materials").deepCopy();
        for (JsonElement m : arr(ad, "materials")) {
            if (str(m.getAsJsonObject(), "url").startsWith("/")) {
                m.getAsJsonObject().addProperty("url", "http://" + r.header("Host") + str(m.getAsJsonObject(), "url"));
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(mac.getBytes(StandardCharsets.UTF_8));
            ad.addProperty("sign", String.format("%064x", new java.math.BigInteger(1, digest)).substring(0, 32));
            // The public half of the app's ad key pair.
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(JNICryptoAPI.sRPubKey)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] plain = Base64.getEncoder().encode(GSON.toJson(ad).getBytes(StandardCharsets.UTF_8));
            int block = publicKey.getModulus().bitLength() / 8 - 11;
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            for (int i = 0; i < plain.length; i += block) {
                encrypted.write(cipher.doFinal(plain, i, Math.min(block, plain.length - i)));
            }
            JsonObject reply = ok();
            reply.addProperty("body", Base64.getEncoder().encodeToString(encrypted.toByteArray()));
            return reply;
        } catch (Exception e) {
            return fail(3000, "ad encryption failed: " + e);
        }
    }

    /** Ad results reported by each device, in the order they came. */
    final List<JsonObject> adReports = new ArrayList<>();

    /** Hook for tests: the ad results reported so far. */
    public synchronized List<JsonObject> adReports() {
        return new ArrayList<>(adReports);
    }

    private JsonObject adReport(Req r) {
        boolean known = false;
        for (JsonElement e : arr(data, "ads")) {
            known |= str(e.getAsJsonObject(), "adId").equals(r.s("adId"));
        }
        failIf(!known, 1045, "no such ad");
        JsonObject report = new JsonObject();
        for (String key : new String[] {"adId", "materialId", "scheduleId", "position", "status", "assetId", "sort", "type", "name"}) {
            report.addProperty(key, r.s(key));
        }
        report.addProperty("mac", r.header("X-mac"));
        adReports.add(report);
        return ok();
    }

    // ---- REST API of AuthApi / MeApi: the user is the X-token header ----

    private JsonObject rest(String call, Req r) {
        Session s = sessions.get(r.header("X-token"));
        failIf(s == null, r.header("X-token").isEmpty() ? 1009 : 1006, "not signed in");
        Account a = s.account;
        switch (call) {
            case "offline/auth": return offlineAuth(a);
            case "offline/downloadRecord":
                failIf(!"1".equals(str(offlineAuth(a), "status")), 2000, "no offline-download right");
                JsonObject record = pick(r.params, "type", "contentName", "playSort");
                record.addProperty("playProgress", "0");
                a.downloads.put(r.s("assetId"), record);
                return restOk();
            case "offline/deleteRecord":
            case "offline/playRecord":
                JsonObject known = a.downloads.get(r.s("assetId"));
                failIf(known == null, 1, "not downloaded");
                if (call.equals("offline/deleteRecord")) {
                    a.downloads.remove(r.s("assetId"));
                } else {
                    known.addProperty("playProgress", r.s("playProgress"));
                }
                return restOk();
            case "me/tvodList": return rentals(a, r.s("contentId"));
            default: return null;
        }
    }

    private JsonObject restOk() {
        JsonObject reply = ok();
        reply.addProperty("status", "");
        reply.addProperty("expiredTime", "");
        return reply;
    }

    /**
     * status "1" while a product with offline downloads runs, "2" after it ran out, "3" once it has been out
     * longer than the config's offlineKeepDays (the downloads must go), "0" never held.
     */
    private JsonObject offlineAuth(Account a) {
        String status = "0";
        long expiry = 0;
        long now = System.currentTimeMillis();
        for (Order o : orders.values()) {
            if (o.paid && o.userid.equals(a.userid) && bool(o.product, "offlineDownload")) {
                expiry = Math.max(expiry, expires(o));
                status = expiry > now ? "1" : expiry + num(config, "offlineKeepDays") * 86_400_000L > now ? "2" : "3";
            }
        }
        JsonObject reply = ok();
        reply.addProperty("status", status);
        reply.addProperty("expiredTime", String.valueOf(expiry == Long.MAX_VALUE ? 0 : expiry));
        return reply;
    }

    /** Running rentals (titles, and channels as type live under their channel id); with a contentId, the episodes of that rented series. */
    private JsonObject rentals(Account a, String contentId) {
        JsonArray out = new JsonArray();
        for (Order o : activeOrders(a)) {
            JsonObject c = findContent(o.contentId);
            boolean live = "live".equals(o.contentType) && "consume".equals(str(o.product, "productType"));
            if (live) {
                JsonObject ch = channelBySchedule(o.contentId);
                c = new JsonObject();
                c.addProperty("contentId", str(ch, "channelId"));
                c.addProperty("name", str(ch, "channelName"));
                c.addProperty("hPosterPad", str(ch, "logo"));
                c.addProperty("vPosterPad", str(ch, "logo"));
            }
            if (!"consume".equals(str(o.product, "productType")) || c == null) {
                continue;
            }
            List<JsonObject> items = new ArrayList<>();
            if (contentId.isEmpty()) {
                items.add(c);
            } else if (contentId.equals(o.contentId)) {
                arr(c, "episodes").forEach(e -> items.add(e.getAsJsonObject()));
            }
            for (JsonObject item : items) {
                JsonObject row = new JsonObject();
                row.addProperty("assetId", str(item, "contentId"));
                row.addProperty("assetName", str(item, "name"));
                row.addProperty("contentId", str(item, "contentId"));
                row.addProperty("contentName", str(item, "name"));
                row.addProperty("description", str(c, "description"));
                row.addProperty("effectiveTime", String.valueOf(o.paidAt));
                row.addProperty("expiredTime", String.valueOf(expires(o)));
                row.addProperty("parentPoster", str(c, "hPosterPad"));
                row.addProperty("parentVPoster", str(c, "vPosterPad"));
                row.addProperty("poster", item.has("poster") ? str(item, "poster") : str(c, "hPosterPad"));
                row.addProperty("vposter", str(c, "vPosterPad"));
                row.addProperty("price", str(o.product, "price"));
                row.addProperty("sort", out.size() + 1);
                row.addProperty("total", Math.max(1, arr(c, "episodes").size()));
                row.addProperty("type", live ? "live" : arr(c, "episodes").size() > 0 && contentId.isEmpty() ? "series" : "vod");
                row.addProperty("unit", str(o.product, "cycleUnit"));
                out.add(row);
            }
        }
        return ok("contents", out);
    }

    /** Ends the call with code when cond holds. */
    private static void failIf(boolean cond, int code, String text) {
        if (cond) {
            throw new Fail(code, text);
        }
    }

    // ---- JSON helpers ----

    private static JsonObject ok() {
        return fail(0, "success");
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject reply = ok();
        reply.add(key, value == null ? new JsonObject() : value);
        return reply;
    }

    private static JsonObject ok(String key, JsonArray into, Iterable<JsonObject> items) {
        items.forEach(into::add);
        return ok(key, into);
    }

    private static JsonObject fail(int code, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", code);
        reply.addProperty("description", description);
        return reply;
    }

    /** One page of items (pageSize -1 or 0: all) with the page count. */
    private static JsonObject page(List<JsonObject> items, int index, int size) {
        int per = size > 0 ? size : Math.max(1, items.size());
        JsonArray out = new JsonArray();
        for (int i = index * per; i >= 0 && i < items.size() && i < (index + 1) * per; i++) {
            out.add(items.get(i));
        }
        JsonObject reply = ok("contents", out);
        reply.addProperty("pageCount", (items.size() + per - 1) / per);
        return reply;
    }

    /** A copy without the server's own keys. */
    private static JsonObject strip(JsonObject o) {
        JsonObject copy = o.deepCopy();
        INTERNAL.forEach(copy::remove);
        return copy;
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (o.has(key)) {
                out.add(key, o.get(key).deepCopy());
            }
        }
        return out;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long num(JsonObject o, String key) {
        return str(o, key).isEmpty() ? 0 : (long) Double.parseDouble(str(o, key));
    }

    private static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    private static JsonArray csv(String text) {
        JsonArray out = new JsonArray();
        for (String part : text.split(",")) {
            if (!part.isBlank()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    /** Whether at least min of wanted are in have. */
    private static boolean shares(JsonArray wanted, JsonArray have, int min) {
        int count = 0;
        for (JsonElement e : wanted) {
            count += have.contains(e) ? 1 : 0;
        }
        return count >= min;
    }
}
