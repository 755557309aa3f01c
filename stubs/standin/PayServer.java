/*
 * Stand-in for the payment server, which cannot be had here (no registry serves it). A small HTTP
 * server on the loopback address (JDK com.sun.net.httpserver) that answers every path the app's
 * NetworkAPI and web views call. Merchants, operators, device flags, wallet codes, coupons and
 * vouchers come from one data file; sessions, orders, pre-auth holds, coupon uses and settings
 * are made and changed by the calls. Signed replies are signed as the app's SignUtils checks.
 *
 * Start: java -cp <classes>:gson.jar:zxing-core.jar standin.PayServer [port]
 * then run the app with -Dksherboss.api.host=http://127.0.0.1:PORT.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA = "stubs/standin/data.json";

    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    static final String DAY = "yyyy-MM-dd";
    private static final long DAY_MS = 24L * 3600 * 1000;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private long serial;

    // From the data file.
    final JsonObject upgrade;
    final long sessionMillis;
    final List<JsonObject> merchants = new ArrayList<>();
    final List<JsonObject> operators = new ArrayList<>();
    final Map<String, String> walletCodes = new HashMap<>();
    final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    final Map<String, JsonObject> voucherOrders = new LinkedHashMap<>();

    // Made by the calls.
    final Map<String, Session> sessions = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<Hold> holds = new ArrayList<>();
    final Map<String, String> settings = new LinkedHashMap<>();

    /**
     * A web session, issued with the webpy_session_id cookie; logging in binds an operator and a
     * signing key to it.
     */
    static final class Session {
        String id;
        JsonObject operator;
        JsonObject merchant;
        String key;
        long expires;

        String mchId() {
            return str(info(merchant), "mch_id");
        }

        String operatorId() {
            return str(operator, "operator_id");
        }
    }

    /**
     * An order made by a pay call. state: NOTPAY (waiting for the customer), NOTSURE (the
     * customer's wallet has not confirmed), SUCCESS, PAYERROR, CLOSED.
     */
    static final class Order {
        String kind;
        String mchId;
        String operatorId;
        String operatorName;
        String channel;
        String feeType;
        String mchOrderNo;
        String solviroOrderNo;
        String channelOrderNo = "";
        String authCode = "";
        String authNo = "";
        String product = "";
        String deviceId = "";
        String attach = "";
        String posNo = "";
        String openid = "";
        String consumerRemark = "";
        long rawTotal;
        long total;
        long rmb;
        long refunded;
        List<Refund> refunds = new ArrayList<>();
        String state;
        String errCode = "";
        String errMsg = "";
        String created;
        String timeEnd = "";
    }

    /**
     * A refund of an order, made on the transaction details page.
     */
    static final class Refund {
        String refundNo;
        long fee;
        String time;
        String operatorName;
    }

    /**
     * A pre-authorisation hold. state: NOTSURE, FROZEN, FAIL. What is left to capture or release
     * is frozen - captured - released.
     */
    static final class Hold {
        String mchId;
        String operatorId;
        String operatorName;
        String feeType;
        String mchOrderNo;
        String solviroOrderNo;
        String solviroRequestNo;
        String channelRequestNo;
        String authNo;
        long frozen;
        long captured;
        long released;
        String state;
        String errCode = "";
        String errMsg = "";
        String created;
        String transTime = "";
        String expireTime = "";

        long rest() {
            return frozen - captured - released;
        }
    }

    /**
     * One request: its path (double slashes folded), query and form fields, and session.
     */
    static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        String sessionId = "";
        Session session;

        String p(String name) {
            String v = form.get(name);
            if (v == null) {
                v = query.get(name);
            }
            return v == null ? "" : v.trim();
        }
    }

    /**
     * What goes back: status, content type, body and an optional cookie.
     */
    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String cookie;

        static Reply of(String type, byte[] body) {
            Reply r = new Reply();
            r.type = type;
            r.body = body;
            return r;
        }

        static Reply json(Object value) {
            return of("application/json; charset=utf-8", Wire.json(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return of("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private PayServer(int port, Path dataFile) throws IOException {
        JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        upgrade = d.has("upgrade") ? d.getAsJsonObject("upgrade") : new JsonObject();
        sessionMillis = (d.has("session_minutes") ? d.get("session_minutes").getAsLong() : 720) * 60000L;
        for (JsonElement e : d.getAsJsonArray("merchants")) {
            JsonObject m = e.getAsJsonObject();
            merchants.add(m);
            // settings already made: {"<objectId>": {"<key>": "<value>"}}
            if (m.has("settings")) {
                for (Map.Entry<String, JsonElement> o : m.getAsJsonObject("settings").entrySet()) {
                    for (Map.Entry<String, JsonElement> kv : o.getValue().getAsJsonObject().entrySet()) {
                        settings.put(str(info(m), "mch_id") + "|" + o.getKey() + "|" + kv.getKey(), kv.getValue().getAsString());
                    }
                }
            }
        }
        for (JsonElement e : d.getAsJsonArray("operators")) {
            operators.add(e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("wallet_codes").entrySet()) {
            walletCodes.put(e.getKey(), e.getValue().getAsString());
        }
        for (JsonElement e : d.getAsJsonArray("coupons")) {
            coupons.put(str(e.getAsJsonObject(), "coupon_code"), e.getAsJsonObject());
        }
        for (JsonElement e : d.getAsJsonArray("voucher_orders")) {
            voucherOrders.put(str(e.getAsJsonObject(), "order_no"), e.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
    }

    // ------------------------------------------------------------------ Java API for runs and tests

    /**
     * Starts a server on 127.0.0.1 (port 0 picks a free port) with the records of dataFile.
     */
    public static PayServer start(int port, Path dataFile) throws IOException {
        PayServer s = new PayServer(port, dataFile);
        s.server.start();
        return s;
    }

    /**
     * The value for the ksherboss.api.host setting, e.g. http://127.0.0.1:8765.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The customer pays: a QR or link order waiting for payment (NOTPAY), or a scanned order or
     * pre-auth freeze whose wallet has not confirmed yet (NOTSURE), is paid or frozen now. False
     * when no such order waits.
     */
    public synchronized boolean customerPays(String solviroOrderNo) {
        return customerPays(solviroOrderNo, "");
    }

    /**
     * As customerPays(String), the customer also leaving a remark on the order (kept when the
     * merchant's setting consumer_remark_enable is "1", as the pay page then asks for one).
     */
    synchronized boolean customerPays(String solviroOrderNo, String remark) {
        for (Order o : orders) {
            if (o.solviroOrderNo.equals(solviroOrderNo) && ("NOTPAY".equals(o.state) || "NOTSURE".equals(o.state))) {
                if (remarkEnabled(o.mchId)) {
                    o.consumerRemark = remark == null ? "" : remark;
                }
                pay(o);
                return true;
            }
        }
        for (Hold h : holds) {
            if (h.solviroOrderNo.equals(solviroOrderNo) && "NOTSURE".equals(h.state)) {
                freeze(h);
                return true;
            }
        }
        return false;
    }

    boolean remarkEnabled(String mchId) {
        return "1".equals(settings.get(mchId + "|0|consumer_remark_enable"));
    }

    /**
     * The Solviro number of the newest order (pay call or capture), "" when there is none.
     */
    public synchronized String latestOrderNo() {
        return orders.isEmpty() ? "" : orders.get(orders.size() - 1).solviroOrderNo;
    }

    /**
     * The state of the order with this Solviro or merchant order number (NOTPAY, NOTSURE,
     * SUCCESS, PAYERROR, CLOSED), or of the pre-auth hold with this number (NOTSURE, FROZEN,
     * FAIL); "" when unknown.
     */
    public synchronized String stateOf(String orderNo) {
        for (Order o : orders) {
            if (o.solviroOrderNo.equals(orderNo) || o.mchOrderNo.equals(orderNo)) {
                return o.state;
            }
        }
        for (Hold h : holds) {
            if (h.solviroOrderNo.equals(orderNo) || h.mchOrderNo.equals(orderNo) || h.authNo.equals(orderNo)) {
                return h.state;
            }
        }
        return "";
    }

    /**
     * Ends every login, as if the sessions had timed out: the next signed call answers
     * SESSION_EXPIRED.
     */
    public synchronized void expireSessions() {
        for (Session s : sessions.values()) {
            s.expires = 0;
        }
    }

    /**
     * Sets the upgrade answer's update_option as the data file's upgrade would: MANDATORY,
     * OPTIONAL, or "" for none.
     */
    public synchronized void setUpgradeOption(String updateOption) {
        upgrade.addProperty("update_option", updateOption);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PayServer s = start(port, Paths.get(DEFAULT_DATA));
        System.out.println("Pay server stand-in on " + s.baseUrl() + " with " + DEFAULT_DATA);
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (this) {
                r.session = sessions.get(r.sessionId);
                reply = route(r);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.of("text/plain; charset=utf-8", ("Server error: " + t).getBytes(StandardCharsets.UTF_8));
            reply.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        parse(ex.getRequestURI().getRawQuery(), r.query);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), r.form);
        r.sessionId = r.query.containsKey("webpy_session_id") ? r.query.get("webpy_session_id").trim() : "";
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (r.sessionId.isEmpty() && cookies != null) {
            for (String c : cookies.split(";")) {
                c = c.trim();
                if (c.startsWith("webpy_session_id=")) {
                    r.sessionId = c.substring("webpy_session_id=".length());
                }
            }
        }
        return r;
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Reply route(Req r) {
        switch (r.path) {
            // session
            case "/WeixinPos/login_pos_forweb":
                return cookiePage(r);
            case "/SolviroBoss/loginFromAndroid":
                return login(r);
            case "/SolviroBoss/logoutFromAndroid":
                return logout(r);
            case "/WeixinPos/verify_session":
                return verifySession(r);
            case "/WeixinPos/SolviroBoss/ksherboss_init":
                return initDevice(r);
            case "/WeixinPos/SolviroBoss/get_setting":
                return getSetting(r);
            case "/WeixinPos/SolviroBoss/put_setting":
                return putSetting(r);
            // pay
            case "/ksherboss/get_mdr_info":
                return mdrInfo(r);
            case "/SolviroPay/quick_pay_edc":
                return quickPay(r);
            case "/SolviroPay/jsapi_pay_for_edc":
            case "/SolviroPay/native_pay_edc":
            case "/SolviroPay/invite_pay_for_ksherboss":
                return qrPay(r);
            case "/SolviroPay/order_query_edc_by_order_code":
                return orderQuery(r);
            case "/SolviroPay/order_close_edc":
                return orderClose(r);
            case "/WeixinPos/ksherboss/update_mch_order_no_jp":
                return updatePosNo(r);
            // coupons and vouchers (unsigned)
            case "/WeixinPos/Coupon/check":
                return couponCheckOld(r);
            case "/WeixinPos/Coupon/use":
                return couponUseOld(r);
            case "/Coupon/check_v2":
                return couponCheck(r);
            case "/Coupon/use_v2":
                return couponUse(r);
            case "/Coupon/use_coupon_v3":
                return voucherUse(r);
            // pre-authorisation
            case "/SolviroPayPreAuth/barcode_freeze_edc":
                return barcodeFreeze(r);
            case "/SolviroPayPreAuth/auth_query_edc":
                return authQuery(r);
            case "/SolviroPayPreAuth/trade_pay_edc":
                return tradePay(r);
            case "/SolviroPayPreAuth/unfreeze_edc":
                return unfreeze(r);
            // the customer's side
            case "/customer/pay":
                return Pages.customerPay(this, r);
            default:
                if (r.path.startsWith("/img/")) {
                    return image(r.path);
                }
                return Pages.page(this, r);
        }
    }

    // ------------------------------------------------------------------ replies

    /**
     * A signed reply: {"code","msg","nonce_str","time_stamp","sign","data"}.
     */
    Reply signed(String key, int code, String msg, Map<String, Object> data) {
        Map<String, Object> top = new LinkedHashMap<>();
        top.put("code", code);
        top.put("msg", msg);
        top.put("nonce_str", randomHex(16));
        top.put("time_stamp", now("yyyyMMddHHmmss"));
        top.put("sign", Wire.sign(data, key));
        top.put("data", data);
        return Reply.json(top);
    }

    /**
     * The answer to a call without a live login.
     */
    static Reply expired() {
        Map<String, Object> top = new LinkedHashMap<>();
        top.put("code", 1);
        top.put("msg", "Session expired, please log in again");
        top.put("status_code", "SESSION_EXPIRED");
        top.put("status_msg", "Session expired, please log in again");
        return Reply.json(top);
    }

    /**
     * An unsigned {"code","msg"} reply, with optional further top-level fields.
     */
    static Map<String, Object> plain(int code, String msg) {
        Map<String, Object> top = new LinkedHashMap<>();
        top.put("code", code);
        top.put("msg", msg);
        return top;
    }

    /**
     * The session when it is logged in and not timed out (its time is then extended), else null.
     */
    Session live(Req r) {
        Session s = r.session;
        if (s == null || s.operator == null || s.expires < System.currentTimeMillis()) {
            return null;
        }
        s.expires = System.currentTimeMillis() + sessionMillis;
        return s;
    }

    // ------------------------------------------------------------------ session calls

    /**
     * The page the login screen loads first: it opens a session (or keeps the one the request
     * names) and sets its webpy_session_id cookie.
     */
    private Reply cookiePage(Req r) {
        Session s = r.session;
        if (s == null) {
            s = new Session();
            s.id = randomHex(16);
            sessions.put(s.id, s);
        }
        Reply reply = Reply.html(Pages.doc("Session", "<p>Session " + s.id + " is open.</p>"));
        reply.cookie = "webpy_session_id=" + s.id + "; Path=/";
        return reply;
    }

    private Reply login(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        Session s = r.session;
        if (s == null) {
            return signed("", 1, "No session: open the login page again", data);
        }
        if (upgradeFor(r.p("version"), data) && "MANDATORY".equalsIgnoreCase(str(upgrade, "update_option"))) {
            return signed("", 1, str(upgrade, "prompt_text"), data);
        }
        JsonObject op = null;
        for (JsonObject o : operators) {
            if (str(o, "mobile").equals(r.p("mobile")) && str(o, "password").equals(r.p("password"))) {
                op = o;
            }
        }
        if (op == null) {
            return signed("", 1, "Incorrect mobile number or password", data);
        }
        JsonObject mch = merchant(str(op, "mch_id"));
        s.operator = op;
        s.merchant = mch;
        s.key = randomHex(16);
        s.expires = System.currentTimeMillis() + sessionMillis;

        data.put("cookie_id", s.id);
        data.put("operator_id", str(op, "operator_id"));
        data.put("operator_name", str(op, "operator_name"));
        data.put("rule_id", str(op, "rule_id"));
        data.put("key", s.key);
        data.put("mch_info", strings(info(mch)));
        data.put("fee_rate", str(mch, "fee_rate"));
        data.put("remit_sale", strings(mch.getAsJsonObject("remit_sale")));
        data.put("canset_one_qrcode", str(mch, "canset_one_qrcode"));
        data.put("canset_pos_no", str(mch, "canset_pos_no"));
        data.put("canset_short_device_no", str(mch, "canset_short_device_no"));
        data.put("short_device_no", str(mch, "short_device_no"));
        data.put("force_modify_password", str(op, "force_modify_password"));
        return signed(s.key, 0, "success", data);
    }

    private Reply logout(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("operator_id", s.operatorId());
        Reply reply = signed(s.key, 0, "success", data);
        s.operator = null;
        s.merchant = null;
        s.key = null;
        return reply;
    }

    private Reply verifySession(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("operator_id", s.operatorId());
        data.put("mch_id", s.mchId());
        upgradeFor(r.p("version"), data);
        return signed(s.key, 0, "success", data);
    }

    /**
     * Puts the data file's upgrade answer into data when the app's version is older than its
     * new_version; true when it did.
     */
    private boolean upgradeFor(String appVersion, Map<String, Object> data) {
        String newVersion = str(upgrade, "new_version");
        if (str(upgrade, "update_option").isEmpty() || compareVersions(appVersion, newVersion) >= 0) {
            return false;
        }
        data.put("update_option", str(upgrade, "update_option"));
        data.put("prompt_text", str(upgrade, "prompt_text"));
        data.put("new_version", newVersion);
        data.put("download_link", str(upgrade, "download_link"));
        return true;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? toLong(x[i]) : 0;
            long v = i < y.length ? toLong(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    private Reply initDevice(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mch_id", s.mchId());
        data.put("mch_name", str(info(s.merchant), "mch_name"));
        data.putAll(strings(s.merchant.getAsJsonObject("device")));
        return signed(s.key, 0, "success", data);
    }

    private Reply getSetting(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        // data holds each asked key that has a value: {"pos_no":"1",...}
        String objectId = r.p("operator_id");
        Map<String, Object> data = new LinkedHashMap<>();
        for (String key : r.p("key").split(",")) {
            String value = settings.get(s.mchId() + "|" + objectId + "|" + key.trim());
            if (value != null) {
                data.put(key.trim(), value);
            }
        }
        return signed(s.key, 0, "success", data);
    }

    private Reply putSetting(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        String objectId = r.p("operator_id");
        String key = r.p("key");
        Map<String, Object> data = new LinkedHashMap<>();
        if (key.isEmpty()) {
            return signed(s.key, 1, "No setting key", data);
        }
        settings.put(s.mchId() + "|" + objectId + "|" + key, r.p("value"));
        // the stored setting as a get answers it (no "key" field: the app would sign with it)
        data.put(key, r.p("value"));
        return signed(s.key, 0, "success", data);
    }

    // ------------------------------------------------------------------ pay calls

    /**
     * The amount the customer pays: the sent amount plus the merchant's customer MDR for the
     * channel, in hundredths.
     */
    long withMdr(JsonObject mch, String channel, long raw) {
        JsonObject mdr = mch.getAsJsonObject("customer_mdr");
        double pct = mdr != null && mdr.has(channel) ? toDouble(mdr.get(channel).getAsString()) : 0;
        return raw + Math.round(raw * pct / 100);
    }

    /**
     * Hundredths of the local currency in RMB fen, by the merchant's fee_rate (RMB per unit).
     */
    long toRmb(JsonObject mch, long local) {
        return Math.round(local * toDouble(str(mch, "fee_rate")));
    }

    private Reply mdrInfo(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        long raw = toLong(r.p("local_total_fee"));
        long local = withMdr(s.merchant, r.p("channel_id"), raw);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("local_total_fee", String.valueOf(local));
        data.put("rmb_total_fee", String.valueOf(toRmb(s.merchant, local)));
        return signed(s.key, 0, "success", data);
    }

    private Order newOrder(Req r, Session s, String kind, long raw) {
        Order o = new Order();
        o.kind = kind;
        o.mchId = s.mchId();
        o.operatorId = s.operatorId();
        o.operatorName = str(s.operator, "operator_name");
        // one-QR mode sends no channel: the wallet is known by its code's prefix
        o.channel = r.p("channel").isEmpty() ? walletOf(r.p("auth_code")) : r.p("channel");
        o.feeType = r.p("fee_type").isEmpty() ? str(info(s.merchant), "price_fee_type") : r.p("fee_type");
        o.mchOrderNo = r.p("mch_order_no");
        o.solviroOrderNo = nextNo();
        o.deviceId = r.p("device_id");
        o.attach = r.p("attach");
        o.product = r.p("product");
        o.rawTotal = raw;
        o.total = "capture".equals(kind) ? raw : withMdr(s.merchant, o.channel, raw);
        o.rmb = toRmb(s.merchant, o.total);
        o.created = now(TIME);
        orders.add(o);
        return o;
    }

    /**
     * The wallet of a customer's payment code: WeChat codes start with 10 to 15, Alipay codes
     * with 25 to 30; "" for any other code.
     */
    static String walletOf(String authCode) {
        long head = authCode.length() >= 2 ? toLong(authCode.substring(0, 2)) : 0;
        return head >= 10 && head <= 15 ? "wechat" : head >= 25 && head <= 30 ? "alipay" : "";
    }

    void pay(Order o) {
        o.state = "SUCCESS";
        o.timeEnd = now(TIME);
        o.channelOrderNo = ("wechat".equals(o.channel) ? "4200" : "2088") + nextNo();
        o.openid = "cust" + Wire.md5(o.authCode.isEmpty() ? o.solviroOrderNo : o.authCode).substring(0, 12);
    }

    /**
     * Applies a wallet code from the data file: SUCCESS pays, NOTSURE waits for the customer, any
     * other listed value is that error code, and an unknown code is AUTH_CODE_INVALID.
     */
    private String outcome(String authCode) {
        String v = walletCodes.get(authCode);
        return v == null ? "AUTH_CODE_INVALID" : v;
    }

    static String errorText(String code) {
        switch (code) {
            case "AUTH_CODE_INVALID":
                return "The payment code is invalid";
            case "NOTENOUGH":
                return "Insufficient balance";
            case "AUTHCODEEXPIRE":
                return "The payment code has expired";
            default:
                return code;
        }
    }

    private Reply quickPay(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Order o = newOrder(r, s, "quick", toLong(r.p("total_fee")));
        o.authCode = r.p("auth_code");
        String outcome = outcome(o.authCode);
        if ("SUCCESS".equals(outcome)) {
            pay(o);
        } else if ("NOTSURE".equals(outcome)) {
            o.state = "NOTSURE";
        } else {
            o.state = "PAYERROR";
            o.errCode = outcome;
            o.errMsg = errorText(outcome);
        }
        return signed(s.key, 0, "success", orderData(s, o));
    }

    /**
     * jsapi_pay_for_edc, native_pay_edc (PromptPay) and invite_pay_for_ksherboss: an order that
     * waits for the customer, with its pay link and the link's QR code.
     */
    private Reply qrPay(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Order o = newOrder(r, s, r.path.contains("invite") ? "invite" : r.path.contains("native") ? "native" : "jsapi",
                toLong(r.p("total_fee")));
        o.state = "NOTPAY";
        String payUrl = baseUrl() + "/customer/pay?solviro_order_no=" + o.solviroOrderNo;
        Map<String, Object> data = orderData(s, o);
        data.put("result", "SUCCESS");
        data.put("pay_url", payUrl);
        data.put("imgdat", Wire.qrDataUrl(payUrl));
        data.put("rmb_total_fee", String.valueOf(o.rmb));
        return signed(s.key, 0, "success", data);
    }

    Order findOrder(String mchId, String solviroOrderNo, String mchOrderNo) {
        for (Order o : orders) {
            if (o.mchId.equals(mchId) && ((!solviroOrderNo.isEmpty() && o.solviroOrderNo.equals(solviroOrderNo))
                    || (solviroOrderNo.isEmpty() && !mchOrderNo.isEmpty() && o.mchOrderNo.equals(mchOrderNo)))) {
                return o;
            }
        }
        return null;
    }

    private Map<String, Object> unknownOrder(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("result", "FAIL");
        data.put("err_code", "SOLVIRO_ERROR_ORDER_NO");
        data.put("err_msg", "The order does not exist");
        data.put("mch_order_no", r.p("mch_order_no"));
        data.put("solviro_order_no", r.p("solviro_order_no"));
        return data;
    }

    private Reply orderQuery(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Order o = findOrder(s.mchId(), r.p("solviro_order_no"), r.p("mch_order_no"));
        return signed(s.key, 0, "success", o == null ? unknownOrder(r) : orderData(s, o));
    }

    private Reply orderClose(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Order o = findOrder(s.mchId(), r.p("solviro_order_no"), r.p("mch_order_no"));
        if (o == null) {
            return signed(s.key, 0, "success", unknownOrder(r));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mch_order_no", o.mchOrderNo);
        data.put("solviro_order_no", o.solviroOrderNo);
        if ("CLOSED".equals(o.state)) {
            data.put("result", "FAIL");
            data.put("err_code", "SOLVIRO_ORDER_CLOSED");
            data.put("err_msg", "The order is already closed");
        } else if ("SUCCESS".equals(o.state)) {
            data.put("result", "FAIL");
            data.put("err_code", "ORDERPAID");
            data.put("err_msg", "The order has been paid");
        } else {
            o.state = "CLOSED";
            o.timeEnd = now(TIME);
            data.put("result", "SUCCESS");
        }
        return signed(s.key, 0, "success", data);
    }

    /**
     * The reply data of an order, every value a string (the app reads them with optString,
     * optDouble and optLong).
     */
    Map<String, Object> orderData(Session s, Order o) {
        boolean rmb = "wechat".equals(o.channel) || "alipay".equals(o.channel);
        JsonObject remit = s.merchant.getAsJsonObject("remit_sale");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("result", "PAYERROR".equals(o.state) ? "FAIL" : o.state);
        data.put("appid", str(info(s.merchant), "mch_appid"));
        data.put("channel", o.channel);
        data.put("mch_order_no", o.mchOrderNo);
        data.put("solviro_order_no", o.solviroOrderNo);
        data.put("channel_order_no", o.channelOrderNo);
        data.put("total_fee", String.valueOf(o.total));
        data.put("raw_total_fee", String.valueOf(o.rawTotal));
        data.put("fee_type", o.feeType);
        data.put("cash_fee_type", rmb ? "CNY" : o.feeType);
        data.put("cash_fee", String.valueOf(rmb ? o.rmb : o.total));
        data.put("rate", str(s.merchant, "fee_rate"));
        data.put("mch_to_cash", str(remit, "mch_to_cash"));
        data.put("channel_to_cash", str(remit, "channel_to_cash"));
        data.put("time_end", o.timeEnd);
        data.put("device_id", o.deviceId);
        data.put("attach", o.attach);
        data.put("operator_id", o.operatorId);
        data.put("openid", o.openid);
        data.put("err_code", o.errCode);
        data.put("err_msg", o.errMsg);
        if (!o.consumerRemark.isEmpty()) {
            data.put("consumer_remark", o.consumerRemark);
        }
        return data;
    }

    private Reply updatePosNo(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Order o = findOrder(s.mchId(), r.p("solviro_order_no"), "");
        if (o == null) {
            return Reply.json(plain(1, "The order does not exist"));
        }
        o.posNo = r.p("pos_no");
        return Reply.json(plain(0, "success"));
    }

    // ------------------------------------------------------------------ coupons and vouchers

    /**
     * The coupon's status for a sale of amount hundredths: 1 usable, 2 used, 3 not started, 4
     * expired, 5 below the minimum spend (only when the amount is checked), 6 refunded.
     */
    int couponStatus(JsonObject c, long amount, boolean checkAmount) {
        String today = now(TIME);
        if ("used".equals(str(c, "status"))) {
            return 2;
        }
        if ("refunded".equals(str(c, "status"))) {
            return 6;
        }
        if (today.compareTo(str(c, "start_time")) < 0) {
            return 3;
        }
        if (today.compareTo(str(c, "expiry_end_time")) > 0) {
            return 4;
        }
        if (checkAmount && amount < toLong(str(c, "to_money"))) {
            return 5;
        }
        return 1;
    }

    /**
     * The discount on a sale of amount hundredths: a fixed amount (never more than the sale) or a
     * percentage.
     */
    long discount(JsonObject c, long amount) {
        long d = "percent".equals(str(c, "discount_type"))
                ? Math.round(amount * toDouble(str(c, "discount")) / 100)
                : toLong(str(c, "discount"));
        return Math.min(d, amount);
    }

    /**
     * Coupons of styles 61, 62, 81 and 82 take the sale amount; the others do not.
     */
    static boolean takesAmount(JsonObject c) {
        int style = (int) toLong(str(c, "coupon_style"));
        return style == 61 || style == 62 || style == 81 || style == 82;
    }

    static final String[] USER_STATUS = {"", "usable", "used", "not started", "expired", "below the minimum spend", "refunded"};

    void useCoupon(JsonObject c, Session s, long amount, String orderNo) {
        c.addProperty("status", "used");
        c.addProperty("use_time", now(TIME));
        c.addProperty("cashier_name", str(s.operator, "operator_name"));
        c.addProperty("used_mch_id", s.mchId());
        c.addProperty("used_operator_id", s.operatorId());
        c.addProperty("mch_order_no", orderNo);
        c.addProperty("used_total_fee", amount);
        c.addProperty("used_discount", discount(c, amount));
    }

    /**
     * GET WeixinPos/Coupon/check?code=&amount= (hundredths): data fee (left to pay), total_fee,
     * coupon_name, expiry_end.
     */
    private Reply couponCheckOld(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        JsonObject c = coupons.get(r.p("code"));
        if (c == null) {
            return Reply.json(plain(1, "The coupon does not exist"));
        }
        long amount = toLong(r.p("amount"));
        int status = couponStatus(c, amount, true);
        if (status != 1) {
            return Reply.json(plain(1, "The coupon is " + USER_STATUS[status]));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fee", amount - discount(c, amount));
        data.put("total_fee", amount);
        data.put("coupon_name", str(c, "coupon_title_en"));
        data.put("expiry_end", str(c, "expiry_end_time"));
        Map<String, Object> top = plain(0, "success");
        top.put("data", data);
        return Reply.json(top);
    }

    /**
     * GET WeixinPos/Coupon/use?code=&amount=&order_no=: marks the coupon used.
     */
    private Reply couponUseOld(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        JsonObject c = coupons.get(r.p("code"));
        if (c == null) {
            return Reply.json(plain(1, "The coupon does not exist"));
        }
        int status = couponStatus(c, 0, false);
        if (status != 1) {
            return Reply.json(plain(1, "The coupon is " + USER_STATUS[status]));
        }
        useCoupon(c, s, toLong(r.p("amount")), r.p("order_no"));
        return Reply.json(plain(0, "success"));
    }

    /**
     * POST /Coupon/check_v2. A voucher order number answers the order's vouchers with
     * "source":"order_no"; a coupon code answers the coupon as it stands for the sale.
     */
    private Reply couponCheck(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        String code = r.p("coupon_code");
        JsonObject vo = voucherOrders.get(code);
        if (vo != null && str(vo, "mch_id").equals(s.mchId())) {
            List<Object> items = new ArrayList<>();
            for (JsonElement e : vo.getAsJsonArray("vouchers")) {
                Map<String, Object> item = strings(e.getAsJsonObject());
                item.put("coupon_image", abs(str(e.getAsJsonObject(), "coupon_image")));
                item.put("coupon_image_gray", abs(str(e.getAsJsonObject(), "coupon_image_gray")));
                items.add(item);
            }
            Map<String, Object> top = plain(0, "success");
            top.put("source", "order_no");
            top.put("order_no", code);
            top.put("data", items);
            return Reply.json(top);
        }
        JsonObject c = coupons.get(code);
        if (c == null) {
            return Reply.json(plain(1, "The coupon does not exist"));
        }
        long amount = toLong(r.p("total_fee"));
        boolean checkAmount = "1".equals(r.p("is_check_total_fee"));
        int style = (int) toLong(str(c, "coupon_style"));
        long off = checkAmount ? discount(c, amount) : 0;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("coupon_code", code);
        data.put("coupon_title_en", str(c, "coupon_title_en"));
        data.put("edc_describe", str(c, "edc_describe"));
        data.put("coupon_style", style);
        data.put("status", couponStatus(c, amount, checkAmount));
        data.put("check_status", checkAmount && !takesAmount(c) ? -1 : 0);
        data.put("coupon_total_fee", off);
        data.put("pay_fee", amount - off);
        data.put("to_money", toLong(str(c, "to_money")));
        data.put("use_time", str(c, "use_time"));
        data.put("cashier_name", str(c, "cashier_name"));
        data.put("expiry_end_time", str(c, "expiry_end_time"));
        Map<String, Object> img = new LinkedHashMap<>();
        img.put("valid", imageList(str(c, "img_valid")));
        img.put("invalid", imageList(str(c, "img_invalid")));
        data.put("edc_img", img);
        Map<String, Object> top = plain(0, "success");
        top.put("data", data);
        return Reply.json(top);
    }

    private Map<String, Object> imageList(String path) {
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("url", abs(path));
        List<Object> list = new ArrayList<>();
        list.add(url);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", list);
        return m;
    }

    /**
     * POST /Coupon/use_v2: marks the coupon used for the sale (total_fee in hundredths).
     */
    private Reply couponUse(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        JsonObject c = coupons.get(r.p("coupon_code"));
        if (c == null) {
            return Reply.json(plain(1, "The coupon does not exist"));
        }
        long amount = Math.max(0, toLong(r.p("total_fee")));
        int status = couponStatus(c, amount, takesAmount(c));
        if (status != 1) {
            return Reply.json(plain(1, "The coupon is " + USER_STATUS[status]));
        }
        useCoupon(c, s, amount, r.p("mch_order_no"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("coupon_code", str(c, "coupon_code"));
        data.put("use_time", str(c, "use_time"));
        data.put("cashier_name", str(c, "cashier_name"));
        Map<String, Object> top = plain(0, "success");
        top.put("data", data);
        return Reply.json(top);
    }

    /**
     * POST /Coupon/use_coupon_v3: order_no and code_arr [{"coupon_code":..},..]; every listed
     * voucher of the order must be usable, then all are marked used.
     */
    private Reply voucherUse(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        JsonObject vo = voucherOrders.get(r.p("order_no"));
        if (vo == null || !str(vo, "mch_id").equals(s.mchId())) {
            return Reply.json(plain(1, "The order does not exist"));
        }
        List<JsonObject> chosen = new ArrayList<>();
        JsonArray codes;
        try {
            codes = JsonParser.parseString(r.p("code_arr")).getAsJsonArray();
        } catch (Exception e) {
            return Reply.json(plain(1, "No vouchers chosen"));
        }
        for (JsonElement e : codes) {
            String code = str(e.getAsJsonObject(), "coupon_code");
            JsonObject found = null;
            for (JsonElement v : vo.getAsJsonArray("vouchers")) {
                if (str(v.getAsJsonObject(), "coupon_code").equals(code)) {
                    found = v.getAsJsonObject();
                }
            }
            if (found == null) {
                return Reply.json(plain(1, "Voucher " + code + " is not in this order"));
            }
            if (!VOUCHER_USABLE.equals(str(found, "state"))) {
                return Reply.json(plain(1, "Voucher " + code + " is " + str(found, "state")));
            }
            chosen.add(found);
        }
        if (chosen.isEmpty()) {
            return Reply.json(plain(1, "No vouchers chosen"));
        }
        for (JsonObject v : chosen) {
            v.addProperty("state", "used");
            v.addProperty("use_time", now(TIME));
            v.addProperty("cashier_name", str(s.operator, "operator_name"));
            v.addProperty("used_operator_id", s.operatorId());
        }
        return Reply.json(plain(0, "success"));
    }

    static final String VOUCHER_USABLE = "unused";

    // ------------------------------------------------------------------ pre-authorisation

    void freeze(Hold h) {
        h.state = "FROZEN";
        h.transTime = now(TIME);
        h.expireTime = new SimpleDateFormat(TIME).format(new Date(System.currentTimeMillis() + 30 * DAY_MS));
        h.authNo = "2088" + nextNo();
        h.channelRequestNo = "2019" + nextNo();
    }

    private Reply barcodeFreeze(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Hold h = new Hold();
        h.mchId = s.mchId();
        h.operatorId = s.operatorId();
        h.operatorName = str(s.operator, "operator_name");
        h.feeType = r.p("fee_type");
        h.mchOrderNo = r.p("mch_order_no");
        h.solviroOrderNo = nextNo();
        h.solviroRequestNo = nextNo();
        h.channelRequestNo = "";
        h.authNo = "";
        h.frozen = toLong(r.p("amount"));
        h.created = now(TIME);
        holds.add(h);
        String outcome = outcome(r.p("auth_code"));
        if ("SUCCESS".equals(outcome)) {
            freeze(h);
        } else if ("NOTSURE".equals(outcome)) {
            h.state = "NOTSURE";
        } else {
            h.state = "FAIL";
            h.errCode = outcome;
            h.errMsg = errorText(outcome);
        }
        return signed(s.key, 0, "success", holdData(h));
    }

    Hold findHold(String mchId, Req r) {
        for (Hold h : holds) {
            if (h.mchId.equals(mchId) && ((!r.p("auth_no").isEmpty() && h.authNo.equals(r.p("auth_no")))
                    || (!r.p("solviro_order_no").isEmpty() && h.solviroOrderNo.equals(r.p("solviro_order_no")))
                    || (!r.p("solviro_request_no").isEmpty() && h.solviroRequestNo.equals(r.p("solviro_request_no")))
                    || (!r.p("mch_order_no").isEmpty() && h.mchOrderNo.equals(r.p("mch_order_no"))))) {
                return h;
            }
        }
        return null;
    }

    Map<String, Object> holdData(Hold h) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("result", "FROZEN".equals(h.state) ? "SUCCESS" : h.state);
        data.put("mch_order_no", h.mchOrderNo);
        data.put("solviro_order_no", h.solviroOrderNo);
        data.put("solviro_request_no", h.solviroRequestNo);
        data.put("channel_request_no", h.channelRequestNo);
        data.put("auth_no", h.authNo);
        data.put("fee_type", h.feeType);
        data.put("total_freeze_amount", String.valueOf(h.frozen));
        data.put("operator_id", h.operatorId);
        data.put("time_end", h.transTime);
        data.put("trans_time", h.transTime);
        data.put("local_trans_time", h.transTime);
        data.put("local_expire_time", h.expireTime);
        data.put("err_code", h.errCode);
        data.put("err_msg", h.errMsg);
        return data;
    }

    private Reply authQuery(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Hold h = findHold(s.mchId(), r);
        return signed(s.key, 0, "success", h == null ? unknownOrder(r) : holdData(h));
    }

    /**
     * Only a frozen hold with enough left takes a capture or a release.
     */
    private Map<String, Object> holdRefusal(Hold h, long amount) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("result", "FAIL");
        if (h == null || !"FROZEN".equals(h.state)) {
            data.put("err_code", "AUTH_NO_NOT_EXIST");
            data.put("err_msg", "No frozen pre-authorisation with this number");
        } else if (amount <= 0 || amount > h.rest()) {
            data.put("err_code", "AMOUNT_EXCEEDS_REST");
            data.put("err_msg", "The amount must be more than 0 and at most the " + h.rest() + " left");
        } else {
            return null;
        }
        return data;
    }

    private Reply tradePay(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Hold h = findHold(s.mchId(), r);
        long amount = toLong(r.p("total_fee"));
        Map<String, Object> refusal = holdRefusal(h, amount);
        if (refusal != null) {
            return signed(s.key, 0, "success", refusal);
        }
        Order o = newOrder(r, s, "capture", amount);
        o.authNo = h.authNo;
        pay(o);
        h.captured += amount;
        Map<String, Object> data = holdData(h);
        data.putAll(orderData(s, o));
        data.put("auth_no", h.authNo);
        data.put("solviro_request_no", "");
        return signed(s.key, 0, "success", data);
    }

    private Reply unfreeze(Req r) {
        Session s = live(r);
        if (s == null) {
            return expired();
        }
        Hold h = findHold(s.mchId(), r);
        long amount = toLong(r.p("amount"));
        Map<String, Object> refusal = holdRefusal(h, amount);
        if (refusal != null) {
            return signed(s.key, 0, "success", refusal);
        }
        h.released += amount;
        Map<String, Object> data = holdData(h);
        data.put("solviro_request_no", nextNo());
        data.put("trans_time", now(TIME));
        return signed(s.key, 0, "success", data);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A small square PNG in a colour taken from the name: the coupon, voucher and advert images.
     */
    private Reply image(String path) {
        int w = 64;
        byte[] px = new byte[w * w];
        java.util.Arrays.fill(px, (byte) (64 + (path.hashCode() & 0x7f)));
        try {
            return Reply.of("image/png", Wire.png(w, w, px));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject merchant(String mchId) {
        for (JsonObject m : merchants) {
            if (str(info(m), "mch_id").equals(mchId)) {
                return m;
            }
        }
        return null;
    }

    static JsonObject info(JsonObject merchant) {
        return merchant == null ? new JsonObject() : merchant.getAsJsonObject("mch_info");
    }

    /**
     * A path of this server made absolute; full URLs stay as they are.
     */
    String abs(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : baseUrl() + path;
    }

    /**
     * A flat data-file object with every value as a string, in file order.
     */
    static Map<String, Object> strings(JsonObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (o == null) {
            return m;
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            m.put(e.getKey(), e.getValue().getAsString());
        }
        return m;
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
    }

    static long toLong(String s) {
        try {
            return Math.round(Double.parseDouble(s.trim()));
        } catch (Exception e) {
            return 0;
        }
    }

    static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * A 20-digit number: the time to the second and a running count.
     */
    String nextNo() {
        return now("yyyyMMddHHmmss") + String.format("%06d", ++serial % 1000000);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
