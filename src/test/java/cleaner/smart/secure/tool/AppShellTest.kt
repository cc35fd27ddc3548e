/*
 * Robolectric tests of the app shell driven through AppDriver: splash routing, the hot-start
 * splash rule, the daily score, home entries, remote config and refused permissions. home() clears
 * splashOpen and adds an external dir before launching MainActivity, so the page is not covered by
 * the splash; end() resets CleanApp's flags, drops the config property and empties nodes and ads
 * map.
 */
package cleaner.smart.secure.tool

import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import adconfig.AdIds
import app.ads.AdsManager
import app.ads.DateUtils
import app.ads.NodeDataRepository
import cleaner.smart.secure.tool.data.entity.ScoreData
import cleaner.smart.secure.tool.data.manager.CleanService
import cleaner.smart.secure.tool.ui.page.battery.BatteryActivity
import cleaner.smart.secure.tool.ui.page.clean.CleanActivity
import cleaner.smart.secure.tool.ui.page.main.MainActivity
import cleaner.smart.secure.tool.ui.page.setting.SettingActivity
import cleaner.smart.secure.tool.ui.page.splash.SplashActivity
import com.google.gson.Gson
import dialog.PermissionDialog
import dialog.SecureDialog
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import storage.Prefs
import ui.ViewIds
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private lateinit var d: AppDriver

    @Before fun start() { d = AppDriver() }

    @After fun end() {
        d.close()
        CleanApp.splashOpen = true
        CleanApp.adShowing = false
        CleanApp.functionFinished = true
        CleanApp.connectFlowFinished = true
        System.clearProperty("remote.config.file")
        NodeDataRepository.setNodes("[]")
        AdsManager.restoreAdsMap("{}")
    }

    private fun home(): MainActivity {
        CleanApp.splashOpen = false
        ShadowEnvironment.addExternalDir("sd")
        return d.launch(Intent(d.app, MainActivity::class.java)) as MainActivity
    }

    /**
     * Finds the first view showing the text and climbs to the nearest clickable ancestor, since
     * the text often sits inside the clickable row.
     */
    private fun tap(a: Activity, text: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v = found[0]
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    private fun allFiles(mode: Int) = shadowOf(d.app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, d.app.applicationInfo.uid, d.app.packageName, mode)

    /**
     * Takes the next started activity off the queue and names it by simple class name plus any
     * FUNCTION_TYPE extra, such as FunctionActivityFUNCTION_BOOSTER.
     */
    private fun started() = shadowOf(d.app).nextStartedActivity?.let {
        it.component!!.className.substringAfterLast('.') + (it.getStringExtra("FUNCTION_TYPE") ?: "")
    }

    /**
     * Stores a score the way DateUtils does; with the default day of today, resetIfNewDay
     * republishes it instead of drawing a new one.
     */
    private fun store(score: Int, day: String = DateUtils.today()) =
        Prefs.putString("score_data", Gson().toJson(ScoreData(score, day)))

    /**
     * run(0) idles the main looper once, delivering any value posted with postValue before it is
     * read.
     */
    private fun score() = DateUtils.scoreLiveData().also { d.run(0) }.value!!

    @Test fun splashOpensNamedPage() {
        // A FUNCTION_TYPE extra sends the splash to that function's page, a PushMsg extra to the
        // named activity.
        d.launch(Intent(d.app, SplashActivity::class.java).putExtra("FUNCTION_TYPE", "FUNCTION_BATTERY"))
        d.runUntilTop(BatteryActivity::class.java)
        d.launch(Intent(d.app, SplashActivity::class.java).putExtra("PushMsg", "CleanActivity"))
        d.runUntilTop(CleanActivity::class.java)
        assertEquals(2, d.screens.size)
        // a splash that is not in front when it ends, so shows no ad, still opens its page
        d.launch(Intent(d.app, SplashActivity::class.java).putExtra("FUNCTION_TYPE", "FUNCTION_CLEAN"))
        d.screens.last().pause()
        d.runUntilTop(CleanActivity::class.java)
        assertEquals(3, d.screens.size)
    }

    @Test fun hotStartSplashRule() {
        home()
        // cycle stops and restarts the top page, so the started count goes 1 to 0 to 1 and
        // AppState treats the resume as coming to the foreground.
        fun cycle() { d.screens.last().pause().stop().restart().resume(); d.run(0) }
        CleanApp.splashOpen = true
        // Each entry holds back the splash when given false: splashOpen, functionFinished,
        // connectFlowFinished, and adShowing inverted.
        for (hold in listOf<(Boolean) -> Unit>({ CleanApp.splashOpen = it }, { CleanApp.functionFinished = it },
                { CleanApp.connectFlowFinished = it }, { CleanApp.adShowing = !it })) {
            hold(false)
            cycle()
            assertTrue(d.top is MainActivity)
            assertEquals(CleanApp.adShowing, CleanApp.appState.shouldExit())
            hold(true)
        }
        cycle()
        assertTrue(d.top is SplashActivity)
    }

    @Test fun dailyScore() {
        store(75, "2000-01-01")
        DateUtils.resetIfNewDay()
        val s = score()
        assertTrue(s in 40..70)
        // Only the first use of each function per day adds 10: clean twice and battery once give
        // +20.
        DateUtils.saveUseTime(1)
        DateUtils.saveUseTime(1)
        DateUtils.saveUseTime(2)
        assertEquals(s + 20, score())
        // 95 plus a first vpn use gives 105, capped at 100; the same-day reset keeps it.
        store(95)
        DateUtils.saveUseTime(3)
        DateUtils.resetIfNewDay()
        assertEquals(100, score())
        // The old day is dropped inside saveUseTime too: a fresh 40..70 plus 10 for the cooler
        // gives 50..80.
        store(95, "2000-01-01")
        DateUtils.saveUseTime(5)
        assertTrue(score() in 50..80)
        val m = home()
        // The score text shows the value, and the oval follows it: 80 gives the first image, 50
        // the second, 49 the third.
        for ((v, oval) in listOf(80 to R.mipmap.home_oval_1, 50 to R.mipmap.home_oval_2, 49 to R.mipmap.home_oval_3)) {
            store(v)
            DateUtils.resetIfNewDay()
            d.run(0)
            assertEquals("$v", m.findViewById<TextView>(ViewIds.score_text).text)
            assertEquals(oval, shadowOf(m.findViewById<ImageView>(ViewIds.score_oval).drawable).createdFromResId)
        }
    }

    @Test fun homeOpensEveryPage() {
        val m = home()
        assertTrue(d.run(3000) { m.supportFragmentManager.fragments.any { it is SecureDialog } })
        m.supportFragmentManager.fragments.first { it is SecureDialog }.requireView().findViewById<View>(R.id.tv_secure_connect).performClick()
        assertEquals("SecureActivity", started())
        assertEquals(DateUtils.today(), Prefs.getString("v_guide_time"))
        tap(m, "Settings")
        val set = d.runUntilTop(SettingActivity::class.java)
        assertEquals(listOf("Back", "Smart Cleaner", "Version 1.0"), d.texts())
        set.findViewById<View>(R.id.tv_setting_back).performClick()
        d.runUntilTop(MainActivity::class.java)
        val bubble = m.findViewById<View>(ViewIds.boost_bubble)
        assertEquals(View.VISIBLE, bubble.visibility)
        // started() pops each page's intent before the driver can follow it, so home stays on top
        // for the next tap.
        val pages = listOf("Phone Cleaner", "Phone Booster", "Battery Saver", "CPU Cooler", "App Manage", "File Manage", "VPN")
            .map { tap(m, it); started() }
        assertEquals(listOf("CleanActivity", "FunctionActivityFUNCTION_BOOSTER", "BatteryActivity",
            "FunctionActivityFUNCTION_COOLER", "AppsActivity", "LargeFilesActivity", "SecureActivity"), pages)
        // After the taps the booster bubble and the apps and files new tags are hidden.
        assertEquals(View.GONE, bubble.visibility)
        assertEquals(View.GONE, m.findViewById<View>(ViewIds.tag_app_new).visibility)
        assertEquals(View.GONE, m.findViewById<View>(ViewIds.tag_file_new).visibility)
    }

    @Test fun remoteConfigReachesRepositories() {
        val f = File.createTempFile("remote", ".json")
        // The remote.config.file property points at this file: a secure_nodes JSON list, an
        // ad_units JSON map and v_guide off.
        f.writeText("""{"secure_nodes":"[{\"nodeName\":\"Home\",\"nodeAddress\":\"localhost\"}]",
            "ad_units":"{\"loading_full\":{\"unitId\":\"u1\",\"maxShow\":1,\"maxClick\":1}}","v_guide":"off"}""")
        System.setProperty("remote.config.file", f.absolutePath)
        val m = home()
        assertTrue(d.run(3000) { NodeDataRepository.nodes.isNotEmpty() })
        assertEquals("Home", NodeDataRepository.nodes[0].nodeName)
        assertEquals("u1", AdsManager.getAdsMap()[AdIds.loading_full]!!.unitId)
        // With v_guide off, no VPN suggestion dialog appears after a further half second.
        d.run(500)
        assertFalse(m.supportFragmentManager.fragments.any { it is SecureDialog })
        f.delete()
    }

    @Test fun deniedPermissionsOpenNothing() {
        // Disabled notifications and refused all-files access make the permission dialogs appear:
        // overlay first, then notifications.
        shadowOf(d.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val m = home()
        allFiles(AppOpsManager.MODE_ERRORED)
        // Clicks confirm on the newest permission dialog, then answers the outside request it sent
        // with the given result.
        fun confirm(answer: Int) {
            val dlg = m.supportFragmentManager.fragments.last { it is PermissionDialog }
            dlg.requireView().findViewById<View>(R.id.tv_permission_confirm).performClick()
            d.run(0)
            d.answer(answer)
            d.run(0)
        }
        confirm(Activity.RESULT_CANCELED)
        assertEquals(m.getString(R.string.overlay_permission), ShadowToast.getTextOfLatestToast())
        shadowOf(d.app).clearStartedServices()
        confirm(Activity.RESULT_CANCELED)
        assertEquals(m.getString(R.string.notify_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(CleanService::class.java.name, shadowOf(d.app).nextStartedService.component!!.className)
        // Without all-files access the battery entry asks for it; a refusal shows the file toast
        // and home stays on top.
        tap(m, "Battery Saver")
        d.run(0)
        confirm(Activity.RESULT_CANCELED)
        assertEquals(m.getString(R.string.file_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(d.top is MainActivity)
        tap(m, "Battery Saver")
        d.run(0)
        // Granted while the request is out, so even a cancelled answer lets the battery page open.
        allFiles(AppOpsManager.MODE_ALLOWED)
        confirm(Activity.RESULT_CANCELED)
        assertTrue(d.top is BatteryActivity)
    }
}
