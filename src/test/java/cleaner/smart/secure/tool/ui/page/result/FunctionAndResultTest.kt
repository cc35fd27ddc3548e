/*
 * Robolectric tests for the result page that follows each cleaning or VPN feature. runFunction
 * opens a feature, checks its animation page (FunctionActivity) and then requires the result page
 * to appear between 9.9 and 10.1 seconds after the feature was opened. The result page is also
 * launched directly with each FUNCTION_TYPE extra to check its title, description and which
 * feature card it hides. CleanApp flags, the test ad in AdLoader and AdsManager.loadedAds are
 * static, so tearDown resets them for the next test.
 */
package cleaner.smart.secure.tool.ui.page.result

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import app.ads.AdsManager
import app.ads.DateUtils
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.battery.BatteryActivity
import cleaner.smart.secure.tool.ui.page.function.FunctionActivity
import cleaner.smart.secure.tool.ui.page.main.MainActivity
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAd
import dialog.PermissionDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FunctionAndResultTest {
    private val driver = AppDriver()
    private val app = driver.app
    /**
     * Feature card ids on the result page; hidden() returns those whose visibility is GONE, in
     * this order.
     */
    private val cards = listOf(R.id.layout_phone, R.id.layout_booster, R.id.layout_saver, R.id.layout_cooler,
        R.id.layout_manage, R.id.layout_file, R.id.layout_vpn)

    @Before
    fun setUp() {
        CleanApp.splashOpen = false
    }

    @After
    fun tearDown() {
        // Resets static state shared by every test in the JVM: a null test ad puts the stub
        // AdLoader back to "no fill".
        driver.close()
        CleanApp.splashOpen = true
        AdLoader.setTestAd(null)
        AdsManager.loadedAds.clear()
    }

    /**
     * Opens the result page directly, skipping the feature animation.
     */
    private fun result(type: String) =
        driver.launch(Intent(app, CleanResultActivity::class.java).putExtra("FUNCTION_TYPE", type))

    private fun hidden(page: Activity) = cards.filter { page.findViewById<View>(it).visibility == View.GONE }

    /**
     * Checks the feature page's texts and that functionFinished is still false, then advances the
     * main looper to just before the 10-second mark.
     */
    private fun runFunction(texts: List<String>, open: () -> Unit): Activity {
        val t0 = SystemClock.uptimeMillis()
        open()
        driver.runUntilTop(FunctionActivity::class.java)
        assertEquals(texts, driver.texts())
        assertFalse(CleanApp.functionFinished)
        val looper = shadowOf(Looper.getMainLooper())
        // Time already spent in open() and runUntilTop is subtracted. For example, if they took
        // 300 ms, this idles 9600 ms, up to t0 + 9900.
        looper.idleFor(Duration.ofMillis(t0 + 9900 - SystemClock.uptimeMillis()))
        // Nothing has started at 9.9 s; the next 200 ms must start the result page.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        looper.idleFor(Duration.ofMillis(200))
        return driver.runUntilTop(CleanResultActivity::class.java, 100)
    }

    @Test
    fun boosterAndCoolerAnimateThenResultShowsTheirTextsAndAd() {
        // The stub AdLoader delivers this ad instead of "no fill", so the result page lists its
        // headline, body and call to action after its own two texts.
        AdLoader.setTestAd(NativeAd("Ad title", "Ad body", "Go", null))
        val home = driver.launch(Intent(app, MainActivity::class.java)) as MainActivity
        driver.run(300)
        // The score is read after home has settled. Each finished feature adds 10, so it is +10
        // after the booster and +20 after the cooler.
        val score = DateUtils.scoreLiveData().value!!
        val page = runFunction(listOf("Phone Booster", "Boosting…")) { home.phoneBooster(View(home)) }
        driver.run(300) { driver.texts().contains("Ad title") }
        assertEquals(listOf("Phone Booster", "Phone boosted", "Ad title", "Ad body", "Go"), driver.texts().take(5))
        assertEquals(listOf(R.id.layout_booster), hidden(page))
        assertEquals(score + 10, DateUtils.scoreLiveData().value)
        assertTrue(CleanApp.functionFinished)

        // A second run is started from a card on the result page itself, not from home.
        val cooler = runFunction(listOf("CPU Cooler", "Cooling…")) { page.findViewById<View>(R.id.layout_cooler).performClick() }
        assertEquals(listOf("CPU Cooler", "CPU cooled down"), driver.texts().take(2))
        assertEquals(listOf(R.id.layout_cooler), hidden(cooler))
        assertEquals(score + 20, DateUtils.scoreLiveData().value)
    }

    @Test
    fun eachFunctionShowsItsTitleAndHidesItsCard() {
        // One value feeds two descriptions: the clean size (formatted by Formatter, whose output
        // depends on locale, so it is computed rather than written out) and the battery minutes.
        CleanResultActivity.setResultValue(2048)
        val size = Formatter.formatFileSize(app, 2048)
        mapOf(
            "FUNCTION_CLEAN" to listOf("Phone Cleaner", "$size cleaned", R.id.layout_phone),
            "FUNCTION_BATTERY" to listOf("Power Saving", "Battery life extended by 2048 min", R.id.layout_saver),
            "FUNCTION_BOOSTER" to listOf("Phone Booster", "Phone boosted", R.id.layout_booster),
            "FUNCTION_COOLER" to listOf("CPU Cooler", "CPU cooled down", R.id.layout_cooler),
            "FUNCTION_VPN_S" to listOf("VPN", "Connected", R.id.layout_vpn),
            "FUNCTION_VPN_N" to listOf("VPN", "Disconnected", R.id.layout_vpn),
            "FUNCTION_APP_MANAGE" to listOf("App Manage", "App uninstalled", R.id.layout_manage),
            "FUNCTION_FILE_MANAGE" to listOf("File Manage", "Large files cleaned", R.id.layout_file),
            "FUNCTION_OTHER" to listOf("", "", null)
        ).forEach { (type, want) ->
            val page = result(type)
            assertEquals(type, want.take(2), listOf(R.id.tv_title, R.id.tv_desc).map { page.findViewById<TextView>(it).text.toString() })
            // FUNCTION_OTHER maps to null, which listOfNotNull turns into an empty list: no card
            // is hidden.
            assertEquals(type, listOfNotNull(want[2]), hidden(page))
        }
    }

    @Test
    fun storageCardOpensItsPageOnlyWithAllFilesAccess() {
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Sets the all-files-access app-op for this app through the shadow AppOpsManager.
        fun files(mode: Int) = ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
        ShadowEnvironment.addExternalDir("sd")
        files(AppOpsManager.MODE_IGNORED)
        val page = result("FUNCTION_COOLER")
        // While access is ignored, tapping the saver card shows a PermissionDialog instead of
        // opening a page.
        page.findViewById<View>(R.id.layout_saver).performClick()
        driver.run(50)
        val dialog = (page as CleanResultActivity).supportFragmentManager.fragments.filterIsInstance<PermissionDialog>().single()
        dialog.requireView().findViewById<View>(R.id.tv_permission_confirm).performClick()
        driver.run(50)
        // Confirming the dialog sends the all-files-access settings intent, which driver.external
        // records so the test can answer it.
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", driver.external.last().second!!.intent.action)
        assertFalse(CleanApp.splashOpen)
        // A cancelled answer must set splashOpen within 1200 ms, show the file_permission toast
        // and leave the result page as the only screen.
        driver.answer(Activity.RESULT_CANCELED)
        assertTrue(driver.run(1200) { CleanApp.splashOpen })
        assertEquals(app.getString(R.string.file_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(page), driver.screens.map { it.get() })

        // Once access is allowed, the same card opens BatteryActivity at once and the result page
        // finishes.
        files(AppOpsManager.MODE_ALLOWED)
        page.findViewById<View>(R.id.layout_saver).performClick()
        driver.runUntilTop(BatteryActivity::class.java)
        assertTrue(page.isFinishing)
    }
}
