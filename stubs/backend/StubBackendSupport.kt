// Stand-in for the app's backend server (the real one can't be had here): the helpers of the
// stand-in in StubBackend.kt — JSON building and reading, ISO-8601 UTC time, random codes and
// tokens, multipart/form-data parsing and the engine-free route through the waypoints.
package app.brineria.stubs.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** A failed call: HTTP [status] and the German text sent as `{"error": …}`. */
internal class ApiError(val status: Int, message: String) : Exception(message)

/** A point as the app sends it (`{"lat", "lng"}`). */
internal data class Pt(val lat: Double, val lng: Double)

/** JSON object of the non-null [fields]; absent values are left out, as the app's ApiJson expects. */
internal fun obj(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(fields.filter { it.second != null }.associate { (k, v) -> k to json(v) })

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Pt -> obj("lat" to value.lat, "lng" to value.lng)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> error("Kein JSON-Wert: $value")
}

/** Text of [key], null when absent or JSON null. */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Non-blank text of [key], else 400. */
internal fun JsonObject.need(key: String): String =
    str(key)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "Feld '$key' fehlt")

/** Number of [key], else 400. */
internal fun JsonObject.num(key: String): Double =
    (this[key] as? JsonPrimitive)?.doubleOrNull ?: throw ApiError(400, "Feld '$key' fehlt")

/** List of `{"lat","lng"}` under [key], else 400. */
internal fun JsonObject.points(key: String): List<Pt> =
    (this[key] as? JsonArray ?: throw ApiError(400, "Feld '$key' fehlt")).map {
        val p = it as? JsonObject ?: throw ApiError(400, "Ungültiger Punkt in '$key'")
        Pt(p.num("lat"), p.num("lng"))
    }

/** Fixed-width UTC timestamps, so the app's PositionGate can compare them as text. */
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun isoNow(): String = ISO.format(Instant.now())

private val random = SecureRandom()

/** Invite-code alphabet without look-alikes (no 0/O, 1/I/L). */
private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

internal fun inviteCode(): String = String(CharArray(6) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })

internal fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

/** One part of a multipart/form-data body. */
internal class Part(val name: String?, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/**
 * Splits a multipart/form-data [body] at the boundary named in [contentTypeHeader]. The body is
 * read as ISO-8859-1, which maps every byte to one char, so each part's bytes come back unchanged.
 */
internal fun parseMultipart(contentTypeHeader: String?, body: ByteArray): List<Part> {
    val boundary = contentTypeHeader?.let { Regex("boundary=\"?([^\";]+)\"?").find(it) }?.groupValues?.get(1)
        ?: throw ApiError(400, "Kein multipart/form-data-Inhalt")
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { raw ->
        val headerEnd = raw.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val headers = raw.substring(0, headerEnd)
        val content = raw.substring(headerEnd + 4).removeSuffix("\r\n")
        fun header(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
        Part(
            name = header("\\bname=\"?([^\";\\r\\n]+)\"?"),
            fileName = header("\\bfilename=\"?([^\";\\r\\n]+)\"?"),
            contentType = header("content-type:\\s*([^\\r\\n]+)")?.trim(),
            bytes = content.toByteArray(Charsets.ISO_8859_1),
        )
    }
}

/** Great-circle distance in metres. */
internal fun distance(a: Pt, b: Pt): Double {
    val rad = Math.PI / 180
    val h = sin((b.lat - a.lat) * rad / 2).pow(2) +
        cos(a.lat * rad) * cos(b.lat * rad) * sin((b.lng - a.lng) * rad / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

/** The straight legs through [waypoints], with a point at least every [stepM] metres. */
internal fun densify(waypoints: List<Pt>, stepM: Double = 25.0): List<Pt> =
    listOf(waypoints.first()) + waypoints.zipWithNext().flatMap { (a, b) ->
        val n = maxOf(1, ceil(distance(a, b) / stepM).toInt())
        (1..n).map { i -> Pt(a.lat + (b.lat - a.lat) * i / n, a.lng + (b.lng - a.lng) * i / n) }
    }

/** Index of the point of [line] nearest to [p]. */
internal fun nearestIndex(line: List<Pt>, p: Pt): Int = line.indices.minBy { distance(line[it], p) }
