/*
 * Checks how SignUtils.checkResponseData classifies a reply as SUCCESS, SIGN_ERROR, JSON_ERROR or
 * SESSION_EXPIRED. The sign's key is taken from the stored login once LoginManager has loaded one,
 * and from the reply's own data before that, so the order of steps inside a test matters. Replies
 * that are not JSON objects, and expired sessions, are told apart before the sign is looked at.
 */
package com.gardazo.ksherpospay.network.sign;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.gardazo.ksherpospay.network.sign.SignUtils.Result.JSON_ERROR;
import static com.gardazo.ksherpospay.network.sign.SignUtils.Result.SESSION_EXPIRED;
import static com.gardazo.ksherpospay.network.sign.SignUtils.Result.SIGN_ERROR;
import static com.gardazo.ksherpospay.network.sign.SignUtils.Result.SUCCESS;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignUtilsTest {
    /** md5("a=1&b=2&key=K&obj={"x":1}&key=K"): sorted, empty and null left out, the object as JSON text. */
    private static final String SIGN_K = "dda3eae99daca2aea605be26952b54fb";
    /**
     * Holds a plain value, an empty one, a null and a nested object, so one sign covers each of
     * these cases; reply() turns the single quotes into double ones.
     */
    private static final String DATA_K = "{'b':'2','a':'1','empty':'','nul':null,'obj':{'x':1},'key':'K'}";
    /** md5("a=1&key=L"), L being the stored login's key. */
    private static final String SIGN_L = "8d0c148ced9c1b03bec22a5c73dafd26";

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // The first test needs no login in effect when it starts.
        Constants.clearCache();
    }

    @Test
    public void aReplyPassesOnlyWithTheSignOfItsDataAndTheRightKey() {
        // no stored login: the key comes from the reply's own data (the login reply)
        assertEquals(SUCCESS, SignUtils.checkResponseData(reply(SIGN_K, DATA_K)));
        // The sign is compared without regard to case.
        assertEquals(SUCCESS, SignUtils.checkResponseData(reply(SIGN_K.toUpperCase(), DATA_K)));
        // Changing one value, even inside the nested object, breaks the sign.
        assertEquals(SIGN_ERROR, SignUtils.checkResponseData(reply(SIGN_K, DATA_K.replace("'2'", "'3'"))));
        assertEquals(SIGN_ERROR, SignUtils.checkResponseData(reply(SIGN_K, DATA_K.replace("{'x':1}", "{'x':2}"))));
        assertEquals(SIGN_ERROR, SignUtils.checkResponseData(reply("", DATA_K)));
        // With no sign field and empty data, the result is still SIGN_ERROR, not SUCCESS.
        assertEquals(SIGN_ERROR, SignUtils.checkResponseData("{\"code\":0,\"data\":{}}"));

        // with a stored login its key signs every reply, whatever key a reply carries
        Pref.putString(RuntimeEnvironment.getApplication(), Pref.KEY_LOGIN_DATA, reply("", "{'operator_id':'1','key':'L'}"));
        // From here on, the stored login's key L is used.
        LoginManager.getInstance().init();
        assertEquals(SUCCESS, SignUtils.checkResponseData(reply(SIGN_L, "{'a':'1'}")));
        // This reply carries its own key K and the right sign for K, yet it fails because L is
        // used.
        assertEquals(SIGN_ERROR, SignUtils.checkResponseData(reply(SIGN_K, DATA_K)));
    }

    @Test
    public void notJsonAndTheExpiredSessionAnswerAreToldApartBeforeTheSign() {
        assertEquals(JSON_ERROR, SignUtils.checkResponseData("<html>502 Bad Gateway</html>"));
        assertEquals(JSON_ERROR, SignUtils.checkResponseData(""));
        // A JSON array is not a reply object, so it is a JSON_ERROR too.
        assertEquals(JSON_ERROR, SignUtils.checkResponseData("[1,2]"));
        // Code 1 with no sign at all is still SESSION_EXPIRED, because that check comes first.
        assertEquals(SESSION_EXPIRED, SignUtils.checkResponseData("{\"code\":1,\"status_code\":\"SESSION_EXPIRED\"}"));
        // A correctly signed reply that also says SESSION_EXPIRED is reported as expired, not as a
        // success.
        assertEquals(SESSION_EXPIRED, SignUtils.checkResponseData(
                reply(SIGN_K, DATA_K).replace("{\"code\"", "{\"status_code\":\"SESSION_EXPIRED\",\"code\"")));
    }

    private static String reply(String sign, String data) {
        // Wraps the given sign and data in a reply with code 0 and a message.
        return ("{'code':0,'msg':'ok','sign':'" + sign + "','data':" + data + "}").replace('\'', '"');
    }
}
