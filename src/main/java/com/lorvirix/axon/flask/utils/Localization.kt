package com.lorvirix.axon.flask.utils

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Returns the string [resId] in [locale] (a study locale code such as "en_US"), whatever the
 * device's locale. A null or empty locale gives the device's string.
 */
fun getLocalizedString(context: Context, locale: String?, @StringRes resId: Int): String =
    context.getLocalizedString(locale, resId)

// Both forms would have the same JVM signature; the JVM name only tells them apart for Java.
@JvmName("getLocalizedStringOf")
fun Context.getLocalizedString(locale: String?, @StringRes resId: Int): String {
    if (locale.isNullOrEmpty()) {
        return getString(resId)
    }
    val configuration = Configuration(resources.configuration).apply { setLocale(locale.toLocale()) }
    return createConfigurationContext(configuration).getString(resId)
}

/**
 * Turns a locale code such as "en_US" or "es-ES" (language, country, variant) into a Locale.
 */
fun String.toLocale(): Locale {
    val parts = split('_', '-')
    return Locale(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })
}
