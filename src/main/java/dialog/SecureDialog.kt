/*
 * Builds its view from dialog_secure on each onCreateView, filling the content text from the
 * constructor and wiring the connect text.
 */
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
 * Suggests the VPN. The connect button calls onConnect, then the dialog closes itself.
 */
class SecureDialog(
    private val content: String,
    private val onConnect: (Dialog?) -> Unit
) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_secure, container, false)
        view.findViewById<TextView>(R.id.tv_secure_content).text = content
        // onConnect runs before dismiss, so it gets the dialog while it is still shown; the home
        // test clicks this view and sees SecureActivity start.
        view.findViewById<TextView>(R.id.tv_secure_connect).setOnClickListener {
            onConnect(dialog)
            dismiss()
        }
        return view
    }
}
