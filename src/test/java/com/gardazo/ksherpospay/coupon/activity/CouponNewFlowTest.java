/*
 * Drives the coupon screens end to end through Robolectric against a PayServer booted before each
 * test. The flow runs from scanning or typing a code, through entering an amount, choosing a
 * channel and paying, to scanning the same code again to see it used. Each test starts from
 * openScanner, which logs in and opens the coupon scanner. Every coupon screen reached goes
 * through couponScreen so tearDown can unregister it from EventBus. Message dialogs are awaited
 * with awaitMessage, which polls the latest dialog until a new one with a button is shown.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.coupon.data.CouponUseIN;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.solviro.ksherboss.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.code;
import static com.gardazo.ksherpospay.HostParts.keys;
import static com.gardazo.ksherpospay.HostParts.layout;
import static com.gardazo.ksherpospay.HostParts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The new coupon flow (PLAN.md job 10) on the home screen of Bangkok Coffee Corner (WeChat, Alipay
 * and PromptPay, quick pay), against the stand-in server's coupons 886000000002, 886000000004, 886000000006
 * and 886000000007, and voucher order 770000000601 (kept for these tests).
 */
@RunWith(RobolectricTestRunner.class)
public class CouponNewFlowTest {

    /**
     * Every ReplaceMoneyCouponActivity the tests open is kept here so tearDown can unregister each
     * one from the default EventBus.
     */
    private final List<ReplaceMoneyCouponActivity> screens = new ArrayList<>();
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        // The booted server is kept so assertions can read order state from it, such as
        // latestOrderNo, and make the customer pay through customerPays.
        server = Host.boot();
    }

    @After
    public void tearDown() {
        // The coupon screens stay registered with EventBus, which outlives the test, until destroyed.
        for (ReplaceMoneyCouponActivity screen : screens) {
            // Only screens still registered are unregistered, so a screen that already
            // unregistered itself is skipped.
            if (EventBus.getDefault().isRegistered(screen)) {
                EventBus.getDefault().unregister(screen);
            }
        }
    }

    @Test
    public void couponNeedingAnAmountIsTakenOffThePaymentAndUsedAfterIt() throws Exception {
        CouponScanActivity scan = openScanner();
        // code(...) hands the raw text to the scanner as a scan result, without going through the
        // camera.
        scan.handleResult(code("886000000002"));
        ReplaceMoneyCouponActivity coupon = couponScreen(scan);
        // Before any amount is known, a coupon that needs one offers "Enter amount" on its right
        // button.
        assertEquals("Enter amount", text(coupon, R.id.btn_right));
        coupon.findViewById(R.id.btn_right).performClick();

        CollectionActivity amount = Host.next(coupon, CollectionActivity.class);
        // Keys 2, 5 and 0 make 250, which the check below shows as 250 subtotal, 50 discount and
        // 200 to pay.
        keys(amount, R.id.btn_number2, R.id.btn_number5, R.id.btn_number0);
        amount.findViewById(R.id.next).performClick();
        // The keypad screen closes itself and the amount goes back to the coupon screen, whose
        // check completes later; that is why the test waits for the discount row.
        assertTrue(amount.isFinishing());
        Host.waitFor("the check with the amount", () -> coupon.findViewById(R.id.ll_discount_info).getVisibility() == View.VISIBLE);
        assertEquals("฿ 250.0", text(coupon, R.id.tv_subtotal_money));
        assertEquals("฿ 50.0", text(coupon, R.id.tv_discount_money));
        assertEquals("฿ 200.0", text(coupon, R.id.tv_final_payment_money));

        // With the amount checked, the same right button now opens the channel chooser dialog.
        coupon.findViewById(R.id.btn_right).performClick();
        Dialog channels = ShadowDialog.getLatestDialog();
        // This merchant's chooser shows the other-pay entry and hides Alipay+.
        assertEquals(View.VISIBLE, channels.findViewById(R.id.otherpay).getVisibility());
        assertEquals(View.GONE, channels.findViewById(R.id.alipayplus).getVisibility());
        channels.findViewById(R.id.wechat).performClick();

        PayScanActivity pay = Host.next(coupon, PayScanActivity.class);
        // The scan screen asks for the discounted 200, not the 250 typed.
        assertTrue(Host.screen(pay).contains("฿ 200"));
        pay.handleResult(code("134567890123456789"));
        Host.next(pay, PaySuccessActivity.class);

        // Paid: checking the coupon again finds it used, by this cashier.
        scan.handleResult(code("886000000002"));
        // Scanning the same code after the sale opens a fresh coupon screen that shows the
        // coupon's used state and the cashier who used it.
        ReplaceMoneyCouponActivity used = couponScreen(scan);
        assertEquals("This coupon has already been used", text(used, R.id.tv_not_why));
        assertEquals("Pranee", text(used, R.id.tv_operator_name));
    }

    @Test
    public void couponStaysWithTheOrderWhenTheQrChannelIsSwitched() throws Exception {
        CouponScanActivity scan = openScanner();
        scan.handleResult(code("886000000006"));
        ReplaceMoneyCouponActivity coupon = couponScreen(scan);
        coupon.findViewById(R.id.btn_right).performClick();
        CollectionActivity amount = Host.next(coupon, CollectionActivity.class);
        keys(amount, R.id.btn_number1, R.id.btn_number0, R.id.btn_number0);
        amount.findViewById(R.id.next).performClick();
        // Waiting on the discount row makes sure the coupon check has finished before the channel
        // data is replaced and a channel is chosen.
        Host.waitFor("the check with the amount", () -> coupon.findViewById(R.id.ll_discount_info).getVisibility() == View.VISIBLE);

        // WeChat and PromptPay both by QR code: pay with the coupon by WeChat, then switch to PromptPay
        DeviceInitResult.setData(MainActivityTest.deviceInit("Y", "offline", "JSAPI", "use_wechat", "use_bbl_promptpay"));
        // The chooser now follows the replaced device-init data, so picking WeChat opens the QR
        // screen PayActivity rather than the scanner.
        coupon.findViewById(R.id.btn_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wechat).performClick();
        PayActivity wechat = Host.next(coupon, PayActivity.class);
        // The PromptPay radio button is pressed with an ACTION_DOWN touch event rather than
        // performClick, and the switch is confirmed through the dialog's positive button, button1.
        wechat.findViewById(R.id.rb_promptpay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        PayActivity promptPay = Host.next(wechat, PayActivity.class);
        // 100 was typed and 90 is asked on the PromptPay order, so the coupon's discount moved
        // with the order to the new channel.
        assertTrue(Host.screen(promptPay).contains("฿ 90"));
        // Marking the latest order paid on the server lets the PromptPay screen move on to
        // PaySuccessActivity.
        assertTrue(server.customerPays(server.latestOrderNo()));
        Host.next(promptPay, PaySuccessActivity.class);

        // A rescan after paying on the switched channel finds the coupon used.
        scan.handleResult(code("886000000006"));
        assertEquals("This coupon has already been used", text(couponScreen(scan), R.id.tv_not_why));
    }

    @Test
    public void couponUsedElsewhereMeanwhileShowsUsedOnceTheAmountIsChecked() throws Exception {
        CouponScanActivity scan = openScanner();
        scan.handleResult(code("886000000007"));
        ReplaceMoneyCouponActivity coupon = couponScreen(scan);
        // another counter uses the coupon meanwhile
        CouponUseIN use = new CouponUseIN();
        // A hand-built CouponUseIN spends the same coupon from another device, SN0002, before this
        // screen has checked any amount.
        use.saas_app_id = "2092";
        use.coupon_code = "886000000007";
        use.total_fee = 300;
        use.mch_order_no = NetworkAPI.makeOrderNo();
        use.device_no = "SN0002";
        use.device_app = "";
        use.is_coupon_total_fee = 1;
        // The request goes through the app's own NetworkAPI with a null callback, and Host.settle
        // lets it finish before the amount is entered here.
        NetworkAPI.getInstance().couponUse(use, null);
        Host.settle();

        coupon.findViewById(R.id.btn_right).performClick();
        CollectionActivity amount = Host.next(coupon, CollectionActivity.class);
        keys(amount, R.id.btn_number2, R.id.btn_number5, R.id.btn_number0);
        amount.findViewById(R.id.next).performClick();
        // The discount row never appears in this case, so the wait is instead for mData.hasMoney
        // to turn positive once the 250 reaches the coupon screen.
        Host.waitFor("the check with the amount", () -> coupon.mData.hasMoney > 0);
        assertEquals(View.GONE, coupon.findViewById(R.id.ll_discount_info).getVisibility());
        assertEquals("This coupon has already been used", text(coupon, R.id.tv_not_why));
        // The right button falls back to plain "Collection", since the coupon can no longer be
        // applied.
        assertEquals("Collection", text(coupon, R.id.btn_right));
    }

    @Test
    public void voucherStyleCouponIsRedeemedOnTheSpot() throws Exception {
        CouponScanActivity scan = openScanner();
        scan.handleResult(code("886000000004"));
        ReplaceMoneyCouponActivity voucher = couponScreen(scan);
        // This code opens the coupon screen in voucher mode, titled "Voucher" with a "Check
        // voucher" left button.
        assertEquals("Voucher", text(voucher, R.id.headerCenterTitle));
        assertEquals("Check voucher", text(voucher, R.id.btn_left));
        voucher.findViewById(R.id.btn_left).performClick();

        // Passing null means any message dialog counts, since none was shown before.
        Dialog done = awaitMessage(null);
        assertEquals("Used successfully", text(done, R.id.message));
        done.findViewById(R.id.button).performClick();
        // After the dialog is confirmed, the screen shows the redeemed code and its operator. Its
        // left button becomes "Check another", which closes the screen.
        assertEquals("Voucher code", text(voucher, R.id.tv_coupon_code));
        assertEquals("886000000004", text(voucher, R.id.tv_coupon_code_num));
        assertEquals("Pranee", text(voucher, R.id.tv_operator_name));
        assertEquals("Check another", text(voucher, R.id.btn_left));
        voucher.findViewById(R.id.btn_left).performClick();
        assertTrue(voucher.isFinishing());
    }

    @Test
    public void typedOrderNumberOpensItsVouchersAndTheTickedOnesAreRedeemed() throws Exception {
        CouponScanActivity scan = openScanner();
        // An unknown code yields a message dialog rather than a new screen.
        scan.handleResult(code("999"));
        Dialog unknown = awaitMessage(null);
        assertEquals("The coupon does not exist", text(unknown, R.id.message));
        unknown.findViewById(R.id.button).performClick();
        // a reply that is not JSON, such as an error page, is shown and scanning goes on
        HostParts.apiHost(server.baseUrl() + "/down");
        scan.handleResult(code("999"));
        Host.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Not found"));
        HostParts.apiHost(server.baseUrl());

        scan.findViewById(R.id.btn_input).performClick();
        CouponInputActivity input = Host.next(scan, CouponInputActivity.class);
        // Confirming with an empty field only shows a toast and stays on the input screen.
        input.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Please enter the coupon code", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input)).setText("770000000601 ");
        // The typed code ends with a space, and the lookup is still expected to open order
        // 770000000601's vouchers.
        input.findViewById(R.id.btn_confirm).performClick();
        VoucherActivity vouchers = Host.next(input, VoucherActivity.class);
        RecyclerView list = vouchers.findViewById(R.id.recyclerView);
        // layout runs a measure and layout pass so the RecyclerView's rows exist as child views
        // before they are counted and tapped.
        layout(list);
        assertEquals(4, list.getChildCount());
        // Tapping the container of the first two rows ticks them, and only the ticked vouchers are
        // redeemed by btn_check.
        list.getChildAt(0).findViewById(R.id.container).performClick();
        list.getChildAt(1).findViewById(R.id.container).performClick();
        vouchers.findViewById(R.id.btn_check).performClick();

        Dialog done = awaitMessage(null);
        assertEquals("Checked successfully", text(done, R.id.message));
        // Laying out again rebinds the rows so their state text shows the new "used" values.
        layout(list);
        assertEquals("used", text(list.getChildAt(0), R.id.tv_state));
        assertEquals("used", text(list.getChildAt(1), R.id.tv_state));
        // With the ticked vouchers used, the check button is hidden.
        assertEquals(View.GONE, vouchers.findViewById(R.id.btn_check).getVisibility());
    }

    /**
     * Waits for the next ReplaceMoneyCouponActivity started from the scanner and records it so
     * tearDown can clean up its EventBus registration.
     */
    private ReplaceMoneyCouponActivity couponScreen(CouponScanActivity scan) {
        ReplaceMoneyCouponActivity screen = Host.next(scan, ReplaceMoneyCouponActivity.class);
        screens.add(screen);
        return screen;
    }


    /** Logs in and opens "check coupon" on the home screen. */
    private static CouponScanActivity openScanner() throws Exception {
        // This login is expected to land on the new MainActivity; the cast fails otherwise.
        MainActivity main = (MainActivity) Host.login("0871111111", "871111");
        main.findViewById(R.id.btn_check).performClick();
        return Host.next(main, CouponScanActivity.class);
    }

    /** Waits for a message dialog (MsgDialog) other than the one given. */
    static Dialog awaitMessage(Dialog before) {
        // The wait needs three things: a dialog object different from before, one that is showing,
        // and one that has the message layout's R.id.button. The last tells a message dialog apart
        // from others such as the channel chooser.
        Host.waitFor("a message", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button) != null);
        // The latest dialog is read again after the wait; it is the one that met the condition
        // unless another dialog opened in between.
        return ShadowDialog.getLatestDialog();
    }
}
