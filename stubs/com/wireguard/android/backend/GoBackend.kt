// Stand-in for the device's WireGuard backend, whose native library no JVM here can load. It
// holds the state of the one tunnel it brings up and counts the traffic that a test adds.
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.util.concurrent.atomic.AtomicLong

class GoBackend(private val context: Context) {
    private var up: Tunnel? = null
    private var peer: Key? = null

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            // As the real backend does, it brings up no tunnel before the person consents to the VPN.
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            up = tunnel
            peer = config!!.peers.first().publicKey
            received.set(0)
            sent.set(0)
        } else if (up === tunnel) {
            up = null
        }
        tunnel.onStateChange(getState(tunnel))
        return getState(tunnel)
    }

    fun getState(tunnel: Tunnel) = if (up === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    fun getStatistics(tunnel: Tunnel) = Statistics().also {
        if (up === tunnel) it.add(peer!!, received.get(), sent.get(), System.currentTimeMillis())
    }

    companion object {
        // The device's counters.
        private val received = AtomicLong()
        private val sent = AtomicLong()

        /** Counts traffic through the tunnel that is up, as the device would. */
        fun addTraffic(rx: Long, tx: Long) {
            received.addAndGet(rx)
            sent.addAndGet(tx)
        }
    }
}
