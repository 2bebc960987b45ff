/*
 * Checks that SessionStore writes the auth session to its preferences file encrypted, and that a
 * second store opened on the same file reads back the same session and device ID.
 * AndroidKeyStoreStandIn.install() runs before either KeystoreCipher is built. The first store's
 * DataStore scope is cancelled before the second store opens the file, so only one DataStore works
 * on it at a time.
 */
package app.brineria.android.data.store

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import app.brineria.android.data.model.AuthSession
import app.brineria.android.data.model.AuthUser
import app.brineria.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @Test
    fun sessionIsStoredEncryptedAndSurvivesWithTheDeviceIdAReopenedStore() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val file = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "t1-session.preferences_pb")
        val firstJob = Job()
        val first = SessionStore(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + firstJob)) { file }, KeystoreCipher())
        // The device ID is created once and then stays stable: across calls, after reopening and
        // after clearSession.
        val deviceId = first.deviceId()
        assertEquals(deviceId, first.deviceId())
        val session = AuthSession("zugang-4711", "erneuerung-0815", AuthUser("orga@parade.example"))
        first.setAuthSession(session)
        // ISO-8859-1 maps each byte to one char, so plain token bytes anywhere in the file would
        // show up as substrings.
        val raw = file.readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(raw.contains("zugang-4711") || raw.contains("erneuerung-0815"))
        // Cancelling and joining the first scope ends its DataStore before the second one opens
        // the same file.
        firstJob.cancelAndJoin()

        val second = SessionStore(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + Job())) { file }, KeystoreCipher())
        assertEquals(session, second.authSession())
        assertEquals(deviceId, second.deviceId())
        // clearSession removes only the session; the device ID stays, as the last assert shows.
        second.clearSession()
        assertNull(second.authSession())
        assertEquals(deviceId, second.deviceId())
    }
}
