/*
 * Holds the route patterns registered in the navigation graph and builders that turn them into
 * concrete destinations.
 */
package app.brineria.android.ui

import android.net.Uri

object Routes {
  public const val DASHBOARD: String = "dashboard"

  public const val LOGIN: String = "login"

  public const val QR_SCAN: String = "qr-scan"

  public const val JOIN: String = "join?code={code}"

  public const val PARADE: String = "parade/{paradeId}"

  public const val ADMIN: String = "admin/{paradeId}"

  public const val EVENTS: String = "events/{paradeId}"

  /**
   * Only the join code is URI-encoded; the default gives "join?code=".
   */
  public fun join(code: String = ""): String = "join?code=" + Uri.encode(code)

  /**
   * For example, parade("7") gives "parade/7", which matches the PARADE pattern.
   */
  public fun parade(paradeId: String): String = "parade/" + paradeId

  public fun admin(paradeId: String): String = "admin/" + paradeId

  public fun events(paradeId: String): String = "events/" + paradeId
}
