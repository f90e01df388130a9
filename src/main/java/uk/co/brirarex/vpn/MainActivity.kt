/*
 * Builds the app's single screen in code and keeps it in step with the application's
 * ConnectionState. While the activity is started, it registers a listener that re-renders on each
 * state report and polls app.refresh once a second. Button presses become calls on the application
 * object: toggle, importProfile and removeProfile. VPN consent, file picking, code scanning or the
 * sign-in dialog can come before those calls. Results of launched activities return through
 * onActivityResult, keyed by three request codes. Sign-in runs the account request on a background
 * thread and hands the profile back on the UI thread.
 */
package uk.co.brirarex.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.wireguard.android.backend.Tunnel
import java.util.concurrent.CancellationException

/**
 * The app's one screen: status and traffic, connect or disconnect, add or remove the profile.
 */
class MainActivity : Activity() {
    /**
     * Cast on every read; it throws ClassCastException if the application object is not a
     * VPNApplication.
     */
    private val app get() = application as VPNApplication
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept in a field so onStart and onStop add and remove one and the same object.
     */
    private val listener: (ConnectionState) -> Unit = ::render
    /**
     * Polls the application once, then reposts itself after 1000 ms. It keeps running about once a
     * second on the main thread until onStop removes it.
     */
    private val refresher = object : Runnable {
        override fun run() {
            app.refresh()
            handler.postDelayed(this, 1000)
        }
    }
    private lateinit var status: TextView
    private lateinit var traffic: TextView
    private lateinit var toggleButton: Button
    private lateinit var addButton: Button
    private lateinit var removeButton: Button
    /**
     * Set only when a sign-in starts, so onDestroy can cancel a provision still running on its
     * thread. A later sign-in replaces it, leaving only the newest one cancellable.
     */
    private var account: AccountAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val header = ImageView(this)
        header.setImageResource(R.drawable.oi_launcher_mark)
        header.setBackgroundColor(getColor(R.color.oi_launcher_navy))
        status = TextView(this)
        traffic = TextView(this)
        toggleButton = Button(this).apply { setOnClickListener { toggle() } }
        addButton = Button(this).apply { setText(R.string.add_connection); setOnClickListener { addConnection() } }
        removeButton = Button(this).apply { setText(R.string.remove); setOnClickListener { confirmRemove() } }
        // Views are added top to bottom in list order: header, subtitle, status, traffic, toggle,
        // add, remove, footer.
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(header, TextView(this).apply { setText(R.string.subtitle) }, status, traffic, toggleButton,
            addButton, removeButton, TextView(this).apply { setText(R.string.footer) }).forEach(screen::addView)
        setContentView(screen)
    }

    override fun onStart() {
        super.onStart()
        app.listeners.add(listener)
        // Renders the current state at once, so the screen is right before any listener call
        // arrives.
        render(app.state)
        // post rather than postDelayed, so the first refresh runs on the next pass of the main
        // loop.
        handler.post(refresher)
    }

    override fun onStop() {
        // Stops polling and listening while the screen is not visible; onStart restores both.
        handler.removeCallbacks(refresher)
        app.listeners.remove(listener)
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels a sign-in that may still be in flight; its thread then shows no toast for the
        // resulting CancellationException.
        account?.cancel()
        super.onDestroy()
    }

    /**
     * The status takes the first case that holds: busy, then error, then up, else ready. For
     * example, busy while up shows working. Traffic is visible only while up. Toggle needs a
     * profile and no pending work. Add shows only without a profile, and remove only with a
     * profile that is not up.
     */
    private fun render(state: ConnectionState) {
        val up = state.state == Tunnel.State.UP
        status.setText(
            if (state.busy) R.string.working else if (state.error) R.string.action_failed
            else if (up) R.string.connected else R.string.ready
        )
        val size = { bytes: Long -> Formatter.formatShortFileSize(this, bytes) }
        // The traffic string gets the received count first, then the sent count.
        traffic.text = getString(R.string.traffic, size(state.rxBytes), size(state.txBytes))
        traffic.visibility = if (up) View.VISIBLE else View.GONE
        toggleButton.setText(if (up) R.string.disconnect else R.string.connect)
        toggleButton.isEnabled = state.hasProfile && !state.busy
        addButton.visibility = if (state.hasProfile) View.GONE else View.VISIBLE
        removeButton.visibility = if (state.hasProfile && !up) View.VISIBLE else View.GONE
    }

    private fun toggle() {
        // Disconnecting needs no consent, so prepare is asked only when the tunnel is not up.
        // prepare returns null once this app holds VPN permission, and otherwise an Intent for the
        // system consent screen.
        val consent = if (app.state.state == Tunnel.State.UP) null else VpnService.prepare(this)
        // After consent, onActivityResult with VPN_REQUEST makes the same app.toggle call.
        if (consent == null) app.toggle() else startActivityForResult(consent, VPN_REQUEST)
    }

    private fun addConnection() {
        AlertDialog.Builder(this).setTitle(R.string.add_connection).setMessage(R.string.import_detail)
            .setPositiveButton(R.string.import_file) { _, _ ->
                val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                // No type filter, so any openable document can be chosen; its text is read in
                // onActivityResult.
                startActivityForResult(pick.setType("*/*"), FILE_REQUEST)
            }
            .setNeutralButton(R.string.scan) { _, _ ->
                try {
                    // Needs an installed app that answers this action. With none,
                    // startActivityForResult throws ActivityNotFoundException and a toast is shown
                    // instead.
                    startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST)
                } catch (_: ActivityNotFoundException) {
                    toast(R.string.import_failed)
                }
            }
            .setNegativeButton(R.string.account) { _, _ -> signIn() }
            .show()
    }

    private fun signIn() {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // List order fixes the indexes: 0 is email, 1 password, 2 invitation. The destructuring
        // below and the test that fills children by index both rely on it.
        val fields = listOf(R.string.email, R.string.password, R.string.invitation).map { hint ->
            EditText(this).apply { setHint(hint) }.also(form::addView)
        }
        fields[1].inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(this).setTitle(R.string.account).setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val (email, password, invitation) = fields.map { it.text.toString() }
                // Stored before the thread starts so onDestroy can cancel it.
                val api = AccountAPI(applicationContext).also { account = it }
                // Runs provision off the main thread. Both outcomes are posted back with
                // runOnUiThread, so the application state and the views are touched only on the
                // main thread.
                Thread {
                    try {
                        val profile = api.provision(email, password, invitation)
                        runOnUiThread { app.importProfile(profile) }
                    } catch (e: Exception) {
                        // A cancellation from onDestroy stays silent; any other failure shows
                        // account_failed and imports nothing.
                        if (e !is CancellationException) runOnUiThread { toast(R.string.account_failed) }
                    }
                }.start()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmRemove() {
        AlertDialog.Builder(this).setTitle(R.string.remove).setMessage(R.string.remove_detail)
            .setPositiveButton(R.string.remove) { _, _ -> app.removeProfile() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // If consent is refused, nothing changes.
            VPN_REQUEST -> if (resultCode == RESULT_OK) app.toggle()
            // A scan result is imported whatever the resultCode. With no data or no SCAN_RESULT
            // extra, the elvis branch shows import_failed.
            SCAN_REQUEST -> data?.getStringExtra("SCAN_RESULT")?.let(app::importProfile) ?: toast(R.string.import_failed)
            // A cancelled picker is ignored without a message.
            FILE_REQUEST -> if (resultCode == RESULT_OK) {
                try {
                    // requireNotNull throws if no Uri came back, and !! throws if the resolver
                    // gives no stream; both land in the catch below.
                    val stream = contentResolver.openInputStream(requireNotNull(data?.data))!!
                    // use closes the stream even if reading fails. Kotlin's reader() decodes as
                    // UTF-8, and the whole document is read into one string.
                    app.importProfile(stream.use { it.reader().readText() })
                } catch (_: Exception) {
                    // Any exception from opening, reading or importing gives the same
                    // import_failed toast.
                    toast(R.string.import_failed)
                }
            }
        }
    }

    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * The codes only need to differ from each other; onActivityResult dispatches on them.
     */
    private companion object {
        const val VPN_REQUEST = 1
        const val FILE_REQUEST = 2
        const val SCAN_REQUEST = 3
    }
}
