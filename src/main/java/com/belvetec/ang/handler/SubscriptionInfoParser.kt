package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.util.Utils
import java.net.URI

/** Reads a subscription's response headers into its usage info. */
object SubscriptionInfoParser {
    private val telegramHosts = setOf("t.me", "telegram.me", "telegram.dog")

    /**
     * [userinfo] is the `subscription-userinfo` header (`upload=…; download=…; total=…; expire=…`),
     * [title] the `profile-title` header (plain or "base64:…"). Null when all headers are missing.
     */
    fun parse(userinfo: String?, title: String?, supportUrl: String?, webPageUrl: String?): SubscriptionUsageInfo? {
        if (listOf(userinfo, title, supportUrl, webPageUrl).all { it.isNullOrBlank() }) return null
        val values = userinfo.orEmpty().split(';').associate {
            it.substringBefore('=').trim().lowercase() to (it.substringAfter('=', "").trim().toDoubleOrNull()?.toLong() ?: 0L)
        }
        fun value(key: String) = values[key] ?: 0L
        return SubscriptionUsageInfo(
            title = title?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("base64:")) Utils.decode(it.substring(7)) else it },
            used = value("upload") + value("download"),
            total = value("total"),
            expire = value("expire"),
            supportUrl = supportUrl?.takeIf { it.isNotBlank() },
            webPageUrl = webPageUrl?.takeIf { it.isNotBlank() },
        )
    }

    /** True for t.me, telegram.me, telegram.dog and tg: links. */
    fun isTelegramLink(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        return uri.scheme.equals("tg", true) || uri.host?.lowercase()?.removePrefix("www.") in telegramHosts
    }
}
