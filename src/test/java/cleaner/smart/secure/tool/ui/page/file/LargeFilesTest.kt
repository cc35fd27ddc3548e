/*
 * Tests the large-file page under Robolectric: how files are grouped and sized, how selection adds
 * up, and what cleaning deletes. file sets a file's length with RandomAccessFile, so
 * multi-megabyte sizes cost no written data. scanned waits up to 15 s for the layout_anim view to
 * be gone, then returns the list adapter. row fetches the item view at an adapter position and
 * click presses a view and checks the Clean total. Each test closes the driver and restores
 * CleanApp.splashOpen.
 */
package cleaner.smart.secure.tool.ui.page.file

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.adapter.LargeFileAdapter
import app.largefile.LargeFileViewModel
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.main.MainActivity
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class LargeFilesTest {
    private val driver = AppDriver()
    private val root = Environment.getExternalStorageDirectory()
    /**
     * One mebibyte, 1048576 bytes.
     */
    private val mb = 1024L * 1024

    @After
    fun tearDown() {
        driver.close()
        CleanApp.splashOpen = true
    }

    private fun file(path: String, size: Long) = File(root, path).apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) } }
    private fun size(bytes: Long) = Formatter.formatFileSize(driver.app, bytes)

    private fun scanned(page: Activity): LargeFileAdapter {
        assertTrue(driver.run(15000) { page.findViewById<View>(R.id.layout_anim).visibility == View.GONE })
        driver.run(100)
        return page.findViewById<RecyclerView>(R.id.recycler_view).adapter as LargeFileAdapter
    }

    private fun row(page: Activity, i: Int) = page.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(i)!!.itemView

    private fun click(v: View, page: Activity, clean: String) {
        v.performClick()
        driver.run(100)
        assertEquals("Clean $clean", page.findViewById<TextView>(R.id.tv_clean).text.toString())
    }

    @Test
    fun homeFileManageScansSelectsDeletesAndShowsResult() {
        ShadowEnvironment.addExternalDir("sd")
        shadowOf(driver.app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, driver.app.applicationInfo.uid, driver.app.packageName, AppOpsManager.MODE_ALLOWED)
        CleanApp.splashOpen = false
        val home = driver.launch(Intent(driver.app, MainActivity::class.java))
        // s.jpg is one byte under 10 MiB and t.mp4 is 1 MiB; neither appears in the groups below,
        // while a.jpg at exactly 10 MiB does.
        val kept = listOf(file("DCIM/a.jpg", 10 * mb), file("c.mp3", 12 * mb), file("s.jpg", 10 * mb - 1), file("t.mp4", mb))
        // These three land in Video and Other types; e has no extension and counts as other, so
        // that group holds 13 + 14 = 27 MiB.
        val deleted = listOf(file("Movies/b.mp4", 11 * mb), file("d.zip", 13 * mb), file("x/e", 14 * mb))
        (home.findViewById<View>(R.id.tag_file_new).parent as View).performClick()
        val page = driver.runUntilTop(LargeFilesActivity::class.java)
        val shown = scanned(page).files
        // a rescan fills new groups and leaves the shown ones as they are
        ViewModelProvider(page as LargeFilesActivity)[LargeFileViewModel::class.java].scanLargeFiles()
        // Waits until the adapter holds a new list object, compared by identity, before checking
        // that its contents match the first scan.
        assertTrue(driver.run(5000) { scanned(page).files !== shown })
        val groups = scanned(page).files
        assertEquals(shown.map { g -> g.files.map { it.nm }.sorted() }, groups.map { g -> g.files.map { it.nm }.sorted() })
        assertEquals(listOf("Image", "Video", "Audio", "Other types"), groups.map { it.nm })
        assertEquals(listOf(listOf("a.jpg"), listOf("b.mp4"), listOf("c.mp3"), listOf("d.zip", "e")), groups.map { g -> g.files.map { it.nm }.sorted() })
        assertEquals(listOf(10 * mb, 11 * mb, 12 * mb, 27 * mb), groups.map { it.size })

        // Row 3 is Other types; clicking its header expands the nested list used below.
        row(page, 3).findViewById<View>(R.id.header).performClick()
        driver.run(100)
        val sub = row(page, 3).findViewById<RecyclerView>(R.id.recyclerSub)
        // Selecting one file of the group totals just that file's size, and the group is not yet
        // fully selected.
        click(sub.findViewHolderForAdapterPosition(0)!!.itemView, page, size(groups[3].files[0].size))
        assertFalse(groups[3].sltAll)
        // the fully selected group counts once
        click(sub.findViewHolderForAdapterPosition(1)!!.itemView, page, size(27 * mb))
        // Selecting the whole Video group adds 11 MiB to the 27 already selected, giving 38.
        click(row(page, 1).findViewById(R.id.statusIcon), page, size(38 * mb))

        page.findViewById<View>(R.id.tv_clean).performClick()
        // the cleaning step shows its image
        assertNotNull(page.findViewById<ImageView>(R.id.view_clean).drawable)
        val result = driver.runUntilTop(CleanResultActivity::class.java)
        // Only the selected files are deleted; the unselected and the too-small files remain.
        assertTrue(deleted.none { it.exists() } && kept.all { it.exists() })
        assertEquals("FUNCTION_FILE_MANAGE", result.intent.getStringExtra("FUNCTION_TYPE"))
        assertEquals("Large files cleaned", result.findViewById<TextView>(R.id.tv_desc).text.toString())
    }

    // French writes a no-break space between number and unit
    @Config(qualifiers = "fr")
    @Test
    fun emptyStorageShowsCacheGroups() {
        // With no external dir the first three groups are empty and Other types holds two
        // placeholder entries without files, whose sizes add up to the group size.
        CleanApp.splashOpen = false
        val page = driver.launch(Intent(driver.app, LargeFilesActivity::class.java))
        val groups = scanned(page).files
        assertTrue(groups.take(3).all { it.files.isEmpty() })
        val other = groups[3]
        assertEquals(2, other.files.size)
        assertTrue(other.files.all { it.file == null && it.nm in listOf("Ad Files", "Cache Files", "Temporary Cache", "Expired System Files") })
        assertEquals(other.files.sumOf { it.size }, other.size)
        // an empty group can't be selected
        click(row(page, 0).findViewById(R.id.statusIcon), page, size(0))
        assertFalse(page.findViewById<View>(R.id.tv_clean).isEnabled)
        click(row(page, 3).findViewById(R.id.statusIcon), page, size(other.size))
        // tv_unit should hold the part of the formatted size after its no-break or narrow no-break
        // space.
        assertEquals(size(other.size).split('\u00A0', '\u202F')[1], page.findViewById<TextView>(R.id.tv_unit).text.toString())
        page.findViewById<View>(R.id.tv_clean).performClick()
        driver.runUntilTop(CleanResultActivity::class.java)
    }
}
