/*
 * Produces a context whose resources use a chosen language. wrap sets the locale through the
 * setter that fits the API level, matches layout direction to it and builds a configuration
 * context; the getters and setters split per-version access to a Configuration's locale.
 */
package com.weldalia.mykiauto2.util

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

class LocaleHelper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(baseContext: Context, language: String): ContextWrapper {
            var context = baseContext
            val resources = context.resources
            val configuration = resources.configuration
            // An empty language leaves the base context unchanged, only wrapped.
            if (language != "") {
                val locale = Locale(language)
                // Also changes the process-wide default locale, not just this context.
                Locale.setDefault(locale)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, locale)
                } else {
                    setSystemLocaleLegacy(configuration, locale)
                }
                // Right-to-left languages flip the layout direction.
                configuration.setLayoutDirection(locale)
                context = context.createConfigurationContext(configuration);
            }
            return LocaleHelper(context)
        }

        @Suppress("DEPRECATION")
        fun getSystemLocaleLegacy(config: Configuration): Locale {
            return config.locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun getSystemLocale(config: Configuration): Locale {
            return config.locales.get(0)
        }

        @Suppress("DEPRECATION")
        fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }
    }

}
