/*
 * Gives static wrapWithLocale, which edits the resources' current Configuration object in place to
 * the given locale and returns a wrapper around a context built from it.
 */
package com.valdator.banglatelevision.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    protected LocaleContextWrapper() {
        super(null);
    }

    // Returns a context whose configuration uses the given locale.
    public static ContextWrapper wrapWithLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        // Above M means API 24 and later, where LocaleList exists; there the process-wide default
        // locale list is replaced as well.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        }
        return new ContextWrapper(context);
    }
}
