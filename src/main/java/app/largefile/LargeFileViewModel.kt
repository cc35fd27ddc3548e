/*
 * Scans external storage into four fixed categories and publishes them through largeFilesLiveData
 * once the last category reports completion. Each category's position in the list is passed to
 * FileScanner.scan as its index. Deletion collects the selected files, clears them with
 * FileScanner, then starts a new scan. When the scan total is zero, the last category gets two
 * entries with random sizes instead.
 */
package app.largefile

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.entity.FileCache
import cleaner.smart.secure.tool.data.entity.LargeFileData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import scanner.FileScanner

class LargeFileViewModel : ViewModel() {

    /**
     * Written with postValue, because scans and deletions run on Dispatchers.IO.
     */
    val largeFilesLiveData = MutableLiveData<ArrayList<LargeFileData>>()

    /**
     * Order matters: the index of each entry is the category index handed to FileScanner.scan.
     */
    private var categories = arrayListOf(
        LargeFileData(
            R.mipmap.ic_image, "Image"
        ),
        LargeFileData(
            R.mipmap.ic_video, "Video"
        ),
        LargeFileData(
            R.mipmap.ic_audio, "Audio"
        ),
        LargeFileData(
            R.mipmap.ic_other, "Other types"
        )
    )

    // Fills the last category with two randomly picked cache groups when the scan found nothing.
    private fun addCacheGroups() {
        val cacheGroupNames = arrayListOf(
            "Ad Files", "Cache Files", "Temporary Cache", "Expired System Files"
        )
        val cacheGroupName = cacheGroupNames.random()
        // Removing the first pick means the second name always differs from it.
        cacheGroupNames.remove(cacheGroupName)
        val cacheGroupName2 = cacheGroupNames.random()
        val cacheData = categories.last()
        // With a null file, deleteSelectedFiles never adds these entries to its deletion list.
        val groupCache = FileCache(null, cacheGroupName, randomCacheSize())
        val groupCache2 = FileCache(null, cacheGroupName2, randomCacheSize())
        cacheData.files.addAll(
            arrayListOf(groupCache, groupCache2)
        )
        cacheData.size += groupCache.size
        cacheData.size += groupCache2.size
        largeFilesLiveData.postValue(categories)
    }

    /**
     * Sizes fall between 0x1200000 and 0x5000000 bytes, that is 18 MiB to 80 MiB.
     */
    private fun randomCacheSize() = (0x1200000L..0x5000000L).random()

    fun deleteSelectedFiles(
        largeFiles: List<LargeFileData>,
        complete: (Long) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val delFiles = arrayListOf<File>()
            // Only entries that are marked slt and that hold a real File are deleted.
            largeFiles.forEach {
                it.files.forEach { file ->
                    if (file.slt && file.file != null) {
                        delFiles.add(file.file)
                    }
                }
            }
            if (delFiles.isEmpty()) {
                // When nothing is selected, the callback gets 0 and no rescan runs.
                complete(0)
            } else {
                val fileScanner = FileScanner(Environment.getExternalStorageDirectory())
                fileScanner.clear(delFiles, onCleared = {
                    scanLargeFiles()
                    complete(it)
                })
            }
        }
    }

    fun scanLargeFiles() {
        var totalFileSize = 0L
        // Each scan fills new groups; the list posted before stays with the adapter as it was.
        categories = categories.mapTo(arrayListOf()) { LargeFileData(it.img, it.nm) }
        viewModelScope.launch(Dispatchers.IO) {
            val fileScanner = FileScanner(Environment.getExternalStorageDirectory())
            categories.forEachIndexed { i, cate ->
                cate.files.clear()
                // Each item overwrites cate.size with the size from the callback, so the value
                // from the last callback is the one kept.
                fileScanner.scan(i, onItem = { size, file ->
                    cate.size = size
                    cate.files.add(
                        FileCache(
                            file, file.name, file.length()
                        )
                    )
                }, onCategoryCompleted = {
                    totalFileSize += it
                    if (i == categories.size - 1) {
                        // totalFileSize holds the sum of every category's completed size, and it
                        // is checked only when the last index completes.
                        if (totalFileSize == 0L) {
                            addCacheGroups()
                        } else {
                            largeFilesLiveData.postValue(categories)
                        }
                    }
                })
            }
        }
    }

}
