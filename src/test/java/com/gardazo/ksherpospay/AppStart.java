package com.gardazo.ksherpospay;

import com.gardazo.ksherpospay.activity.LaunchActivity;
import com.gardazo.ksherpospay.activity.LoginActivity;
import com.solviro.ksherboss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app from its launcher under Robolectric against the
 * stand-in server, shows the login screen, logs in with -Daccount / -Dpassword (an operator of
 * stubs/standin/data.json) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.boot();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LoginActivity login = Host.next(launch, LoginActivity.class);
        Host.loadPage(login.findViewById(R.id.webview));
        System.out.println(Host.screen(login));
        System.out.println(Host.screen(Host.login(System.getProperty("account", "0833333333"),
                System.getProperty("password", "333333"))));
    }
}
