/*
 * Checks where the launch screen routes. It goes to login when no login is stored, and to one of
 * two main screens, chosen by merchant, when one is. When the camera permission is missing, it
 * routes nowhere until the permission request is answered.
 */
package com.gardazo.ksherpospay.activity;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.solviro.ksherboss.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @After
    public void tearDown() throws Exception {
        Host.settle();
    }

    @Test
    public void launcherWithNoStoredLoginOpensTheLoginScreen() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LoginActivity login = Host.next(launch, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.btn_login));
    }

    @Test
    public void launcherWithAStoredLoginOpensTheMainScreenThatIsNewUIPicks() throws Exception {
        // an offline JSAPI merchant without coupons keeps the old main screen
        Host.login("0833333333", "333333");
        // For this merchant the stored login leads to the old MainActivity.
        Host.next(Robolectric.buildActivity(LaunchActivity.class).setup().get(), MainActivity.class);

        // a merchant id from 28400 in THB picks the new one
        Host.settle();
        // The Constants cache is cleared after the first merchant's session so the second login's
        // screen choice is made from its own data.
        Constants.clearCache();
        Host.login("0811111111", "111111");
        Host.next(Robolectric.buildActivity(LaunchActivity.class).setup().get(),
                com.gardazo.ksherpospay.coupon.activity.MainActivity.class);
    }

    @Test
    public void launcherAsksForMissingPermissionsAndRoutesOnlyOnceTheyAreAnswered() {
        Application app = RuntimeEnvironment.getApplication();
        // With camera denied, the launch screen's request holds camera alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        String[] asked = shadowOf(launch).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        // Taking out any activity already recorded means the null check below sees only activities
        // started while the request is unanswered.
        shadowOf(launch).getNextStartedActivity();

        // Ten seconds of looper time pass with the request unanswered, and still nothing is
        // started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(launch).peekNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Answering the request with a granted result is what lets the launch screen route on to
        // login.
        launch.onRequestPermissionsResult(shadowOf(launch).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.next(launch, LoginActivity.class);
    }
}
