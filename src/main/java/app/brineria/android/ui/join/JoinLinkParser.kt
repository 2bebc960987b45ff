package app.brineria.android.ui.join

import java.net.URI
import java.net.URLDecoder

/**
 * Extracts a parade invite code from scanned or deep-linked payloads: a join link with the
 * code in the path (`/join/<code>`), a join link with a `join` query parameter, or the bare
 * invite code.
 */
object JoinLinkParser {
    private val CODE_PATTERN = Regex("^[A-Za-z0-9]{4,12}$")
    private val ALLOWED_HOSTS = setOf("parade.example", "www.parade.example")
    private val ALLOWED_SCHEMES = setOf("http", "https")

    /**
     * Returns the invite code from a join link URI, or null when the URI is not a recognized
     * join link. Only the app's own hosts are honored — never parse untrusted external deep
     * links.
     */
    fun parseJoinCode(uri: String): String? {
        val parsed = try {
            URI(uri.trim())
        } catch (e: Throwable) {
            return null
        }

        val scheme = parsed.scheme?.lowercase() ?: return null
        if (scheme !in ALLOWED_SCHEMES) return null

        val host = parsed.host?.lowercase() ?: return null
        if (host !in ALLOWED_HOSTS) return null

        val pathSegments = (parsed.path ?: "").split('/').filter { it.isNotEmpty() }
        if (pathSegments.size == 2 && pathSegments[0].equals("join", ignoreCase = true)) {
            val code = pathSegments[1]
            return code.takeIf { CODE_PATTERN.matches(it) }
        }

        val query = parsed.rawQuery ?: return null
        for (pair in query.split('&')) {
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            if (key == "join") {
                val decoded = decodeUrl(value)
                return decoded.takeIf { CODE_PATTERN.matches(it) }
            }
        }
        return null
    }

    /**
     * Accepts raw QR payloads: either a full join link or a bare invite code.
     */
    fun parseScannedValue(rawValue: String): String? {
        val trimmed = rawValue.trim()
        if (CODE_PATTERN.matches(trimmed)) return trimmed
        return parseJoinCode(trimmed)
    }

    private fun decodeUrl(value: String): String = try {
        URLDecoder.decode(value, "UTF-8")
    } catch (e: Throwable) {
        value
    }
}
