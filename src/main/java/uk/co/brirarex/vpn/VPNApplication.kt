/*
 * Owns the app's single WireGuard tunnel and publishes its status to UI listeners. Public actions
 * mark the state busy and queue their work on one background thread. The foreground VPN service
 * reports back through the internal callbacks. Every change goes through update, which swaps the
 * ConnectionState under a lock and then notifies listeners on the main thread. Backend calls hold
 * backendLock, and connect, disconnect and stop work is skipped for any service instance other
 * than the one last registered.
 */
package uk.co.brirarex.vpn

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class VPNApplication : Application() {
    /**
     * Tasks run one at a time in submission order, so profile I/O and backend calls queued here
     * never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val stateLock = Any()
    internal val backendLock = Any()
    /**
     * Listeners run on the main thread, and the copy-on-write set lets them be added or removed
     * during a notification.
     */
    val listeners = CopyOnWriteArraySet<(ConnectionState) -> Unit>()
    @Volatile
    var state = ConnectionState()
        private set
    private lateinit var backend: GoBackend
    private lateinit var store: SecureProfileStore

    @Volatile
    private var service: OIVPNService? = null

    private val tunnel = object : Tunnel {
        override fun getName() = "OI-Singapore"
        override fun onStateChange(nextState: Tunnel.State) {
            update { it.copy(state = nextState) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        backend = GoBackend(this)
        store = SecureProfileStore(this)
        // Runs off the main thread, and a failed read only sets error, leaving hasProfile
        // unchanged.
        executor.execute {
            try {
                update { it.copy(hasProfile = store.read() != null) }
            } catch (_: Exception) {
                update { it.copy(error = true) }
            }
        }
    }

    private fun update(change: (ConnectionState) -> ConnectionState) {
        synchronized(stateLock) { state = change(state) }
        // The posted block reads state when it runs, so listeners get the newest value, and two
        // quick updates may deliver that value twice.
        main.post { listeners.forEach { it(state) } }
    }

    // Accepts only a single-peer profile for the expected server that routes all traffic.
    private fun parse(text: String): Config {
        // The size cap of 32 * 1024 = 32768 UTF-8 bytes is checked before parsing. Each failed
        // require throws, and callers turn that into error = true.
        require(text.toByteArray(Charsets.UTF_8).size <= 32 * 1024)
        val config = Config.parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
        require(config.peers.size == 1 && config.peers.first().endpoint.isPresent)
        require(config.peers.first().endpoint.get().toString() == "203.0.113.10:51820")
        // Compared as networks: how "::/0" reads back as text depends on the platform.
        val routes = config.peers.first().allowedIps.toSet()
        require(routes.containsAll(setOf("0.0.0.0/0", "::/0").map(InetNetwork::parse)))
        require(config.`interface`.addresses.isNotEmpty())
        return config
    }

    fun importProfile(text: String) {
        // Ignored while busy or connected, so the stored profile cannot change under a running
        // tunnel.
        if (state.busy || state.state == Tunnel.State.UP) return
        update { it.copy(busy = true, error = false) }
        executor.execute {
            try {
                // Validation comes before the write, so a rejected profile never replaces the
                // stored one.
                parse(text)
                store.write(text)
                update { it.copy(busy = false, hasProfile = true) }
            } catch (_: Exception) {
                update { it.copy(busy = false, error = true) }
            }
        }
    }

    fun toggle() {
        if (state.busy) return
        update { it.copy(busy = true, error = false) }
        // Only busy and error were just changed, so this still shows whether the tunnel is up. If
        // it is up and no service is registered, the attempt ends at once with an error.
        if (state.state == Tunnel.State.UP) {
            service?.requestDisconnect() ?: update { it.copy(busy = false, error = true) }
        } else {
            try {
                // busy stays set until a service callback clears it. A start rejected with a
                // RuntimeException ends the attempt here.
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, OIVPNService::class.java).setAction("uk.co.brirarex.vpn.CONNECT")
                )
            } catch (_: RuntimeException) {
                update { it.copy(busy = false, error = true) }
            }
        }
    }

    internal fun serviceCreated(created: OIVPNService) {
        service = created
    }

    internal fun connectFromService(activeService: OIVPNService) {
        executor.execute {
            synchronized(backendLock) {
                // Returns without connecting when a newer service replaced this one, the service
                // is unavailable, or a stop was already requested.
                if (service !== activeService || !activeService.available || activeService.stopRequested) return@execute
                try {
                    val config = parse(requireNotNull(store.read()))
                    val nextState = backend.setState(tunnel, Tunnel.State.UP, config)
                    update {
                        it.copy(
                            state = nextState,
                            busy = activeService.stopRequested,
                            rxBytes = 0,
                            txBytes = 0
                        )
                    }
                } catch (_: Exception) {
                    update { it.copy(error = true) }
                    activeService.stopSelf()
                }
            }
        }
    }

    internal fun disconnectFromService(activeService: OIVPNService) {
        // Set at once on the calling thread, before the queued teardown runs.
        update { it.copy(busy = true) }
        executor.execute {
            synchronized(backendLock) {
                if (service !== activeService) return@execute
                try {
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                    // Success leaves busy set, and serviceStopped clears it.
                    activeService.stopSelf()
                } catch (_: Exception) {
                    update { it.copy(busy = false, error = true) }
                    activeService.stopSelf()
                }
            }
        }
    }

    internal fun serviceFailed(failed: OIVPNService) {
        if (service === failed) update { it.copy(error = true) }
    }

    internal fun serviceStopped(stopped: OIVPNService) {
        // Callbacks from a replaced service are ignored, and clearing the reference below makes
        // this instance's later callbacks no-ops.
        if (service !== stopped) return
        service = null
        update { it.copy(state = Tunnel.State.DOWN, busy = false, rxBytes = 0, txBytes = 0) }
    }

    fun refresh() {
        // Skipped during an operation, so a poll cannot overwrite a state that is mid-transition.
        if (state.busy) return
        executor.execute {
            synchronized(backendLock) {
                try {
                    val current = backend.getState(tunnel)
                    // Statistics are read only when the tunnel is up. Otherwise, for example with
                    // DOWN, both counters become 0.
                    val stats = if (current == Tunnel.State.UP) backend.getStatistics(tunnel) else null
                    update {
                        it.copy(
                            state = current,
                            rxBytes = stats?.totalRx() ?: 0,
                            txBytes = stats?.totalTx() ?: 0
                        )
                    }
                } catch (_: Exception) {
                    update { it.copy(error = true) }
                }
            }
        }
    }

    fun removeProfile() {
        if (state.busy || state.state == Tunnel.State.UP) return
        update { it.copy(busy = true) }
        executor.execute {
            try {
                store.delete()
                // Replaces the whole state with a new ConnectionState(), discarding every previous
                // field value.
                update { ConnectionState() }
            } catch (_: Exception) {
                update { it.copy(busy = false, error = true) }
            }
        }
    }
}
