/*
 * Process record whose fields all have defaults and are mutable, so it can be built empty.
 */
package cleaner.smart.secure.tool.data.entity

data class BatteryData(
    var processName: String = "",
    var processDesc: String = "",
    var processTime: Int = 0,
    var lastTimeUsed: Long = 0,
    var state: Boolean = false
)
