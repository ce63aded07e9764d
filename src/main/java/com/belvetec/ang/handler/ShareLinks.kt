/*
 * Converts share links to ProfileItem and back. parse picks the type by scheme prefix. It reads
 * vmess bodies as Base64 JSON and the other schemes as secret@host:port?query#name, keeping only
 * profiles with a server and a numeric port. toUri writes the same layouts back. CUSTOM has no
 * link in either direction.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import java.net.URLDecoder
import java.net.URLEncoder

/** Share links of the non-CUSTOM types: parsed into a [ProfileItem] and written back. */
object ShareLinks {
    /** The JSON inside a vmess link. */
    private data class Vmess(
        val v: String? = "2", val ps: String? = null, val add: String? = null, val port: String? = null,
        val id: String? = null, val net: String? = null, val type: String? = "none", val host: String? = null,
        val path: String? = null, val tls: String? = null, val sni: String? = null,
    )

    /**
     * Spaces become %20 rather than +.
     */
    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
    /**
     * A literal + decodes as + rather than as a space.
     */
    private fun dec(text: String) = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

    /** The profile a share link describes, or null when the line is none or lacks server and port. */
    fun parse(line: String): ProfileItem? {
        /**
         * The CUSTOM scheme is empty and would match every line, so it is excluded; scheme
         * matching ignores case.
         */
        val type = EConfigType.entries.firstOrNull {
            it != EConfigType.CUSTOM && line.startsWith(it.protocolScheme, true)
        } ?: return null
        val body = line.substring(type.protocolScheme.length)
        val profile = runCatching {
            if (type == EConfigType.VMESS) {
                Gson().fromJson(Utils.decode(body), Vmess::class.java).let {
                    ProfileItem(type, remarks = it.ps.orEmpty(), server = it.add, serverPort = it.port, password = it.id,
                        network = it.net, security = it.tls, sni = it.sni, host = it.host, path = it.path)
                }
            } else {
                // The query splits into key=value pairs; pairs without = are dropped, and a later
                // duplicate key wins.
                val main = body.substringBefore('#')
                val query = main.substringAfter('?', "").split('&').filter { '=' in it }
                    .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
                // The address is taken after the last @ and a trailing / is dropped; e.g.
                // "pw@host:443/?type=ws" gives address host:443 and secret pw.
                val address = main.substringBefore('?').removeSuffix("/").substringAfterLast('@')
                val secret = main.substringBefore('?').substringBeforeLast('@')
                // Bracketed IPv6 such as [::1]:443 splits at "]:", other addresses at the last
                // colon; a missing port gives "", which the final check rejects.
                val (server, port) = if (address.startsWith('[')) {
                    address.substring(1).substringBefore(']') to address.substringAfter("]:", "")
                } else {
                    address.substringBeforeLast(':') to address.substringAfterLast(':', "")
                }
                ProfileItem(type, remarks = dec(body.substringAfter('#', "")), server = server, serverPort = port).apply {
                    if (type == EConfigType.SHADOWSOCKS) {
                        // For ss the secret is Base64 of method:password; the password keeps any
                        // further colons.
                        Utils.decode(secret).let { method = it.substringBefore(':'); password = it.substringAfter(':') }
                    } else {
                        password = dec(secret)
                        network = query["type"]; security = query["security"]; sni = query["sni"]
                        host = query["host"]; path = query["path"]; flow = query["flow"]
                    }
                }
            }
        }.getOrNull()
        /**
         * Any parse exception gives null, as do an empty server and a port that is not an integer.
         */
        return profile?.takeIf { !it.server.isNullOrEmpty() && it.serverPort?.toIntOrNull() != null }
    }

    /** The share link of [profile]; null for CUSTOM. */
    fun toUri(profile: ProfileItem): String? = with(profile) {
        // A server containing a colon is bracketed, matching how parse splits addresses.
        val address = server.orEmpty().let { if (':' in it) "[$it]" else it } + ":$serverPort"
        val fragment = if (remarks.isEmpty()) "" else "#" + enc(remarks)
        when (configType) {
            EConfigType.CUSTOM -> null
            // vmess puts every field, the name included, into Base64 JSON, so it takes no
            // fragment.
            EConfigType.VMESS -> configType.protocolScheme + Utils.encode(Gson().toJson(
                Vmess(ps = remarks, add = server, port = serverPort, id = password, net = network,
                    host = host, path = path, tls = security, sni = sni)
            ))
            // The Base64 of method:password comes before the address, the layout parse expects for
            // ss.
            EConfigType.SHADOWSOCKS -> configType.protocolScheme + Utils.encode("$method:$password") + "@$address$fragment"
            else -> {
                // Only non-empty fields become query parameters, in this fixed order.
                val query = listOf("type" to network, "security" to security, "sni" to sni, "host" to host, "path" to path, "flow" to flow)
                    .filter { !it.second.isNullOrEmpty() }.joinToString("&") { "${it.first}=${enc(it.second!!)}" }
                configType.protocolScheme + enc(password.orEmpty()) + "@$address" + (if (query.isEmpty()) "" else "?$query") + fragment
            }
        }
    }
}
