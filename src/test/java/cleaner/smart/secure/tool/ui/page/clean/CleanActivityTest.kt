/*
 * Tests junk scanning and cleaning under Robolectric on a fake external storage. file writes a
 * zero-filled file of the given byte size, creating its folders, and size formats bytes with the
 * same Android formatter the screens use, so texts compare exactly. scanned fetches the page's
 * CleanViewModel, waits up to 10 s for ScanFinished, then runs 100 ms more so views catch up. The
 * driver is closed and CleanApp.splashOpen restored after each test.
 */
package cleaner.smart.secure.tool.ui.page.clean

import a3.CleanViewModel
import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ads.DateUtils
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.main.MainActivity
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import scan.ScanState

@RunWith(RobolectricTestRunner::class)
class CleanActivityTest {
    private val driver = AppDriver()
    private val root = Environment.getExternalStorageDirectory()

    @After
    fun tearDown() {
        driver.close()
        CleanApp.splashOpen = true
    }

    private fun file(path: String, size: Int) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
    private fun size(bytes: Long) = Formatter.formatFileSize(driver.app, bytes)

    private fun scanned(page: CleanActivity): CleanViewModel {
        val vm = ViewModelProvider(page)[CleanViewModel::class.java]
        assertTrue(driver.run(10000) { vm.scanState.value == ScanState.ScanFinished })
        driver.run(100)
        return vm
    }

    @Test
    fun homeCleanerScansCleansAndShowsFreedSize() {
        ShadowEnvironment.addExternalDir("sd")
        // Grants the all-files access op so the scan can read the storage.
        shadowOf(driver.app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, driver.app.applicationInfo.uid, driver.app.packageName, AppOpsManager.MODE_ALLOWED)
        CleanApp.splashOpen = false
        val home = driver.launch(Intent(driver.app, MainActivity::class.java))
        // Junk is 3000 bytes of app cache, a 2000-byte APK, and 500 + 700 = 1200 bytes of temp
        // files, 6200 in all; keep.txt must survive.
        val junk = listOf(file("Android/data/a/cache/c.log", 3000), file("Download/old.apk", 2000), file("t.tmp", 500), file("x/a.log", 700))
        val keep = file("keep.txt", 100)
        driver.run(100)
        // The score is read before cleaning, and a full clean should raise it by exactly 10.
        val score = DateUtils.scoreLiveData().value!!
        (home.findViewById<View>(R.id.boost_bubble).parent as View).performClick()
        val page = driver.runUntilTop(CleanActivity::class.java) as CleanActivity
        val vm = scanned(page)
        // a .log in a cache folder counts once, as App Cache
        assertEquals(listOf(3000L, 2000L, 1200L), vm.trashList.map { it.trashSize })
        assertTrue(vm.trashList.all { it.trashState == ScanState.ScanFinished })
        assertTrue(driver.texts(page).containsAll(listOf("App Cache", size(3000), "Obsolete APK", size(2000), "Temp Files", size(1200), "Clean ${size(6200)}")))

        // Cleaning deletes every junk file and only those, then opens the result with
        // FUNCTION_CLEAN and the freed size.
        page.findViewById<View>(R.id.mCleanUp).performClick()
        val result = driver.runUntilTop(CleanResultActivity::class.java)
        assertTrue(junk.none { it.exists() } && keep.exists())
        assertEquals("FUNCTION_CLEAN", result.intent.getStringExtra("FUNCTION_TYPE"))
        assertEquals("${size(6200)} cleaned", result.findViewById<TextView>(R.id.tv_desc).text.toString())
        assertTrue(driver.run(1000) { DateUtils.scoreLiveData().value == score + 10 })
    }

    @Test
    fun emptyStorageScansToZeroAndStopLeaves() {
        // No external dir is added here, so every category should scan to zero and the button read
        // Clean with a formatted zero.
        CleanApp.splashOpen = false
        val page = driver.launch(Intent(driver.app, CleanActivity::class.java)) as CleanActivity
        val vm = scanned(page)
        assertTrue(vm.trashList.all { it.trashSize == 0L && it.trashState == ScanState.ScanFinished })
        assertEquals("Clean ${size(0)}", page.findViewById<TextView>(R.id.mCleanUp).text.toString())
        // a scan outlasts the page's start only on a full storage, so its state is set here
        vm.scanState.value = ScanState.Scanning
        // While scanning the same button reads Stop, and pressing it finishes the page with no
        // screen left.
        val stop = page.findViewById<TextView>(R.id.mCleanUp)
        assertEquals("Stop", stop.text.toString())
        stop.performClick()
        driver.run(100)
        assertTrue(page.isFinishing && driver.screens.isEmpty())
    }
}
