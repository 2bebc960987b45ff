package app.brineria.android.data.api

/**
 * Ergebnis eines Repository-Calls: Erfolg mit Daten oder Fehler mit einer
 * deutschen Meldung und optionalem HTTP-Statuscode.
 *
 * [fallbackMessage] liefert eine statusgenaue Meldung für einen Statuscode.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /**
     * Because it uses Nothing, one Error fits any ApiResult<T>. For Error, getOrNull returns null.
     */
    data class Error(val message: String, val code: Int? = null) : ApiResult<Nothing>()

    inline fun getOrNull(): T? = (this as? Success<T>)?.data

    companion object {
        /** Feste Fallback-Meldungen bei Verbindungs- und unerwarteten Fehlern (deutsch). */
        const val NO_CONNECTION = "Keine Verbindung zum Server"
        const val TIMEOUT = "Zeitüberschreitung bei der Verbindung zum Server"
        const val UNEXPECTED = "Unerwarteter Fehler bei der Anfrage"

        /** Deutsche Meldung passend zum HTTP-Statuscode. */
        fun fallbackMessage(code: Int): String = when (code) {
            400 -> "Ungültige Anfrage"
            401 -> "Nicht angemeldet"
            403 -> "Keine Berechtigung"
            404 -> "Nicht gefunden"
            409 -> "Aktion nicht möglich (Konflikt)"
            in 500..599 -> "Serverfehler ($code)"
            else -> "Anfrage fehlgeschlagen ($code)"
        }
    }
}
