// Stand-in for the shadowsocks VPN core (not served here): the app's connection to the VPN service, under the app's own name.
package connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import state.NetworkState

/**
 * Registered monitors hear every state change Core makes, posted on the main thread. The stand-in
 * service never dies, so onNetworkReady (the cue to register again) is never called.
 */
class NetworkMonitor(private val listenForDeath: Boolean) {
    interface Listener {
        fun onNetworkReady()
        fun onNetworkState(state: NetworkState, addr: String?, err: String?)
        fun onNetworkService(service: NetworkService)
    }

    @Volatile
    private var listener: Listener? = null

    /** Binds [listener]; it then gets the service and the current state (posted). */
    fun register(context: Context, listener: Listener) {
        this.listener = listener
        synchronized(monitors) { monitors.add(this) }
        main.post {
            if (this.listener === listener) {
                listener.onNetworkService(service)
                listener.onNetworkState(state, addr, null)
            }
        }
    }

    fun unregister(context: Context) {
        synchronized(monitors) { monitors.remove(this) }
        listener = null
    }

    internal companion object {
        private val main = Handler(Looper.getMainLooper())
        private val monitors = LinkedHashSet<NetworkMonitor>()
        private val service = object : NetworkService {}
        // Read and written on the main thread only.
        private var state = NetworkState.Idle
        private var addr: String? = null

        /** Posts a state change to every monitor registered when it runs. */
        fun dispatch(newState: NetworkState, newAddr: String?, err: String? = null) {
            main.post {
                state = newState
                addr = newAddr
                synchronized(monitors) { monitors.toList() }
                    .forEach { it.listener?.onNetworkState(newState, newAddr, err) }
            }
        }
    }
}
