package com.belvetec.ang.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.ContextCompat
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object Utils {
    /** Flags for ContextCompat.registerReceiver: the app's broadcasts stay inside the app. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    /** True for an http(s) URL with a host. */
    fun isValidSubUrl(text: String?): Boolean = runCatching {
        val uri = URI(text)
        (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) && !uri.host.isNullOrEmpty()
    }.getOrDefault(false)

    fun openUri(context: Context, uri: String) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { LogUtil.e("com.hbtcp.client", "Failed to open $uri", it) }
    }

    fun formatTimestamp(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    /** A new guid: a random uuid without dashes. */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /** Accepts the url-safe alphabet and missing padding; "" when the text is not Base64. */
    fun decode(text: String?): String = runCatching {
        String(Base64.decode(text.orEmpty().trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT))
    }.getOrDefault("")

    fun getClipboard(context: Context): String =
        context.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    fun setClipboard(context: Context, text: String) {
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
