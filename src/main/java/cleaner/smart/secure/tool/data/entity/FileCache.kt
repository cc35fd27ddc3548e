/*
 * One file entry with a name and size; only slt is mutable.
 */
package cleaner.smart.secure.tool.data.entity

import java.io.File

data class FileCache(
    val file: File? = null,
    val nm: String = "",
    val size: Long = 0L,
    var slt: Boolean = false
)
