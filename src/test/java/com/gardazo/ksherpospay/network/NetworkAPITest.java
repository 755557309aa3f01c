/*
 * Drives NetworkAPI's CallbackProxy directly with hand-built OkHttp responses and failures, and
 * records what reaches a NetworkCallback as one line of text. A reply goes through the sign check
 * first. A correctly signed 200 reaches onSuccess with the raw body, while a bad sign, a 502 or a
 * transport failure reach onError with code -1. A SESSION_EXPIRED reply also marks the session
 * expired and clears the stored cookies.
 */
package com.gardazo.ksherpospay.network;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Host;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkAPITest {
    /** md5("a=1&key=K&key=K"). */
    private static final String SIGNED = "{\"code\":0,\"sign\":\"%s\",\"data\":{\"a\":\"1\",\"key\":\"K\"}}";

    /**
     * Holds the text of the callback calls; answer() empties it first, so each assertion sees one
     * call only.
     */
    private final StringBuilder heard = new StringBuilder();
    private final NetworkAPI.NetworkCallback callback = new NetworkAPI.NetworkCallback() {
        @Override
        public void onSuccess(int code, String body) {
            heard.append("success ").append(code).append(' ').append(body);
        }

        @Override
        public void onError(int code, String message) {
            heard.append("error ").append(code).append(' ').append(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.boot();
        Constants.clearCache();
    }

    @Test
    public void callbackProxyRoutesEachCheckResultToTheCallback() throws IOException {
        // No login is stored in this test, so the sign is checked against the key K carried in the
        // reply's own data.
        String good = String.format(SIGNED, "7bdb6033ad25715c6a710ce6954a54aa");
        assertEquals("success 200 " + good, answer(200, good));
        // The same data with a wrong sign: the body is not passed on, only the verify_sign_error
        // text.
        assertEquals("error -1 " + text(R.string.verify_sign_error), answer(200, String.format(SIGNED, "00")));
        // For a 502 with an HTML body, the expected message is the body itself, not the status
        // line.
        assertEquals("error -1 <html>Bad Gateway</html>", answer(502, "<html>Bad Gateway</html>"));

        heard.setLength(0);
        // CallbackProxy is an inner class, so it is created on the NetworkAPI instance; a null
        // Call is passed.
        NetworkAPI.getInstance().new CallbackProxy(callback).onFailure(null, new ConnectException("refused"));
        // The message is the exception's toString, class name included.
        assertEquals("error -1 java.net.ConnectException: refused", heard.toString());
    }

    @Test
    public void anExpiredSessionAnswerReportsTheErrorAndLogsOutLocally() throws IOException {
        Pref.putString(RuntimeEnvironment.getApplication(), Pref.KEY_LOGIN_DATA,
                "{\"code\":0,\"data\":{\"operator_id\":\"1011\",\"key\":\"K\"}}");
        Pref.putString(RuntimeEnvironment.getApplication(), Pref.KEY_COOKIES, "abc");
        // The login must be in Pref before init, so that LoginManager loads it as the current
        // session.
        LoginManager.getInstance().init();

        assertEquals("error -1 " + text(R.string.session_expired),
                answer(200, "{\"code\":1,\"status_code\":\"SESSION_EXPIRED\"}"));
        assertTrue(Constants.isSessionExpired());
        // Logging out locally empties the cookie string written above.
        assertEquals("", Pref.getString(RuntimeEnvironment.getApplication(), Pref.KEY_COOKIES, ""));
    }

    private String answer(int status, String body) throws IOException {
        heard.setLength(0);
        Request request = new Request.Builder().url("http://127.0.0.1/x").build();
        // OkHttp's builder needs a request, protocol, code and message before build(), so all four
        // are set around the given status and body.
        Response response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(status)
                .message("-").body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        NetworkAPI.getInstance().new CallbackProxy(callback).onResponse(null, response);
        return heard.toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
