/*
 * Extension properties for the clean page; none is stored, so each read searches the current
 * content view again, and the declared type must match the view the layout holds under that id.
 */
package kotlinx.android.synthetic.main.activity_clean

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cleaner.smart.secure.tool.R

// The views of activity_clean.xml that CleanActivity uses, looked up by id.
val Activity.rv_clean_trash: RecyclerView get() = findViewById(R.id.rv_clean_trash)
val Activity.mCleanUp: TextView get() = findViewById(R.id.mCleanUp)
val Activity.clean_scan: ImageView get() = findViewById(R.id.clean_scan)
val Activity.flRoot: FrameLayout get() = findViewById(R.id.flRoot)
val Activity.tvSizeTable: TextView get() = findViewById(R.id.tvSizeTable)
val Activity.tvDes: TextView get() = findViewById(R.id.tvDes)
val Activity.ivOval2: ImageView get() = findViewById(R.id.ivOval2)
