package scanner

import java.io.File

class FileScanner(private val root: File) {

    /** Every file under root, unreadable folders skipped. */
    fun files(): Sequence<File> = root.walkTopDown().filter { it.isFile }

    /**
     * Finds the files of at least 10 MB in one category (0 image, 1 video, 2 audio, 3 any other).
     * onItem gets the category's running total with each file.
     */
    fun scan(category: Int, onItem: (Long, File) -> Unit, onCategoryCompleted: (Long) -> Unit) {
        var total = 0L
        files().filter { it.length() >= LARGE_SIZE && categoryOf(it) == category }.forEach {
            total += it.length()
            onItem(total, it)
        }
        onCategoryCompleted(total)
    }

    fun clear(files: List<File>, onCleared: (Long) -> Unit) {
        var freed = 0L
        files.forEach {
            val size = it.length()
            if (it.delete()) freed += size
        }
        onCleared(freed)
    }

    private fun categoryOf(file: File): Int = when (file.extension.lowercase()) {
        in IMAGE -> 0
        in VIDEO -> 1
        in AUDIO -> 2
        else -> 3
    }

    companion object {
        private const val LARGE_SIZE = 10L * 1024 * 1024
        private val IMAGE = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic")
        private val VIDEO = setOf("mp4", "mkv", "avi", "mov", "3gp", "webm", "flv", "wmv")
        private val AUDIO = setOf("mp3", "wav", "aac", "flac", "ogg", "m4a", "amr", "wma")
    }
}
