/*
 * Walks through several smaller screens in one test after the server has booted. It covers the
 * contact screens for each region, the toast-or-screen choice of the network error helper, the
 * cashier picker and the QR code on the device bind screen. The region is held by the Language
 * singleton, so the test changes it only around each screen's setup and sets it back to TH. The
 * bind QR code is decoded with ZXing and compared with the bind URL plus the device serial number.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.japan.activity.ContactJPActivity;
import com.gardazo.ksherpospay.utils.DeviceIDUtils;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.Util;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemainingScreensTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /** Job 17: contact screen per region, the network error screen, the cashier picker, device bind. */
    @Test
    public void contactErrorCashiersAndBind() throws Exception {
        MainActivity main = (MainActivity) Host.login("0822222222", "222222");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // The menu handler is called directly with the service item, which opens the contact
        // screen for the current region.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_solviro_service));
        ContactActivity contact = Host.next(main, ContactActivity.class);
        assertEquals(View.GONE, contact.findViewById(R.id.view_sg).getVisibility());
        contact.findViewById(R.id.btn_add_friend).performClick();
        // The add-friend button starts a chooser, and the link it shares is the intent inside the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals("https://line.me/R/ti/p/%40exampleid",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
        // With the region set to JPY, the same menu item opens the Japanese contact screen
        // instead.
        Language.getInstance().setRegion(Language.Region.JPY);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_solviro_service));
        ContactJPActivity jp = Host.next(main, ContactJPActivity.class);
        jp.findViewById(R.id.btn_facebook).performClick();
        assertEquals("https://www.facebook.com/examplepage", shadowOf(jp).getNextStartedActivity().getDataString());
        Language.getInstance().setRegion(Language.Region.SG);
        // The SG region is read during setup, so the region is set back to TH right after the
        // screen is built. The SG layout shows its own section and disables the add-friend button.
        contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        Language.getInstance().setRegion(Language.Region.TH);
        assertEquals(View.VISIBLE, contact.findViewById(R.id.view_sg).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.img_add_friends).getVisibility());
        assertFalse(contact.findViewById(R.id.btn_add_friend).isClickable());

        // With a network, the helper only shows the message as a toast.
        Util.showNetworkError(main, "Server busy");
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the same call opens the network error screen instead.
        Util.showNetworkError(main, "Server busy");
        NetworkErrorActivity error = Host.next(main, NetworkErrorActivity.class);
        assertTrue(Host.screen(error).contains("Network error"));
        error.findViewById(R.id.headerLeftIcon).performClick();
        assertTrue(error.isFinishing());

        Intent pick = new Intent(main, CashierSelectActivity.class).putExtra(CashierSelectActivity.EXTRA_OPERATORS,
                "[{\"operator_id\":\"5011\",\"operator_name\":\"Somchai\",\"mobile\":\"0811111111\"},"
                        + "{\"operator_id\":\"5012\",\"operator_name\":\"Malee\",\"mobile\":\"0822222222\"}]");
        CashierSelectActivity cashiers = Robolectric.buildActivity(CashierSelectActivity.class, pick).setup().get();
        ListView list = cashiers.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        // populateItems lays out the list rows, so the screen text lists each operator's name and
        // mobile in order.
        assertTrue(Host.screen(cashiers).contains("Somchai\n0811111111\nMalee\n0822222222"));
        cashiers.findViewById(R.id.headerRightTitle).performClick();
        // Confirming before any row is picked keeps the picker open.
        assertFalse(cashiers.isFinishing());
        shadowOf(list).performItemClick(0);
        cashiers.findViewById(R.id.headerRightTitle).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cashiers).getResultCode());
        Intent chosen = shadowOf(cashiers).getResultIntent();
        // The result carries the picked operator's id and name. The operator's mobile is saved as
        // the last account.
        assertEquals("5011 Somchai", chosen.getStringExtra("id") + " " + chosen.getStringExtra("name"));
        assertEquals("0811111111", Pref.getString(cashiers, Pref.KEY_LAST_ACCOUNT, ""));

        DeviceBindActivity bind = Robolectric.buildActivity(DeviceBindActivity.class).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) bind.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The pixels are read out of the bitmap so ZXing can decode them as RGB luminance.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(Constants.URL_DEVICE_BIND() + DeviceIDUtils.getSN(), content);
        assertTrue(Host.screen(bind).contains("SN: " + DeviceIDUtils.getSN()));
        // By the end of this flow, the session is expected to count as expired.
        assertTrue(Constants.isSessionExpired());
    }
}
