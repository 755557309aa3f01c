/*
 * Covers login: a successful login through Host lands on the old MainActivity with the operator id
 * stored. The form refuses an empty account or password by toast. For a wrong password it shows
 * the server's error under the form, starts nothing and leaves no operator id.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.solviro.ksherboss.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @After
    public void tearDown() throws Exception {
        Host.settle();
    }

    @Test
    public void loginOpensTheMainScreen() throws Exception {
        Activity main = Host.login("0833333333", "333333");

        assertTrue(main instanceof MainActivity);
        // The operator id comes from the login reply for this account.
        assertEquals("1011", LoginManager.getInstance().getOperatorId());
    }

    @Test
    public void emptyFieldsAreRefusedByToastAndAWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Host.next(Robolectric.buildActivity(LaunchActivity.class).setup().get(), LoginActivity.class);
        Host.loadPage(login.findViewById(R.id.webview));
        EditText account = login.findViewById(R.id.account);
        EditText password = login.findViewById(R.id.password);

        // With the account empty, the mobile-number tip shows even though a password is filled in.
        password.setText("333333");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.tip_input_mobile), ShadowToast.getTextOfLatestToast());
        account.setText("0833333333");
        password.setText("");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.tip_input_password), ShadowToast.getTextOfLatestToast());

        // With both fields filled, the form goes to the server, and its reply arrives
        // asynchronously, hence the wait on the error text.
        password.setText("999999");
        login.findViewById(R.id.btn_login).performClick();
        TextView error = login.findViewById(R.id.errinfo);
        Host.waitFor("error under the form", () -> error.getText().length() > 0);
        assertEquals("Incorrect mobile number or password", error.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves the stored login result without an operator id.
        assertTrue(LoginManager.getInstance().getLoginResult().operator_id == null);
    }
}
