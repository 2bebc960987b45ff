/*
 * Tests the live-view rules as plain functions. PositionGate.filter drops positions older than the
 * newest one seen for a device and forgets a device once it is deleted. applyLiveUpdate folds
 * snapshots, single positions and device changes into ParadeUiState. parseSseEvent decodes an SSE
 * frame by stream kind, event name and JSON data, and returns null for anything it does not match.
 * Positions differ only in id, latitude and time, and t1 lies one second before t2.
 */
package app.brineria.android.data.api

import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LivePosition
import app.brineria.android.ui.parade.ParadeUiState
import app.brineria.android.ui.parade.applyLiveUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the live parade view rests on: PositionGate, applyLiveUpdate and parseSseEvent. */
class LiveRulesTest {
    private fun pos(id: String, lat: Double, at: String) = LivePosition(id, lat, 7.0, at)
    private val t1 = "2025-02-27T10:00:01.000Z"
    private val t2 = "2025-02-27T10:00:02.000Z"

    @Test
    fun gateDropsOlderPositionsAndForgetsDeletedDevices() {
        val gate = PositionGate()
        assertEquals(LiveUpdate.Position(pos("a", 1.0, t2)), gate.filter(LiveUpdate.Position(pos("a", 1.0, t2))))
        // Device a has already passed at t2, so a position at the earlier t1 is filtered out.
        assertNull(gate.filter(LiveUpdate.Position(pos("a", 2.0, t1))))
        // A snapshot keeps only what is not older than what was seen, per device.
        val snapshot = gate.filter(LiveUpdate.PositionsSnapshot(listOf(pos("a", 3.0, t1), pos("b", 4.0, t1))))
        // a's entry at t1 is older than the t2 already seen for a, so only b survives.
        assertEquals(LiveUpdate.PositionsSnapshot(listOf(pos("b", 4.0, t1))), snapshot)
        // An update does not reset the time seen for a device: a t1 position is still dropped
        // after it.
        gate.filter(LiveUpdate.DeviceChange("update", Device("a")))
        assertNull(gate.filter(LiveUpdate.Position(pos("a", 5.0, t1))))
        // After a delete the gate keeps no time for a, so the t1 position passes again.
        gate.filter(LiveUpdate.DeviceChange("delete", Device("a")))
        assertEquals(LiveUpdate.Position(pos("a", 6.0, t1)), gate.filter(LiveUpdate.Position(pos("a", 6.0, t1))))
    }

    @Test
    fun liveUpdatesFoldIntoTheScreenState() {
        var state = ParadeUiState(devices = listOf(Device("a", name = "Alt"), Device("b")))
        state = applyLiveUpdate(state, LiveUpdate.PositionsSnapshot(listOf(pos("a", 1.0, t2), pos("b", 2.0, t1))))
        // This t1 position is older than the snapshot's t2 for a, so the state keeps latitude 1.0.
        state = applyLiveUpdate(state, LiveUpdate.Position(pos("a", 9.0, t1)))
        assertEquals(1.0, state.positions.getValue("a").latitude, 0.0)
        state = applyLiveUpdate(state, LiveUpdate.DeviceChange("update", Device("a", name = "Neu")))
        state = applyLiveUpdate(state, LiveUpdate.DeviceChange("insert", Device("c")))
        // An update replaces the device in place and keeps the list order; an insert appends at
        // the end.
        assertEquals(listOf(Device("a", name = "Neu"), Device("b"), Device("c")), state.devices)
        state = applyLiveUpdate(state, LiveUpdate.DeviceChange("delete", Device("b")))
        assertEquals(listOf("a", "c"), state.devices.map { it.id })
        // Deleting b also drops its position, so only a's position remains.
        assertEquals(setOf("a"), state.positions.keys)
    }

    @Test
    fun sseFramesAreDecodedByStreamAndEvent() {
        val p = """{"device_id":"a","latitude":1.5,"longitude":7.0,"timestamp":"$t1"}"""
        assertEquals(LiveUpdate.Position(pos("a", 1.5, t1)), parseSseEvent(SseStreamKind.POSITIONS, "position", p))
        // On the POSITIONS stream a snapshot event carries a JSON array of positions.
        assertEquals(LiveUpdate.PositionsSnapshot(listOf(pos("a", 1.5, t1))), parseSseEvent(SseStreamKind.POSITIONS, "snapshot", "[$p]"))
        // The unknown field "extra" is ignored, and the decode still succeeds.
        assertEquals(
            LiveUpdate.DevicesSnapshot(listOf(Device("d", name = "Spitze", role = "start"))),
            parseSseEvent(SseStreamKind.DEVICES, "snapshot", """[{"id":"d","name":"Spitze","role":"start","extra":1}]"""),
        )
        assertEquals(
            LiveUpdate.DeviceChange("delete", Device("d")),
            parseSseEvent(SseStreamKind.DEVICES, "device", """{"type":"delete","device":{"id":"d"}}"""),
        )
        // An event name counts only on its own stream: a device event on POSITIONS or a position
        // event on DEVICES gives null.
        assertNull(parseSseEvent(SseStreamKind.POSITIONS, "device", p))
        assertNull(parseSseEvent(SseStreamKind.DEVICES, "position", p))
        // Truncated JSON gives null, not an exception.
        assertNull(parseSseEvent(SseStreamKind.POSITIONS, "position", "{\"device_id\":"))
        // A DEVICES snapshot must be an array, so an object body gives null.
        assertNull(parseSseEvent(SseStreamKind.DEVICES, "snapshot", p))
        // A missing event name gives null, and so does missing data on the next line.
        assertNull(parseSseEvent(SseStreamKind.POSITIONS, null, p))
        assertNull(parseSseEvent(SseStreamKind.POSITIONS, "position", null))
    }
}
