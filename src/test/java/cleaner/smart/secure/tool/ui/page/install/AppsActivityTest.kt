/*
 * Tests the app manager page under Robolectric: listing user apps newest first, selection,
 * reloading when a package is removed, uninstalling through the system delete screen, and the
 * result page. install adds a fake package whose sourceDir is a fresh 1000-byte temp file, so each
 * app is expected to show that size. removed drops a package and sends the removal broadcast the
 * system would send. Each test closes the driver and restores CleanApp.splashOpen.
 */
package cleaner.smart.secure.tool.ui.page.install

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import apps.AppListViewModel
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppsActivityTest {
    private val driver = AppDriver()
    private val pm = shadowOf(driver.app.packageManager)

    private fun install(pkg: String, time: Long, flags: Int = 0) = pm.installPackage(PackageInfo().apply {
        packageName = pkg
        firstInstallTime = time
        applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags; nonLocalizedLabel = pkg
            sourceDir = File.createTempFile(pkg, ".apk").apply { writeBytes(ByteArray(1000)) }.path }
    })

    private fun removed(pkg: String) {
        pm.removePackage(pkg)
        driver.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)))
    }

    @After
    fun tearDown() {
        driver.close()
        CleanApp.splashOpen = true
    }

    @Test
    fun listsUserAppsSelectsUninstallsAndShowsResult() {
        // Install times 1000, 3000 and 2000 should list as com.new, com.other, com.old, newest
        // first; the system-flagged com.sys is left out.
        install("com.old", 1000)
        install("com.new", 3000)
        install("com.other", 2000)
        install("com.sys", 5000, ApplicationInfo.FLAG_SYSTEM)
        CleanApp.splashOpen = false
        val page = driver.launch(Intent(driver.app, AppsActivity::class.java)) as AppsActivity
        val apps = ViewModelProvider(page)[AppListViewModel::class.java].apps
        val names = { apps.value?.map { it.pkgName } }
        // Waits until the list has loaded and the loading animation is gone.
        assertTrue(driver.run(5000) { apps.value != null && page.findViewById<View>(R.id.layout_anim).visibility == View.GONE })
        assertEquals(listOf("com.new", "com.other", "com.old"), names())

        val rv = page.findViewById<RecyclerView>(R.id.rv_apps)
        val button = page.findViewById<TextView>(R.id.btn_uninstall)
        assertFalse(button.isEnabled)
        // Waits for the three rows to be laid out before reading their texts.
        driver.run(100) { rv.childCount == 3 }
        assertEquals(listOf("com.new", Formatter.formatFileSize(page, 1000)), driver.texts(page).take(2))
        rv.getChildAt(0).performClick()
        rv.getChildAt(2).performClick()
        // After clicks on rows 0 and 2, only com.old at index 2 is expected selected, which
        // enables the button.
        assertEquals(listOf(false, false, true), apps.value!!.map { it.selected })
        assertTrue(button.isEnabled)

        // The removal broadcast should reload the list to two entries.
        removed("com.other")
        assertTrue(driver.run(3000) { names() == listOf("com.new", "com.old") })
        // 2500 ms later the page is still on top with its animation hidden.
        driver.run(2500)
        assertTrue(page === driver.top)
        assertEquals(View.GONE, page.findViewById<View>(R.id.layout_anim).visibility)
        // the selection moves within the reloaded list
        driver.run(100) { rv.childCount == 2 }
        rv.getChildAt(1).performClick()
        // com.old keeps its selection at its new index 1.
        assertEquals(listOf(false, true), apps.value!!.map { it.selected })

        // Uninstall should start ACTION_DELETE for package:com.old; answer(0) then returns result
        // code 0 from that screen.
        button.performClick()
        driver.run(500) { driver.external.isNotEmpty() }
        val delete = driver.external.last().second!!.intent
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.old", delete.dataString)
        driver.answer(0)

        // Once com.old's removal arrives, the page shows complete, opens the result with
        // FUNCTION_APP_MANAGE and finishes.
        removed("com.old")
        assertTrue(driver.run(3000) { names() == listOf("com.new") })
        assertEquals(page.getString(R.string.complete), page.findViewById<TextView>(R.id.tv_status).text)
        val result = driver.runUntilTop(CleanResultActivity::class.java)
        assertEquals("FUNCTION_APP_MANAGE", result.intent.getStringExtra("FUNCTION_TYPE"))
        assertTrue(page.isFinishing)
        // the closed page listens for package changes no more
        assertTrue(shadowOf(driver.app).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) })
    }
}
