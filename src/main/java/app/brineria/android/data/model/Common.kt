package app.brineria.android.data.model

import kotlinx.serialization.json.Json

/** Backend conventions: unknown fields ignored; absent values omitted, not null. */
val ApiJson = Json {
    // Lets newer backend fields decode without failing on older app builds.
    ignoreUnknownKeys = true
    // Null properties are dropped on encode; missing keys take declared defaults on decode.
    explicitNulls = false
}
