/*
 * Shows a scanned coupon or voucher and lets the cashier act on it, choosing the layout from the
 * coupon's status and style codes and from whether a purchase amount came with it. onCreate reads
 * a CouponCheckOUT from the intent, and initData then fills one shared set of views held by
 * ViewHandler and rebinds the two bottom buttons for the chosen case. Control then leaves through
 * one of four paths: a rescan (goToScan, or setBottomBtn's left button), a payment (goPay with the
 * coupon, notCouponGoPay without it), a direct voucher redemption request, or a CheckForMoney
 * event. That event re-checks the coupon against a new amount, replaces mData and runs initData
 * again. mData, mIsHasMoney, mCurrentStatus, mCurrentStyle and the cached mPayDialog are the state
 * these paths share, and initData can run more than once over the same views.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.busmodle.CheckForMoney;
import com.gardazo.ksherpospay.coupon.data.CouponCheckIN;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.gardazo.ksherpospay.coupon.data.CouponUseIN;
import com.gardazo.ksherpospay.coupon.data.CouponUseOUT;
import com.gardazo.ksherpospay.coupon.dialog.PayDialog;
import com.gardazo.ksherpospay.dialog.MsgDialog;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.picasso.PicassoProvider;
import com.gardazo.ksherpospay.utils.DeviceIDUtils;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.google.gson.Gson;
import com.solviro.ksherboss.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReplaceMoneyCouponActivity extends BaseActivity {
    /**
     * Built in onCreate right after setContentView; every render step and click handler reaches
     * the views through it rather than calling findViewById again.
     */
    ViewHandler mViewHandler;
    /**
     * Latest coupon check result. It comes first from the DATA extra and is replaced by each
     * successful re-check in CheckForMoney; its hasMoney is the purchase amount that the subtotal,
     * rescans and payments read.
     */
    CouponCheckOUT mData;
    /**
     * Chooses initData's top branch. It is true when the incoming hasMoney is above zero, and any
     * CheckForMoney event forces it true; e.g. hasMoney 0 takes the no-amount layouts, 12.5 the
     * amount layouts.
     */
    boolean mIsHasMoney;
    /**
     * Intent extra key under which the caller must put a serializable CouponCheckOUT;
     * initIntentData reads it without a null check.
     */
    public static String DATA = "DATA";
    /**
     * Coupon status code copied from mData.data.status; initData compares it with the values 1 to
     * 6, and values it does not test leave the views as they are.
     */
    int mCurrentStatus;
    /**
     * Coupon style code copied from mData.data.coupon_style; only the no-amount layouts branch on
     * it, with 61, 62, 81 and 82 sharing one set and 85 changing titles and labels in the other.
     */
    int mCurrentStyle;
    /**
     * Built on the first tap by whichever listener runs first (the use-coupon button of the amount
     * layout or setBottomBtn's right button) and reused after that, so its channel handlers stay
     * those of that first build.
     */
    PayDialog mPayDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewHandler runs its findViewById lookups, or every view
        // field would be null.
        setContentView(R.layout.activity_replace_money);
        mViewHandler = new ViewHandler(this);
        // Registered here and unregistered in onDestroy, so CheckForMoney receives events only
        // while this screen exists.
        EventBus.getDefault().register(this);
        // initIntentData must run before initData, which reads mData, mIsHasMoney, mCurrentStatus
        // and mCurrentStyle; initHead only adds the back action and shows the title text that
        // initData has already set.
        initIntentData();
        initData();
        initHead();
    }

    private void initHead() {
        // The left header icon acts as back and only finishes this screen; no result is set for
        // the caller.
        mViewHandler.mViewHeader.getLeftIcon().setVisibility(View.VISIBLE);
        mViewHandler.mViewHeader.getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mViewHandler.mViewHeader.getCenterTitle().setVisibility(View.VISIBLE);

    }

    /**
     * Redraws the whole screen from the current fields and may run more than once, from onCreate
     * and after each CheckForMoney re-check. Each branch sets the visibility of the discount
     * block, the cannot-be-used tips block and the bottom info block, loads the valid or invalid
     * image, and rebinds the buttons, which replaces any listeners set by an earlier run.
     */
    private void initData() {
        // The introduction and the HTML description are set in every case, before any branch is
        // chosen.
        mViewHandler.mTvCouponIntroduce.setText(mData.data.coupon_title_en);
        mViewHandler.mTvExplain.setText(Html.fromHtml(mData.data.edc_describe));
        if (mIsHasMoney) {
            // 优惠券有金额
            mViewHandler.mViewHeader.getCenterTitle().setText(R.string.coupon);
            // The amount as a double; it is shown as is in the subtotal and passed to setBottomBtn
            // so a rescan can carry it back.
            double hasMoney = mData.hasMoney;

            // check_status -1 is tested before mCurrentStatus, so this layout wins even when the
            // status is 1.
            if (mData.data.check_status == -1) {
                // 券类型不对
                loadImage(mData.data.edc_img.valid.data.get(0).url);
                mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                mViewHandler.mLlBottom.setVisibility(View.GONE);
                // Left rescans with the amount; right collects the full amount without the coupon.
                setBottomBtn(hasMoney);

                mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                mViewHandler.mTvNotWhy.setText(R.string.the_coupon_type_is_wrong);

            } else if (mCurrentStatus == 1) {
                // 可用
                loadImage(mData.data.edc_img.valid.data.get(0).url);
                mViewHandler.mLlDiscountInfo.setVisibility(View.VISIBLE);
                mViewHandler.mLlNotStartTips.setVisibility(View.GONE);
                mViewHandler.mLlBottom.setVisibility(View.GONE);

                mViewHandler.mTvSubtotal.setText(R.string.subtotal);
                // hasMoney is concatenated as a double, so 100 shows as "100.0" after the fee
                // character, while the discount and final lines below pass the server fields
                // through Util.changeF2Y.
                mViewHandler.mTvSubtotalMoney.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + hasMoney);
                mViewHandler.mTvDiscount.setText(R.string.discount);
                mViewHandler.mTvDiscountMoney.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + Util.changeF2Y(mData.data.coupon_total_fee));
                mViewHandler.mTvFinalPayment.setText(R.string.final_payment);
                mViewHandler.mTvFinalPaymentMoney.setText(Language.getString(Language.StringID.FEE_CHAR) + " " + Util.changeF2Y(mData.data.pay_fee));
                // Only the right button shows here; it opens the channel dialog, whose choices pay
                // Util.changeF2Y(pay_fee) with the coupon attached.
                mViewHandler.mBtnLeft.setVisibility(View.GONE);
                mViewHandler.mBtnRight.setVisibility(View.VISIBLE);
                mViewHandler.mBtnRight.setText(R.string.btn_use_coupon);

                mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mPayDialog is shared with setBottomBtn; if that listener built it first,
                        // this tap reuses that dialog and its handlers as they are.
                        if (mPayDialog == null) {
                            PayDialog.Builder builder = new PayDialog.Builder(ReplaceMoneyCouponActivity.this);
                            mPayDialog = builder.cancelTouchout(true)
                                    .style(R.style.DialogTransparent)
                                    .view(R.layout.dialog_coupon_pay)
                                    .setPayChannelButton(PayChannel.WECHAT, R.id.wechat, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Each channel button closes the dialog first and then
                                            // hands goPay its channel and the converted pay_fee.
                                            mPayDialog.dismiss();
                                            goPay(PayChannel.WECHAT, Util.changeF2Y(mData.data.pay_fee));


                                        }
                                    }).setPayChannelButton(PayChannel.ALIPAY, R.id.alipay, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPayDialog.dismiss();
                                            goPay(PayChannel.ALIPAY, Util.changeF2Y(mData.data.pay_fee));
                                        }
                                    }).setPayChannelButton(PayChannel.PROMPTPAY, R.id.promptpay, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPayDialog.dismiss();
                                            goPay(PayChannel.PROMPTPAY, Util.changeF2Y(mData.data.pay_fee));
                                        }
                                    }).setPayChannelButton(PayChannel.TRUEMONEY, R.id.truemoney, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPayDialog.dismiss();
                                            goPay(PayChannel.TRUEMONEY, Util.changeF2Y(mData.data.pay_fee));
                                        }
                                    }).setPayChannelButton(PayChannel.JKOPAY, R.id.jkopay, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPayDialog.dismiss();
                                            goPay(PayChannel.JKOPAY, Util.changeF2Y(mData.data.pay_fee));
                                        }
                                    }).addOtherViewOnclick(R.id.otherpay, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPayDialog.dismiss();
                                            // UNSET, from the other-pay button, makes goPay redeem
                                            // the coupon straight away instead of opening a
                                            // payment screen.
                                            goPay(PayChannel.UNSET, Util.changeF2Y(mData.data.pay_fee));

                                        }
                                    }).addViewOnclick(R.id.close, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mPayDialog.dismiss();
                                        }
                                    }).build();
                        }
                        mPayDialog.show();
                    }
                });
            } else if (mCurrentStatus == 2) {
                // 已使用
                mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                mViewHandler.mLlBottom.setVisibility(View.VISIBLE);
                // The bottom block shows the code, use time and cashier; setBottomBtn binds the
                // rescan and collect-without-coupon buttons.
                setBottomBtn(hasMoney);

                loadImage(mData.data.edc_img.invalid.data.get(0).url);
                mViewHandler.mImgChapter.setVisibility(View.VISIBLE);
                mViewHandler.mImgChapter.setImageResource(R.drawable.ic_used);

                mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                mViewHandler.mTvNotWhy.setText(R.string.this_coupon_has_been_used_already);

                mViewHandler.mTvCouponCode.setText(R.string.coupon_code);
                mViewHandler.mTvCouponCodeNum.setText(mData.data.coupon_code);
                mViewHandler.mGrlExpire.setVisibility(View.VISIBLE);
                mViewHandler.mTvUseTime.setText(R.string.use_coupon_time);
                mViewHandler.mTvUseTimeNum.setText(mData.data.use_time);
                // The expiry row ends hidden for a used coupon, leaving the code, use-time and
                // operator rows.
                mViewHandler.mGrlExpire.setVisibility(View.GONE);

                mViewHandler.mTvOperatorName.setText(mData.data.cashier_name);
            } else if (mCurrentStatus == 3 || mCurrentStatus == 6) {
                // 未开始 / 已退款
                mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                mViewHandler.mLlBottom.setVisibility(View.GONE);
                setBottomBtn(hasMoney);

                mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                // Statuses 3 and 6 share this branch; the ternary picks the reason text, 3 for a
                // date before the validity period and 6 for a refunded order.
                mViewHandler.mTvNotWhy.setText(mCurrentStatus == 3 ? R.string.the_date_is_ahead_of_validity_date : R.string.order_has_refunded);

                loadImage(mData.data.edc_img.valid.data.get(0).url);
            } else if (mCurrentStatus == 4) {
                // 已过期
                loadImage(mData.data.edc_img.invalid.data.get(0).url);
                mViewHandler.mImgChapter.setVisibility(View.VISIBLE);
                // Expired coupons get the invalid image plus the expired stamp on mImgChapter.
                mViewHandler.mImgChapter.setImageResource(R.drawable.ic_expirde);
                mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                mViewHandler.mLlBottom.setVisibility(View.VISIBLE);
                setBottomBtn(hasMoney);

                mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                mViewHandler.mTvNotWhy.setText(R.string.this_coupon_is_expired);
                // The use-time and operator rows are hidden, so the bottom block shows only the
                // code and the expiry time.
                mViewHandler.mGrlUseTime.setVisibility(View.GONE);
                mViewHandler.mGrlOperator.setVisibility(View.GONE);

                mViewHandler.mTvCouponCode.setText(R.string.coupon_code);
                mViewHandler.mTvCouponCodeNum.setText(mData.data.coupon_code);
                mViewHandler.mTvExpireTime.setText(R.string.expired_time);
                mViewHandler.mTvExpireTimeNum.setText(mData.data.expiry_end_time);
            } else if (mCurrentStatus == 5) {
                //不满足使用金额
                loadImage(mData.data.edc_img.valid.data.get(0).url);
                mViewHandler.mImgChapter.setVisibility(View.GONE);
                mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                mViewHandler.mLlBottom.setVisibility(View.GONE);
                setBottomBtn(hasMoney);

                mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                // The less_than format gets the fee character and the minimum spend from
                // Util.changeF2Y(to_money), so the reason text names the amount needed.
                mViewHandler.mTvNotWhy.setText(String.format(getResources().getString(R.string.less_than), Language.getString(Language.StringID.FEE_CHAR), Util.changeF2Y(mData.data.to_money)));
            }

        } else {
            //优惠券无金额
            mViewHandler.mViewHeader.getCenterTitle().setText(R.string.coupon);
            // Without an amount, styles 61, 62, 81 and 82 take this set of layouts, and every
            // other style, 85 included, falls to the else branch below; status 5 has no layout in
            // either set.
            if (mCurrentStyle == 61 || mCurrentStyle == 62 || mCurrentStyle == 81 || mCurrentStyle == 82) {
                if (mCurrentStatus == 1) {
                    // 可用
                    loadImage(mData.data.edc_img.valid.data.get(0).url);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    mViewHandler.mLlNotStartTips.setVisibility(View.GONE);
                    mViewHandler.mLlBottom.setVisibility(View.GONE);
                    // Left rescans through goToScan, which sends no amount; right asks for an
                    // amount first.
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);
                    mViewHandler.mBtnLeft.setText(R.string.change_another);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToScan();
                        }
                    });
                    mViewHandler.mBtnRight.setText(R.string.input_amount);
                    mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // CollectionActivity receives FROM=COUPON and the coupon data and is
                            // started with request code 1.
                            Intent intent = new Intent(ReplaceMoneyCouponActivity.this, CollectionActivity.class);
                            intent.putExtra(CollectionActivity.FROM, CollectionActivity.COUPON);
                            intent.putExtra(CollectionActivity.COUPONDATA, mData);
                            startActivityForResult(intent, 1);
                        }
                    });
                } else if (mCurrentStatus == 2) {
                    // 已使用
                    loadImage(mData.data.edc_img.invalid.data.get(0).url);
                    mViewHandler.mImgChapter.setVisibility(View.VISIBLE);
                    mViewHandler.mImgChapter.setImageResource(R.drawable.ic_used);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                    mViewHandler.mLlBottom.setVisibility(View.VISIBLE);

                    mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                    mViewHandler.mTvNotWhy.setText(R.string.this_coupon_has_been_used_already);

                    mViewHandler.mGrlExpire.setVisibility(View.GONE);
                    mViewHandler.mTvCouponCode.setText(R.string.coupon_code);
                    mViewHandler.mTvCouponCodeNum.setText(mData.data.coupon_code);
                    mViewHandler.mTvUseTime.setText(R.string.use_coupon_time);
                    mViewHandler.mTvUseTimeNum.setText(mData.data.use_time);
                    mViewHandler.mTvOperator.setText(R.string.operator);
                    mViewHandler.mTvOperatorName.setText(mData.data.cashier_name);
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);
                    mViewHandler.mBtnLeft.setText(R.string.change_another);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToScan();
                        }
                    });
                    mViewHandler.mBtnRight.setText(R.string.home);
                    mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Home opens MainActivity without finishing this screen.
                            startActivity(new Intent(ReplaceMoneyCouponActivity.this, MainActivity.class));

                        }
                    });
                } else if (mCurrentStatus == 3 || mCurrentStatus == 6) {
                    // 未开始 / 已退款
                    loadImage(mData.data.edc_img.valid.data.get(0).url);
                    mViewHandler.mImgChapter.setVisibility(View.GONE);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                    mViewHandler.mLlBottom.setVisibility(View.GONE);

                    mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                    mViewHandler.mTvNotWhy.setText(mCurrentStatus == 3 ? R.string.the_date_is_ahead_of_validity_date : R.string.order_has_refunded);
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);
                    mViewHandler.mBtnLeft.setText(R.string.change_another);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToScan();
                        }
                    });
                    mViewHandler.mBtnRight.setText(R.string.home);
                    mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ReplaceMoneyCouponActivity.this, MainActivity.class));

                        }
                    });
                } else if (mCurrentStatus == 4) {
                    // 已过期
                    loadImage(mData.data.edc_img.invalid.data.get(0).url);
                    mViewHandler.mImgChapter.setVisibility(View.VISIBLE);
                    mViewHandler.mImgChapter.setImageResource(R.drawable.ic_expirde);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                    mViewHandler.mLlBottom.setVisibility(View.VISIBLE);
                    // The bottom block shows the code and expiry time; the left button offers a
                    // rescan.
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);

                    mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                    mViewHandler.mTvNotWhy.setText(R.string.this_coupon_is_expired);
                    mViewHandler.mGrlUseTime.setVisibility(View.GONE);
                    mViewHandler.mGrlOperator.setVisibility(View.GONE);

                    mViewHandler.mTvCouponCode.setText(R.string.coupon_code);
                    mViewHandler.mTvCouponCodeNum.setText(mData.data.coupon_code);
                    // This layout labels the expiry row with expired_code, where the amount layout
                    // uses expired_time.
                    mViewHandler.mTvExpireTime.setText(R.string.expired_code);
                    mViewHandler.mTvExpireTimeNum.setText(mData.data.expiry_end_time);

                    mViewHandler.mBtnLeft.setText(R.string.change_another);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToScan();
                        }
                    });
                    mViewHandler.mBtnRight.setText(R.string.home);
                    mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ReplaceMoneyCouponActivity.this, MainActivity.class));
                        }
                    });
                }
            } else {
                // Style 85 swaps the header title to the voucher string; after that, every style
                // here branches on status in the same way.
                if (mCurrentStyle == 85) {
                    // 85代金券
                    mViewHandler.mViewHeader.getCenterTitle().setVisibility(View.VISIBLE);
                    mViewHandler.mViewHeader.getCenterTitle().setText(R.string.voucher);
                }
                if (mCurrentStatus == 1) {
                    // 可用
                    loadImage(mData.data.edc_img.valid.data.get(0).url);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    mViewHandler.mLlNotStartTips.setVisibility(View.GONE);
                    mViewHandler.mLlBottom.setVisibility(View.GONE);
                    // Only the left button stays; for style 85 it reads as a voucher check and
                    // otherwise as use coupon, and both redeem directly.
                    mViewHandler.mBtnRight.setVisibility(View.GONE);
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);
                    if (mCurrentStyle == 85) mViewHandler.mBtnLeft.setText(R.string.check_voucher);
                    else mViewHandler.mBtnLeft.setText(R.string.btn_use_coupon);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new merchant order number is made on each tap, so a retry after an
                            // error sends a different one.
                            String orderNo = NetworkAPI.makeOrderNo();
                            CouponUseIN couponUseIN = new CouponUseIN();
                            couponUseIN.saas_app_id = "YOUR_SAAS_APP_ID";
                            couponUseIN.coupon_code = mData.data.coupon_code;
                            // total_fee -1 with is_coupon_total_fee 0 redeems with no purchase
                            // amount, unlike goPay, which sends hasMoney with the flag set to 1.
                            couponUseIN.total_fee = -1;
                            couponUseIN.mch_order_no = orderNo;
                            couponUseIN.device_no = DeviceIDUtils.getSN();
                            couponUseIN.device_app = "";
                            couponUseIN.total_fee_type = NetworkAPI.getInstance().getFeeType();
                            couponUseIN.is_coupon_total_fee = 0;

                            // The progress dialog shown here is dismissed in both callbacks, and
                            // each callback moves to the UI thread before touching any view.
                            ProgressDialog.getInstance().show(ReplaceMoneyCouponActivity.this, getString(R.string.loading));
                            NetworkAPI.getInstance().couponUse(couponUseIN, new NetworkAPI.NetworkCallback() {
                                @Override
                                public void onError(int errCode, String errMsg) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDialog.getInstance().dismiss();
                                            Toast.makeText(ReplaceMoneyCouponActivity.this, errMsg, Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int code, String content) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDialog.getInstance().dismiss();
                                            CouponUseOUT couponUseOUT = new Gson().fromJson(content, CouponUseOUT.class);
                                            // Code 0 means redeemed: a message dialog confirms it,
                                            // and its OK button redraws the screen as used. Any
                                            // other code only shows the server msg in a toast and
                                            // leaves the screen as it was.
                                            if (couponUseOUT.code == 0) {
                                                new MsgDialog().showMessage(ReplaceMoneyCouponActivity.this,
                                                        getString(R.string.used_successfully),
                                                        getString(R.string.ok),
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // The redraw takes the code, use time and cashier
                                                                // from the response rather than mData, so mData and
                                                                // mCurrentStatus still hold the pre-redemption
                                                                // state.
                                                                loadImage(mData.data.edc_img.invalid.data.get(0).url);
                                                                mViewHandler.mImgChapter.setVisibility(View.VISIBLE);
                                                                mViewHandler.mImgChapter.setImageResource(R.drawable.ic_used);
                                                                mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                                                                mViewHandler.mLlNotStartTips.setVisibility(View.GONE);
                                                                mViewHandler.mLlBottom.setVisibility(View.VISIBLE);
                                                                mViewHandler.mGrlExpire.setVisibility(View.GONE);
                                                                if (mCurrentStyle == 85) mViewHandler.mTvCouponCode.setText(R.string.voucher_code);
                                                                else mViewHandler.mTvCouponCode.setText(R.string.coupon_code_no);
                                                                mViewHandler.mTvCouponCodeNum.setText(couponUseOUT.data.coupon_code);
                                                                mViewHandler.mTvUseTime.setText(R.string.check_time);
                                                                mViewHandler.mTvUseTimeNum.setText(couponUseOUT.data.use_time);
                                                                mViewHandler.mTvOperator.setText(R.string.operator);
                                                                mViewHandler.mTvOperatorName.setText(couponUseOUT.data.cashier_name);

                                                                mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);
                                                                // After redemption the left button offers another
                                                                // check through goToScan, and the right button goes
                                                                // home.
                                                                mViewHandler.mBtnLeft.setText(R.string.check_another);
                                                                mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        goToScan();
                                                                    }
                                                                });

                                                                mViewHandler.mBtnRight.setVisibility(View.VISIBLE);
                                                                mViewHandler.mBtnRight.setText(R.string.home);
                                                                mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        startActivity(new Intent(ReplaceMoneyCouponActivity.this, MainActivity.class));

                                                                    }
                                                                });
                                                            }
                                                        });
                                            } else {
                                                Toast.makeText(ReplaceMoneyCouponActivity.this, couponUseOUT.msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else if (mCurrentStatus == 2) {
                    // 已使用
                    loadImage(mData.data.edc_img.invalid.data.get(0).url);
                    mViewHandler.mImgChapter.setVisibility(View.VISIBLE);
                    mViewHandler.mImgChapter.setImageResource(R.drawable.ic_used);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    mViewHandler.mLlNotStartTips.setVisibility(View.GONE);
                    // The tips block stays hidden here; the stamp and the bottom block carry the
                    // used state.
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);

                    // Used vouchers show the code, check time and operator; the code label follows
                    // style 85.
                    mViewHandler.mGrlExpire.setVisibility(View.GONE);
                    if (mCurrentStyle == 85) mViewHandler.mTvCouponCode.setText(R.string.voucher_code);
                    else mViewHandler.mTvCouponCode.setText(R.string.coupon_code);
                    mViewHandler.mTvCouponCodeNum.setText(mData.data.coupon_code);
                    mViewHandler.mTvUseTime.setText(R.string.check_time);
                    mViewHandler.mTvUseTimeNum.setText(mData.data.use_time);
                    mViewHandler.mTvOperator.setText(R.string.operator);
                    mViewHandler.mTvOperatorName.setText(mData.data.cashier_name);
                    mViewHandler.mBtnLeft.setText(R.string.change_another);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToScan();
                        }
                    });
                    mViewHandler.mBtnRight.setVisibility(View.VISIBLE);
                    mViewHandler.mBtnRight.setText(R.string.home);
                    mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ReplaceMoneyCouponActivity.this, MainActivity.class));

                        }
                    });
                } else if (mCurrentStatus == 3 || mCurrentStatus == 6) {
                    // 未开始 / 已退款
                    loadImage(mData.data.edc_img.valid.data.get(0).url);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    mViewHandler.mLlNotStartTips.setVisibility(View.VISIBLE);
                    mViewHandler.mLlBottom.setVisibility(View.GONE);

                    mViewHandler.mTvNotTitle.setText(R.string.this_coupon_can_not_be_used);
                    mViewHandler.mTvNotWhy.setText(mCurrentStatus == 3 ? R.string.the_date_is_ahead_of_validity_date : R.string.order_has_refunded);
                    // Both buttons are shown: a rescan on the left and home on the right.
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);
                    mViewHandler.mBtnLeft.setText(R.string.change_another);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToScan();
                        }
                    });
                    mViewHandler.mBtnRight.setVisibility(View.VISIBLE);
                    mViewHandler.mBtnRight.setText(R.string.home);
                    mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ReplaceMoneyCouponActivity.this, MainActivity.class));

                        }
                    });
                } else if (mCurrentStatus == 4) {
                    // 已过期
                    loadImage(mData.data.edc_img.invalid.data.get(0).url);
                    mViewHandler.mImgChapter.setVisibility(View.VISIBLE);
                    mViewHandler.mImgChapter.setImageResource(R.drawable.ic_expirde);
                    mViewHandler.mLlDiscountInfo.setVisibility(View.GONE);
                    // The tips block stays hidden for this expired layout, so only the stamp and
                    // the bottom block show the state.
                    mViewHandler.mLlNotStartTips.setVisibility(View.GONE);
                    mViewHandler.mLlBottom.setVisibility(View.VISIBLE);
                    // The operator and use-time rows are hidden, leaving the code and expiry time.
                    mViewHandler.mGrlOperator.setVisibility(View.GONE);
                    mViewHandler.mGrlUseTime.setVisibility(View.GONE);
                    if (mCurrentStyle == 85) mViewHandler.mTvCouponCode.setText(R.string.voucher_code);
                    else mViewHandler.mTvCouponCode.setText(R.string.coupon_code);
                    mViewHandler.mTvCouponCodeNum.setText(mData.data.coupon_code);
                    mViewHandler.mTvExpireTime.setText(R.string.expired_time);
                    mViewHandler.mTvExpireTimeNum.setText(mData.data.expiry_end_time);
                    mViewHandler.mBtnLeft.setVisibility(View.VISIBLE);
                    mViewHandler.mBtnLeft.setText(R.string.change_another);
                    mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToScan();
                        }
                    });
                    mViewHandler.mBtnRight.setText(R.string.home);
                    mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ReplaceMoneyCouponActivity.this, MainActivity.class));

                        }
                    });
                }
            }
        }
    }

    private void goToScan() {
        // finish comes first so this screen leaves the stack as the scanner opens;
        // FLAG_ACTIVITY_SINGLE_TOP reuses a CouponScanActivity already on top instead of stacking
        // another. NO is sent with no amount.
        finish();
        Intent intent = new Intent(ReplaceMoneyCouponActivity.this, CouponScanActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(CouponScanActivity.HAS_MONEY, CouponScanActivity.NO);
        startActivity(intent);
    }

    /**
     * Binds the two buttons for the amount layouts that cannot use the coupon. Left rescans and
     * carries hasMoney back to the scanner; right opens the shared channel dialog to collect the
     * full amount without the coupon.
     */
    private void setBottomBtn(double hasMoney) {
        mViewHandler.mBtnLeft.setText(R.string.change_another);
        mViewHandler.mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(ReplaceMoneyCouponActivity.this, CouponScanActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // HAS goes together with MONEY_NUM so the scanner gets the current amount back;
                // goToScan sends NO and no amount.
                intent.putExtra(CouponScanActivity.HAS_MONEY, CouponScanActivity.HAS);
                // hasMoney is captured by value when setBottomBtn runs, so a later re-check that
                // changes mData does not change what this button sends until initData rebinds it.
                intent.putExtra(CouponScanActivity.MONEY_NUM, hasMoney);
                startActivity(intent);
            }
        });
        // The right button reads as collection here, replacing any use-coupon text left from an
        // earlier render.
        mViewHandler.mBtnRight.setText(R.string.collection);
        mViewHandler.mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPayDialog == null) {
                    PayDialog.Builder builder = new PayDialog.Builder(ReplaceMoneyCouponActivity.this);
                    mPayDialog = builder.cancelTouchout(true)
                            .style(R.style.DialogTransparent)
                            .view(R.layout.dialog_coupon_pay)
                            .setPayChannelButton(PayChannel.WECHAT, R.id.wechat, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // These channel buttons do not dismiss the dialog;
                                    // notCouponGoPay opens a payment screen for mData.hasMoney.
                                    notCouponGoPay(PayChannel.WECHAT);
                                }
                            }).setPayChannelButton(PayChannel.ALIPAY, R.id.alipay, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    notCouponGoPay(PayChannel.ALIPAY);
                                }
                            }).setPayChannelButton(PayChannel.PROMPTPAY, R.id.promptpay, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    notCouponGoPay(PayChannel.PROMPTPAY);
                                }
                            }).setPayChannelButton(PayChannel.TRUEMONEY, R.id.truemoney, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    notCouponGoPay(PayChannel.TRUEMONEY);
                                }
                            }).setPayChannelButton(PayChannel.JKOPAY, R.id.jkopay, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    notCouponGoPay(PayChannel.JKOPAY);
                                }
                            }).addViewOnclick(R.id.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only the close button dismisses the dialog in this build.
                                    mPayDialog.dismiss();
                                }
                            }).build();
                }
                mPayDialog.show();
            }
        });
    }

    /**
     * Looks up every view once from the activity's content view, so it must be constructed after
     * setContentView. The outer class reads its private fields directly.
     */
    public class ViewHandler {
        private ImageView mImgChapter;
        private ImageView mImgTitle;
        private LinearLayout mLlDiscountInfo;
        private RelativeLayout mRlSubtotal;
        private TextView mTvSubtotal;
        private TextView mTvSubtotalMoney;
        private RelativeLayout mRlDiscount;
        private TextView mTvDiscount;
        private TextView mTvDiscountMoney;
        private RelativeLayout mRlFinalPayment;
        private TextView mTvFinalPayment;
        private TextView mTvFinalPaymentMoney;
        private LinearLayout mLlNotStartTips;
        private TextView mTvNotTitle;
        private TextView mTvNotWhy;
        private TextView mTvCouponIntroduce;
        private RelativeLayout mGrlInfo;
        private TextView mTvCouponCode;
        private TextView mTvCouponCodeNum;
        private RelativeLayout mGrlExpire;
        private TextView mTvExpireTime;
        private TextView mTvExpireTimeNum;
        private RelativeLayout mGrlUseTime;
        private TextView mTvUseTime;
        private TextView mTvUseTimeNum;
        private RelativeLayout mGrlOperator;
        private TextView mTvOperator;
        private TextView mTvOperatorName;
        private TextView mTvExplain;
        private Button mBtnLeft;
        private Button mBtnRight;
        private LinearLayout mLlBottom;
        private ViewHeader mViewHeader;

        public ViewHandler(Activity activity) {
            initView(activity);
        }

        private void initView(Activity activity) {
            mImgChapter = activity.findViewById(R.id.img_chapter);
            // mImgTitle is where loadImage draws the coupon picture; mImgChapter holds the used or
            // expired stamp.
            mImgTitle = activity.findViewById(R.id.img_title);
            mLlDiscountInfo = activity.findViewById(R.id.ll_discount_info);
            mRlSubtotal = activity.findViewById(R.id.rl_subtotal);
            mTvSubtotal = activity.findViewById(R.id.tv_subtotal);
            mTvSubtotalMoney = activity.findViewById(R.id.tv_subtotal_money);
            mRlDiscount = activity.findViewById(R.id.rl_discount);
            mTvDiscount = activity.findViewById(R.id.tv_discount);
            mTvDiscountMoney = activity.findViewById(R.id.tv_discount_money);
            mRlFinalPayment = activity.findViewById(R.id.rl_final_payment);
            mTvFinalPayment = activity.findViewById(R.id.tv_final_payment);
            mTvFinalPaymentMoney = activity.findViewById(R.id.tv_final_payment_money);
            mLlNotStartTips = activity.findViewById(R.id.ll_not_start_tips);
            mTvNotTitle = activity.findViewById(R.id.tv_not_title);
            mTvNotWhy = activity.findViewById(R.id.tv_not_why);
            mTvCouponIntroduce = activity.findViewById(R.id.tv_coupon_introduce);
            mGrlInfo = activity.findViewById(R.id.grl_info);
            mTvCouponCode = activity.findViewById(R.id.tv_coupon_code);
            mTvCouponCodeNum = activity.findViewById(R.id.tv_coupon_code_num);
            mGrlExpire = activity.findViewById(R.id.grl_expire);
            mTvExpireTime = activity.findViewById(R.id.tv_expire_time);
            mTvExpireTimeNum = activity.findViewById(R.id.tv_expire_time_num);
            mGrlUseTime = activity.findViewById(R.id.grl_use_time);
            mTvUseTime = activity.findViewById(R.id.tv_use_time);
            mTvUseTimeNum = activity.findViewById(R.id.tv_use_time_num);
            mGrlOperator = activity.findViewById(R.id.grl_operator);
            mTvOperator = activity.findViewById(R.id.tv_operator);
            mTvOperatorName = activity.findViewById(R.id.tv_operator_name);
            mTvExplain = activity.findViewById(R.id.tv_explain);
            mBtnLeft = activity.findViewById(R.id.btn_left);
            mBtnRight = activity.findViewById(R.id.btn_right);
            mLlBottom = activity.findViewById(R.id.ll_bottom);
            mViewHeader = activity.findViewById(R.id.viewHeader);
        }
    }

    /**
     * Loads the coupon image into mImgTitle only when url is non-empty; a null or empty url leaves
     * the current image in place. The placeholder shows while loading, fit scales to the view, and
     * the tag groups these requests under this activity.
     */
    public void loadImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            PicassoProvider.get().load(url)
                    .placeholder(R.drawable.ic_coupon_default)
                    .fit()
                    .tag(this)
                    .into(mViewHandler.mImgTitle);
        }
    }

    private void initIntentData() {
        // A missing extra leaves mData null, and the next line then throws NullPointerException.
        mData = (CouponCheckOUT) getIntent().getSerializableExtra(DATA);
        // Any amount above zero selects the amount layouts; zero or a negative amount selects the
        // no-amount ones.
        mIsHasMoney = mData.hasMoney > 0;
        // Status and style are read here from the intent, and again in CheckForMoney from the
        // re-check that replaces mData, so initData branches on the latest check.
        mCurrentStatus = mData.data.status;
        mCurrentStyle = mData.data.coupon_style;
    }

    /**
     * Runs on the main thread for each CheckForMoney event while registered. It asks the server to
     * re-check the coupon against the event's amount and, on success, replaces mData and redraws
     * through initData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void CheckForMoney(CheckForMoney checkForMoney) {
        double money = checkForMoney.mMoney;
        // Set at once, before the request, so any later initData takes the amount branch even if
        // this re-check fails.
        mIsHasMoney = true;

        CouponCheckIN couponCheckIN = new CouponCheckIN();
        couponCheckIN.saas_app_id = "YOUR_SAAS_APP_ID";
        couponCheckIN.coupon_code = mData.data.coupon_code;
        // Both flags are 1, so the check is made against total_fee, which holds the event amount
        // after Util.Yuan2Fen.
        couponCheckIN.is_check_total_fee = 1;
        couponCheckIN.total_fee = Util.Yuan2Fen(money);
        couponCheckIN.is_coupon_total_fee = 1;
        NetworkAPI.getInstance().couponCheck(couponCheckIN, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                // On error only a network message is shown; mData and the screen keep the previous
                // check.
                Util.showNetworkError(ReplaceMoneyCouponActivity.this, errMsg);
            }

            @Override
            public void onSuccess(int code, String content) {
                ReplaceMoneyCouponActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        CouponCheckOUT couponCheckOUT = gson.fromJson(content, CouponCheckOUT.class);
                        // hasMoney comes from the event amount, which the amount layouts,
                        // setBottomBtn, goPay and notCouponGoPay then read.
                        couponCheckOUT.hasMoney = money;
                        mData = couponCheckOUT;
                        mCurrentStatus = mData.data.status;
                        mCurrentStyle = mData.data.coupon_style;
                        initData();
                    }
                });
            }
        });
    }

    /**
     * Takes one of two paths. UNSET redeems the coupon directly with hasMoney as total_fee and
     * opens the result screen. Any other channel builds a coupon request and opens a payment
     * screen for payMoney, PayScanActivity when DeviceInitResult.isBsC is true and PayActivity
     * otherwise.
     */
    private void goPay(PayChannel payChannel, final double payMoney) {
        if (payChannel == PayChannel.UNSET) {
            // Loading shows before the request, and Util.dismissLoading clears it in both
            // callbacks.
            ProgressDialog.getInstance().show(this, getString(R.string.loading));
            String orderNo = NetworkAPI.makeOrderNo();
            CouponUseIN couponUseIN = new CouponUseIN();
            couponUseIN.saas_app_id = "YOUR_SAAS_APP_ID";
            couponUseIN.coupon_code = mData.data.coupon_code;
            couponUseIN.total_fee = mData.hasMoney;
            couponUseIN.mch_order_no = orderNo;
            couponUseIN.device_no = DeviceIDUtils.getSN();
            couponUseIN.device_app = "";
            couponUseIN.total_fee_type = NetworkAPI.getInstance().getFeeType();
            // The flag is 1 here, where the voucher path sends 0 together with total_fee -1.
            couponUseIN.is_coupon_total_fee = 1;
            NetworkAPI.getInstance().couponUse(couponUseIN, new NetworkAPI.NetworkCallback() {
                @Override
                public void onError(int errCode, String errMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Util.dismissLoading(ReplaceMoneyCouponActivity.this);
                            Util.toast(ReplaceMoneyCouponActivity.this, errMsg);
                        }
                    });

                }

                @Override
                public void onSuccess(int code, String content) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.dismissLoading(ReplaceMoneyCouponActivity.this);
                            CouponUseOUT couponOUT = new Gson().fromJson(content, CouponUseOUT.class);
                            if (couponOUT.code == 0) {
                                // Both outcomes go to CouponResultActivity; code 0 counts as
                                // success, and the server msg is passed along either way.
                                showCouponResult(true, couponOUT.msg);
                            } else showCouponResult(false, couponOUT.msg);
                        }
                    });
                }
            });

        } else {
            // A converted pay_fee of zero or less opens nothing, and the caller has already
            // dismissed the dialog.
            if (payMoney > 0) {
                // No order number or is_coupon_total_fee is set here; the request goes to the
                // payment screen with the coupon code and hasMoney.
                CouponUseIN couponUseIN = new CouponUseIN();
                couponUseIN.saas_app_id = "YOUR_SAAS_APP_ID";
                couponUseIN.coupon_code = mData.data.coupon_code;
                couponUseIN.total_fee = mData.hasMoney;
                couponUseIN.device_no = DeviceIDUtils.getSN();
                couponUseIN.total_fee_type = NetworkAPI.getInstance().getFeeType();
                couponUseIN.device_app = "";
                if (DeviceInitResult.isBsC(payChannel)) {
                    PayScanActivity.showCouponPay(this, payMoney, payChannel, false, couponUseIN);
                } else {
                    PayActivity.show(this, payChannel, payMoney, false, couponUseIN);
                }

            }
        }

    }

    /**
     * Collects mData.hasMoney with no coupon attached and does nothing when it is zero or less.
     * The channel picks PayScanActivity or PayActivity the same way goPay does.
     */
    public void notCouponGoPay(PayChannel payChannel) {
        double totalFee = mData.hasMoney;
        if (totalFee > 0) {
            if (DeviceInitResult.isBsC(payChannel)) {
                PayScanActivity.showPay(this, totalFee, payChannel, false);
            } else {
                PayActivity.show(this, payChannel, totalFee, false);
            }
        }
    }


    /**
     * Opens the result screen and finishes this one, so going back from the result does not return
     * here.
     */
    private void showCouponResult(boolean isPaySuccess, String failReason) {
        CouponResultActivity.show(this, isPaySuccess, failReason);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it, EventBus would keep a reference
        // and keep delivering CheckForMoney to a destroyed screen.
        EventBus.getDefault().unregister(this);
    }
}
