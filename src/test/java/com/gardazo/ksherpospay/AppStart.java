package com.gardazo.ksherpospay;

import android.app.Activity;
import android.widget.EditText;

import com.gardazo.ksherpospay.activity.LaunchActivity;
import com.gardazo.ksherpospay.activity.LoginActivity;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.solviro.ksherboss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the app from its launcher under Robolectric against the
 * stand-in server, logs in with -Daccount / -Dpassword (an operator of stubs/standin/data.json) and
 * prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.boot();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LoginActivity login = Host.next(launch, LoginActivity.class);
        Host.loadPage(shadowOf(login).getContentView().findViewById(R.id.webview));
        System.out.println(Host.screen(login));

        ((EditText) login.findViewById(R.id.account)).setText(System.getProperty("account", "0833333333"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "333333"));
        login.findViewById(R.id.btn_login).performClick();
        Host.waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null
                || !((android.widget.TextView) login.findViewById(R.id.errinfo)).getText().toString().isEmpty());
        if (shadowOf(login).peekNextStartedActivity() == null) {
        System.out.println(Host.screen(login));
            return;
        }
        Class<? extends Activity> main = DeviceInitResult.isNewUI()
                ? com.gardazo.ksherpospay.coupon.activity.MainActivity.class
                : com.gardazo.ksherpospay.activity.MainActivity.class;
        Activity next = Host.next(login, main);
        System.out.println(Host.screen(next));
    }
}
