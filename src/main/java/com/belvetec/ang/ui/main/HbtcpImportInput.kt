/*
 * Checks import text and returns its first problem, or null; text not starting with http or https
 * passes unchecked.
 */
package com.belvetec.ang.ui.main

import java.net.URI

fun hbtcpImportProblem(text: String): HbtcpImportProblem? {
    val value = text.trim()
    if (value.isEmpty()) return HbtcpImportProblem.EMPTY
    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
        // A malformed URL yields null instead of throwing, then fails the host check.
        val uri = runCatching { URI(value) }.getOrNull()
        val host = uri?.host
        if (host.isNullOrEmpty()) return HbtcpImportProblem.INVALID_URL
    }
    return null
}
