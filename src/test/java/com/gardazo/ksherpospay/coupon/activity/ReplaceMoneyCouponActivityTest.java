/*
 * Builds the coupon screen from a check_v2 reply parsed by Gson, with the sale amount set on the
 * reply's hasMoney field, then checks the texts, visibility and started intents that follow. Each
 * test calls show() once per case. show() records every controller in shown, so tearDown can take
 * each screen through the rest of its lifecycle after the test. setUp sets the currency first
 * because the expected texts carry the baht sign. reason() asserts that the not-usable tip has
 * replaced the discount info before it returns the tip's text.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.view.View;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.google.gson.Gson;
import com.solviro.ksherboss.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.gardazo.ksherpospay.HostParts.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the coupon screen maps a check_v2 reply (CouponCheckOUT: check_status, status, coupon_style)
 * and the sale amount to its texts and actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplaceMoneyCouponActivityTest {
    /**
     * Every controller built by show(), in build order, kept so tearDown can finish each one.
     */
    private final List<ActivityController<ReplaceMoneyCouponActivity>> shown = new ArrayList<>();

    @Before
    public void setUp() {
        // The currency the login would set; the coupons are in baht.
        Language.getInstance().init("THB");
    }

    @After
    public void tearDown() {
        // Unregisters them from EventBus, which outlives the test.
        for (ActivityController<ReplaceMoneyCouponActivity> controller : shown) {
            // setup() left each screen resumed, so pause, stop and destroy are called in that
            // lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void withAnAmountTheStatusGivesTheReasonOrTheDiscount() {
        // With check_status 0, status 1 and amount 250 the coupon is usable: the left button is
        // hidden and the right one applies the coupon.
        ReplaceMoneyCouponActivity usable = show(0, 1, 61, 250);
        assertEquals(View.GONE, usable.findViewById(R.id.btn_left).getVisibility());
        assertEquals("Use coupon", text(usable, R.id.btn_right));

        // With amount 150 against to_money 20000 in show()'s reply, status 5 gives the minimum
        // spend text, so the ฿200.0 shown is to_money read in hundredths.
        assertEquals("The order amount is less than ฿200.0", reason(show(0, 5, 61, 150)));
        // A wrong type wins over every status, usable included.
        assertEquals("The coupon type is wrong", reason(show(-1, 1, 71, 150)));
        // Statuses 2, 3 and 6 each map to their own reason text.
        assertEquals("This coupon has already been used", reason(show(0, 2, 61, 150)));
        assertEquals("The coupon's validity period has not started yet", reason(show(0, 3, 61, 150)));
        assertEquals("The order has been refunded", reason(show(0, 6, 61, 150)));
        // Besides the reason, the expired case shows expiry_end_time exactly as the reply gave it
        // and makes img_chapter visible.
        ReplaceMoneyCouponActivity expired = show(0, 4, 61, 150);
        assertEquals("This coupon has expired", reason(expired));
        assertEquals("2021-01-31 23:59:59", text(expired, R.id.tv_expire_time_num));
        assertEquals(View.VISIBLE, expired.findViewById(R.id.img_chapter).getVisibility());

        // Not usable: rescan keeping the amount, or collect it without the coupon.
        ReplaceMoneyCouponActivity below = show(0, 5, 61, 150);
        // When the coupon is not usable, the right button collects without it. Only the left,
        // rescan path is clicked here.
        assertEquals("Collection", text(below, R.id.btn_right));
        below.findViewById(R.id.btn_left).performClick();
        // getNextStartedActivity is read straight after the click, so it returns the intent that
        // the click started.
        Intent rescan = shadowOf(below).getNextStartedActivity();
        assertEquals(CouponScanActivity.class.getName(), rescan.getComponent().getClassName());
        // HAS tells the scan screen that an amount already exists, and MONEY_NUM carries that
        // amount, 150.0, unchanged.
        assertEquals(CouponScanActivity.HAS, rescan.getStringExtra(CouponScanActivity.HAS_MONEY));
        assertEquals(150.0, rescan.getDoubleExtra(CouponScanActivity.MONEY_NUM, 0), 0);
    }

    @Test
    public void withoutAnAmountTheStyleChoosesTheActions() {
        // An amount of 0 means none was entered. With style 62 the screen then asks for one.
        ReplaceMoneyCouponActivity needsAmount = show(0, 1, 62, 0);
        assertEquals("Coupon", text(needsAmount, R.id.headerCenterTitle));
        assertEquals("Enter amount", text(needsAmount, R.id.btn_right));
        // Enter amount opens the amount screen tagged as coming from a coupon. The whole reply
        // goes along as COUPONDATA, so its coupon code reaches that screen.
        needsAmount.findViewById(R.id.btn_right).performClick();
        Intent entry = shadowOf(needsAmount).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(CollectionActivity.COUPON, entry.getStringExtra(CollectionActivity.FROM));
        assertEquals("880000000009", ((CouponCheckOUT) entry.getSerializableExtra(CollectionActivity.COUPONDATA)).data.coupon_code);
        needsAmount.findViewById(R.id.btn_left).performClick();
        // Without an amount, the rescan intent carries NO instead of HAS.
        Intent rescan = shadowOf(needsAmount).getNextStartedActivity();
        assertEquals(CouponScanActivity.NO, rescan.getStringExtra(CouponScanActivity.HAS_MONEY));

        // Style 71 with no amount moves Use coupon to the left button and hides the right one.
        ReplaceMoneyCouponActivity gift = show(0, 1, 71, 0);
        assertEquals("Use coupon", text(gift, R.id.btn_left));
        assertEquals(View.GONE, gift.findViewById(R.id.btn_right).getVisibility());

        // Style 85 with status 2 relabels the code and time rows, shows cashier_name from the
        // reply, and turns the right button into Home, which opens MainActivity.
        ReplaceMoneyCouponActivity usedVoucher = show(0, 2, 85, 0);
        assertEquals("Voucher code", text(usedVoucher, R.id.tv_coupon_code));
        assertEquals("Check time", text(usedVoucher, R.id.tv_use_time));
        assertEquals("Malee", text(usedVoucher, R.id.tv_operator_name));
        assertEquals("Home", text(usedVoucher, R.id.btn_right));
        usedVoucher.findViewById(R.id.btn_right).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(usedVoucher).getNextStartedActivity().getComponent().getClassName());

        // Without an amount the expired reason still shows, and the expiry row's label becomes
        // Expired on.
        ReplaceMoneyCouponActivity expired = show(0, 4, 61, 0);
        assertEquals("This coupon has expired", reason(expired));
        assertEquals("Expired on", text(expired, R.id.tv_expire_time));
    }

    /** The screen as check_v2's reply for coupon 880000000009 opens it; amount 0 = none given. */
    private ReplaceMoneyCouponActivity show(int checkStatus, int status, int style, double amount) {
        // Only check_status, status and coupon_style change between cases; every other field of
        // the reply stays fixed, so each assert depends on those three and the amount.
        CouponCheckOUT out = new Gson().fromJson("{\"code\":0,\"msg\":\"success\",\"data\":{"
                + "\"coupon_code\":\"880000000009\",\"coupon_title_en\":\"THB 50 off\",\"edc_describe\":\"<p>THB 50 off.</p>\","
                + "\"check_status\":" + checkStatus + ",\"status\":" + status + ",\"coupon_style\":" + style + ","
                + "\"coupon_total_fee\":5000,\"pay_fee\":20000,\"to_money\":20000,\"use_time\":\"2024-01-05 10:00:00\","
                + "\"cashier_name\":\"Malee\",\"expiry_end_time\":\"2021-01-31 23:59:59\","
                + "\"edc_img\":{\"valid\":{\"data\":[{\"url\":\"\"}]},\"invalid\":{\"data\":[{\"url\":\"\"}]}}}}", CouponCheckOUT.class);
        // hasMoney is not a field of the reply JSON. It is set afterwards, and 0 sends the screen
        // down its no-amount path.
        out.hasMoney = amount;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplaceMoneyCouponActivity.class)
                .putExtra(ReplaceMoneyCouponActivity.DATA, out);
        // setup() runs create, start and resume, so the views are filled before any assert reads
        // them.
        ActivityController<ReplaceMoneyCouponActivity> controller = Robolectric.buildActivity(ReplaceMoneyCouponActivity.class, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    /**
     * Checks that the reason block is visible and the discount block is gone, then returns the
     * reason text.
     */
    private static String reason(ReplaceMoneyCouponActivity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_not_start_tips).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_discount_info).getVisibility());
        return text(screen, R.id.tv_not_why);
    }
}
