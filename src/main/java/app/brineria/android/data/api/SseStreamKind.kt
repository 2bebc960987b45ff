package app.brineria.android.data.api

/** Which SSE stream to follow. */
enum class SseStreamKind { POSITIONS, DEVICES }
