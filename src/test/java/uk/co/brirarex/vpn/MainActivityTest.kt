/*
 * Drives MainActivity under Robolectric on the JVM. A local HTTPS account service is started once
 * for the class, and the WireGuard backend counts only the traffic a test adds. Top-level helpers
 * build WireGuard profiles with fresh key pairs, open the activity, find a shown view by its exact
 * text, and click dialog buttons. Another helper spins the main looper until a condition holds.
 * Each test follows one path: rendering by state, import by file or scan, refused imports, consent
 * then connect and disconnect, remove, and the sign-in cases.
 */
package uk.co.brirarex.vpn

import accountservice.AccountService
import android.app.Activity
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.KeyPair
import java.io.File
import java.time.Duration
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * Each call makes new random keys, so two profiles differ even with the same arguments. Imports
 * with the default endpoint and routes are expected to succeed, and the refusal test changes one
 * of them to get a refused profile.
 */
fun profile(endpoint: String = "203.0.113.10:51820", routes: String = "0.0.0.0/0, ::/0") =
    "[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.64.0.9/32\n" +
        "[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nEndpoint = $endpoint\nAllowedIPs = $routes\n"

/**
 * Both are getters, so each use returns the current application and a new store over the same
 * file.
 */
val app get() = RuntimeEnvironment.getApplication() as VPNApplication
val store get() = SecureProfileStore(app)

/** Runs the main thread's work until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Up to 1000 rounds with 10 ms sleeps, about ten seconds, before error fails the test. Idling
    // first runs posted work, so conditions met by background threads posting to the main thread
    // are seen.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    error("timed out")
}

fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Collects views whose text contains the string, then keeps the one with exactly that text that is
 * shown. singleOrNull gives null both for no match and for more than one.
 */
fun Activity.shown(text: String) = ArrayList<View>()
    .also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
    .singleOrNull { (it as TextView).text == text && it.isShown }
fun Activity.shown(text: Int) = shown(getString(text))
/**
 * The !! makes a missing view fail the test at once.
 */
fun Activity.click(text: Int) = shown(text)!!.performClick()

