/*
 * Checks that AuthType.from maps wire strings to types whatever their case, and that toString and
 * from round-trip for every type. It also checks that each type's display label is the matching
 * string resource.
 */
package com.gardazo.ksherpospay.network;

import com.gardazo.ksherpospay.Application;
import com.solviro.ksherboss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AuthTypeTest {

    @Test
    public void wireValuesPickTheTypeAndItsLabel() {
        assertEquals(AuthType.CAPTURE, AuthType.from("CAPTURE"));
        assertEquals(AuthType.RELEASE, AuthType.from("Release"));
        // A word that names no type, such as "refund", is expected to give AUTH.
        assertEquals(AuthType.AUTH, AuthType.from("refund"));
        // the extra written by one screen is read back by the next
        for (AuthType type : AuthType.values()) {
            assertEquals(type, AuthType.from(type.toString()));
        }

        Application app = Application.getInstance();
        assertEquals(app.getString(R.string.pre_auth_type_auth), AuthType.AUTH.toDisplayString());
        assertEquals(app.getString(R.string.pre_auth_type_capture), AuthType.CAPTURE.toDisplayString());
        // RELEASE takes its label from pre_auth_release, not from a pre_auth_type_ resource like
        // the other two.
        assertEquals(app.getString(R.string.pre_auth_release), AuthType.RELEASE.toDisplayString());
    }
}
