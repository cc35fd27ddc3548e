package dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.action.RemoveActionActivity

/**
 * Shown over other apps (needs the overlay permission) when an app is removed; its button opens
 * the leftover-cleaning page.
 */
class UninstallDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_uninstall)
        window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        findViewById<TextView>(R.id.tv_uninstall_action).setOnClickListener {
            context.startActivity(
                Intent(context, RemoveActionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            dismiss()
        }
    }
}
