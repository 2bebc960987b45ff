package app.brineria.android.data.api

import app.brineria.android.data.model.ApiJson
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.DeviceEventPayload
import app.brineria.android.data.model.LivePosition
import kotlinx.serialization.builtins.ListSerializer

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.sse

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtMost

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow

/**
 * Decode a raw SSE frame ([eventName] + [dataJson]) into a [LiveUpdate].
 * Returns null for missing input, unknown events or malformed payloads instead of
 * crashing the stream reader.
 */
fun parseSseEvent(streamKind: SseStreamKind, eventName: String?, dataJson: String?): LiveUpdate? {
    if (eventName == null || dataJson == null) return null
    return try {
        // This `when` is an expression, so it must cover every SseStreamKind; adding a new kind
        // will not compile until it is handled here.
        when (streamKind) {
            SseStreamKind.POSITIONS -> when (eventName) {
                "snapshot" -> LiveUpdate.PositionsSnapshot(
                    ApiJson.decodeFromString(ListSerializer(LivePosition.serializer()), dataJson),
                )
                "position" -> LiveUpdate.Position(
                    ApiJson.decodeFromString(LivePosition.serializer(), dataJson),
                )
                else -> null
            }
            // The same "snapshot" name means a device list on this stream, so decoding depends on
            // the stream kind and not only the event name.
            SseStreamKind.DEVICES -> when (eventName) {
                "snapshot" -> LiveUpdate.DevicesSnapshot(
                    ApiJson.decodeFromString(ListSerializer(Device.serializer()), dataJson),
                )
                "device" -> {
                    // Device events wrap the Device with a change type, which is passed on
                    // unchanged.
                    val payload = ApiJson.decodeFromString(DeviceEventPayload.serializer(), dataJson)
                    LiveUpdate.DeviceChange(payload.type, payload.device)
                }
                else -> null
            }
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Client fuer den Live-Stand einer Parade.
 *
 * Liefert einen [Flow] aus [LiveUpdate]s. Positionen und Geraeteliste kommen
 * ueber die Server-Sent-Events-Streams; faellt ein Stream aus, wird er mit
 * exponentiellem Backoff neu aufgebaut und bis zum Wiederaufbau der Verbindung holt
 * ein REST-Poll die Daten. Vor jeder Emission filtert ein [PositionGate] die Updates.
 */
class SseClient(
    private val api: ApiClient,
    engine: HttpClientEngine = defaultEngine(),
    private val baseUrl: String = "https://parade-tracker.example",
    internal val pollIntervalMs: Long = POLL_INTERVAL_MS,
) {

    private val client = HttpClient(engine) {
        // Required for client.sse to be available.
        install(SSE)
    }

    /** Abonniert den Live-Stand der Parade als Flow von [LiveUpdate]s. */
    fun live(paradeId: String): Flow<LiveUpdate> = channelFlow {
        // One gate per subscription, shared by both streams and both polls, so every emission
        // passes the same filter.
        val gate = PositionGate()
        // Separate flags per stream, so an outage of one stream only triggers polling of its own
        // endpoint.
        val positionsConnected = MutableStateFlow(false)
        val devicesConnected = MutableStateFlow(false)

        launch { streamLoop(paradeId, SseStreamKind.POSITIONS, positionsConnected, gate) }
        launch { streamLoop(paradeId, SseStreamKind.DEVICES, devicesConnected, gate) }

        // Fallback: solange ein SSE-Stream nicht verbunden ist, wird der
        // entsprechende Endpunkt in festen Abstaenden per REST abgefragt.
        launch {
            // Gives the streams time to connect before the first poll, avoiding a duplicate REST
            // fetch at startup.
            delay(INITIAL_POLL_GRACE_MS)
            while (isActive) {
                if (!positionsConnected.value) pollPositions(paradeId, gate)
                if (!devicesConnected.value) pollDevices(paradeId, gate)
                delay(pollIntervalMs)
            }
        }
    }

    /**
     * Haelt einen SSE-Stream offen und emittiert dessen Events. Jeder Abruf
     * setzt `connected` fuer die Dauer der Verbindung — dieselbe [MutableStateFlow],
     * die im Poll-Watchdog gelesen wird — und loescht das Signal beim Ende der
     * Verbindung, sodass der Fallback-Poll uebernimmt, sobald der Stream
     * ausfaellt.
     */
    internal suspend fun ProducerScope<LiveUpdate>.streamLoop(
        paradeId: String,
        kind: SseStreamKind,
        connected: MutableStateFlow<Boolean>,
        gate: PositionGate,
    ) {
        val path = when (kind) {
            SseStreamKind.POSITIONS -> "/api/parades/$paradeId/positions/stream"
            SseStreamKind.DEVICES -> "/api/parades/$paradeId/devices/stream"
        }
        var backoff = INITIAL_BACKOFF_MS
        while (coroutineContext.isActive) {
            val startedAt = System.currentTimeMillis()
            try {
                client.sse(urlString = "$baseUrl$path") {
                    connected.value = true
                    incoming.collect { event ->
                        val update = parseSseEvent(kind, event.event, event.data) ?: return@collect
                        gate.filter(update)?.let { send(it) }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation so that stopping the flow ends the loop, instead of being
                // swallowed like a stream failure and reconnecting.
                throw e
            } catch (e: Exception) {
                // Nur ein ausgefallener Stream: zurueckfallen, statt den Flow zu beenden.
            } finally {
                // Runs on error, normal end and cancellation alike, so the poll watchdog resumes
                // this endpoint as soon as the stream is gone.
                connected.value = false
            }
            // Verbindung hielt lange genug → Backoff zuruecksetzen
            if (System.currentTimeMillis() - startedAt >= STABLE_CONNECTION_MS) backoff = INITIAL_BACKOFF_MS
            // Even after a stable connection there is still a 1 s wait before reconnecting.
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    internal suspend fun ProducerScope<LiveUpdate>.pollPositions(paradeId: String, gate: PositionGate) {
        // A failed request emits nothing; the next poll cycle retries.
        val response = api.getLatestPositions(paradeId).getOrNull() ?: return
        val emitted: List<LivePosition> = response.positions.map {
            // A missing timestamp is passed on as an empty string rather than null.
            LivePosition(it.deviceId, it.latitude, it.longitude, it.lastUpdate ?: "")
        }
        gate.filter(LiveUpdate.PositionsSnapshot(emitted))?.let { send(it) }
    }

    internal suspend fun ProducerScope<LiveUpdate>.pollDevices(paradeId: String, gate: PositionGate) {
        val response = api.getDevices(paradeId).getOrNull() ?: return
        gate.filter(LiveUpdate.DevicesSnapshot(response))?.let { send(it) }
    }

    private companion object {
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val STABLE_CONNECTION_MS = 30_000L
        const val POLL_INTERVAL_MS = 30_000L
        // Wartezeit nach dem Start, damit sich die SSE-Streams verbinden koennen,
        // bevor der Fallback-Poll einsetzt.
        const val INITIAL_POLL_GRACE_MS = 3_000L

        fun defaultEngine(): HttpClientEngine = OkHttp.create {
            // SSE-Streams laufen endlos; daher kein Lese-Timeout.
            config { readTimeout(0, TimeUnit.MILLISECONDS) }
        }
    }
}
