/*
 * Builds and sends the app's HTTP calls for payments, order query and close, coupons, merchant
 * settings, device login and session checks, and pre-authorization freeze, unfreeze and capture,
 * all through one shared OkHttp client. Each public method builds a form body or query string from
 * its arguments plus the device serial, operator id, app id, fee type, version and a timestamp,
 * then hands the request to exeRequest, which enqueues it and returns at once. The reply reaches
 * the caller's NetworkCallback on an OkHttp background thread through one of two proxies:
 * CallbackProxy verifies the response with SignUtils and logs out on session expiry, while
 * CallbackProxyNoCheckSign passes any body straight to onSuccess. A cookie jar adds the stored
 * session cookie and a marker cookie to every request. The methods that create an order return
 * their locally made order number before the server answers.
 */
package com.gardazo.ksherpospay.network;

import android.os.Build;
import android.text.TextUtils;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.coupon.data.CouponCheckIN;
import com.gardazo.ksherpospay.coupon.data.CouponUseIN;
import com.gardazo.ksherpospay.log.LogUtil;
import com.gardazo.ksherpospay.network.entity.LoginResult;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.network.sign.SignUtils;
import com.gardazo.ksherpospay.preauth.entity.AuthData;
import com.gardazo.ksherpospay.utils.DeviceIDUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.utils.VersionUtils;
import com.solviro.ksherboss.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkAPI {

    /**
     * Log tag passed to LogUtil.outPostNetWorkAPI by the two coupon methods that log their request
     * before sending it.
     */
    public static final String TAG = "NetworkAPI";

    /**
     * Seconds, applied separately to the read, write and connect phases of every request made by
     * the shared client below.
     */
    public static final int READ_TIMEOUT = 20;
    public static final int WRITE_TIMEOUT = 20;
    public static final int CONNECT_TIMEOUT = 20;
    /**
     * Path fragments with no leading slash are appended straight onto URL_API_PAY() or
     * URL_API_POS(), so the base URL must supply the separator; the slash-prefixed ones go through
     * Constants.getFullUrl or are appended to URL_API_POS().
     */
    private static final String METHOD_QUICK_PAY_EDC = "quick_pay_edc";
    private static final String METHOD_ORDER_QUERY = "order_query_edc_by_order_code";
    private static final String METHOD_INVITE_PAY = "invite_pay_for_ksherboss";
    private static final String METHOD_JSAPI_PAY = "jsapi_pay_for_edc";
    private static final String METHOD_NATIVE_PAY = "native_pay";
    private static final String METHOD_NATIVE_PAY_EDC = "native_pay_edc";
    private static final String METHOD_ORDER_CLOSE = "order_close_edc";
    private static final String METHOD_GET_MDR_INFO = "/ksherboss/get_mdr_info";

    private static final String METHOD_KSHERBOSS_INIT = "SolviroBoss/ksherboss_init";
    private static final String METHOD_COUPON_CHECK = "Coupon/check";
    private static final String METHOD_COUPON_USE = "Coupon/use";
    private static final String METHOD_UPDATE_MCH_ORDER_NO = "/ksherboss/update_mch_order_no_jp";
    private static final String METHOD_PUT_SETTING = "SolviroBoss/put_setting";
    private static final String METHOD_GET_SETTING = "SolviroBoss/get_setting";
    private static final String METHOD_VERIFY_SESSION = "verify_session";

    /**
     * Pre-authorization endpoints, always resolved through Constants.getFullUrl rather than
     * concatenated onto a base URL.
     */
    private static final String METHOD_BARCODE_FREEZE = "/SolviroPayPreAuth/barcode_freeze_edc";
    private static final String METHOD_UNFREEZE = "/SolviroPayPreAuth/unfreeze_edc";
    private static final String METHOD_TRADE_PAY = "/SolviroPayPreAuth/trade_pay_edc";
    private static final String METHOD_AUTH_QUERY = "/SolviroPayPreAuth/auth_query_edc";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Both fields are set once in the constructor: appVersion (the name with an "android" prefix)
     * is sent as "version" by the payment and query calls, while getCommonBody sends the bare
     * appVersionName.
     */
    private String appVersion = "";
    private String appVersionName = "";
    /**
     * Handed to the client below, so every request made by this class goes through its
     * loadForRequest.
     */
    private MyCookieJar mCookieJar = new MyCookieJar();

    /**
     * One client for all calls, so its connection pool, dispatcher and cookie jar are shared; the
     * timeouts above apply to every endpoint alike.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .cookieJar(mCookieJar)
            .build();

    /**
     * Reads the version name once, so a name of "3.2.1" gives appVersionName "3.2.1" and
     * appVersion "android3.2.1" for the life of the process.
     */
    private NetworkAPI() {
        appVersionName = VersionUtils.getVersionName(Application.getInstance());
        appVersion = "android" + appVersionName;
    }

    /**
     * Holder idiom: the singleton is created when Holder is first loaded, on the first call, and
     * JVM class initialization makes that creation thread-safe without locking.
     */
    public static NetworkAPI getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static NetworkAPI instance = new NetworkAPI();
    }

    /**
     * Fallbacks used by getAppId and getFeeType whenever no logged-in merchant supplies its own
     * value.
     */
    private static final String PARAM_APP_ID = "HYL001";
    private static final String PARAM_FEE_TYPE = "THB";

    /**
     * code is the HTTP status on onSuccess and -1 for every local, transport or verification
     * failure. Both methods run on an OkHttp worker thread, so UI work must be posted to the main
     * thread.
     */
    public interface NetworkCallback {
        void onSuccess(int code, String bodyContent);

        void onError(int code, String errorContent);
    }

    /**
     * Posts a code-scan payment. The amount is converted with Util.Yuan2Fen before sending, and
     * the generated merchant order number is returned at once, so the caller can query or close
     * this order before the callback fires.
     */
    public String quickPayEdc(PayChannel channel, double amount, String authCode, NetworkCallback callback) {
        FormBody body = null;
        // Generated before the body is built so that the same number is both sent as mch_order_no
        // and returned to the caller.
        String orderNo = makeOrderNo();
        try {
            body = new FormBody.Builder()
                    .add("nonce_str", SignUtils.randomStr())
                    .add("auth_code", authCode)
                    .add("total_fee", "" + Util.Yuan2Fen(amount))
                    .add("fee_type", getFeeType())
                    .add("channel", channel.toString())
                    .add("mch_order_no", orderNo)
                    .add("product", "")
                    .add("attach", NetUtil.getNetTypeString(NetUtil.getNetType(Application.getInstance())))
                    .add("operator_id", LoginManager.getInstance().getOperatorId())
                    .add("device_id", DeviceIDUtils.getSN())
                    .add("limit_pay", "")
                    .add("appid", getAppId())
                    .add("version", appVersion)
                    .add("time_stamp", timeStamp())
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_PAY() + METHOD_QUICK_PAY_EDC))
                .post(body)
                .build(), new CallbackProxy(callback));
        return orderNo;
    }

    /**
     * Asks the server for the state of an order, identified by the merchant, server-side and
     * channel order numbers the caller already holds.
     */
    public void orderQueryEdc(PayChannel channel, String mchOrderNo, String solviroOrderNo, String channelOrderNo, NetworkCallback callback) {
        FormBody body = null;
        try {
            body = new FormBody.Builder()
                    .add("nonce_str", SignUtils.randomStr())
                    .add("channel", channel.toString())
                    .add("mch_order_no", mchOrderNo)
                    .add("solviro_order_no", solviroOrderNo)
                    .add("channel_order_no", channelOrderNo)
                    .add("appid", getAppId())
                    .add("version", appVersion)
                    .add("time_stamp", timeStamp())
                    .build();
        } catch (Throwable e) {
            // Unlike the order-creating methods, a failure while building the body here is
            // reported as onError(-1, exception text), and the method returns without sending
            // anything.
            e.printStackTrace();
            callback.onError(-1, e.toString());
            return;
        }
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_PAY() + METHOD_ORDER_QUERY))
                .post(body)
                .build(), new CallbackProxy(callback));
    }

    /**
     * Posts an invitation-style payment with a caller-supplied product text; the redirect, notify
     * and title fields are always sent empty.
     */
    public String invitePay(PayChannel channel, double amount, String product, NetworkCallback callback) {
        FormBody body = null;
        String orderNo = makeOrderNo();
        try {
            body = new FormBody.Builder()
                    .add("nonce_str", SignUtils.randomStr())
                    .add("total_fee", "" + Util.Yuan2Fen(amount))
                    .add("fee_type", getFeeType())
                    .add("channel", channel.toString())
                    .add("mch_order_no", orderNo)
                    .add("attach", NetUtil.getNetTypeString(NetUtil.getNetType(Application.getInstance())))
                    .add("product", product)
                    .add("operator_id", LoginManager.getInstance().getOperatorId())
                    .add("device_id", DeviceIDUtils.getSN())
                    .add("appid", getAppId())
                    .add("version", appVersion)
                    .add("time_stamp", timeStamp())
                    .add("redirect_url", "")
                    .add("notify_url", "")
                    .add("paypage_title", "")
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_PAY() + METHOD_INVITE_PAY))
                .post(body)
                .build(), new CallbackProxy(callback));
        return orderNo;
    }

    /**
     * Creates a customer-scanned payment; the endpoint depends on the channel, while the body is
     * the same in both cases.
     */
    public String jsapiPayEdc(PayChannel channel, double amount, NetworkCallback callback) {
        FormBody body = null;
        String orderNo = makeOrderNo();
        try {
            body = new FormBody.Builder()
                    .add("nonce_str", SignUtils.randomStr())
                    .add("total_fee", "" + Util.Yuan2Fen(amount))
                    .add("fee_type", getFeeType())
                    .add("channel", channel.toString())
                    .add("mch_order_no", orderNo)
                    .add("attach", NetUtil.getNetTypeString(NetUtil.getNetType(Application.getInstance())))
                    .add("operator_id", LoginManager.getInstance().getOperatorId())
                    .add("device_id", DeviceIDUtils.getSN())
                    .add("appid", getAppId())
                    .add("version", appVersion)
                    .add("time_stamp", timeStamp())
                    .add("redirect_url", "")
                    .add("paypage_title", "")
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // PayChannel.PROMPTPAY goes to native_pay_edc; every other channel goes to
        // jsapi_pay_for_edc.
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_PAY() + (channel == PayChannel.PROMPTPAY ? METHOD_NATIVE_PAY_EDC : METHOD_JSAPI_PAY)))
                .post(body)
                .build(), new CallbackProxy(callback));
        return orderNo;
    }

    /**
     * Asks the server to close an order using the same three identifiers that orderQueryEdc sends;
     * the sign field is a fixed literal, not computed here.
     */
    public void orderCloseEdc(PayChannel channel, String mchOrderNo, String solviroOrderNo, String channelOrderNo, NetworkCallback callback) {
        FormBody body = null;
        try {
            body = new FormBody.Builder()
                    .add("version", appVersion)
                    .add("time_stamp", timeStamp())
                    .add("appid", getAppId())
                    .add("nonce_str", SignUtils.randomStr())
                    .add("channel", channel.toString())
                    .add("mch_order_no", mchOrderNo)
                    .add("solviro_order_no", solviroOrderNo)
                    .add("channel_order_no", channelOrderNo)
                    .add("sign", "0000000")
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_PAY() + METHOD_ORDER_CLOSE))
                .post(body)
                .build(), new CallbackProxy(callback));
    }

    /**
     * Posts the merchant app id, channel and converted amount to the MDR endpoint. This body
     * carries no nonce, timestamp, version or device id, unlike the payment calls.
     */
    public void getMdrInfo(PayChannel channel, double amount, NetworkCallback callback) {
        FormBody body = null;
        try {
            body = new FormBody.Builder()
                    .add("mch_appid", getAppId())
                    .add("channel_id", channel.toString())
                    .add("local_total_fee", "" + Util.Yuan2Fen(amount))
                    .add("local_fee_type", getFeeType())
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.getFullUrl(METHOD_GET_MDR_INFO)))
                .post(body)
                .build(), new CallbackProxy(callback));
    }

    /**
     * GET request; the device serial and push id are concatenated directly into the query string,
     * so they reach the server exactly as given.
     */
    public void initDevice(String pushId, NetworkCallback callback) {
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_POS() + METHOD_KSHERBOSS_INIT + "?device_id=" + DeviceIDUtils.getSN() + "&push_id=" + pushId))
                .build(), new CallbackProxy(callback));
    }

    /**
     * Posts the common body plus credentials, push id, device serial and the getDeviceInfo string.
     * MyCookieJar never stores response cookies, so a session only rides on later requests once
     * its value is in the "cookies" preference that loadForRequest reads.
     */
    public void loginFromAndroid(String mobile, String password, String pushId, NetworkCallback callback) {
        FormBody body = getCommonBody()
                .add("mobile", mobile)
                .add("password", password)
                .add("push_id", pushId)
                .add("device_id", DeviceIDUtils.getSN())
                .add("device", getDeviceInfo())
                .build();
        exeRequest(new Request.Builder().url(Constants.urlWithLang(Constants.getFullUrl("/SolviroBoss/loginFromAndroid"))).post(body).build(),
                new CallbackProxy(callback));
    }


    /**
     * Same common body as login, identified only by the push id and device serial.
     */
    public void logoutFromAndroid(String pushId, NetworkCallback callback) {
        FormBody body = getCommonBody()
                .add("push_id", pushId)
                .add("device_id", DeviceIDUtils.getSN())
                .build();
        exeRequest(new Request.Builder().url(Constants.urlWithLang(Constants.getFullUrl("/SolviroBoss/logoutFromAndroid"))).post(body).build(),
                new CallbackProxy(callback));
    }

    /**
     * GET variant of the coupon check with the amount converted by Yuan2Fen; its response bypasses
     * sign verification and always arrives as onSuccess.
     */
    public void couponCheck(String code, double amount, NetworkCallback callback) {
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_POS() + METHOD_COUPON_CHECK + "?code=" + code + "&amount=" + Util.Yuan2Fen(amount)))
                .build(), new CallbackProxyNoCheckSign(callback));
    }

    /**
     * Form-based check_v2. in.total_fee is sent as given with no Yuan2Fen conversion, unlike
     * couponUse(CouponUseIN), so callers must already pass it in the server's unit. The request is
     * logged under TAG before being enqueued.
     */
    public void couponCheck(CouponCheckIN in, NetworkCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("saas_app_id", in.saas_app_id)
                .add("lang", "en")
                .add("coupon_code", in.coupon_code)
                .add("total_fee", "" + in.total_fee)
                .add("total_fee_type", NetworkAPI.getInstance().getFeeType())
                .add("is_coupon_total_fee", "" + in.is_coupon_total_fee)
                .add("is_check_total_fee", "" + in.is_check_total_fee)
                .build();

        Request request = new Request.Builder()
                .url(Constants.urlWithLang(Constants.getFullUrl("/Coupon/check_v2")))
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build();
        LogUtil.outPostNetWorkAPI(TAG, request);
        exeRequest(request, new CallbackProxyNoCheckSign(callback));
    }

    /**
     * Form-based use_v2; here in.total_fee is converted with Yuan2Fen, so this input carries the
     * plain amount while check_v2 expects it already converted.
     */
    public void couponUse(CouponUseIN in, NetworkCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("lang", "en")
                .add("saas_app_id", in.saas_app_id)
                .add("coupon_code", in.coupon_code)
                .add("total_fee", "" + Util.Yuan2Fen(in.total_fee))
                .add("total_fee_type", NetworkAPI.getInstance().getFeeType())
                .add("mch_order_no", in.mch_order_no)
                .add("device_no", in.device_no)
                .add("device_app", in.device_app)
                .add("is_coupon_total_fee", "" + in.is_coupon_total_fee)
                .build();

        Request request = new Request.Builder()
                .url(Constants.urlWithLang(Constants.getFullUrl("/Coupon/use_v2")))
                .post(body)
                .build();
        LogUtil.outPostNetWorkAPI(TAG, request);
        exeRequest(request, new CallbackProxyNoCheckSign(callback));
    }

    /**
     * Redeems one or more coupon codes against an order; codeArr is sent as a single form value
     * exactly as the caller formatted it.
     */
    public void couponUse_v3(String orderNo, String codeArr, NetworkCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("lang", "en")
                .add("order_no", orderNo)
                .add("code_arr", codeArr)
                .build();
        exeRequest(new Request.Builder().url(Constants.urlWithLang(Constants.getFullUrl("/Coupon/use_coupon_v3")))
                .post(body).build(), new CallbackProxyNoCheckSign(callback));
    }

    /**
     * The amount is already in hundredths (the total_fee that couponCheck answered), so it is cast
     * to long rather than converted with Yuan2Fen.
     */
    public void couponUse(String code, double amount, String orderNo, NetworkCallback callback) {
        // The (long) cast truncates toward zero, so 1250.9 is sent as 1250; any fraction is
        // dropped rather than rounded.
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_POS() + METHOD_COUPON_USE + "?code=" + code + "&amount=" + (long) (amount) + "&order_no=" + orderNo))
                .build(), new CallbackProxyNoCheckSign(callback));
    }

    /**
     * Merchant and operator ids travel in the query string while the key and value go in the form
     * body; the reply is sign-checked through CallbackProxy.
     */
    public void putSetting(String mchId, String operatorId, String key, String value, NetworkCallback callback) {
        FormBody body = null;
        try {
            body = new FormBody.Builder()
                    .add("key", key)
                    .add("value", value)
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_POS() + METHOD_PUT_SETTING + "?mch_id=" + mchId + "&operator_id=" + operatorId))
                .post(body)
                .build(), new CallbackProxy(callback));
    }

    /**
     * A read that still uses POST: the key is in the form body and the ids are in the query
     * string, as in putSetting.
     */
    public void getSetting(String mchId, String operatorId, String key, NetworkCallback callback) {
        FormBody body = null;
        try {
            body = new FormBody.Builder()
                    .add("key", key)
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_POS() + METHOD_GET_SETTING + "?mch_id=" + mchId + "&operator_id=" + operatorId))
                .post(body)
                .build(), new CallbackProxy(callback));
    }

    /**
     * GET that pairs a server order number with the POS number; the response is not sign-checked,
     * so every HTTP answer reaches onSuccess.
     */
    public void updateMchOrderNo(String solviroOrderNo, String posNo, NetworkCallback callback) {
        Request request = new Request.Builder()
                .url(Constants.urlWithLang(Constants.URL_API_POS() + METHOD_UPDATE_MCH_ORDER_NO + "?solviro_order_no=" + solviroOrderNo + "&pos_no=" + posNo))
                .build();
        exeRequest(request, new CallbackProxyNoCheckSign(callback));
    }

    /**
     * Goes through CallbackProxy, so a SESSION_EXPIRED verdict both reports an error and triggers
     * Util.logout.
     */
    public void verifySession(NetworkCallback callback) {
        FormBody body = getCommonBody()
                .add("device_id", DeviceIDUtils.getSN())
                .build();
        exeRequest(new Request.Builder().url(Constants.urlWithLang(Constants.URL_API_POS() + METHOD_VERIFY_SESSION))
                .post(body).build(), new CallbackProxy(callback));
    }

    /**
     * Starts a pre-authorization freeze. mch_request_no is the order number with an "RN" prefix,
     * and version uses an "edc" prefix instead of the "android" one held in appVersion; the
     * channel is fixed to a literal.
     */
    public String barcodeFreeze(String authCode, double amount, NetworkCallback callback) {
        FormBody body = null;
        String orderNo = makeOrderNo();
        try {
            body = new FormBody.Builder()
                    .add("nonce_str", SignUtils.randomStr())
                    .add("amount", "" + Util.Yuan2Fen(amount))
                    .add("fee_type", getFeeType())
                    .add("mch_order_no", orderNo)
                    .add("mch_request_no", "RN" + orderNo)
                    .add("attach", getAttachString())
                    .add("operator_id", LoginManager.getInstance().getOperatorId())
                    .add("device_id", DeviceIDUtils.getSN())
                    .add("appid", getAppId())
                    .add("auth_code", authCode)
                    .add("channel", "alipay")
                    .add("limit_pay", "")
                    .add("version", "edc" + VersionUtils.getVersionName(Application.getInstance()))
                    .add("time_stamp", timeStamp())
                    .add("notify_url", "")
                    .add("pay_timeout", "")
                    .add("payee_logon_id", "")
                    .add("payee_user_id", "")
                    .add("product", "")
                    .build();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.getFullUrl(METHOD_BARCODE_FREEZE)))
                .post(body)
                .build(), new CallbackProxy(callback));
        return orderNo;
    }

    /**
     * Releases frozen funds against data.alipay_preauth_no. The generated order number only feeds
     * mch_request_no, since no mch_order_no is sent, and it is returned to the caller.
     */
    public String unFreeze(double amount, AuthData data, NetworkCallback callback) {
        String orderNo = makeOrderNo();
        FormBody body = null;
        try {
            body = new FormBody.Builder()
                    .add("appid", getAppId())
                    .add("attach", getAttachString())
                    .add("auth_no", !TextUtils.isEmpty(data.alipay_preauth_no) ? data.alipay_preauth_no : "")
                    .add("channel", "alipay")
                    .add("device_id", DeviceIDUtils.getSN())
                    .add("mch_request_no", "RN" + orderNo)
                    .add("nonce_str", SignUtils.randomStr())
                    .add("operator_id", LoginManager.getInstance().getOperatorId())
                    .add("version", "edc" + VersionUtils.getVersionName(Application.getInstance()))
                    .add("amount", "" + Util.Yuan2Fen(amount))
                    .add("fee_type", getFeeType())
                    .build();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        exeRequest(new Request.Builder()
                        .url(Constants.urlWithLang(Constants.getFullUrl(METHOD_UNFREEZE)))
                        .post(body)
                        .build(),
                new CallbackProxy(callback));
        return orderNo;
    }

    /**
     * Captures a payment from an existing pre-authorization; here the new order number is sent as
     * mch_order_no and total_fee is the converted amount.
     */
    public String tradePay(double amount, AuthData data, NetworkCallback callback) {
        FormBody body = null;
        String orderNo = makeOrderNo();
        try {
            body = new FormBody.Builder()
                    .add("appid", getAppId())
                    .add("attach", getAttachString())
                    .add("auth_no", !TextUtils.isEmpty(data.alipay_preauth_no) ? data.alipay_preauth_no : "")
                    .add("channel", "alipay")
                    .add("device_id", DeviceIDUtils.getSN())
                    .add("fee_type", getFeeType())
                    .add("mch_order_no", orderNo)
                    .add("nonce_str", SignUtils.randomStr())
                    .add("product", "")
                    .add("operator_id", LoginManager.getInstance().getOperatorId())
                    .add("version", "edc" + VersionUtils.getVersionName(Application.getInstance()))
                    .add("total_fee", "" + Util.Yuan2Fen(amount))
                    .build();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        exeRequest(new Request.Builder()
                .url(Constants.urlWithLang(Constants.getFullUrl(METHOD_TRADE_PAY)))
                .post(body)
                .build(), new CallbackProxy(callback));
        return orderNo;
    }

    /**
     * Queries a freeze using the caller's mchOrderNo and the identifiers in result, with each
     * missing one sent as "". The order number returned is newly generated and is not part of this
     * request.
     */
    public String authQuery(String mchOrderNo, FreezeResult result, NetworkCallback callback) {
        FormBody body = null;
        String orderNo = makeOrderNo();

        try {
            body = new FormBody.Builder()
                    .add("appid", getAppId())
                    .add("auth_no", !TextUtils.isEmpty(result.auth_no) ? result.auth_no : "")
                    .add("channel", "alipay")
                    .add("channel_request_no", !TextUtils.isEmpty(result.channel_request_no) ? result.channel_request_no : "")
                    .add("device_id", DeviceIDUtils.getSN())
                    .add("fee_type", getFeeType())
                    .add("mch_order_no", mchOrderNo)
                    .add("solviro_order_no", !TextUtils.isEmpty(result.solviro_order_no) ? result.solviro_order_no : "")
                    .add("solviro_request_no", !TextUtils.isEmpty(result.solviro_request_no) ? result.solviro_request_no : "")
                    .add("nonce_str", SignUtils.randomStr())
                    .add("version", "edc" + VersionUtils.getVersionName(Application.getInstance()))
                    .build();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        exeRequest(new Request.Builder()
                        .url(Constants.urlWithLang(Constants.getFullUrl(METHOD_AUTH_QUERY)))
                        .post(body)
                        .build(),
                new CallbackProxy(callback));
        return orderNo;
    }

    /**
     * Same network-type text that the payment methods send inline as "attach".
     */
    private static String getAttachString() {
        return NetUtil.getNetTypeString(NetUtil.getNetType(Application.getInstance()));
    }

    /**
     * Asynchronous: the method returns immediately, and the callback later runs on an OkHttp
     * dispatcher thread.
     */
    private void exeRequest(Request request, Callback callback) {
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Renders a form body as JSON-like text for logging, using the encoded names and values, so
     * escaped characters appear in their form-encoded form. For example, fields a=1 and b=2 give
     * body: {"a":"1","b":"2"}; an empty form gives body: {}, and a request with no form body gives
     * "".
     */
    public static String getBodyText(Request request) {
        StringBuilder sb = new StringBuilder();
        String text = "";
        if (request.body() instanceof FormBody) {
            FormBody body = (FormBody) request.body();
            for (int i = 0; i < body.size(); i++) {
                sb.append("\"")
                        .append(body.encodedName(i))
                        .append("\":\"")
                        .append(body.encodedValue(i))
                        .append("\",");
            }
            // drop the trailing comma
            if (sb.length() > 0) {
                // Drops the comma left after the last pair; the length check keeps an empty form
                // from deleting anything.
                sb.delete(sb.length() - 1, sb.length());
            }
            text = "body: {" + sb.toString() + "}";
        }
        return text;
    }

    /**
     * Returns an unbuilt builder so login, logout and verifySession can append their own fields
     * before build(); "ver" and "version" both carry the bare version name.
     */
    private FormBody.Builder getCommonBody() {
        return new FormBody.Builder()
                .add("app_name_update", "KB")
                .add("platform_update", "android")
                .add("ver", appVersionName)
                .add("version", appVersionName)
                .add("model", android.os.Build.MODEL)
                .add("os", String.valueOf(android.os.Build.VERSION.SDK_INT))
                .add("time_stamp", timeStamp());
    }

    /**
     * Keeps no cookie state of its own: cookies from responses are dropped, and each request gets
     * a list rebuilt from preferences.
     */
    private class MyCookieJar implements CookieJar {

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();

            // An empty or missing preference means no session cookie is attached at all.
            String cookieStr = Pref.getString(Application.getInstance(), "cookies", "");
            if (!TextUtils.isEmpty(cookieStr)) {
                Cookie sessionId = new Cookie.Builder()
                        .name("webpy_session_id")
                        .value(cookieStr)
                        .domain(url.host())
                        .build();
                cookies.add(sessionId);
            }

            // Added on every request, so each call carries at least this marker cookie even when
            // no session is stored.
            Cookie cookie = new Cookie.Builder()
                    .name("from_edc")
                    .value("1")
                    .domain(url.host())
                    .build();
            cookies.add(cookie);

            return cookies;
        }
    }

    /**
     * Adapter for calls whose reply is signed: it reads the whole body, asks
     * SignUtils.checkResponseData for a verdict and maps that verdict onto the NetworkCallback.
     */
    class CallbackProxy implements Callback {
        NetworkCallback mCallback;

        public CallbackProxy(NetworkCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Transport failures such as timeouts or refused connections arrive here and are
            // reported as -1 with the exception text.
            if (mCallback != null) {
                mCallback.onError(-1, e.toString());
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String body = "";
            if (response.body() != null) {
                // string() reads and closes the body and can only be called once, so the text is
                // kept in a local and reused for both the check and the callback.
                body = response.body().string();
            }
            SignUtils.Result result = SignUtils.checkResponseData(body);
            switch (result) {
                case SUCCESS:
                    if (mCallback != null) {
                        // Only this branch forwards the HTTP status code; every error branch
                        // reports -1.
                        mCallback.onSuccess(response.code(), body);
                    }
                    break;
                case SIGN_ERROR:
                    if (mCallback != null) {
                        // The body is discarded and replaced by a localized message, so the caller
                        // cannot see what the server sent.
                        mCallback.onError(-1, Application.getInstance().getString(R.string.verify_sign_error));
                    }
                    break;
                case JSON_ERROR:
                    if (mCallback != null) {
                        // A body that could not be parsed is passed back unchanged as the error
                        // text.
                        mCallback.onError(-1, body);
                    }
                    break;
                case SESSION_EXPIRED:
                    if (mCallback != null) {
                        // The caller is told first and the app is logged out afterwards, so the
                        // error handler runs while login state still exists.
                        mCallback.onError(-1, Application.getInstance().getString(R.string.session_expired));
                    }
                    // app session expired
                    Util.logout(null, false);
                    break;
                // Any other verdict calls neither onSuccess nor onError, so the caller gets no
                // answer for that request.
                default:
                    break;
            }
        }
    }

    /**
     * Used for coupon and order-number calls whose replies are not verified: any HTTP answer,
     * including an error status, arrives as onSuccess with its status code, so the caller must
     * check code and body.
     */
    class CallbackProxyNoCheckSign implements Callback {
        NetworkCallback mCallback;

        public CallbackProxyNoCheckSign(NetworkCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (mCallback != null) {
                mCallback.onError(-1, e.toString());
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String body = "";
            if (response.body() != null) {
                body = response.body().string();
            }
            if (mCallback != null) {
                mCallback.onSuccess(response.code(), body);
            }
        }
    }

    /**
     * Fourteen digits of local time (year, month, day, 24-hour hour, minutes, seconds) in the
     * device's default time zone; a new formatter is made per call because SimpleDateFormat is not
     * thread-safe.
     */
    private String timeStamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * A 17-digit millisecond timestamp; outside Japan the last three characters of the device
     * serial are appended to make 20 characters. For example, serial "ABC12345" adds "345".
     */
    public static String makeOrderNo() {
        Date date = new Date(System.currentTimeMillis());
        if (Constants.isJapan()) {
            return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
        } else {
            String sn = DeviceIDUtils.getSN();
            String suffix = "000";
            // Strictly greater than three, so a serial of exactly three characters or fewer gives
            // the "000" suffix.
            if (sn.length() > 3) {
                suffix = sn.substring(sn.length() - 3, sn.length());
            }
            return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date) + suffix;
        }
    }

    /**
     * Uses the logged-in merchant's app id; a missing login result, missing merchant info or empty
     * app id falls back to PARAM_APP_ID.
     */
    public String getAppId() {
        LoginResult result = LoginManager.getInstance().getLoginResult();
        if (result == null || result.mch_info == null || TextUtils.isEmpty(result.mch_info.mch_appid)) {
            return PARAM_APP_ID;
        }
        return result.mch_info.mch_appid;
    }

    /**
     * Same fallback chain as getAppId, ending at PARAM_FEE_TYPE, so requests sent before login
     * still carry a fee type.
     */
    public String getFeeType() {
        LoginResult result = LoginManager.getInstance().getLoginResult();
        if (result == null || result.mch_info == null || TextUtils.isEmpty(result.mch_info.price_fee_type)) {
            return PARAM_FEE_TYPE;
        }
        return result.mch_info.price_fee_type;
    }

    /**
     * Joined with underscores as board_model_Android_sdk, so SDK level 29 ends in "_Android_29";
     * it is sent as the "device" field at login.
     */
    public String getDeviceInfo() {
        return android.os.Build.BOARD + "_" + android.os.Build.MODEL + "_" + "Android_" + Build.VERSION.SDK_INT;
    }

}
