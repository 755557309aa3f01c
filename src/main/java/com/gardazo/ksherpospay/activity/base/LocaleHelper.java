/*
 * Applies the language stored in Pref under "language" to a context. onAttach reads that code,
 * defaulting to English, and setLocale turns it into a Locale, makes it the process default and
 * applies it through the API that suits the running Android version. The Lang enum maps stored
 * codes to constants and display names, and treats any unknown or empty code as English.
 */
package com.gardazo.ksherpospay.activity.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Called from BaseActivity.attachBaseContext, so every screen built on it is wrapped when it
     * attaches.
     */
    public static Context onAttach(Context context) {
        String lang = getPrefLang(context);
        return onAttach(context, lang);
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, defaultLanguage);
    }


    /**
     * The caller must use the returned context: on Android N and later it is a new configuration
     * context, while on older versions it is the same context with its resources updated in place.
     */
    public static Context setLocale(Context context, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }
        return updateResourcesLegacy(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {

        Locale locale = getLocale(language);
        // Locale.setDefault changes the default for the whole process, not just for this context.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();

        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = getLocale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    private static Locale getLocale(String language) {
        // The code is used as the language alone, with no country; for example "zh" gives a locale
        // with language zh and an empty country.
        return new Locale(language);
    }

    public static Lang getLang(Context context) {
        String lang = getPrefLang(context);
        return Lang.from(lang);
    }

    private static String getPrefLang(Context context) {
        // Falls back to "en" when no language has been saved.
        return Pref.getString(context, "language", Lang.EN.toString());
    }

    public enum Lang {
        EN("en"),
        TH("th"),
        ZH("zh"),
        JA("ja"),
        RU("ru");

        private String name;

        private Lang(String name) {
            this.name = name;
        }

        /**
         * Matches on the code string and returns the localized name from the application's
         * resources, or an empty string when the code matches none of the five.
         */
        public String toDisplayString() {
            if (EN.toString().equals(name)) {
                return Application.getInstance().getString(R.string.english);
            } else if (TH.toString().equals(name)) {
                return Application.getInstance().getString(R.string.thai);
            } else if (ZH.toString().equals(name)) {
                return Application.getInstance().getString(R.string.chinese);
            }else if(JA.toString().equals(name)){
                return Application.getInstance().getString(R.string.japanese);
            }else if (RU.toString().equals(name)) {
                return Application.getInstance().getString(R.string.russion);
            }else {
                return "";
            }
        }

        /**
         * The match ignores case: "TH" lowers to "th" and gives TH, while null, "" or an unknown
         * code such as "fr" gives EN.
         */
        public static Lang from(String name) {
            if (!TextUtils.isEmpty(name)) {
                String lower = name.toLowerCase();
                if (lower.equals(Lang.TH.toString())) {
                    return TH;
                } else if (lower.equals(Lang.ZH.toString())) {
                    return ZH;
                }else if(lower.equals(Lang.JA.toString())){
                    return JA;
                }else if(lower.equals(Lang.RU.toString())){
                    return RU;
                }
            }
            return EN;
        }

        /**
         * This overloads equals(Object) rather than overriding it, so it is chosen only when the
         * argument's static type is Lang; it compares codes, and lang must not be null.
         */
        public boolean equals(Lang lang) {
            return name.equals(lang.toString());
        }

        public String toString() {
            return name;
        }
    }
}
