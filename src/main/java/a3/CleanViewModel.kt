package a3

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cleaner.smart.secure.tool.data.entity.TrashData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import scan.ScanState
import scanner.FileScanner

/**
 * Junk cleaner: finds app cache, leftover APKs and temp files on external storage, then deletes
 * them.
 */
class CleanViewModel : ViewModel() {
    val trashList = arrayListOf(
        TrashData("App Cache"),
        TrashData("Obsolete APK"),
        TrashData("Temp Files")
    )
    val scanState = MutableLiveData(ScanState.IDLE)
    val cleanSize = MutableLiveData<Long>()
    val trashesData = MutableLiveData<ArrayList<TrashData>>()
    var isAdShown = false
    var cleanedSize = 0L

    private val root = Environment.getExternalStorageDirectory()
    private val junkFiles = arrayListOf<File>()

    // What each trashList item holds, in the same order.
    private val kinds: List<(File) -> Boolean> = listOf(
        { file: File ->
            generateSequence(file.parentFile) { it.parentFile }.takeWhile { it != root }
                .any { it.name.equals("cache", true) }
        },
        { file: File -> file.extension.equals("apk", true) },
        { file: File -> file.extension.lowercase() in setOf("tmp", "log") }
    )

    /** false scans, true cleans what the scan found. */
    fun setLoading(clean: Boolean) {
        if (clean) clean() else scan()
    }

    private fun scan() {
        viewModelScope.launch(Dispatchers.IO) {
            scanState.postValue(ScanState.Scanning)
            junkFiles.clear()
            var total = 0L
            trashList.forEachIndexed { i, item ->
                item.trashSize = 0
                item.trashState = ScanState.Scanning
                trashesData.postValue(trashList)
                // A file belongs to the first kind it matches, so none is counted twice.
                FileScanner(root).files().filter { file -> kinds.indexOfFirst { it(file) } == i }.forEach {
                    junkFiles.add(it)
                    item.trashSize += it.length()
                    total += it.length()
                    cleanSize.postValue(total)
                }
                item.trashState = ScanState.ScanFinished
                trashesData.postValue(trashList)
            }
            cleanSize.postValue(total)
            scanState.postValue(ScanState.ScanFinished)
        }
    }

    private fun clean() {
        isAdShown = false
        val startTime = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            scanState.postValue(ScanState.Cleaning)
            trashList.forEach { it.trashState = ScanState.Cleaning }
            trashesData.postValue(trashList)

            FileScanner(root).clear(junkFiles) { cleanedSize = it }

            // As BatteryViewModel.startClean: run for 12 s, or for at least 3 s once the ad result
            // has come in.
            while (true) {
                val current = System.currentTimeMillis()
                if (current - startTime >= 12000 || (isAdShown && current - startTime >= 3000)) {
                    break
                }
                delay(100)
            }
            trashList.forEach { it.trashState = ScanState.CleanFinished }
            trashesData.postValue(trashList)
            scanState.postValue(ScanState.CleanFinished)
        }
    }
}
