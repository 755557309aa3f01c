package com.gardazo.ksherpospay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.gardazo.ksherpospay.activity.LaunchActivity;
import com.gardazo.ksherpospay.activity.LoginActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.provider.SolviroProvider;
import com.gardazo.ksherpospay.provider.spdb.SharedPrefProvider;
import com.gardazo.ksherpospay.tools.printer.GpPrinter;
import com.google.firebase.FirebaseApp;
import com.solviro.ksherboss.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import standin.PayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of the Android host that Robolectric's shadows leave out (PLAN.md "Start"): the
 * stand-in server the API-host setting points at, the providers and Firebase that Android would start,
 * the user's permission answers, the WebView's page load, and the screens a started intent opens.
 */
public final class Host {
    private static PayServer server;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Host() {
    }

    /** Starts the stand-in server once per JVM, points the app at it and boots what Android would. */
    public static PayServer boot() throws Exception {
        // Android destroys the screens of the last run; Robolectric leaves them registered with
        // the app's listeners.
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
        opened.clear();
        // and the printer the last run connected is disconnected
        if (GpPrinter.getInstance().getGpService() != null) {
            GpPrinter.getInstance().getGpService().closePort(0);
        }
        settle();
        if (server == null) {
            server = PayServer.start(0, Path.of(PayServer.DEFAULT_DATA));
        }
        System.setProperty("ksherboss.api.host", server.baseUrl());
        Constants.init();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SharedPrefProvider.class, "com.solviro.ksherboss.provider.sharedprefprovider");
        Robolectric.setupContentProvider(SolviroProvider.class, "com.solviro.ksherboss.provider");
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        return server;
    }

    /**
     * Launches the app from its launcher and logs in as a user would; returns the main screen it
     * opens, or the login screen when the login is refused.
     */
    public static Activity login(String account, String password) throws Exception {
        LaunchActivity launch = open(LaunchActivity.class, null);
        LoginActivity login = next(launch, LoginActivity.class);
        loadPage(login.findViewById(R.id.webview));
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        TextView error = login.findViewById(R.id.errinfo);
        waitFor("login answer", () -> shadowOf(login).peekNextStartedActivity() != null
                || error.getText().length() > 0 || ShadowToast.getLatestToast() != null);
        if (shadowOf(login).peekNextStartedActivity() == null) {
            return login;
        }
        Class<? extends Activity> main = DeviceInitResult.isNewUI()
                ? com.gardazo.ksherpospay.coupon.activity.MainActivity.class
                : com.gardazo.ksherpospay.activity.MainActivity.class;
        Activity activity = next(login, main);
        settle();
        return activity;
    }

    /**
     * Waits until the app's server calls have answered and their callbacks have run, as a user
     * would before the next tap (a late answer would be checked against the next login's key).
     */
    public static void settle() throws Exception {
        Field field = NetworkAPI.class.getDeclaredField("mOkHttpClient");
        field.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) field.get(NetworkAPI.getInstance())).dispatcher();
        waitFor("server answers", () -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting the OkHttp threads answer meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and opens that screen as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return open(type, started[0]);
    }

    /** Opens a screen as Android would, to be destroyed before the next test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /**
     * Loads the WebView's last URL from the stand-in server as the WebView would: keeps the cookies it
     * sets and tells the page's WebViewClient that the page finished. Returns the page's HTML.
     */
    public static String loadPage(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
            }
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return html;
    }

    /** What the screen shows: the text of each visible TextView (or its hint), one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getName() + "]\n");
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append('(').append(text.getHint()).append(")\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
