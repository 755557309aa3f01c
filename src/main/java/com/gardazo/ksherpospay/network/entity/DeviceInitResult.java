/*
 * Holds the device-initialization settings for the merchant and answers app-wide questions from
 * them. setData() stores the raw response text in preferences under "device_init_data" and drops
 * the cached instance. loadLocalData() parses the stored text once and serves the same object
 * until setData() runs again. The static helpers all go through that cached instance to decide the
 * scan mode, coupon use, which UI to show and how many payment channels are enabled.
 */
package com.gardazo.ksherpospay.network.entity;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.StringUtil;

import org.json.JSONObject;

public class DeviceInitResult extends ApiResult {

    public String mch_id = "";
    public String mch_name = "";

    public String advert_imgs_top = "";
    public String advert_imgs_bottom = "";

    public String can_use_coupon_cancellation;//是否允许使用优惠

    public int dishes_count;

    public boolean use_wechat;
    public boolean use_alipay;
    public boolean use_promptpay;
    public boolean use_truemoney;
    public boolean use_jkopay;
    public boolean use_alipayplus;

    public String scan_type;
    public String business_mode;

    private static DeviceInitResult sInitResult;

    public DeviceInitResult(String content) {
        super(content);
        // Fields are read only when the inherited data object exists. Otherwise the strings keep
        // "" (or null for can_use_coupon_cancellation, scan_type and business_mode) and the flags
        // stay false.
        if (data != null) {
            if (data.has("mch_id")) {
                mch_id = data.optString("mch_id");
            }

            if (data.has("mch_name")) {
                mch_name = data.optString("mch_name");
            }

            if (data.has("advert_imgs")) {
                JSONObject advertImgs = data.optJSONObject("advert_imgs");
                if (advertImgs != null) {
                    advert_imgs_top = advertImgs.optString("top");
                    advert_imgs_bottom = advertImgs.optString("bottom");
                }
            }

            if (data.has("can_use_coupon_cancellation")) {
                can_use_coupon_cancellation = data.optString("can_use_coupon_cancellation");
            }

            // dishes_count is 0 when absent. Each use_* flag is true only for an exact "Y", so a
            // lowercase "y" or a missing key gives false. use_promptpay reads the key
            // use_bbl_promptpay.
            dishes_count = data.optInt("dishes_count");
            use_wechat = "Y".equals(data.optString("use_wechat"));
            use_alipay = "Y".equals(data.optString("use_alipay"));
            use_promptpay = "Y".equals(data.optString("use_bbl_promptpay"));
            use_truemoney = "Y".equals(data.optString("use_truemoney"));
            use_jkopay = "Y".equals(data.optString("use_jkopay"));
            use_alipayplus = "Y".equals(data.optString("use_alipayplus"));
            scan_type = data.optString("scan_type");
            business_mode = data.optString("business_mode");
        }
    }

    /**
     * Clearing sInitResult before the reload is what forces the new text to be parsed. Without it,
     * loadLocalData() would keep returning the old cached object.
     */
    public static void setData(String content) {
        Pref.putString(Application.getInstance(), "device_init_data", content);

        // update it
        sInitResult = null;

        loadLocalData();
    }

    /**
     * Parses lazily on the first call. If nothing has been stored yet, it parses the default empty
     * string.
     */
    public static DeviceInitResult loadLocalData() {
        if (sInitResult == null) {
            sInitResult = new DeviceInitResult(Pref.getString(Application.getInstance(), "device_init_data", ""));
        }

        return sInitResult;
    }

    public static boolean isQuickPay() {
        DeviceInitResult result = loadLocalData();
        return "QUICK_PAY".equalsIgnoreCase(result.scan_type);
    }

    /**
     * True in QUICK_PAY mode for any channel except PROMPTPAY (a null channel included), and true
     * for TRUEMONEY, JKOPAY and ALIPAYPLUS whatever the scan type. For example, QUICK_PAY with
     * PROMPTPAY gives false, and another scan type gives false with WECHAT but true with JKOPAY.
     */
    public static boolean isBsC(PayChannel payChannel) {
        return (isQuickPay() && (payChannel == null || payChannel != PayChannel.PROMPTPAY))
                || payChannel == PayChannel.TRUEMONEY
                || payChannel == PayChannel.JKOPAY
                || payChannel == PayChannel.ALIPAYPLUS;
    }

    /**
     * The check ignores case, so "y" also enables coupons. A missing value (null) gives false.
     */
    public static boolean isUseCoupon() {
        return "Y".equalsIgnoreCase(loadLocalData().can_use_coupon_cancellation);
    }

    /**
     * The first condition needs the merchant id, parsed to a number, to be at least 28400 and the
     * fee type to be THB. Any one of the other checks alone is enough.
     */
    public static boolean isNewUI() {
        return (StringUtil.getLong(LoginManager.getInstance().getMerchId()) >= 28400 && "THB".equalsIgnoreCase(NetworkAPI.getInstance().getFeeType()))
                || isUseCoupon()
                || Constants.isJapan()
                || LoginManager.getInstance().isAllowRemotePay()
                || LoginManager.getInstance().isShowOrders()
                || LoginManager.getInstance().isAlipayPreauthEnable()
                || LoginManager.getInstance().isUsePromptPay()
                || LoginManager.getInstance().isUseTrueMoney()
                || LoginManager.getInstance().isOnline();
    }

    /**
     * Counts the enabled channels, giving a result from 0 to 6.
     */
    public static int getPayChannelCount() {
        int count = 0;

        DeviceInitResult result = loadLocalData();
        if (result.use_wechat) {
            count ++;
        }
        if (result.use_alipay) {
            count ++;
        }
        if (result.use_promptpay) {
            count ++;
        }
        if (result.use_truemoney) {
            count ++;
        }
        if (result.use_jkopay) {
            count ++;
        }
        if (result.use_alipayplus) {
            count ++;
        }

        return count;
    }

    /**
     * In QUICK_PAY mode, wechat and alipay are left out. With wechat, alipay and promptpay all
     * enabled, this gives 1 in QUICK_PAY mode and 3 otherwise.
     */
    public static int getPayChannelCount_CsB() {
        int count = 0;

        DeviceInitResult result = loadLocalData();
        if (!isQuickPay()) {
            if (result.use_wechat) {
                count ++;
            }
            if (result.use_alipay) {
                count ++;
            }
        }

        if (result.use_promptpay) {
            count ++;
        }

        return count;
    }
}
