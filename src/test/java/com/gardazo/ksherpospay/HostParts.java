package com.gardazo.ksherpospay;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.tools.printer.GpPrinter;
import com.gardazo.ksherpospay.utils.PushMessagingService;
import com.gardazo.ksherpospay.webview.JavaScriptinterface;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.gprinter.command.GpCom;
import com.solviro.ksherboss.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host parts the tests share: the page's script and WebView callbacks, the paired Bluetooth printer
 * and its paper, Firebase delivering a push, a customer paying, the camera reading a code, and what
 * the user taps and reads on a screen.
 */
public final class HostParts {
    public static final String PRINTER = "00:11:22:33:44:55";
    private static final File PAPER = new File(System.getProperty("java.io.tmpdir"), "i10-printer.txt");

    private HostParts() {
    }

    /** A customer pays amount with a wallet code the server knows; returns the signed reply. */
    public static JSONObject paidOrder(PayChannel channel, double amount) throws Exception {
        String[] reply = new String[1];
        NetworkAPI.getInstance().quickPayEdc(channel, amount, "134567890123456789", new NetworkAPI.NetworkCallback() {
            public void onSuccess(int code, String body) {
                reply[0] = body;
            }

            public void onError(int code, String body) {
                reply[0] = body;
            }
        });
        Host.waitFor("pay reply", () -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** The screen's web view, once it has one. */
    public static WebView webView(Activity activity) {
        Host.waitFor("the page's web view", () -> webView(activity.getWindow().getDecorView()) != null);
        return webView(activity.getWindow().getDecorView());
    }

    /** The web view under root, null while there is none. */
    public static WebView webView(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static JavaScriptinterface bridge(WebView webView) {
        return (JavaScriptinterface) shadowOf(webView).getJavascriptInterface("AndroidClient");
    }

    /** Loads the page as the WebView would: started, fetched, finished, its title received. */
    public static String open(WebView webView) throws Exception {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        String html = Host.loadPage(webView);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (title.find() && shadowOf(webView).getWebChromeClient() != null) {
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title.group(1));
        }
        idle();
        return html;
    }

    /** What the page's first button calling AndroidClient.method with that text hands it; null if none. */
    public static String buttonArg(String html, String method, String containing) {
        Matcher m = Pattern.compile("data-bridge=\"" + method + "\" data-json=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            String json = m.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&");
            if (json.contains(containing)) {
                return json;
            }
        }
        return null;
    }

    /** Bluetooth on, with the printer paired. */
    public static BluetoothAdapter pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:00");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(PRINTER)));
        System.setProperty("gprinter.out", PAPER.getPath());
        PAPER.delete();
        return adapter;
    }

    /** The printer paired and its port open, as BluetoothActivity leaves it. */
    public static void openPrinter() {
        pairPrinter();
        GpPrinter.getInstance().init();
        GpPrinter.getInstance().getGpService().closePort(0);
        assertEquals(GpCom.ERROR_CODE.SUCCESS.ordinal(), GpPrinter.getInstance().getGpService().openPort(0, 4, PRINTER, 0));
    }

    /** What came out of the printer since the last call. */
    public static String paper() throws Exception {
        idle();
        if (!PAPER.exists()) {
            return "";
        }
        String text = new String(Files.readAllBytes(PAPER.toPath()), StandardCharsets.UTF_8);
        PAPER.delete();
        return text;
    }

    /** A receipt line: the label on the left, the value on the right of its 48 columns. */
    public static String row(String label, String value) {
        return label + " ".repeat(48 - label.length() - value.length()) + value;
    }

    /** Firebase delivering a push with these data pairs to the app's messaging service. */
    public static void push(Map<String, String> data) {
        Robolectric.setupService(PushMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("1055@fcm.googleapis.com").setData(data).build());
    }

    /** Points the app at another server address, as the API host setting does. */
    public static void apiHost(String url) {
        System.setProperty("ksherboss.api.host", url);
        Constants.init();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A code as the camera delivers it. */
    public static Result code(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    /** Taps the views with these ids in turn. */
    public static void keys(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /** Presses the number pad's keys (btn_num0..9, btn_point) for the characters of keys. */
    public static void pad(Activity activity, String keys) {
        for (char c : keys.toCharArray()) {
            int id = c == '.' ? R.id.btn_point
                    : activity.getResources().getIdentifier("btn_num" + c, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
    }

    /** Lays the list out as a screen would, so that its rows exist. */
    public static void layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the drawer's slide to its end, as the frames drawn meanwhile would. */
    public static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    /** The view of the given tab's page, once it has been created. */
    public static View page(Activity main, Class<? extends Fragment> tab) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** The web view of the given tab's page, once it has been created. */
    public static WebView webView(Activity main, Class<? extends Fragment> tab) {
        View page = page(main, tab);
        return page == null ? null : webView(page);
    }
}
