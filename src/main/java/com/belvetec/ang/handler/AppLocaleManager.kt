package com.belvetec.ang.handler

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object AppLocaleManager {
    /** [context] in the stored language ("pref_language", a locale tag); itself when none or "auto". */
    fun localizedContext(context: Context): Context {
        val tag = MmkvManager.decodeSettingsString("pref_language")
        if (tag.isNullOrBlank() || tag == "auto") return context
        val config = Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return context.createConfigurationContext(config)
    }
}
