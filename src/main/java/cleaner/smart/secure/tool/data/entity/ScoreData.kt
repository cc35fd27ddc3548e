/*
 * Holds a score, the date it was generated, and a completion flag for each of five tasks.
 */
package cleaner.smart.secure.tool.data.entity

data class ScoreData(
    var score: Int = 0,
    var generateDate: String = "",
    var cleanFinished: Boolean = false,
    var batteryFinished: Boolean = false,
    var boosterFinished: Boolean = false,
    var coolerFinished: Boolean = false,
    var vpnFinished: Boolean = false,
)
