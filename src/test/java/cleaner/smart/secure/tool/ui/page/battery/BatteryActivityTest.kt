/*
 * Tests the battery saver page under Robolectric: which recently used apps it lists, the saving
 * run and its result screen, and the path when usage access is refused. JUnit makes a new instance
 * per test, so each test has its own driver, and tearDown closes it and restores
 * CleanApp.splashOpen. used installs a fake package and records an hour of daily usage for it.
 * saveAndAwaitResult presses save, runs a hook while the run is in progress, waits for
 * CleanResultActivity and returns how long that took.
 */
package cleaner.smart.secure.tool.ui.page.battery

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import battery.BatteryViewModel
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.main.MainActivity
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import dialog.PermissionDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import ui.ViewIds

@RunWith(RobolectricTestRunner::class)
class BatteryActivityTest {
    private val driver = AppDriver()
    private val app = driver.app

    @After
    fun tearDown() {
        driver.close()
        CleanApp.splashOpen = true
    }

    /**
     * With dir null only the usage record is added and no package is installed, as for gone.app.
     * The label L-pkg lets the test find each row by its text.
     */
    private fun used(pkg: String, dir: String? = null, flags: Int = 0) {
        val now = System.currentTimeMillis()
        val pm = shadowOf(app.packageManager)
        if (dir != null) pm.installPackage(PackageInfo().also {
            it.packageName = pkg
            it.applicationInfo = ApplicationInfo().apply {
                packageName = pkg; sourceDir = "$dir/$pkg/base.apk"; this.flags = flags; nonLocalizedLabel = "L-$pkg"
            }
        })
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setLastTimeUsed(now).build())
    }

    /**
     * during runs right after the click, so anything it changes happens mid-run; the result is the
     * milliseconds between click and result screen as System.currentTimeMillis reports them.
     */
    private fun saveAndAwaitResult(page: Activity, during: () -> Unit = {}): Long {
        val start = System.currentTimeMillis()
        page.findViewById<View>(ViewIds.saveButton).performClick()
        during()
        driver.runUntilTop(CleanResultActivity::class.java)
        return System.currentTimeMillis() - start
    }

    @Test
    fun homeSaverListsUsedAppsAndSavingOpensResultWithMinutes() {
        ShadowEnvironment.addExternalDir("sd")
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // Gives the app's own package a user-app path, so leaving it out of the list must depend
        // on its name rather than its location.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.sourceDir = "/data/app/self/base.apk"
        // Six usage entries but only user.one and user.two are expected: the system app, the
        // updated system app, the uninstalled gone.app and the app itself are all left out.
        used("user.one", "/data/app")
        used("user.two", "/data/app", ApplicationInfo.FLAG_INSTALLED)
        used("sys.app", "/system/app", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_INSTALLED)
        used("sys.updated", "/data/app", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP or ApplicationInfo.FLAG_INSTALLED)
        used("gone.app")
        used(app.packageName)
        CleanApp.splashOpen = false

        (driver.launch(Intent(app, MainActivity::class.java)) as MainActivity).batterySaver(View(app))
        val page = driver.runUntilTop(BatteryActivity::class.java)
        val model = ViewModelProvider(page as BatteryActivity)[BatteryViewModel::class.java]
        // Loading is asynchronous, so this waits up to 3000 ms until two entries exist and the
        // second label is drawn.
        driver.run(3000) { model.batteryList.value!!.size == 2 && driver.texts().contains("L-user.two") }
        assertEquals(setOf("user.one", "user.two"), model.batteryList.value!!.map { it.processDesc }.toSet())
        assertTrue(driver.texts().containsAll(listOf("Battery 80%", "L-user.one", "L-user.two")))
        // The shown time is hours times 60 plus minutes, e.g. 2 and 15 give 135, which must equal
        // the model's estimate.
        val shown = page.findViewById<TextView>(ViewIds.hoursText).text.toString().toInt() * 60 +
            page.findViewById<TextView>(ViewIds.minutesText).text.toString().toInt()
        assertEquals(model.estimate.value, shown)
        val items = model.batteryList.value!!

        // a shorter list that loads while the run goes on leaves the run its own list
        val ms = saveAndAwaitResult(page) {
            // About 1500 ms into the run user.two is removed and the list is reloaded; the checks
            // below still use the items captured before the run.
            driver.run(1500)
            shadowOf(app.packageManager).removePackage("user.two")
            model.loadBatteryData()
        }
        // Every original item ends marked done, the saved time is the sum of their processTime,
        // and the run lasts at least 3000 ms but under 12000 ms.
        assertTrue(items.all { it.state })
        val sum = items.sumOf { it.processTime }
        assertEquals(sum, model.savedTime.value)
        assertTrue("took $ms", ms in 3000 until 12000)
        assertTrue(driver.texts().contains("Battery life extended by $sum min"))
    }

    @Test
    fun refusedUsageAccessShowsToastAndEmptySaveEndsAtOnce() {
        // MODE_DEFAULT leaves usage access ungranted, which should make the page show the
        // permission dialog.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        CleanApp.splashOpen = false
        val page = driver.launch(Intent(app, BatteryActivity::class.java)) as BatteryActivity
        driver.run(200)
        val dialog = page.supportFragmentManager.fragments.filterIsInstance<PermissionDialog>().single()
        val view = dialog.requireView()
        assertEquals(app.getString(R.string.usage_permission), view.findViewById<TextView>(R.id.tv_permission_message).text)
        view.findViewById<View>(R.id.tv_permission_confirm).performClick()
        driver.run(50)
        // Confirming is expected to start the usage access settings screen, read from the last
        // entry driver.external recorded.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", driver.external.last().second!!.intent.action)
        assertTrue(!CleanApp.splashOpen)
        // Returns a cancelled result from the settings screen, which should show the permission
        // text as a toast.
        driver.answer(Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.usage_permission), ShadowToast.getTextOfLatestToast())

        // With no apps listed, saving reaches the result in under 2000 ms and reports 0 minutes.
        assertTrue(saveAndAwaitResult(page) < 2000)
        assertTrue(driver.texts().contains("Battery life extended by 0 min"))
    }
}
