/*
 * Drives the Bluetooth printer screen under Robolectric with faked Bluetooth broadcasts. The first
 * test runs discovery, picks the found device from the list and confirms the dialog. It then
 * prints a sale receipt and checks the printed text. The second test starts with the adapter off
 * and turns it on through a state broadcast. It then fails to connect to an unpaired device and
 * prints with no printer connected. Each test logs in through Host before it opens the screen.
 * Every broadcast goes through broadcast(), which first waits for the screen's receiver to be
 * registered.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.HostParts;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.tools.printer.GpPrinter;
import com.gardazo.ksherpospay.tools.printer.PrintData;
import com.gardazo.ksherpospay.utils.Pref;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /** Job 15: the printer found by discovery is connected from the list and prints a sale. */
    @Test
    public void discoveredPrinterConnectsAndPrintsTheSale() throws Exception {
        MainActivity main = (MainActivity) Host.login("0822222222", "222222");
        JSONObject reply = HostParts.paidOrder(PayChannel.WECHAT, 250);
        BluetoothAdapter adapter = HostParts.pairPrinter();
        GpPrinter.getInstance().init();
        GpPrinter.getInstance().getGpService().closePort(0);
        BluetoothDevice printer = adapter.getRemoteDevice(HostParts.PRINTER);
        // The name set here is what the list row shows above the address, as the check on the
        // screen text below expects.
        shadowOf(printer).setName("GP-80250");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_bluetooth));
        BluetoothActivity screen = Host.next(main, BluetoothActivity.class);

        Button start = screen.findViewById(R.id.start);
        // A discovery-started broadcast switches the start button to the scanning label. The
        // finished broadcast switches it back to the rescan label.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(screen.getString(R.string.bluetooth_scanning), start.getText().toString());
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(screen.getString(R.string.bluetooth_rescan), start.getText().toString());
        ListView list = screen.findViewById(R.id.result);
        // populateItems makes the ListView build its row views. Without it, the row text is not on
        // screen and performItemClick(0) has no view to click.
        shadowOf(list).populateItems();
        assertTrue(Host.screen(screen), Host.screen(screen).contains("GP-80250\n" + HostParts.PRINTER));
        shadowOf(list).performItemClick(0);
        // button1 is the dialog's positive button, so the pick of the printer is confirmed.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Three seconds of main-looper time let any delayed connection work and the toast it posts
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(screen.getString(R.string.bluetooth_connect_success), ShadowToast.getTextOfLatestToast());
        // After a successful connection the screen finishes itself. In the second test a failed
        // one leaves it open.
        assertTrue(screen.isFinishing());

        // Turning on the signature and copy preferences makes the receipt hold a merchant copy and
        // a customer copy.
        Pref.putBoolean(main, Pref.KEY_RECEIPT_SIGNATURE, true);
        Pref.putBoolean(main, Pref.KEY_RECEIPT_COPY, true);
        PayResult result = new PayResult();
        result.parse(reply.toString());
        GpPrinter.getInstance().printPaySuccess(main, PayChannel.WECHAT, result.solviro_order_no, result.channel_order_no,
                result.time_end, result, GpPrinter.CopyType.WITH_SIGN);
        String paper = HostParts.paper();
        int customer = paper.indexOf("CUSTOMER COPY");
        // The signature line must sit inside the merchant copy only: after MERCHANT COPY, before
        // CUSTOMER COPY, and nowhere after CUSTOMER COPY.
        assertTrue(paper, paper.indexOf("MERCHANT COPY") < paper.indexOf("Signature:") && paper.indexOf("Signature:") < customer
                && paper.indexOf("Signature:", customer) < 0 && paper.contains(HostParts.row("Total", "THB 250.00"))
                && paper.contains(HostParts.row("Channel order no.", result.channel_order_no)));
        // Splitting on the barcode marker and subtracting one counts its occurrences, one per
        // copy. For example, "a[X]b[X]c" splits into three parts, giving 2. This holds only while
        // text follows the last barcode, because split drops a trailing empty string.
        assertEquals(2, paper.split("\\[CODE_128 " + result.solviro_order_no + "]").length - 1);
    }

    /** Bluetooth turned on at the prompt, an unpaired device refused, printing with no printer. */
    @Test
    public void bluetoothOffUnpairedDeviceAndNoPrinter() throws Exception {
        Activity main = Host.login("0855555555", "555555");
        BluetoothAdapter adapter = HostParts.pairPrinter();
        // With the adapter off before the screen is built, the start button stays disabled and the
        // screen asks for Bluetooth to be enabled.
        shadowOf(adapter).setEnabled(false);
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        Button start = screen.findViewById(R.id.start);
        assertFalse(start.isEnabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // The STATE_ON broadcast is what makes the screen enable the button and start discovery.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(start.isEnabled() && adapter.isDiscovering());

        // This address is not the paired printer, so connecting to it ends with the "Failed" toast
        // and the screen stays open.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66")));
        shadowOf((ListView) screen.findViewById(R.id.result)).populateItems();
        shadowOf((ListView) screen.findViewById(R.id.result)).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // With no printer connected, printing shows a dialog whose positive button makes the main
        // screen open BluetoothActivity again.
        GpPrinter.getInstance().printOrder(main, new PrintData("{\"solviro_order_no\":\"SV1\",\"total_fee\":100}"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.next(main, BluetoothActivity.class);
    }

    /** The Bluetooth stack's broadcast, once the screen listens (it registers off the main thread). */
    private static void broadcast(Intent intent) {
        // Polls the application's registered receivers for one whose filter holds this action. A
        // broadcast sent earlier would reach no receiver and be lost.
        Host.waitFor("receiver of " + intent.getAction(), () -> shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction(intent.getAction())));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receiver's onReceive, so the assertions after each call
        // see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
