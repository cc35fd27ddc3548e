/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package nd

import android.util.Log

object Logger {
    fun log(msg: String) {
        Log.d("SmartCleaner", msg)
    }
}
