/*
 * One node entry whose fields all default; only selected changes after construction.
 */
package cleaner.smart.secure.tool.data.entity

data class NodeData(
        val nodeId: Int = 0,
        val nodeLogo: String = "",
        val nodeName: String = "",
        val nodeAddress: String = "",
        val smarted: Boolean = false,
        var selected: Boolean = false
)
