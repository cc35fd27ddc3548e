// Stand-in for the shadowsocks VPN core (not served here): no tunnel is opened (the tunnel is a device); registered NetworkMonitors hear the state changes.
package com.github.shadowsocks

import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import connection.NetworkMonitor
import state.NetworkState

object Core {
    private var profile: Profile? = null
    // The host while the service runs, null while it is stopped.
    private var connectedHost: String? = null

    /** Selects the stored profile with this id for the next startService (none if it isn't stored). */
    @Synchronized
    fun switchProfile(id: Long) {
        profile = PrivateDatabase.profileDao[id]
    }

    /** Connecting -> Connected (addr = the profile's host); with no profile selected, Stopped with an error. */
    @Synchronized
    fun startService() {
        if (connectedHost != null) return
        val host = profile?.host
        if (host == null) {
            NetworkMonitor.dispatch(NetworkState.Stopped, null, "No profile selected")
            return
        }
        connectedHost = host
        NetworkMonitor.dispatch(NetworkState.Connecting, host)
        NetworkMonitor.dispatch(NetworkState.Connected, host)
    }

    /** Stopping -> Stopped; does nothing while stopped. */
    @Synchronized
    fun stopService() {
        val host = connectedHost ?: return
        connectedHost = null
        NetworkMonitor.dispatch(NetworkState.Stopping, host)
        NetworkMonitor.dispatch(NetworkState.Stopped, null)
    }
}
