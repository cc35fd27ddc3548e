/*
 * A named group of FileCache entries; size is stored, not computed from files.
 */
package cleaner.smart.secure.tool.data.entity

data class LargeFileData(
    val img: Int,
    val nm: String,
    var size: Long = 0L,
    var files: ArrayList<FileCache> = arrayListOf(),
    var sltAll: Boolean = false,
    var span: Boolean = false,
)
