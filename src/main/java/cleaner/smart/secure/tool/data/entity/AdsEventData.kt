/*
 * Mutable show and click counts tagged with the day they cover.
 */
package cleaner.smart.secure.tool.data.entity

data class AdsEventData(
    var todayShow: Int? = 0,
    var todayClick: Int? = 0,
    var today: String? = ""
)
