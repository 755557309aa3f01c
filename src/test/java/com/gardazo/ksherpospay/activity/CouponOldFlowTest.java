/*
 * Exercises the coupon flow reached from the old main screen's drawer: key in an amount, scan or
 * type a coupon code, see the coupon details, then pay by WeChat or another way. The first test
 * redeems a coupon with a WeChat payment, then checks the same code again and gets the server's
 * "used" message. The second covers the missing-amount tip, blank and unknown codes, and two
 * screens redeeming one coupon, where only the first succeeds. The helpers open the drawer item
 * and type a code. They also build a scan screen directly from an amount extra, which stands for a
 * second terminal.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Intent;
import android.widget.EditText;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.activity.base.BasePayActivity;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.gardazo.ksherpospay.HostParts.code;
import static com.gardazo.ksherpospay.HostParts.keys;
import static com.gardazo.ksherpospay.HostParts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old coupon flow (PLAN.md job 8) on the old main screen of Chiang Mai Coffee (quick pay),
 * against the stand-in server's coupons 886000000001..3 (kept for these tests).
 */
@RunWith(RobolectricTestRunner.class)
public class CouponOldFlowTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void couponChecksTheAmountThenIsUsedWithTheWechatPayment() throws Exception {
        MainActivity main = (MainActivity) Host.login("0855555555", "555555");
        // Keys 2, 5 and 0 enter an amount of 250 on the keypad.
        keys(main, R.id.btn_number2, R.id.btn_number5, R.id.btn_number0);
        useCoupon(main);
        CouponScanActivity scan = Host.next(main, CouponScanActivity.class);
        scan.handleResult(code("886000000001"));

        CouponInfoActivity info = Host.next(scan, CouponInfoActivity.class);
        // The 250 keyed in, less the coupon's THB 50 off, gives the 200 shown here and carried to
        // the payment screen.
        assertEquals("฿ 200", text(info, R.id.tv_amount));
        assertEquals("THB 50 off a bill of THB 200", text(info, R.id.tv_description));
        assertEquals("2099-12-31 23:59:59", text(info, R.id.tv_exp_date));
        info.findViewById(R.id.btn_wechat_pay).performClick();

        PayScanActivity pay = Host.next(info, PayScanActivity.class);
        assertEquals("฿ 200", text(pay, R.id.tv_amount));
        pay.handleResult(code("134567890123456789"));
        PaySuccessActivity success = Host.next(pay, PaySuccessActivity.class);
        assertTrue(Host.screen(success).contains("฿ 200.00"));

        // Paid: the coupon went with the order, so checking it again gives the server's message.
        CouponScanActivity again = scanWithAmount(250);
        again.handleResult(code("886000000001"));
        // The coupon check answers asynchronously, so the test waits for its toast before reading
        // it.
        Host.waitFor("the check", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The coupon is used", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedCodesGetTheTipOrTheServersMessageAndOtherRedeemsOnlyOnce() throws Exception {
        MainActivity main = (MainActivity) Host.login("0855555555", "555555");
        useCoupon(main);
        // With no amount keyed, the drawer item only toasts and starts no activity.
        assertEquals("Please enter the amount", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());

        keys(main, R.id.btn_number3, R.id.btn_number0, R.id.btn_number0);
        useCoupon(main);
        CouponScanActivity scan = Host.next(main, CouponScanActivity.class);
        scan.findViewById(R.id.btn_input).performClick();
        CouponInputActivity input = Host.next(scan, CouponInputActivity.class);
        // The toast is cleared so the next check reads only the toast from this entry.
        ShadowToast.reset();
        // A code of spaces only is refused like an empty one, with no server check.
        enter(input, "   ");
        assertEquals("Please enter the coupon code", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        enter(input, "123");
        Host.waitFor("the check", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The coupon does not exist", ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are dropped before the check, so this code is found and its details
        // open.
        enter(input, " 886000000003 ");
        CouponInfoActivity first = Host.next(input, CouponInfoActivity.class);
        assertEquals("฿ 270", text(first, R.id.tv_amount));
        // A second terminal checks the same code before the first redeems it.
        CouponScanActivity other = scanWithAmount(300);
        other.handleResult(code("886000000003"));
        CouponInfoActivity second = Host.next(other, CouponInfoActivity.class);

        first.findViewById(R.id.btn_other_pay).performClick();
        CouponResultActivity used = Host.next(first, CouponResultActivity.class);
        assertEquals("Used successfully", text(used, R.id.message));

        // The later redeem is refused with the server's message. Its back button reads "Scan
        // coupon" and starts the scan screen again.
        second.findViewById(R.id.btn_other_pay).performClick();
        CouponResultActivity refused = Host.next(second, CouponResultActivity.class);
        assertEquals("The coupon is used", text(refused, R.id.message));
        assertEquals("Scan coupon", text(refused, R.id.btn_back));
        refused.findViewById(R.id.btn_back).performClick();
        assertEquals(CouponScanActivity.class.getName(),
                shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
    }

    /** The drawer's "use coupon" item. */
    private static void useCoupon(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_use_coupon));
    }

    private static void enter(CouponInputActivity input, String code) {
        ((EditText) input.findViewById(R.id.et_input)).setText(code);
        input.findViewById(R.id.btn_confirm).performClick();
    }

    private static CouponScanActivity scanWithAmount(double amount) {
        // Toasts are cleared so a wait on the latest toast sees only what this new screen shows.
        ShadowToast.reset();
        // The amount goes in as a double under BasePayActivity.EXTRA_AMOUNT, the same key the pay
        // screens read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponScanActivity.class)
                .putExtra(BasePayActivity.EXTRA_AMOUNT, amount);
        return Robolectric.buildActivity(CouponScanActivity.class, intent).setup().get();
    }
}
