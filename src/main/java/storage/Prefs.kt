/*
 * String and boolean storage in one private preferences file, fetched through CleanApp.context on
 * each call, so it works only after the application has set that context.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import cleaner.smart.secure.tool.CleanApp

object Prefs {
    private val prefs: SharedPreferences
        get() = CleanApp.context.getSharedPreferences("clean_prefs", Context.MODE_PRIVATE)

    fun getString(key: String, def: String = ""): String = prefs.getString(key, def) ?: def

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
