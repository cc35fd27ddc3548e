// Stand-in for the shadowsocks VPN core (not served here): the VPN service a NetworkMonitor is bound to, under the app's own name.
package connection

/** Handed to NetworkMonitor.Listener.onNetworkService once a monitor is registered; it carries nothing. */
interface NetworkService
