/*
 * Keeps the signed-in session as one LoginResult, parsed from the string stored under
 * Pref.KEY_LOGIN_DATA and reached through a lazily created singleton. Callers read merchant,
 * operator and permission values through getters that guard every null. When a value is missing,
 * these getters fall back to an empty string, -1, false or RefundMode.NOT. Some switches come from
 * other Pref flags stored as "1" or "0", and some also need DeviceInitResult's local data. Only
 * getLoginResult reloads the session on demand; the other getters read the field directly and
 * return their fallbacks until init or getLoginResult has run.
 */
package com.gardazo.ksherpospay.utils;

import android.text.TextUtils;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.LoginResult;
import com.gardazo.ksherpospay.network.entity.RefundMode;

public class LoginManager {

    private LoginResult loginResult = null;


    /**
     * Initialization-on-demand holder: the JVM creates the instance once, the first time
     * getInstance touches Holder, without explicit locking.
     */
    private static class Holder {
        private static LoginManager instance = new LoginManager();
    }

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return Holder.instance;
    }

    /**
     * Replaces any cached result with a fresh parse of the stored login string; an absent key
     * yields a LoginResult built from the empty string.
     */
    public void init() {
        loginResult = new LoginResult(Pref.getString(Application.getInstance(), Pref.KEY_LOGIN_DATA, ""));
    }

    /**
     * Drops the cached result so the next getLoginResult call re-reads Pref; the plain getters
     * return their fallbacks meanwhile.
     */
    public void destroy() {
        loginResult = null;
    }

    public LoginResult getLoginResult() {
        if (loginResult == null) {
            init();
        }
        return loginResult;
    }

    /**
     * Changes only the in-memory rates, and only when both are positive and a result is loaded;
     * nothing is written back to Pref, so a later init re-reads whatever is stored.
     */
    public void setRate(double mch_to_cash, double channel_to_cash) {
        if (mch_to_cash > 0 && channel_to_cash > 0 && loginResult != null) {
            loginResult.mch_to_cash = mch_to_cash;
            loginResult.channel_to_cash = channel_to_cash;
        }
    }

    public String getOperatorMobile() {
        return Pref.getString(Application.getInstance(), Pref.KEY_LAST_ACCOUNT, "");
    }

    public String getMerchName() {
        return loginResult != null && loginResult.mch_info != null
                && !TextUtils.isEmpty(loginResult.mch_info.mch_name) ?
                loginResult.mch_info.mch_name : "";
    }

    public String getMerchId() {
        return loginResult != null && loginResult.mch_info != null
                && !TextUtils.isEmpty(loginResult.mch_info.mch_id) ?
                loginResult.mch_info.mch_id : "";
    }

    public String getMasterMerchId() {
        return loginResult != null && loginResult.mch_info != null
                && !TextUtils.isEmpty(loginResult.mch_info.master_mch_id) ?
                loginResult.mch_info.master_mch_id : "";
    }

    /**
     * Returns operator_id as stored, without the emptiness fallback the name getters apply.
     */
    public String getOperatorId() {
        return loginResult != null ? loginResult.operator_id : "";
    }


    public String getOperatorName() {
        return loginResult != null && !TextUtils.isEmpty(loginResult.operator_name) ?
                loginResult.operator_name : "";
    }

    public int getRuleId() {
        return loginResult != null ?
                loginResult.rule_id : -1;
    }

    /**
     * Rule id 0 marks a manager; with no loaded result the id is -1, so this returns false.
     */
    public boolean isManager() {
        return getRuleId() == 0;
    }


    public boolean isOneQrcode() {
        return DeviceInitResult.isQuickPay()
                && "1".equals(Pref.getString(Application.getInstance(), Pref.KEY_ONE_QRCODE, "0"));
    }

    public boolean isNeedPosNo() {
        return "1".equals(Pref.getString(Application.getInstance(), Pref.KEY_POS_NO, "0"));
    }

    public boolean isNeedModifyPassword() {
        return loginResult != null && "Y".equalsIgnoreCase(loginResult.force_modify_password);
    }

    public boolean isAllowRemotePay() {
        return loginResult != null && loginResult.mch_info != null ?
                loginResult.mch_info.allow_remote_pay : false;
    }

    /**
     * 是否显示商品清单
     */
    public boolean isShowOrders() {
        return loginResult != null && loginResult.mch_info != null
                && "Y".equalsIgnoreCase(loginResult.mch_info.allow_goods_pay);
    }

    public boolean isUsePromptPay() {
        return loginResult != null && loginResult.mch_info != null
                && loginResult.mch_info.use_promptpay;
    }

    public boolean isUseTrueMoney() {
        return loginResult != null && loginResult.mch_info != null
                && loginResult.mch_info.use_truemoney;
    }

    /**
     * Maps refund_mode "0", "1" and "2" to NOT, AUDIT and BALANCE; any other value, a null field
     * or no loaded result gives NOT.
     */
    public RefundMode getRefundMode() {
        if (loginResult != null && loginResult.mch_info != null) {
            if ("0".equalsIgnoreCase(loginResult.mch_info.refund_mode)) {
                return RefundMode.NOT;
            } else if ("1".equalsIgnoreCase(loginResult.mch_info.refund_mode)) {
                return RefundMode.AUDIT;
            } else if ("2".equalsIgnoreCase(loginResult.mch_info.refund_mode)) {
                return RefundMode.BALANCE;
            }
        }
        return RefundMode.NOT;
    }

    //是否可以支付宝预授权
    public boolean isAlipayPreauthEnabledForMerchant() {
        // The device check runs last, so DeviceInitResult.loadLocalData is only called once both
        // merchant conditions hold.
        return loginResult != null && loginResult.mch_info != null
                && "Y".equalsIgnoreCase(loginResult.mch_info.enable_alipay_preauth)
                && DeviceInitResult.loadLocalData().use_alipay;

    }

    public boolean isAlipayPreauthEnable() {
        boolean preauth = isAlipayPreauthEnabledForMerchant();
        // Managers get the merchant-level value as is, while other operators also need the cashier
        // flag set to "1". For example, with the merchant enabled but the flag at "0", this
        // returns false for a cashier and true for a manager.
        if (preauth && !isManager()) {
            preauth = Pref.getString(Application.getInstance(), Pref.KEY_PRE_AUTH_CASHIER_ENABLE, "0")
                    .equalsIgnoreCase("1");
        }
        return preauth;
    }


    public boolean isDisplayRMB() {
        return loginResult != null && loginResult.mch_info != null
                && loginResult.mch_info.wechat_display_rmb;
    }

    /**
     * 是否可以录入消费者标识
     */
    public boolean isConsumerRemark() {
        return Pref.getString(Application.getInstance(), Pref.KEY_CONSUMER_REMARK, "0")
                .equalsIgnoreCase("1");
    }

    public boolean isOnline() {
        boolean ret = false;
        DeviceInitResult result = DeviceInitResult.loadLocalData();
        if (result != null) {
            // Matched case-insensitively, so "ONLINE" also counts; missing device data leaves the
            // default false.
            ret = "online".equalsIgnoreCase(result.business_mode);
        }
        return ret;
    }
}
