/*
 * Builds a context from a copied configuration whose locale is the stored language, so only
 * lookups through the returned context change language.
 */
package com.lorvito.updater;

import android.content.Context;
import android.content.res.Configuration;

import com.lib.constants.Connection;

import java.util.Locale;

public class ContextUtils {

    /** A context whose resources speak the language stored in pref_language. */
    public static Context setLocale(Context context) {
        String language = Connection.getCurrentLocale(context);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // An empty stored language falls back to English.
        config.setLocale(new Locale(language.isEmpty() ? "en" : language));
        return context.createConfigurationContext(config);
    }
}
