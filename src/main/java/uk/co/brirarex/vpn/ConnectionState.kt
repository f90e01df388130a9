/*
 * Holds one immutable snapshot of tunnel state, flags and traffic byte counts.
 */
package uk.co.brirarex.vpn

import com.wireguard.android.backend.Tunnel

/**
 * Defaults describe a down tunnel with no profile, zero traffic and no error.
 */
data class ConnectionState(
    val state: Tunnel.State = Tunnel.State.DOWN,
    val busy: Boolean = false,
    val hasProfile: Boolean = false,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val error: Boolean = false
)
