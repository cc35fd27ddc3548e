/*
 * Each property calls findViewById again on every read, with nothing cached, and the result is
 * cast to the declared type, so a view of another type under that id fails at the read.
 */
package kotlinx.android.synthetic.main.activity_apps

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import cleaner.smart.secure.tool.R

// The views of activity_apps.xml that AppsActivity uses, looked up by id.
val Activity.rv_apps: RecyclerView get() = findViewById(R.id.rv_apps)
val Activity.btn_uninstall: TextView get() = findViewById(R.id.btn_uninstall)
val Activity.layout_anim: ConstraintLayout get() = findViewById(R.id.layout_anim)
val Activity.iv_anim: ImageView get() = findViewById(R.id.iv_anim)
val Activity.tv_status: TextView get() = findViewById(R.id.tv_status)
val Activity.frame_layout: FrameLayout get() = findViewById(R.id.frame_layout)
