/*
 * Checks JoinLinkParser against typed links and scanned values, and checks that the link
 * shareInvite sends parses back to its code. Accepted links vary in scheme and host case, a www
 * prefix, a trailing slash and a join query parameter. Rejected ones include other hosts, other
 * schemes, a short code, extra path segments, an encoded slash, a link without a code and a bare
 * code.
 */
package app.brineria.android.ui.join

import android.app.Activity
import android.content.Intent
import app.brineria.android.ui.parade.shareInvite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JoinLinkParserTest {
    @Test
    fun joinLinksGiveTheirCodeOnlyFromTheAppsHosts() {
        assertEquals("AB12CD", JoinLinkParser.parseJoinCode("https://parade.example/join/AB12CD"))
        assertEquals("AB12CD", JoinLinkParser.parseJoinCode("HTTP://WWW.Parade.Example/Join/AB12CD/"))
        assertEquals("AB12CD", JoinLinkParser.parseJoinCode("https://parade.example/?utm=x&join=AB12CD"))
        listOf(
            "https://parade.example.evil.example/join/AB12CD",
            "https://evil.example/?join=AB12CD",
            "festtrack://parade.example/join/AB12CD",
            "https://parade.example/join/AB",
            "https://parade.example/join/AB12CD/mehr",
            "https://parade.example/?join=AB%2F12CD",
            "https://parade.example/",
            "AB12CD",
        ).forEach { assertNull(it, JoinLinkParser.parseJoinCode(it)) }
    }

    @Test
    fun scannedValuesAreBareCodesOrTheInviteLinkTheParadeScreenShares() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shareInvite(activity, "Rosenmontag", "QR34XY")
        // shareInvite starts a chooser, and its EXTRA_INTENT holds the send intent carrying the
        // text.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text puts a message before ': ' and the link after it; only the link is
        // parsed.
        val link = shared.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfter(": ")
        assertEquals("QR34XY", JoinLinkParser.parseScannedValue(link))
        assertEquals("QR34XY", JoinLinkParser.parseJoinCode(link))
        // Scanned values also accept a bare code, trimmed of whitespace, which parseJoinCode
        // refuses.
        assertEquals("QR34XY", JoinLinkParser.parseScannedValue("  QR34XY\n"))
        assertNull(JoinLinkParser.parseScannedValue("https://evil.example/join/QR34XY"))
        // A code followed by more text is refused, not cut short.
        assertNull(JoinLinkParser.parseScannedValue("QR34XY; DROP"))
    }
}
