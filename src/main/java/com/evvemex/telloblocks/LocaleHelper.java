package com.evvemex.telloblocks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/*
 * Keeps the chosen language in the "selectedLanguage" preferences, where DeviceListActivity saves it,
 * and applies it to the resources of a context.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "selectedLanguage";

    // Applies the stored language, or the device's language when none is stored yet
    public static void onAttach(Context context) {
        setLocale(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SELECTED_LANGUAGE, Context.MODE_PRIVATE);
        return sp.getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLocale(Context context, String language) {
        context.getSharedPreferences(SELECTED_LANGUAGE, Context.MODE_PRIVATE).edit()
                .putString(SELECTED_LANGUAGE, language).apply();

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
