package com.lorvito.updater;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class ContextUtils {
    private static final String[] LANGUAGES = {"en", "en", "ru", "es", "et"};

    /** A context whose resources speak the language stored in pref_language (1 en, 2 ru, 3 es, 4 et). */
    public static Context setLocale(Context context) {
        int language = 1;
        try {
            language = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_language", "1"));
        } catch (NumberFormatException ignored) {
        }
        Locale locale = new Locale(language > 0 && language < LANGUAGES.length ? LANGUAGES[language] : "en");
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
