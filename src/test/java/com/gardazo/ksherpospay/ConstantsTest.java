/*
 * Checks, under Robolectric after Host.boot, how Constants builds web URLs and the network error
 * page from the stored language and session cookie.
 */
package com.gardazo.ksherpospay;

import com.gardazo.ksherpospay.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {
    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /** Web URLs carry the language (Japanese as "jp") and session; the error page follows the language. */
    @Test
    public void urlWithLangAddsLanguageAndSession() {
        Application app = Application.getInstance();
        // The stored cookie value becomes webpy_session_id, and with no language set yet in this
        // test, lang comes out as en.
        Pref.putString(app, Pref.KEY_COOKIES, "s3ss10n");
        assertEquals("http://h/p?a=1&lang=en&webpy_session_id=s3ss10n", Constants.urlWithLang("http://h/p?a=1"));
        // Stored language ja is sent as lang=jp and also picks the networkerror_jp page.
        Pref.putString(app, Pref.KEY_LANGUAGE, "ja");
        assertEquals("http://h/p?lang=jp&webpy_session_id=s3ss10n", Constants.urlWithLang("http://h/p"));
        // the shop's pages carry the session too, so they are asked for over https
        assertTrue(Constants.getShopFullUrl("/dishes/management?mch_id=1").startsWith("https://"));
        assertEquals("file:///android_asset/networkerror_jp.html", Constants.getNetworkErrorHtml());
        Pref.putString(app, Pref.KEY_LANGUAGE, "th");
        // An empty cookie still appends webpy_session_id with no value, and getWebFullUrl prefixes
        // the API host and /WeixinPos/.
        Pref.putString(app, Pref.KEY_COOKIES, "");
        assertEquals(Constants.getApiHost() + "/WeixinPos/SolviroBoss/summary_of_day?date=2024-05-01&lang=th&webpy_session_id=",
                Constants.getWebFullUrl("SolviroBoss/summary_of_day?date=2024-05-01"));
        // With th, the page without a language suffix is expected.
        assertEquals("file:///android_asset/networkerror.html", Constants.getNetworkErrorHtml());
    }
}
