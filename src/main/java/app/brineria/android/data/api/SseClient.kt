package app.brineria.android.data.api

import app.brineria.android.data.model.Device
import app.brineria.android.data.model.DeviceEventPayload
import app.brineria.android.data.model.LivePosition
import app.brineria.android.data.model.apiJson
import kotlinx.serialization.builtins.ListSerializer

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
                    apiJson.decodeFromString(ListSerializer(LivePosition.serializer()), dataJson),
                )
                "position" -> LiveUpdate.Position(
                    apiJson.decodeFromString(LivePosition.serializer(), dataJson),
                )
                else -> null
            }
            // The same "snapshot" name means a device list on this stream, so decoding depends on
            // the stream kind and not only the event name.
            SseStreamKind.DEVICES -> when (eventName) {
                "snapshot" -> LiveUpdate.DevicesSnapshot(
                    apiJson.decodeFromString(ListSerializer(Device.serializer()), dataJson),
                )
                "device" -> {
                    // Device events wrap the Device with a change type, which is passed on
                    // unchanged.
                    val payload = apiJson.decodeFromString(DeviceEventPayload.serializer(), dataJson)
                    LiveUpdate.DeviceChange(payload.type, payload.device)
                }
                else -> null
            }
        }
    } catch (e: Exception) {
        null
    }
}