fun dialogButton(which: Int) {
    // Idles the looper afterwards so the click handler and anything it posts have run.
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the account service's stand-in
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startService() {
            // Started once for the class on port 8443 with the one invitation code the tests use;
            // the accounts it holds last across tests.
            AccountService(setOf("WELCOME-2026"), 8443)
        }
    }

    private fun openWithProfile(): Activity {
        store.write(profile())
        app.onCreate() // as when the process starts again with a profile stored
        // Waits for the remove button, which render shows only when a profile is loaded and not
        // up.
        return open().also { screen -> waitFor { screen.shown(R.string.remove) != null } }
    }

    private fun import(choice: Int, result: Intent) {
        val screen = open()
        screen.click(R.string.add_connection)
        dialogButton(choice)
        // Answers the activity's pending picker or scanner request with the given data, as if the
        // other app had returned it.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        waitFor { screen.shown(R.string.remove) != null }
    }

    @Test
    fun `open the app shows the status and the buttons for the state`() {
        val empty = open()
        waitFor { empty.shown(R.string.ready) != null }
        // Without a profile, connect is shown but disabled; with one, it is enabled.
        assertEquals(false, empty.shown(R.string.connect)!!.isEnabled)
        assertNotNull(empty.shown(R.string.add_connection))
        assertEquals(true, openWithProfile().shown(R.string.connect)!!.isEnabled)
    }

    @Test
    fun `import from a file or a scan stores the profile`() {
        val file = File.createTempFile("profile", ".conf").apply { writeText(profile()) }
        import(BUTTON_POSITIVE, Intent().setData(Uri.fromFile(file)))
        // The stored text must equal the file's text exactly.
        assertEquals(file.readText(), store.read())
        // Removed first so the add button shows again for the scan import.
        app.removeProfile()
        val text = profile()
        import(BUTTON_NEUTRAL, Intent().putExtra("SCAN_RESULT", text))
        assertEquals(text, store.read())
    }

    @Test
    fun `profiles for another server, without both default routes or too large are refused`() {
        val screen = open()
        // Pads a valid profile with a comment of more than 32 KiB, so only its size differs from
        // an accepted one.
        val large = profile() + "# " + "x".repeat(32 * 1024)
        for (text in listOf(profile(endpoint = "198.51.100.7:51820"), profile(routes = "0.0.0.0/0"), large)) {
            app.importProfile(text)
            // Waits until the work ends and the failure status shows; the store must stay empty
            // after each attempt.
            waitFor { !app.state.busy && screen.shown(R.string.action_failed) != null }
            assertNull(store.read())
        }
    }

    @Test
    fun `connect after consent, see traffic, disconnect`() {
        val screen = openWithProfile()
        // A non-null prepare result makes the activity ask for consent first.
        ShadowVpnService.setPrepareResult(Intent()) // no consent yet
        screen.click(R.string.connect)
        val consent = shadowOf(screen).nextStartedActivityForResult.intent
        // Cleared before the result arrives, since the toggle that follows and the backend both
        // call prepare again.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null)
        // The application is expected to start OIVPNService, but Robolectric only records the
        // start, so the test creates and starts the service by hand.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // startCommand hands over the recorded Intent. Reaching connected shows it carried the
        // CONNECT action, since any other intent makes the service return without connecting.
        val service = Robolectric.buildService(OIVPNService::class.java, started).create().startCommand(0, 1)
        waitFor { screen.shown(R.string.connected) != null }
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        // The backend resets its counters when the tunnel comes up, so these are the only bytes
        // counted.
        GoBackend.addTraffic(2048, 1024)
        // Moves the clock on one second so the refresher runs and the screen reads the new
        // statistics.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val size = { bytes: Long -> Formatter.formatShortFileSize(screen, bytes) }
        waitFor { screen.shown(screen.getString(R.string.traffic, size(2048), size(1024))) != null }

        screen.click(R.string.disconnect)
        // Disconnect is expected to end in stopSelf; Robolectric does not destroy the service
        // itself, so the test does.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        waitFor { screen.shown(R.string.ready) != null && screen.shown(R.string.remove) != null }
    }

    @Test
    fun `remove after confirming`() {
        val screen = openWithProfile()
        screen.click(R.string.remove)
        dialogButton(BUTTON_POSITIVE)
        waitFor { screen.shown(R.string.add_connection) != null }
        assertNull(store.read())
    }

    /**
     * Fills the fields by child index, relying on the dialog's order of email, password,
     * invitation.
     */
    private fun signIn(vararg fields: String) {
        open().click(R.string.add_connection)
        dialogButton(BUTTON_NEGATIVE)
        val form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        fields.forEachIndexed { i, text -> (form.getChildAt(i) as EditText).setText(text) }
        dialogButton(BUTTON_POSITIVE)
    }

    /**
     * Pulls the Address value from a profile; a missing profile or line fails with
     * NullPointerException.
     */
    private fun address(profile: String?) = Regex("Address = (.+)").find(profile!!)!!.groupValues[1]

    @Test
    fun `register with an invitation gets a profile`() {
        signIn("new@example.com", "secret", "WELCOME-2026")
        waitFor { app.state.hasProfile }
        // Only the last number varies between accounts and devices.
        assertTrue(address(store.read()).matches(Regex("10\\.64\\.0\\.\\d+/32")))
    }

    @Test
    fun `a wrong password shows account_failed and stores nothing`() {
        // Registers the account directly first, so the sign-in below meets a known email with a
        // wrong password.
        AccountAPI(app).provision("known@example.com", "secret", "WELCOME-2026")
        signIn("known@example.com", "wrong", "")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.account_failed) }
        assertNull(store.read())
    }

    @Test
    fun `signing in again keeps the device key and address, and cancel stops provision`() {
        val first = AccountAPI(app).provision("twice@example.com", "secret", "WELCOME-2026")
        // A different case and surrounding spaces are expected to reach the same account and
        // device; signing in again needs no invitation.
        val second = AccountAPI(app).provision(" Twice@Example.com ", "secret", "")
        assertEquals(address(first), address(second))
        assertEquals(first.lines()[1], second.lines()[1]) // the private key
        // After cancel() it throws before it calls the service, which would refuse this account.
        val cancelled = AccountAPI(app).apply { cancel() }
        assertThrows(CancellationException::class.java) { cancelled.provision("nobody@example.com", "x", "") }
    }
}
