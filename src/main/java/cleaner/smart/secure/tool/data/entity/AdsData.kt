/*
 * One ad unit's id with nullable show and click limits.
 */
package cleaner.smart.secure.tool.data.entity

data class AdsData(
    val unitId: String? = "",
    val maxShow: Int? = 0,
    val maxClick: Int? = 0
)
