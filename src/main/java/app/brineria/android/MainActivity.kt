package app.brineria.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.brineria.android.ui.AppNavHost
import app.brineria.android.ui.join.JoinLinkParser
import app.brineria.android.ui.theme.FestTrackTheme
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Einziger Activity-Einstiegspunkt; hält den [AppContainer] aus
 * [FestTrackApp] griffbereit und hostet den Compose-Navigationsgraph.
 */
class MainActivity : ComponentActivity() {
    /**
     * Join-Code aus einem eingehenden Link: beim Kaltstart wird er in
     * [onCreate], ist die Activity schon gestartet, über [onNewIntent]
     * eingefangen und hier geparkt, bis der `AppNavHost` ihn als erledigt
     * meldet.
     */
    private val pendingJoinCode: MutableStateFlow<String?> = MutableStateFlow(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nur beim ersten Start den Link auswerten, nicht nach Wiederherstellung.
        if (savedInstanceState == null) consumeJoinLink(intent)
        // This cast only works if the manifest names FestTrackApp as the application class;
        // otherwise it throws ClassCastException.
        val container = (application as FestTrackApp).container
        setContent {
            FestTrackTheme {
                AppNavHost(
                    container = container,
                    pendingDeepLinkCode = pendingJoinCode,
                    onJoinCodeConsumed = { pendingJoinCode.value = null },
                )
            }
        }
    }

    /**
     * Activity läuft bereits (z.B. Link-Tap mit offener App): [onNewIntent]
     * fängt den Intent ein und parkt den Code.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of `intent` see the link, not the launch
        // intent.
        setIntent(intent)
        consumeJoinLink(intent)
    }

    private fun consumeJoinLink(intent: Intent?) {
        // An intent without data (for example, a launcher start) leaves any parked code alone.
        val data = intent?.dataString ?: return
        // Only a code that parses overwrites the parked one. An unreadable link keeps the earlier
        // code.
        JoinLinkParser.parseJoinCode(data)?.let { pendingJoinCode.value = it }
    }
}
