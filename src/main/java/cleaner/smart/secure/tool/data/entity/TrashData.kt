/*
 * Mutable record of one trash category: its type label, its size and its current scan state.
 */
package cleaner.smart.secure.tool.data.entity

import scan.ScanState

data class TrashData(
    var trashType: String = "",
    var trashSize: Long = 0,
    var trashState: ScanState = ScanState.IDLE
)
