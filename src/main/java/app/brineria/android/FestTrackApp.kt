package app.brineria.android

import android.app.Application

/**
 * Application hält den [AppContainer] lazy.
 */
class FestTrackApp : Application() {
    /**
     * The container is built on first access, once the Application context exists. The default
     * lazy mode is synchronized, so only one instance is ever made.
     */
    val container: AppContainer by lazy { AppContainer(this) }
}
