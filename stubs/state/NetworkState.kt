// Stand-in for the shadowsocks VPN core (not served here): the VPN service's states, under the app's own name.
package state

enum class NetworkState { Idle, Connecting, Connected, Stopping, Stopped }
