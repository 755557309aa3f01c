/*
 * Checks how LocaleHelper maps language codes to its Lang values, and that a language stored in
 * Pref sets two things: the resources of the context onAttach returns, and the JVM default locale.
 */
package com.gardazo.ksherpospay.activity.base;

import android.content.Context;

import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    /**
     * Captures the default locale when the test object is built so tearDown can restore it,
     * because onAttach changes the process-wide default and would otherwise carry Thai into later
     * tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void languageCodesMapToLangsAndTheStoredChoiceSetsTheLocale() {
        // Codes are expected to match in any case ("TH", "Ru"), while null and an unlisted code
        // such as "fr" both fall back to EN.
        assertEquals(LocaleHelper.Lang.TH, LocaleHelper.Lang.from("TH"));
        assertEquals(LocaleHelper.Lang.ZH, LocaleHelper.Lang.from("zh"));
        assertEquals(LocaleHelper.Lang.JA, LocaleHelper.Lang.from("ja"));
        assertEquals(LocaleHelper.Lang.RU, LocaleHelper.Lang.from("Ru"));
        assertEquals(LocaleHelper.Lang.EN, LocaleHelper.Lang.from(null));
        assertEquals(LocaleHelper.Lang.EN, LocaleHelper.Lang.from("fr"));

        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored under KEY_LANGUAGE yet, getLang reports EN.
        assertEquals(LocaleHelper.Lang.EN, LocaleHelper.getLang(context));
        Pref.putString(context, Pref.KEY_LANGUAGE, "th");
        assertEquals(LocaleHelper.Lang.TH, LocaleHelper.getLang(context));
        // The returned context, not the one passed in, is the one whose strings come out in Thai.
        Context thai = LocaleHelper.onAttach(context);
        assertEquals("ตั้งค่า", thai.getString(R.string.settings));
        assertEquals("th", Locale.getDefault().getLanguage());
        assertEquals("ไทย", LocaleHelper.Lang.TH.toDisplayString());
    }
}
