/*
 * Opens the voucher list from a VoucherInfo that show() builds with one voucher per state string
 * given. The tests then read each row's state badge and click rows to see when the redeem button
 * turns on. Rows are laid out through HostParts.layout so getChildAt can reach them. badge() maps
 * each ImageView's drawable back to its resource id through the Robolectric shadow. The tests show
 * that both "Unused" and "USED" are recognised, and that a list with no unused voucher swaps the
 * redeem button for a home button.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardazo.ksherpospay.network.resp.VoucherInfo;
import com.google.gson.Gson;
import com.solviro.ksherboss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.gardazo.ksherpospay.HostParts.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the voucher list maps each voucher's state (VoucherInfo) to its badge and whether it can be
 * ticked, and the list to its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherActivityTest {

    @Test
    public void onlyUnusedVouchersCanBeTickedAndOtherStatesGetABadge() {
        // Of the four rows only row 0 is unused, so the redeem button shows and home stays hidden.
        VoucherActivity screen = show("Unused", "USED", "expired", "cancelled");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        View check = screen.findViewById(R.id.btn_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_home).getVisibility());

        // The unused row has no badge. Used gets ic_used, and expired and cancelled share
        // ic_expirde.
        assertNull(badge(list, 0));
        assertEquals(R.drawable.ic_used, badge(list, 1).intValue());
        assertEquals(R.drawable.ic_expirde, badge(list, 2).intValue());
        assertEquals(R.drawable.ic_expirde, badge(list, 3).intValue());

        // Clicking rows 1 to 3 ticks nothing, so the redeem button stays disabled.
        for (int row = 1; row < 4; row++) {
            list.getChildAt(row).findViewById(R.id.container).performClick();
        }
        assertFalse(check.isEnabled());
        View usable = list.getChildAt(0).findViewById(R.id.container);
        // Ticking the one unused row enables redeem and paints the row opaque white. A second
        // click unticks it and disables redeem again.
        usable.performClick();
        assertTrue(check.isEnabled());
        assertEquals(0xffffffff, ((ColorDrawable) usable.getBackground()).getColor());
        usable.performClick();
        assertFalse(check.isEnabled());
    }

    @Test
    public void aListWithNothingToRedeemOffersHomeAndAnotherScan() {
        // Neither state is unused, so there is nothing to redeem.
        VoucherActivity screen = show("used", "expired");
        assertEquals(View.GONE, screen.findViewById(R.id.btn_check).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_home).getVisibility());
        // btn_change finishes this screen instead of leaving it open.
        screen.findViewById(R.id.btn_change).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The list as check_v2's reply for an order holding vouchers in the given states opens it. */
    private static VoucherActivity show(String... states) {
        // Each voucher gets code 93000000010 followed by its index and a title of Set followed by
        // its index. Only items after the first get a leading comma, so the array stays valid
        // JSON.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < states.length; i++) {
            items.append(i == 0 ? "" : ",").append("{\"coupon_code\":\"93000000010").append(i)
                    .append("\",\"coupon_title_en\":\"Set ").append(i).append("\",\"state\":\"").append(states[i])
                    .append("\",\"appointment_time\":\"2025-06-01 12:00\",\"coupon_image\":\"\",\"coupon_image_gray\":\"\"}");
        }
        // The items are wrapped as a reply with code 0 and handed to the screen as EXTRA_INFO.
        VoucherInfo info = new Gson().fromJson("{\"code\":0,\"msg\":\"success\",\"source\":\"order_no\","
                + "\"order_no\":\"770000000009\",\"data\":[" + items + "]}", VoucherInfo.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoucherActivity.class)
                .putExtra(VoucherActivity.EXTRA_INFO, info);
        VoucherActivity screen = Robolectric.buildActivity(VoucherActivity.class, intent).setup().get();
        // Lays out the RecyclerView so its rows exist as children; until then getChildAt finds
        // nothing.
        layout(screen.findViewById(R.id.recyclerView));
        return screen;
    }

    /** The badge's drawable resource, null when there is none (no drawable or an empty bitmap). */
    private static Integer badge(RecyclerView list, int row) {
        // Reads the state image of the row at the given child index.
        Drawable badge = ((ImageView) list.getChildAt(row).findViewById(R.id.iv_state)).getDrawable();
        // An ImageView with no image can hold a BitmapDrawable without a bitmap, so that case also
        // counts as no badge.
        if (badge == null || badge instanceof BitmapDrawable && ((BitmapDrawable) badge).getBitmap() == null) {
            return null;
        }
        // The shadow records which resource id the drawable was loaded from.
        return shadowOf(badge).getCreatedFromResId();
    }
}
