package com.gardazo.ksherpospay.activity;

import com.gardazo.ksherpospay.Host;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void launcherWithNoStoredLoginOpensTheLoginScreen() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LoginActivity login = Host.next(launch, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.btn_login));
    }
}
