package app.ads

import cleaner.smart.secure.tool.CleanApp

object ScreenUtils {
    // dp to px, rounded
    fun dp(value: Int): Int = (value * CleanApp.context.resources.displayMetrics.density + 0.5f).toInt()
}
