/*
 * Exposes a parade's live updates as a Flow by handing the parade id straight to the SSE client.
 */
package app.brineria.android.data.repo

import app.brineria.android.data.api.LiveUpdate
import app.brineria.android.data.api.SseClient

import kotlinx.coroutines.flow.Flow

/** Live updates for a parade. */
class LiveRepository(private val sseClient: SseClient) {
    /**
     * Adds no filtering, buffering or retry of its own.
     */
    fun live(paradeId: String): Flow<LiveUpdate> = sseClient.live(paradeId)
}
