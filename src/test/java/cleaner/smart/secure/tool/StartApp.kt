package cleaner.smart.secure.tool

import android.widget.TextView
import cleaner.smart.secure.tool.ui.page.main.MainActivity
import cleaner.smart.secure.tool.ui.page.splash.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.ViewIds

/**
 * The README's start: boots the app from its manifest, launches the launcher activity as Android
 * would, lets the splash finish and prints the screen that is left.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun coldStartShowsSplashThenHome() {
        val driver = AppDriver()
        val app = driver.app
        driver.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(driver.top is SplashActivity)

        val home = driver.runUntilTop(MainActivity::class.java)
        println("On screen: ${home.javaClass.simpleName}")
        driver.texts().forEach { println("  $it") }
        val score = home.findViewById<TextView>(ViewIds.score_text).text.toString().toInt()
        assertTrue(score in 40..70)
        driver.close()
    }
}
