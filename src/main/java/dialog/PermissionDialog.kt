package dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cleaner.smart.secure.tool.R

/**
 * Explains a permission; the confirm button hands the dialog to onConfirm, which dismisses it
 * and opens the settings screen.
 */
class PermissionDialog(
    private val message: String,
    private val onConfirm: (Dialog?) -> Unit
) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_permission, container, false)
        view.findViewById<TextView>(R.id.tv_permission_message).text = message
        view.findViewById<TextView>(R.id.tv_permission_confirm).setOnClickListener { onConfirm(dialog) }
        return view
    }
}
