/*
 * One app entry with icon, label, install time and size as text; only selected can change.
 */
package cleaner.smart.secure.tool.data.entity

import android.graphics.drawable.Drawable

data class AppsInfo(
        val uid: Int,
        val logo: Drawable,
        val name: CharSequence,
        val pkgName: String,
        val installTime: Long,
        val size: String,
        var selected: Boolean = false
)
