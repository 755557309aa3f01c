/*
 * Tests the old main screen's resume and logout against the PayServer that Host.boot returns. On
 * resume the screen verifies the session. If the server asks for a mandatory upgrade, the dialog's
 * button opens a view intent. If the server has expired sessions, resume sends the user to login
 * with a toast and cleared cookies. Logout from the drawer finishes the screen and clears the
 * stored login and cookies. The test then sends the old cookie to the server's verify_session to
 * see the session ended there as well.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.utils.Pref;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can change the server's answers between steps.
     */
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
    }

    @After
    public void tearDown() throws Exception {
        Host.settle();
    }

    @Test
    public void resumeVerifiesTheSessionShowingAMandatoryUpgradeAndLoggingOutAnExpiredOne() throws Exception {
        Activity main = Host.login("0833333333", "333333");
        Host.settle();
        // The upgrade answer is set inside try and reset in finally, so the expired-session part
        // and later tests do not see it.
        server.setUpgradeOption("MANDATORY");
        try {
            resume(main);
            // The session check on resume answers asynchronously, so the test waits for the dialog
            // to show.
            Host.waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("A new version of the app is required. Please upgrade.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog's positive button starts an ACTION_VIEW intent for the download.
            Intent download = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
        } finally {
            server.setUpgradeOption("");
        }

        Host.settle();
        // Once sessions are expired, the next resume routes to login instead of staying on the
        // main screen.
        server.expireSessions();
        resume(main);
        Host.next(main, LoginActivity.class);
        assertEquals(main.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(Constants.isSessionExpired());
        assertEquals("", Pref.getString(RuntimeEnvironment.getApplication(), "cookies", ""));
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        Activity main = Host.login("0811111111", "111111");
        // The cookie stored at login is later sent as the webpy session id, asking the server
        // about this same session.
        String session = Pref.getString(main, "cookies", "");
        NavigationView nav = main.findViewById(R.id.navigation_view);
        Host.settle();

        nav.getMenu().performIdentifierAction(R.id.action_logout, 0);
        LoginActivity login = Host.next(main, LoginActivity.class);

        assertTrue(main.isFinishing());
        assertTrue(Constants.isSessionExpired());
        assertEquals("", Pref.getString(login, "login_data", ""));
        assertEquals("", Pref.getString(login, "cookies", ""));
        // the server ended the session: it no longer answers as logged in
        HttpURLConnection verify = (HttpURLConnection) new URL(server.baseUrl() + "/WeixinPos/verify_session").openConnection();
        verify.setRequestProperty("Cookie", "webpy_session_id=" + session);
        try (InputStream in = verify.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("SESSION_EXPIRED"));
        }
    }

    /**
     * Pausing and then resuming through Instrumentation runs onPause and onResume as a real return
     * to the screen would, which triggers the session check.
     */
    private static void resume(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }
}
