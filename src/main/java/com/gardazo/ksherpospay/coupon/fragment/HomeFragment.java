/*
 * Builds the home tab: a header, a block of merchant and operator text, and entry buttons that
 * open the app's payment, refund, order, coupon and pre-auth screens. onViewCreated first fills a
 * ViewHandle with view references through initView, then sets up the header, binds this fragment
 * as the click listener, and fills the info text. onClick picks the target screen by view id. The
 * fragment is registered with the SettingUtils singleton only while its view exists; fetched
 * settings are saved to Pref and viewInit then runs again to recompute which sections are visible.
 */
package com.gardazo.ksherpospay.coupon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.TradeQueryInputActivity;
import com.gardazo.ksherpospay.activity.TradeQueryScanActivity;
import com.gardazo.ksherpospay.coupon.activity.CollectionActivity;
import com.gardazo.ksherpospay.coupon.activity.CouponRecordActivity;
import com.gardazo.ksherpospay.coupon.activity.CouponScanActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.coupon.activity.OrderScanActivity;
import com.gardazo.ksherpospay.coupon.activity.TransactionActivity;
import com.gardazo.ksherpospay.coupon.activity.WebActivity;
import com.gardazo.ksherpospay.fragment.base.BaseFragment;
import com.gardazo.ksherpospay.japan.activity.RefundSelectActivity;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.preauth.activity.PreAuthActivity;
import com.gardazo.ksherpospay.preauth.activity.PreAuthRecordActivity;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.utils.VersionUtils;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener, SettingUtils.SettingCallback {
    /**
     * Holds every view reference; null until initView runs in onViewCreated, so no method may
     * touch it earlier.
     */
    private ViewHandle mViewHandler;

    public HomeFragment() {
        super();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come first: every following line reads mViewHandler, and initView also applies the
        // first section visibility through viewInit.
        initView(view);
        ViewHeader viewHeader = mViewHandler.mViewHeader;
        viewHeader.getCenterTitle().setVisibility(View.VISIBLE);
        viewHeader.getCenterTitle().setText(getString(R.string.tab_home));
        showMenu(viewHeader);

        // Binds the common layout's buttons; the Japan-only ids are bound separately below.
        mViewHandler.setAllBtnCLick(this);

        initData();

        //日本市场隐藏“检查额度”、“检查记录”入口，并绑定日本布局的入口按钮
        if (Constants.isJapan()) {
            mViewHandler.mBtnCheck.setVisibility(View.GONE);
            mViewHandler.mBtnCheckRecords.setVisibility(View.GONE);

            view.findViewById(R.id.btn_collection_jp).setOnClickListener(this);
            view.findViewById(R.id.btn_refund_jp).setOnClickListener(this);
            view.findViewById(R.id.btn_transaction_jp).setOnClickListener(this);
        }
        //统一使用通用入口布局
        view.findViewById(R.id.view_jp).setVisibility(View.GONE);
        view.findViewById(R.id.view_common).setVisibility(View.VISIBLE);

        // Paired with the unregister in onDestroyView; results of the get request below come back
        // through onGetSuccess.
        SettingUtils.getInstance().registerSettingCallback(this);
        //非店长身份也需要检查该配置项
        if (!LoginManager.getInstance().isManager()) {
            // The fetched value is not read here: onGetSuccess stores every returned key in Pref
            // and then reruns viewInit.
            SettingUtils.getInstance().get(mActivity, "0", "pre_auth_cashier_enable");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops a late settings result from calling viewInit on the view
        // references of a destroyed view.
        SettingUtils.getInstance().unregisterSettingCallback(this);
    }

    private void initData() {
        // Lines are joined with <br/> and rendered with Html.fromHtml, giving four lines: merchant
        // name, then "label value" lines for merchant id, operator and app version.
        StringBuilder sb = new StringBuilder();
        sb.append(LoginManager.getInstance().getMerchName());
        sb.append("<br/>");

        sb.append(getString(R.string.mid_));
        sb.append(' ');
        sb.append(LoginManager.getInstance().getMerchId());
        sb.append("<br/>");

        sb.append(getString(R.string.operator));
        sb.append(' ');
        sb.append(LoginManager.getInstance().getOperatorName());
        sb.append("<br/>");

        sb.append(getString(R.string.version));
        sb.append(' ');
        sb.append(VersionUtils.getVersionName(mActivity));

        Spanned text = Html.fromHtml(sb.toString());
        mViewHandler.mTvUserInfo.setText(text);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Each common id shares a case with its Japan counterpart, so both layouts open the same
        // screens.
        switch (view.getId()) {
            case R.id.btn_collection:
            case R.id.btn_collection_jp:
                // With zero open pay channels the collection screen is not opened and only a short
                // toast is shown.
                if (DeviceInitResult.getPayChannelCount() > 0) {
                    Intent intent = new Intent(mActivity, CollectionActivity.class);
                    intent.putExtra(CollectionActivity.FROM, CollectionActivity.HOME);
                    startActivity(intent);
                } else {
                    Toast.makeText(mActivity, R.string.no_channel_opened_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_transaction:
            case R.id.btn_transaction_jp:
                startActivity(new Intent(mActivity, TransactionActivity.class));
                break;
            case R.id.btn_refund:
            case R.id.btn_refund_jp:
                // A stored "pos_no" of "1" opens the refund selection screen; any other value,
                // including the default "0" when nothing is stored, falls back to looking up the
                // trade first: manual input with the scan button hidden in Japan, the scanner
                // elsewhere.
                if ("1".equals(Pref.getString(mActivity, "pos_no", "0"))) {
                    startActivity(new Intent(mActivity, RefundSelectActivity.class));
                } else {
                    if (Constants.isJapan()) {
                        Intent intent = new Intent(mActivity, TradeQueryInputActivity.class);
                        intent.putExtra("show_scan_btn", false);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(mActivity, TradeQueryScanActivity.class));
                    }
                }
                break;
            case R.id.btn_check_order:
                Intent intent = new Intent(mActivity, OrderScanActivity.class);
                mActivity.startActivity(intent);
                break;
            case R.id.btn_order_records:
                // The order list path goes through three Constants helpers in turn before
                // WebActivity opens it under the orders title.
                String path = Constants.urlWithLang(Constants.getFullUrl("/SolviroTrip/view/order_list"));
                String rightUrl = Constants.urlContainsClientType(path);
                WebActivity.show(mActivity, rightUrl, getString(R.string.orders));
                break;
            case R.id.btn_check:
                Intent intent1 = new Intent(mActivity, CouponScanActivity.class);
                intent1.putExtra(CouponScanActivity.HAS_MONEY, CouponScanActivity.NO);
                mActivity.startActivity(intent1);
                break;
            case R.id.btn_check_records:
                startActivity(new Intent(mActivity, CouponRecordActivity.class));
                break;
            case R.id.btn_pre_auth:
                startActivity(new Intent(mActivity, PreAuthActivity.class));
                break;
            case R.id.btn_pre_auth_record:
                startActivity(new Intent(mActivity, PreAuthRecordActivity.class));
                break;
            case R.id.view_banner:
                // The banner opens a fixed store listing through Util.open instead of an in-app
                // screen.
                Util.open(mActivity, "https://play.google.com/store/apps/details?id=com.solviro.ksherboss.pro");
                break;
            // Ids without a case are ignored.
            default:
                break;
        }
    }

    @Override
    protected void openDrawer() {
        super.openDrawer();
        // Relies on the MainActivity singleton existing while this fragment is shown.
        MainActivity.getInstance().openDrawer();
    }

    /**
     * Each id must exist in R.layout.fragment_home; a missing one leaves a null field and
     * setAllBtnCLick then throws a NullPointerException.
     */
    private void initView(View view) {
        mViewHandler = new ViewHandle();
        mViewHandler.mViewHeader = view.findViewById(R.id.viewHeader);
        mViewHandler.mBtnCollection = view.findViewById(R.id.btn_collection);
        mViewHandler.mBtnTransaction = view.findViewById(R.id.btn_transaction);
        mViewHandler.mBtnRefund = view.findViewById(R.id.btn_refund);
        mViewHandler.mBtnCheckOrder = view.findViewById(R.id.btn_check_order);
        mViewHandler.mBtnOrderRecords = view.findViewById(R.id.btn_order_records);
        mViewHandler.mBtnCheck = view.findViewById(R.id.btn_check);
        mViewHandler.mBtnCheckRecords = view.findViewById(R.id.btn_check_records);
        mViewHandler.mTvUserInfo = view.findViewById(R.id.tv_user_info);
        mViewHandler.mViewOrder = view.findViewById(R.id.rl_order);
        mViewHandler.mViewCoupon = view.findViewById(R.id.rl_coupon);
        mViewHandler.mViewPreAuth = view.findViewById(R.id.rl_pre_auth);
        mViewHandler.mBtnPreAuth = view.findViewById(R.id.btn_pre_auth);
        mViewHandler.mBtnPreAuthRecord = view.findViewById(R.id.btn_pre_auth_record);
        mViewHandler.mViewBanner = view.findViewById(R.id.view_banner);
        viewInit();
    }

    /**
     * Runs again after settings arrive, so it sets each visibility outright instead of toggling.
     * The online check comes last so its hiding wins over the three flags above. mBtnCollection is
     * only ever hidden here, never shown again.
     */
    private void viewInit() {
        mViewHandler.mViewOrder.setVisibility(LoginManager.getInstance().isShowOrders() ? View.VISIBLE : View.GONE);
        mViewHandler.mViewCoupon.setVisibility(DeviceInitResult.isUseCoupon() ? View.VISIBLE : View.GONE);
        mViewHandler.mViewPreAuth.setVisibility(LoginManager.getInstance().isAlipayPreauthEnable() ? View.VISIBLE : View.GONE);
        //线上商户不显示收款、开单、优惠券和预授权入口
        if (LoginManager.getInstance().isOnline()) {
            mViewHandler.mBtnCollection.setVisibility(View.GONE);
            mViewHandler.mViewOrder.setVisibility(View.GONE);
            mViewHandler.mViewCoupon.setVisibility(View.GONE);
            mViewHandler.mViewPreAuth.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetSuccess(String tag, List<SettingUtils.Config> configs) {
        // A null list stores nothing and leaves the current visibility unchanged.
        if (configs != null) {
            for (SettingUtils.Config config : configs) {
                // Written through the application context, so the write does not depend on this
                // fragment still being attached.
                Pref.putString(Application.getInstance(), config.key, config.value);
            }
            // viewInit changes views, so it is posted to the UI thread; this works whichever
            // thread delivers the callback.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewInit();
                }
            });
        }
    }

    /**
     * Put results are not used by this screen.
     */
    @Override
    public void onPutSuccess(String tag) {

    }

    /**
     * A failed fetch is ignored; the sections keep the visibility set by the last viewInit.
     */
    @Override
    public void onGetFail(String tag, String reason) {
    }

    @Override
    public void onPutFail(String tag, String reason) {

    }


    /**
     * Plain holder for the view references, filled field by field in initView.
     */
    public class ViewHandle {
        private ViewHeader mViewHeader;
        private View mBtnCollection;
        private View mBtnRefund;
        private View mBtnTransaction;
        private View mBtnCheckOrder;
        private View mBtnCheck;
        private TextView mTvUserInfo;
        private View mBtnOrderRecords;
        private View mBtnCheckRecords;
        private View mViewCoupon;
        private View mViewOrder;
        private View mViewPreAuth;
        private View mBtnPreAuth;
        private View mViewBanner;
        private View mBtnPreAuthRecord;

        /**
         * Needs every field below to be non-null, so it may only run after initView. The info text
         * and header are left without a listener.
         */
        public void setAllBtnCLick(View.OnClickListener listener) {
            mBtnCollection.setOnClickListener(listener);
            mBtnTransaction.setOnClickListener(listener);
            mBtnRefund.setOnClickListener(listener);
            mBtnCheckOrder.setOnClickListener(listener);
            mBtnOrderRecords.setOnClickListener(listener);
            mBtnCheck.setOnClickListener(listener);
            mBtnCheckRecords.setOnClickListener(listener);
            mBtnPreAuth.setOnClickListener(listener);
            mBtnPreAuthRecord.setOnClickListener(listener);
            mViewBanner.setOnClickListener(listener);
        }
    }
}
