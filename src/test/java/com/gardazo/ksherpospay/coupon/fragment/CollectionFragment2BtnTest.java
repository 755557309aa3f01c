/*
 * Drives the amount screen, CollectionActivity, with its on-screen keypad through the HostParts
 * helpers, after Host.boot() starts the host and Host.login signs a merchant in. The first test
 * reaches the screen from home and follows the "Use a coupon?" dialog both ways. The second opens
 * it with a coupon reply whose to_money is the minimum spend and checks the rejection dialog. It
 * then listens on EventBus for the CheckForMoney event that sends an accepted amount back.
 * assertOnlyEnabledChannels checks that the channel dialog is a PayDialog with three channels
 * shown and four hidden.
 */
package com.gardazo.ksherpospay.coupon.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.busmodle.CheckForMoney;
import com.gardazo.ksherpospay.coupon.activity.CollectionActivity;
import com.gardazo.ksherpospay.coupon.activity.CouponScanActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.gardazo.ksherpospay.coupon.dialog.PayDialog;
import com.solviro.ksherboss.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.gardazo.ksherpospay.HostParts.keys;
import static com.gardazo.ksherpospay.HostParts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The amount screen's coupon rules: the "use a coupon?" tip from home, the minimum spend of a
 * coupon that needs an amount, and the channel dialog showing only the channels the device has
 * (Bangkok Coffee Corner: WeChat, Alipay and PromptPay).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionFragment2BtnTest {

    /** Receives the amounts posted back to the coupon screen. */
    public static class AmountListener {
        /**
         * Amounts in the order their events arrive.
         */
        final List<Double> amounts = new ArrayList<>();

        /**
         * The listener is registered only around the final confirm, so it collects just that one
         * amount.
         */
        @Subscribe
        public void onAmount(CheckForMoney event) {
            amounts.add(event.mMoney);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly booted host, since both log in again.
        Host.boot();
    }

    @Test
    public void fromHomeTheTipOffersTheCouponScanOrTheEnabledChannels() throws Exception {
        // This merchant has exactly the three channels that the channel dialog is expected to
        // show.
        MainActivity main = (MainActivity) Host.login("0871111111", "871111");
        main.findViewById(R.id.btn_collection).performClick();
        CollectionActivity amount = Host.next(main, CollectionActivity.class);
        // Keys 1, 5 and 0 enter 150.
        keys(amount, R.id.btn_number1, R.id.btn_number5, R.id.btn_number0);

        amount.findViewById(R.id.next).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("Use a coupon?", text(tip, R.id.message));
        // button1, the positive button, accepts the tip and opens the coupon scan with the amount
        // already entered.
        tip.findViewById(android.R.id.button1).performClick();
        Intent scan = shadowOf(amount).getNextStartedActivity();
        assertEquals(CouponScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(CouponScanActivity.HAS, scan.getStringExtra(CouponScanActivity.HAS_MONEY));
        assertEquals(150.0, scan.getDoubleExtra(CouponScanActivity.MONEY_NUM, 0), 0);

        // Confirming again brings the tip back. This time button2, the negative button, skips the
        // coupon and opens the channel dialog.
        amount.findViewById(R.id.next).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertOnlyEnabledChannels(ShadowDialog.getLatestDialog());
    }

    @Test
    public void belowTheMinimumSpendTheCouponIsDroppedOtherwiseTheAmountGoesBack() throws Exception {
        Host.login("0871111111", "871111");
        // Only the fields the amount screen reads are set. to_money 20000 is the minimum spend and
        // shows as ฿200.
        CouponCheckOUT coupon = new CouponCheckOUT();
        coupon.code = 0;
        coupon.data = new CouponCheckOUT.Data();
        coupon.data.coupon_code = "886000000002";
        coupon.data.to_money = 20000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class)
                .putExtra(CollectionActivity.FROM, CollectionActivity.COUPON)
                .putExtra(CollectionActivity.COUPONDATA, coupon);
        CollectionActivity amount = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // When opened from a coupon, the screen hides its direct WeChat button.
        assertEquals(View.GONE, amount.findViewById(R.id.btn_wechat_pay).getVisibility());

        // 1, 9, 9, point, 9 enters 199.9, just below the 200 minimum.
        keys(amount, R.id.btn_number1, R.id.btn_number9, R.id.btn_number9, R.id.btn_point, R.id.btn_number9);
        amount.findViewById(R.id.next).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("The amount is less than ฿200, the coupon cannot be used", text(tip, R.id.title));
        assertEquals("Continue to pay without the coupon?", text(tip, R.id.message));
        // Declining to pay without the coupon goes back home. The next confirm accepts and opens
        // the channel dialog instead.
        tip.findViewById(android.R.id.button2).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(amount).getNextStartedActivity().getComponent().getClassName());
        amount.findViewById(R.id.next).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertOnlyEnabledChannels(ShadowDialog.getLatestDialog());

        AmountListener listener = new AmountListener();
        EventBus.getDefault().register(listener);
        try {
            // Five deletes clear the five keys of 199.9, so 2, 0, 0 then enters exactly 200, which
            // meets the minimum.
            keys(amount, R.id.btn_del, R.id.btn_del, R.id.btn_del, R.id.btn_del, R.id.btn_del, R.id.btn_number2, R.id.btn_number0, R.id.btn_number0);
            amount.findViewById(R.id.next).performClick();
        } finally {
            // Unregistering in finally keeps the listener from staying on the default bus if the
            // confirm throws.
            EventBus.getDefault().unregister(listener);
        }
        // At the minimum, no dialog appears: the amount is posted back once as 200.0 and the
        // screen finishes.
        assertEquals(List.of(200.0), listener.amounts);
        assertTrue(amount.isFinishing());
    }

    private static void assertOnlyEnabledChannels(Dialog dialog) {
        // The three visible rows are the channels this merchant has, and the four gone rows are
        // the ones it lacks.
        assertTrue(dialog instanceof PayDialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wechat).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.alipay).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.promptpay).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.truemoney).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.jkopay).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.alipayplus).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.otherpay).getVisibility());
    }
}
