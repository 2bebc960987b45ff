/*
 * Keeps per-device session state in one Preferences DataStore: a lazily created device id, the
 * active parade id with creator and observer flags, and an encrypted auth session. Each value has
 * a Flow that re-emits on every store change and a suspend setter that writes through
 * DataStore.edit, while one-shot reads take the first emission. On write the auth session is
 * JSON-encoded and then passed through the cipher; on read it is decrypted and then decoded, so
 * the same cipher must handle both directions. Clearing the session and clearing the parade remove
 * different keys, and neither removes the device id.
 */
package app.brineria.android.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.brineria.android.data.model.ApiJson
import app.brineria.android.data.model.AuthSession
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The one Preferences DataStore of the session (file `session.preferences_pb`). */
val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Persists device session state.
 *
 * The stable `deviceId (UUID)` is created client-side on first request and kept locally
 * in Preferences DataStore. The active parade context is persisted separately.
 *
 * The auth session is serialized to JSON, encrypted with [SessionCipher] and stored as text
 * in Preferences DataStore.
 */
class SessionStore(
    private val dataStore: DataStore<Preferences>,
    private val cipher: SessionCipher,
) {
    /** Convenience constructor for production wiring. */
    constructor(context: Context) : this(
        dataStore = context.applicationContext.sessionDataStore,
        cipher = KeystoreCipher(),
    )

    val deviceIdFlow: Flow<String?> = dataStore.data.map { prefs -> prefs[Keys.DEVICE_ID] }

    suspend fun deviceId(): String {
        // Fast path that returns an already stored id without starting an edit transaction.
        val current = dataStore.data.first()[Keys.DEVICE_ID]
        if (current != null) return current

        val generated = UUID.randomUUID().toString()
        // Checking for null again inside the edit means that if another caller stored an id
        // between the read and this edit, that id is kept and this generated one is discarded.
        val stored = dataStore.edit { prefs ->
            if (prefs[Keys.DEVICE_ID] == null) {
                prefs[Keys.DEVICE_ID] = generated
            }
        }
        // edit returns the preferences as they stand after the transaction, so the id that was
        // actually stored wins; generated is only a fallback.
        return stored[Keys.DEVICE_ID] ?: generated
    }

    // Overwrites any existing id unconditionally, unlike deviceId().
    suspend fun setDeviceId(deviceId: String) {
        dataStore.edit { prefs -> prefs[Keys.DEVICE_ID] = deviceId }
    }

    // Passing null removes the key, so activeParadeIdFlow then emits null.
    suspend fun setActiveParadeId(paradeId: String?) {
        dataStore.edit { prefs ->
            if (paradeId == null) {
                prefs.remove(Keys.ACTIVE_PARADE_ID)
            } else {
                prefs[Keys.ACTIVE_PARADE_ID] = paradeId
            }
        }
    }

    val activeParadeIdFlow: Flow<String?> = dataStore.data.map { prefs -> prefs[Keys.ACTIVE_PARADE_ID] }

    // A missing key reads as false.
    val isCreatorFlow: Flow<Boolean> = dataStore.data.map { prefs -> prefs[Keys.IS_CREATOR] ?: false }

    suspend fun setIsCreator(isCreator: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.IS_CREATOR] = isCreator }
    }

    val observerModeFlow: Flow<Boolean> = dataStore.data.map { prefs -> prefs[Keys.OBSERVER_MODE] ?: false }

    suspend fun setObserverMode(observer: Boolean) {
        // false is stored as an absent key, which observerModeFlow also reads back as false.
        dataStore.edit { prefs ->
            if (observer) {
                prefs[Keys.OBSERVER_MODE] = true
            } else {
                prefs.remove(Keys.OBSERVER_MODE)
            }
        }
    }

    // An entry that fails to decrypt or parse maps to null through decodeSession instead of
    // throwing into collectors.
    val authSessionFlow: Flow<AuthSession?> = dataStore.data.map { prefs ->
        prefs[Keys.AUTH_SESSION]?.let { decodeSession(it) }
    }

    suspend fun setAuthSession(session: AuthSession) {
        val json = ApiJson.encodeToString(AuthSession.serializer(), session)
        val encrypted = cipher.encrypt(json)
        dataStore.edit { prefs -> prefs[Keys.AUTH_SESSION] = encrypted }
    }

    suspend fun authSession(): AuthSession? = authSessionFlow.first()

    // Null both when no session is stored and when the stored one fails to decode.
    suspend fun accessToken(): String? = authSession()?.accessToken

    suspend fun clearSession() {
        dataStore.edit { prefs -> prefs.remove(Keys.AUTH_SESSION) }
    }

    // Removes only the parade keys; the device id and auth session are left in place.
    suspend fun clearActiveParade() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.ACTIVE_PARADE_ID)
            prefs.remove(Keys.IS_CREATOR)
            prefs.remove(Keys.OBSERVER_MODE)
        }
    }

    private fun decodeSession(encrypted: String): AuthSession? {
        // A null from decrypt returns null before any JSON parsing is attempted.
        val json = cipher.decrypt(encrypted) ?: return null
        // Any decode exception is caught, so a corrupt entry reads the same as having no session.
        return try {
            ApiJson.decodeFromString(AuthSession.serializer(), json)
        } catch (_: Exception) {
            null
        }
    }

    private object Keys {
        val DEVICE_ID: Preferences.Key<String> = stringPreferencesKey("device_id")
        val ACTIVE_PARADE_ID: Preferences.Key<String> = stringPreferencesKey("active_parade_id")
        val IS_CREATOR: Preferences.Key<Boolean> = booleanPreferencesKey("is_creator")
        val OBSERVER_MODE: Preferences.Key<Boolean> = booleanPreferencesKey("observer_mode")
        /**
         * The stored value is the cipher output, not the plain JSON.
         */
        val AUTH_SESSION: Preferences.Key<String> = stringPreferencesKey("auth_session_encrypted")
    }
}
