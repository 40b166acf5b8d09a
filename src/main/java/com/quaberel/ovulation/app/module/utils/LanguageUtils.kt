package com.quaberel.ovulation.app.module.utils

import android.content.Context
import java.util.Locale

object LanguageUtils {
    /**
     * Stores [language] (e.g. "zh", "en") under "language" and applies it as the locale of the
     * context's resources.
     */
    @JvmStatic
    fun switchLanguage(language: String, context: Context) {
        SPUtils.setSharedStringData(context, "language", language)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(Locale.forLanguageTag(language))
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
