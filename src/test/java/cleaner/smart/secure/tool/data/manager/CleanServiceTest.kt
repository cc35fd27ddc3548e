/*
 * Drives the app under Robolectric through AppDriver to check what CleanService shows: the score
 * notification and its buttons, the reminder cards and the uninstall prompt. Each test gets a
 * fresh driver in start, and end closes it and sets CleanApp.splashOpen back to true so no test
 * inherits the flag. Activity launches are read back one at a time through started, which folds
 * each launch into a short string so one equality checks both page and target. Tests pump the main
 * looper with d.run(0) after each change so posted updates land before views are read.
 */
package cleaner.smart.secure.tool.data.manager

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ads.DateUtils
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.entity.ScoreData
import cleaner.smart.secure.tool.ui.page.action.RemoveActionActivity
import cleaner.smart.secure.tool.ui.page.action.RequestActionActivity
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storage.Prefs
import ui.ViewIds

@RunWith(RobolectricTestRunner::class)
class CleanServiceTest {
    private lateinit var d: AppDriver

    @Before fun start() { d = AppDriver() }

    @After fun end() {
        d.close()
        CleanApp.splashOpen = true
    }

    /**
     * Returns null when no launch is pending; nextStartedActivity consumes the intent, so each
     * call reads the next launch. The result is the short class name followed by FUNCTION_TYPE or
     * else PushMsg, e.g. a SplashActivity launch whose extra is CleanActivity gives
     * SplashActivityCleanActivity.
     */
    private fun started() = shadowOf(d.app).nextStartedActivity?.let {
        it.component!!.className.substringAfterLast('.') + (it.getStringExtra("FUNCTION_TYPE") ?: it.getStringExtra("PushMsg") ?: "")
    }

    /**
     * Creates a CleanService outside the driver for tests that need a live, created instance.
     */
    private fun service() = Robolectric.buildService(CleanService::class.java).create().get()

    @Test fun scoreNotificationAndReminders() {
        // App start has already queued CleanService, and it is read first, before any other
        // started service is consumed.
        assertEquals(CleanService::class.java.name, shadowOf(d.app).nextStartedService.component!!.className)
        // Seeds a score of 80 dated today; resetIfNewDay follows each score write here, as it does
        // again for 49 below.
        Prefs.putString("score_data", Gson().toJson(ScoreData(80, DateUtils.today())))
        DateUtils.resetIfNewDay()
        d.run(0)
        val s = service()
        val nm = shadowOf(d.app.getSystemService(NotificationManager::class.java))
        // Each triple is the expected score, text colour and icon. The order matters: 59 is
        // reached only by adding saveUseTime(4) on top of the 49 stored in the step before.
        for ((v, color, icon) in listOf(Triple(80, R.color.score_green, R.mipmap.score_1),
                Triple(49, R.color.score_red, R.mipmap.score_3), Triple(59, R.color.score_orange, R.mipmap.score_2))) {
            if (v == 49) {
                Prefs.putString("score_data", Gson().toJson(ScoreData(49, DateUtils.today())))
                DateUtils.resetIfNewDay()
            }
            if (v == 59) DateUtils.saveUseTime(4)
            d.run(0)
            // Notification 99 is inflated from its RemoteViews so its text, colour and icon can be
            // read as real views.
            val root = nm.getNotification(99).contentView.apply(d.app, null)
            val text = root.findViewById<TextView>(R.id.action_score)
            assertEquals("$v", text.text)
            assertEquals(d.app.getColor(color), text.currentTextColor)
            assertEquals(icon, shadowOf(root.findViewById<ImageView>(R.id.img_score).drawable).createdFromResId)
            // Both buttons are expected to open SplashActivity carrying the target page, not the
            // page itself.
            for ((id, page) in listOf(R.id.action_clean to "CleanActivity", R.id.action_saver to "BatteryActivity")) {
                root.findViewById<View>(id).performClick()
                assertEquals("SplashActivity$page", started())
            }
        }
        // The builder is private, so it is reached by reflection; id 101 should give TO_CLEAN and
        // 102 TO_BATTERY on a full-screen intent for RequestActionActivity.
        val build = CleanService::class.java.getDeclaredMethod("buildReminderNotification", Int::class.java)
        build.isAccessible = true
        for ((id, type) in listOf(101 to "TO_CLEAN", 102 to "TO_BATTERY")) {
            val i = shadowOf((build.invoke(s, id) as Notification).fullScreenIntent).savedIntent
            assertEquals(RequestActionActivity::class.java.name, i.component!!.className)
            assertEquals(type, i.getStringExtra("ACTION_TYPE"))
        }
    }

    @Test fun reminderCards() {
        fun open(type: String) = d.launch(Intent(d.app, RequestActionActivity::class.java).putExtra("ACTION_TYPE", type))
        val cards = listOf("TO_CLEAN", "TO_BATTERY", "TO_BOOSTER", "TO_COOLER", "TO_VPN").map {
            // Each card opens while the app is in the background: it stays on top, with no splash over it.
            d.close()
            val a = open(it)
            assertTrue(a is RequestActionActivity)
            val title = a.findViewById<TextView>(ViewIds.noticeTitle).text
            a.findViewById<View>(ViewIds.noticeAction).performClick()
            assertTrue(a.isFinishing)
            "$title ${started()}"
        }
        // Booster and cooler share FunctionActivity and differ only in FUNCTION_TYPE, while the
        // others open their own page.
        assertEquals(listOf("Phone Cleaner CleanActivity", "Battery Saver BatteryActivity",
            "Phone Booster FunctionActivityFUNCTION_BOOSTER", "CPU Cooler FunctionActivityFUNCTION_COOLER", "VPN SecureActivity"), cards)
        // An unknown type shows an empty title, and its action button starts nothing and leaves
        // the card open; only the close button finishes it.
        val a = open("TO_X")
        a.findViewById<View>(ViewIds.noticeAction).performClick()
        assertEquals("", a.findViewById<TextView>(ViewIds.noticeTitle).text.toString())
        assertNull(started())
        assertFalse(a.isFinishing)
        a.findViewById<View>(ViewIds.noticeClose).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun uninstallPrompt() {
        service()
        val uri = Uri.parse("package:some.app")
        // An install broadcast alone shows no dialog.
        d.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, uri))
        d.run(0)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        // Two removals of the same package are expected to show exactly one dialog.
        repeat(2) {
            d.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, uri))
            d.run(0)
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_uninstall_action).performClick()
        // Choosing the uninstall action dismisses the dialog and brings up RemoveActionActivity,
        // whose clean button goes through the splash to CleanActivity and finishes the page.
        val r = d.runUntilTop(RemoveActionActivity::class.java)
        assertFalse(dialog.isShowing)
        r.findViewById<View>(ViewIds.removeClean).performClick()
        assertEquals("SplashActivityCleanActivity", started())
        assertTrue(r.isFinishing)
    }
}
