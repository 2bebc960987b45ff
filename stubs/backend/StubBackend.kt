// Stand-in for the app's backend server (the real one can't be had here): a small in-memory HTTP
// server on loopback that answers every call ApiClient and SseClient make — accounts and tokens,
// parades with invite codes, devices, positions and their SSE streams, Posten, routes, events and
// permits. Started by main() below; the app's backend.url setting points at it.
package app.brineria.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The stand-in backend. [accounts] maps e-mail to password; access tokens expire after
 * [tokenTtlMs], refresh tokens are rotated on each refresh.
 */
class StubBackend(private val accounts: Map<String, String>, private val tokenTtlMs: Long) {
    private class Session(val email: String, val expiresAt: Long)
    private class Parade(val id: String, var name: String, val inviteCode: String, val owner: String, val createdAt: String) {
        var creatorDeviceId: String? = null
        var route: Route? = null
        val assignments = LinkedHashMap<String, List<String>>()
    }
    private class Device(val id: String, val paradeId: String, var name: String?, var role: String, val joinedAt: String) {
        var fix: Fix? = null
    }
    private class Fix(val at: Pt, val timestamp: String)
    private class Posten(val id: String, val paradeId: String, var name: String, var at: Pt, var description: String?)
    private class Ordner(val id: String, val deviceId: String, val paradeId: String, val name: String?, val at: Pt, val createdAt: String)
    private class Route(val id: String, val points: List<Pt>, val waypoints: List<Pt>, val createdAt: String, val updatedAt: String)
    private class Event(val id: String, val paradeId: String, var veranstalter: String, var start: String, var end: String?, val createdAt: String) {
        var permit: Permit? = null
    }
    private class Permit(val token: String, val fileName: String, val contentType: String, val bytes: ByteArray)
    private class Subscriber(val paradeId: String, val kind: String) { val queue = LinkedBlockingQueue<String>() }
    private class Call(val ex: HttpExchange, val key: String, val body: ByteArray) {
        var args = listOf<String>()
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        fun param(name: String) = query[name]?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "Parameter '$name' fehlt")
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun json(): JsonObject = if (body.isEmpty()) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }.getOrElse { throw ApiError(400, "Ungültiges JSON") }
    }

    private val lock = Any()
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, String>()
    private val parades = LinkedHashMap<String, Parade>()
    private val devices = LinkedHashMap<String, Device>()
    private val posten = LinkedHashMap<String, Posten>()
    private val ordner = LinkedHashMap<String, Ordner>()
    private val events = LinkedHashMap<String, Event>()
    private val files = HashMap<String, Permit>()
    private val uploadLinks = HashMap<String, String>()
    private val subscribers = CopyOnWriteArrayList<Subscriber>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Starts listening on loopback ([port] 0 picks a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val pool = Executors.newCachedThreadPool()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        val host = http.address.address.hostAddress.let { if (':' in it) "[$it]" else it }
        return "http://$host:${http.address.port}"
    }

    fun stop() {
        subscribers.forEach { it.queue.put(END) }
        server?.stop(0)
        executor?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val key = "${ex.requestMethod} ${ex.requestURI.path.trimEnd('/')}"
            val body = ex.requestBody.readBytes()
            Regex("GET /api/parades/([^/]+)/(positions|devices)/stream").matchEntire(key)?.let {
                return stream(ex, it.groupValues[1], it.groupValues[2])
            }
            Regex("GET /files/([^/]+)").matchEntire(key)?.let { m ->
                val permit = synchronized(lock) { files[m.groupValues[1]] } ?: throw ApiError(404, "Datei nicht gefunden")
                ex.responseHeaders.add("Content-Disposition", "inline; filename=\"${permit.fileName}\"")
                return send(ex, 200, permit.contentType, permit.bytes)
            }
            val reply = synchronized(lock) { dispatch(Call(ex, key, body)) }
            send(ex, 200, JSON_TYPE, reply.toString().toByteArray())
        } catch (e: ApiError) {
            send(ex, e.status, JSON_TYPE, obj("error" to e.message).toString().toByteArray())
        } catch (e: Exception) {
            send(ex, 500, JSON_TYPE, obj("error" to "Interner Fehler: ${e.message}").toString().toByteArray())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(c: Call): JsonElement {
        fun on(pattern: String) = Regex(pattern.replace("*", "([^/]+)")).matchEntire(c.key)?.also { c.args = it.groupValues.drop(1) } != null
        return when {
            on("POST /api/auth/login") -> c.json().let { body ->
                val email = body.need("email")
                if (accounts[email] != body.need("password")) throw ApiError(401, "E-Mail oder Passwort falsch")
                session(email)
            }
            on("POST /api/auth/refresh") ->
                session(refreshTokens.remove(c.json().need("refresh_token")) ?: throw ApiError(401, "Refresh-Token ungültig"))
            on("GET /api/parades") -> requireAccount(c).let { email -> obj("parades" to parades.values.filter { it.owner == email }.map(::listItem)) }
            on("POST /api/parades") -> createParade(c, requireAccount(c), c.json().need("name"))
            on("POST /api/parades/join") -> join(c, c.json())
            on("GET /api/parades/*") -> paradeJson(parade(c.args[0]), account(c))
            on("PATCH /api/parades/*") -> parade(c.args[0]).let { p -> requireOwner(c, p); p.name = c.json().need("name"); paradeJson(p, p.owner) }
            on("DELETE /api/parades/*") -> parade(c.args[0]).let { p -> requireOwner(c, p); deleteParade(p); ok() }
            on("GET /api/parades/*/devices") -> json(devicesOf(parade(c.args[0]).id).map(::deviceJson))
            on("PATCH /api/devices/*") -> device(c.args[0]).let { d ->
                requireAdmin(c, parade(d.paradeId))
                val body = c.json()
                body.str("name")?.let { d.name = it }
                body.str("role")?.let { d.role = it }
                publish(d.paradeId, "devices", "device", obj("type" to "update", "device" to deviceJson(d)))
                ok()
            }
            on("DELETE /api/devices/*") -> device(c.args[0]).let { d ->
                requireAdmin(c, parade(d.paradeId), selfDeviceId = d.id); deleteDevice(d); ok()
            }
            on("POST /api/positions") -> c.json().let { body -> if (body.containsKey("deviceId")) postFix(body) else createPosten(c, body) }
            on("GET /api/parades/*/positions") -> obj("positions" to devicesOf(parade(c.args[0]).id).filter { it.fix != null }.map { d ->
                val fix = d.fix!!
                obj("deviceId" to d.id, "name" to d.name, "role" to d.role, "latitude" to fix.at.lat, "longitude" to fix.at.lng, "lastUpdate" to fix.timestamp)
            })
            on("GET /api/positions") -> { account(c); json(posten.values.filter { it.paradeId == parade(c.param("paradeId")).id }.map(::postenJson)) }
            on("PATCH /api/positions") -> c.json().let { body ->
                val p = posten[body.need("id")] ?: throw ApiError(404, "Posten nicht gefunden")
                requireAdmin(c, parade(p.paradeId))
                p.name = body.need("name"); p.at = Pt(body.num("lat"), body.num("lng")); p.description = body.str("description")
                postenJson(p)
            }
            on("DELETE /api/positions") -> (posten[c.param("id")] ?: throw ApiError(404, "Posten nicht gefunden")).let { p ->
                val parade = parade(p.paradeId)
                requireAdmin(c, parade)
                posten.remove(p.id)
                parade.assignments.replaceAll { _, ids -> ids - p.id }
                ok()
            }
            on("GET /api/device-positions") -> { account(c); json(parade(c.param("paradeId")).assignments) }
            on("POST /api/device-positions") -> c.json().let { body ->
                val p = parade(body.need("paradeId"))
                requireAdmin(c, p)
                val d = device(body.need("deviceId"))
                val ids = (body["positionIds"] as? JsonArray ?: throw ApiError(400, "Feld 'positionIds' fehlt")).map { it.jsonPrimitive.content }
                ids.firstOrNull { posten[it]?.paradeId != p.id }?.let { throw ApiError(404, "Posten $it nicht gefunden") }
                if (d.paradeId != p.id) throw ApiError(404, "Gerät nicht gefunden")
                p.assignments[d.id] = ids
                ok()
            }
            on("GET /api/ordner-positions") -> {
                account(c); json(ordner.values.filter { it.paradeId == parade(c.param("paradeId")).id }.map(::ordnerJson))
            }
            on("POST /api/ordner-positions") -> c.json().let { body ->
                val p = parade(body.need("paradeId"))
                val d = device(body.need("deviceId"))
                requireAdmin(c, p, selfDeviceId = d.id)
                val at = Pt(body.num("latitude"), body.num("longitude"))
                val o = Ordner(UUID.randomUUID().toString(), d.id, p.id, body.str("positionName"), at, isoNow())
                ordner[o.id] = o
                ordnerJson(o)
            }
            on("DELETE /api/ordner-positions/*") -> (ordner[c.args[0]] ?: throw ApiError(404, "Position nicht gefunden")).let { o ->
                requireAdmin(c, parade(o.paradeId), selfDeviceId = o.deviceId); ordner.remove(o.id); ok()
            }
            on("GET /api/routes/planned") -> {
                account(c); parade(c.param("paradeId")).let { p -> obj("route" to p.route?.let { routeJson(p, it, "planned", it.points) }) }
            }
            on("POST /api/routes/planned") -> c.json().let { body ->
                val p = parade(body.need("paradeId"))
                requireAdmin(c, p)
                val now = isoNow()
                val old = p.route
                p.route = Route(old?.id ?: UUID.randomUUID().toString(), body.points("routePoints"), body.points("waypoints"), old?.createdAt ?: now, now)
                ok()
            }
            on("DELETE /api/routes/planned") -> parade(c.param("paradeId")).let { p -> requireAdmin(c, p); p.route = null; ok() }
            on("POST /api/routing") -> {
                account(c)
                val waypoints = c.json().points("waypoints")
                if (waypoints.size < 2) throw ApiError(400, "Mindestens zwei Wegpunkte nötig")
                val metres = waypoints.zipWithNext { a, b -> distance(a, b) }.sum()
                // No street data here: the route runs straight between the waypoints, which the app
                // shows as its fallback notice.
                obj("coordinates" to densify(waypoints), "status" to "fallback", "distance" to metres, "duration" to metres / WALKING_SPEED)
            }
            on("GET /api/parades/*/route") -> { account(c); liveRoute(parade(c.args[0])) }
            on("GET /api/parades/*/events") -> ownedParade(c).let { p -> json(eventsOf(p.id).map(::eventJson)) }
            on("POST /api/parades/*/events") -> ownedParade(c).let { p ->
                val body = c.json()
                val e = Event(UUID.randomUUID().toString(), p.id, body.need("veranstalter"), body.need("start_time"), body.str("end_time"), isoNow())
                events[e.id] = e
                eventJson(e)
            }
            on("PATCH /api/parades/*/events/*") -> event(c).let { e ->
                val body = c.json()
                body.str("veranstalter")?.let { e.veranstalter = it }
                body.str("start_time")?.let { e.start = it }
                if (body.containsKey("end_time")) e.end = body.str("end_time")
                eventJson(e)
            }
            on("DELETE /api/parades/*/events/*") -> event(c).let { e -> events.remove(e.id); e.permit?.let { files.remove(it.token) }; ok() }
            on("POST /api/parades/*/events/*/permit") -> event(c).let { e ->
                val parts = parseMultipart(c.header("Content-Type"), c.body)
                val part = parts.firstOrNull { it.name == "file" } ?: parts.firstOrNull() ?: throw ApiError(400, "Feld 'file' fehlt")
                e.permit?.let { files.remove(it.token) }
                val permit = Permit(token(), part.fileName ?: "genehmigung", part.contentType ?: "application/octet-stream", part.bytes)
                files[permit.token] = permit
                e.permit = permit
                permitStatus(e)
            }
            on("GET /api/parades/*/events/*/permit") -> event(c).let { e ->
                val permit = e.permit ?: throw ApiError(404, "Keine Genehmigung hochgeladen")
                obj("url" to "http://${c.header("Host") ?: c.ex.localAddress.let { "${it.hostString}:${it.port}" }}/files/${permit.token}")
            }
            on("DELETE /api/parades/*/events/*/permit") -> event(c).let { e ->
                e.permit?.let { files.remove(it.token) }; e.permit = null; permitStatus(e)
            }
            on("POST /api/parades/*/events/*/upload-link") -> event(c).let { e ->
                token().let { t -> uploadLinks[t] = e.id; obj("path" to "/upload/$t") }
            }
            else -> throw ApiError(404, "Unbekannter Endpunkt: ${c.key}")
        }
    }

    // ---------- Auth ----------

    private fun session(email: String): JsonObject {
        val access = token()
        val refresh = token()
        sessions[access] = Session(email, System.currentTimeMillis() + tokenTtlMs)
        refreshTokens[refresh] = email
        return obj("access_token" to access, "refresh_token" to refresh, "user" to obj("id" to userId(email), "email" to email))
    }

    private fun userId(email: String) = UUID.nameUUIDFromBytes(email.toByteArray()).toString()

    /** The account of a presented Bearer token; a presented but invalid or expired token is 401. */
    private fun account(c: Call): String? {
        val token = c.header("Authorization")?.removePrefix("Bearer")?.trim() ?: return null
        val s = sessions[token]
        if (s == null || s.expiresAt <= System.currentTimeMillis()) throw ApiError(401, "Sitzung abgelaufen – bitte neu anmelden")
        return s.email
    }

    private fun requireAccount(c: Call): String = account(c) ?: throw ApiError(401, "Nicht angemeldet")

    private fun requireOwner(c: Call, p: Parade) {
        if (requireAccount(c) != p.owner) throw ApiError(403, "Nur der Ersteller der Parade darf das")
    }

    /** The owner's account, the creator device, or (where given) the device itself may change it. */
    private fun requireAdmin(c: Call, p: Parade, selfDeviceId: String? = null) {
        val email = account(c)
        val deviceId = c.header("x-device-id")
        if (email == p.owner || (deviceId != null && (deviceId == p.creatorDeviceId || deviceId == selfDeviceId))) return
        if (email == null) throw ApiError(401, "Nicht angemeldet") else throw ApiError(403, "Keine Berechtigung")
    }

    // ---------- Parades and devices ----------

    private fun parade(id: String) = parades[id] ?: throw ApiError(404, "Parade nicht gefunden")
    private fun device(id: String) = devices[id] ?: throw ApiError(404, "Gerät nicht gefunden")
    private fun devicesOf(paradeId: String) = devices.values.filter { it.paradeId == paradeId }
    /** Newest first: the events screen lists them so and copies the first for "new from previous". */
    private fun eventsOf(paradeId: String) = events.values.filter { it.paradeId == paradeId }.sortedByDescending { it.start }
    private fun ownedParade(c: Call) = parade(c.args[0]).also { requireOwner(c, it) }
    private fun event(c: Call) = ownedParade(c).let { p ->
        events[c.args[1]]?.takeIf { it.paradeId == p.id } ?: throw ApiError(404, "Termin nicht gefunden")
    }

    private fun createParade(c: Call, email: String, name: String): JsonObject {
        val code = generateSequence { inviteCode() }.first { code -> parades.values.none { it.inviteCode == code } }
        val p = Parade(UUID.randomUUID().toString(), name, code, email, isoNow())
        parades[p.id] = p
        val d = addDevice(p, email, "creator")
        p.creatorDeviceId = d.id
        return obj("paradeId" to p.id, "inviteCode" to p.inviteCode, "deviceId" to d.id)
    }

    /** Joins by invite code; a device id the parade already knows (x-device-id) rejoins as itself. */
    private fun join(c: Call, body: JsonObject): JsonObject {
        val code = body.need("inviteCode").trim().uppercase()
        val p = parades.values.firstOrNull { it.inviteCode == code } ?: throw ApiError(404, "Einladungscode nicht gefunden")
        val known = c.header("x-device-id")?.let { devices[it] }?.takeIf { it.paradeId == p.id }
        val d = known?.apply {
            body.str("deviceName")?.let { name = it }
            body.str("role")?.let { role = it }
            publish(p.id, "devices", "device", obj("type" to "update", "device" to deviceJson(this)))
        } ?: addDevice(p, body.str("deviceName"), body.str("role") ?: "participant")
        return obj("paradeId" to p.id, "paradeName" to p.name, "deviceId" to d.id)
    }

    private fun addDevice(p: Parade, name: String?, role: String): Device {
        val d = Device(UUID.randomUUID().toString(), p.id, name, role, isoNow())
        devices[d.id] = d
        publish(p.id, "devices", "device", obj("type" to "insert", "device" to deviceJson(d)))
        return d
    }

    private fun deleteDevice(d: Device) {
        devices.remove(d.id)
        parades[d.paradeId]?.assignments?.remove(d.id)
        publish(d.paradeId, "devices", "device", obj("type" to "delete", "device" to deviceJson(d)))
    }

    private fun deleteParade(p: Parade) {
        parades.remove(p.id)
        devicesOf(p.id).forEach { devices.remove(it.id) }
        posten.values.removeIf { it.paradeId == p.id }
        ordner.values.removeIf { it.paradeId == p.id }
        eventsOf(p.id).forEach { e -> events.remove(e.id); e.permit?.let { files.remove(it.token) } }
        subscribers.filter { it.paradeId == p.id }.forEach { it.queue.put(END) }
    }

    // ---------- Positions and Posten ----------

    private fun postFix(body: JsonObject): JsonObject {
        val d = device(body.need("deviceId"))
        d.fix = Fix(Pt(body.num("latitude"), body.num("longitude")), isoNow())
        publish(d.paradeId, "positions", "position", livePosition(d))
        return ok()
    }

    private fun createPosten(c: Call, body: JsonObject): JsonObject {
        val p = parade(body.need("paradeId"))
        requireAdmin(c, p)
        val item = Posten(UUID.randomUUID().toString(), p.id, body.need("name"), Pt(body.num("lat"), body.num("lng")), body.str("description"))
        posten[item.id] = item
        return postenJson(item)
    }

    /** The live route: the stretch of the planned route between the rearmost and foremost device. */
    private fun liveRoute(p: Parade): JsonObject {
        val route = p.route?.takeIf { it.points.isNotEmpty() } ?: return obj()
        val indices = devicesOf(p.id).mapNotNull { d -> d.fix?.let { nearestIndex(route.points, it.at) } }
        if (indices.isEmpty() || indices.min() == indices.max()) return obj()
        return obj("route" to routeJson(p, route, "live", route.points.subList(indices.min(), indices.max() + 1)))
    }

    // ---------- SSE ----------

    /** Keeps a text/event-stream open: a snapshot first, then every change as it arrives. */
    private fun stream(ex: HttpExchange, paradeId: String, kind: String) {
        val sub = synchronized(lock) {
            parade(paradeId)
            val snapshot = if (kind == "positions") devicesOf(paradeId).filter { it.fix != null }.map(::livePosition)
            else devicesOf(paradeId).map(::deviceJson)
            Subscriber(paradeId, kind).also { it.queue.put(frame("snapshot", json(snapshot))); subscribers.add(it) }
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                while (true) {
                    val frame = sub.queue.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n"
                    if (frame === END) break
                    out.write(frame.toByteArray())
                    out.flush()
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            subscribers.remove(sub)
        }
    }

    private fun publish(paradeId: String, kind: String, event: String, data: JsonElement) {
        subscribers.filter { it.paradeId == paradeId && it.kind == kind }.forEach { it.queue.put(frame(event, data)) }
    }

    private fun frame(event: String, data: JsonElement) = "event: $event\ndata: $data\n\n"

    // ---------- JSON rows (snake_case like the app's models) ----------

    private fun ok() = obj("success" to true)

    private fun paradeJson(p: Parade, email: String?) = obj(
        "id" to p.id, "name" to p.name, "invite_code" to p.inviteCode, "user_id" to userId(p.owner),
        "creator_device_id" to p.creatorDeviceId, "is_owner" to (email == p.owner), "created_at" to p.createdAt,
    )

    private fun listItem(p: Parade) = obj(
        "id" to p.id, "name" to p.name, "created_at" to p.createdAt, "invite_code" to p.inviteCode,
        "user_id" to userId(p.owner), "route_points" to p.route?.points, "events" to eventsOf(p.id).map(::eventJson),
    )

    private fun deviceJson(d: Device) = obj("id" to d.id, "parade_id" to d.paradeId, "name" to d.name, "role" to d.role, "joined_at" to d.joinedAt)

    private fun livePosition(d: Device) = d.fix!!.let { obj("device_id" to d.id, "latitude" to it.at.lat, "longitude" to it.at.lng, "timestamp" to it.timestamp) }

    private fun postenJson(p: Posten) = obj(
        "id" to p.id, "parade_id" to p.paradeId, "name" to p.name, "latitude" to p.at.lat, "longitude" to p.at.lng, "description" to p.description,
    )

    private fun ordnerJson(o: Ordner) = obj(
        "id" to o.id, "device_id" to o.deviceId, "parade_id" to o.paradeId, "position_name" to o.name,
        "latitude" to o.at.lat, "longitude" to o.at.lng, "created_at" to o.createdAt,
    )

    private fun routeJson(p: Parade, r: Route, type: String, points: List<Pt>) = obj(
        "id" to r.id, "parade_id" to p.id, "route_points" to points, "waypoints" to r.waypoints, "route_type" to type,
        "is_planned" to (type == "planned"), "created_at" to r.createdAt, "updated_at" to r.updatedAt,
    )

    private fun eventJson(e: Event) = obj(
        "id" to e.id, "parade_id" to e.paradeId, "veranstalter" to e.veranstalter, "start_time" to e.start, "end_time" to e.end,
        "has_permit" to (e.permit != null), "permit_path" to permitPath(e), "created_at" to e.createdAt,
    )

    private fun permitStatus(e: Event) = obj("success" to true, "has_permit" to (e.permit != null), "permit_path" to permitPath(e))

    private fun permitPath(e: Event) = e.permit?.let { "permits/${e.paradeId}/${e.id}/${it.fileName}" }

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        /** Marks the end of an SSE stream (compared by identity). */
        val END = String("end".toCharArray())
        /** A parade's pace in m/s (about 3 km/h), for the route duration. */
        const val WALKING_SPEED = 0.8
    }
}

/**
 * Starts the stand-in backend and blocks. Settings (system properties): `backend.port` (8080),
 * `backend.accounts` (stubs/backend/accounts.properties, one `email=password` a line) and
 * `backend.tokenTtlSeconds` (900, the access token's lifetime).
 */
fun main() {
    val accounts = Properties().apply {
        File(System.getProperty("backend.accounts", "stubs/backend/accounts.properties")).reader(Charsets.UTF_8).use(::load)
    }
    val backend = StubBackend(
        accounts.stringPropertyNames().associateWith(accounts::getProperty),
        System.getProperty("backend.tokenTtlSeconds", "900").toLong() * 1000,
    )
    println("Stand-in-Backend läuft auf ${backend.start(System.getProperty("backend.port", "8080").toInt())}")
    Thread.currentThread().join()
}
