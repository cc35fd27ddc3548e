/*
 * VPN connection phases, mapped from NetworkState by NodeDataRepository.updateState.
 */
package l2

enum class ConnectState { Idle, Connecting, Connected, Disconnecting }
