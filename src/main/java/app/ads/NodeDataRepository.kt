package app.ads

import androidx.lifecycle.MutableLiveData
import cleaner.smart.secure.tool.data.entity.NodeData
import com.google.gson.Gson
import l2.ConnectState
import state.NetworkState

object NodeDataRepository {
    var nodes: List<NodeData> = emptyList()
        private set

    // null means no node was chosen, and a random one is used on connect.
    var currentNode: NodeData? = null

    val connectState = MutableLiveData(ConnectState.Idle)

    val isBusy: Boolean
        get() = connectState.value == ConnectState.Connecting || connectState.value == ConnectState.Disconnecting

    /**
     * json is the remote config's "secure_nodes", a JSON array of NodeData. Empty or bad JSON
     * keeps the current list.
     */
    fun setNodes(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            nodes = Gson().fromJson(json, Array<NodeData>::class.java).toList()
        } catch (e: Exception) {
        }
    }

    fun selectNode(node: NodeData?, done: () -> Unit) {
        nodes.forEach { it.selected = it == node }
        currentNode = node
        done()
    }

    // Called by the VPN service's monitor, on the main thread.
    fun updateState(state: NetworkState) {
        connectState.value = when (state) {
            NetworkState.Connecting -> ConnectState.Connecting
            NetworkState.Connected -> ConnectState.Connected
            NetworkState.Stopping -> ConnectState.Disconnecting
            NetworkState.Idle, NetworkState.Stopped -> ConnectState.Idle
        }
    }
}
