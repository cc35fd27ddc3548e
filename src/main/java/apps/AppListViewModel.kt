/*
 * Builds the list of installed apps, leaving out system apps and this app itself, and posts it to
 * apps as AppsInfo records sorted newest install first. readPackageMap keeps the package list
 * cached under the view model's lock and registers a receiver on its first call. When that
 * receiver fires, it clears the cache, posts the intent to intentEvent and starts loadApps again.
 * onCleared unregisters whichever receiver is still held.
 */
package apps

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.format.Formatter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.data.entity.AppsInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File

import n6.registerPackageReceiver

class AppListViewModel : ViewModel() {
    val apps = MutableLiveData<List<AppsInfo>>()
    private var receiver: BroadcastReceiver? = null
    val intentEvent = MutableLiveData<Intent>()
    private var packageMap: Map<String, PackageInfo>? = null

    /**
     * The lock is on the view model, which the receiver callback also uses. This way, registering,
     * reading the cache and clearing it cannot interleave across IO threads.
     */
    private fun readPackageMap(packageManager: PackageManager): Map<String, PackageInfo> =
        synchronized(this) {
            if (receiver == null) {
                // Once the receiver fires, drop the cached packages and reload
                receiver = CleanApp.context.registerPackageReceiver { intent ->
                    synchronized(this@AppListViewModel) {
                        // Nulling receiver lets the next read register a new one.
                        receiver = null
                        packageMap = null
                    }
                    intentEvent.postValue(intent)
                    loadApps()
                }
            }
            // A cached map is returned as is. Otherwise the filtered list is keyed by package name
            // and stored, so later calls reuse it until the receiver clears it.
            packageMap ?: packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)
                .filter {
                    it.packageName != CleanApp.context.packageName &&
                            (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                }
                .associateBy { it.packageName }.also { packageMap = it }
        }

    fun loadApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val packageManager = CleanApp.context.packageManager
            // Icons, labels and sizes are loaded fresh on every call, outside the lock.
            val newApps = readPackageMap(packageManager)
                .map {
                    val info = it.value.applicationInfo
                    AppsInfo(
                        info.uid,
                        info.loadIcon(CleanApp.context.packageManager),
                        info.loadLabel(CleanApp.context.packageManager),
                        it.key,
                        it.value.firstInstallTime,
                        Formatter.formatFileSize(
                            CleanApp.context,
                            File(info.sourceDir).length()
                        )
                    )
                }
                .sortedByDescending {
                    it.installTime
                }
            apps.postValue(newApps)
        }
    }

    override fun onCleared() {
        synchronized(this) { receiver?.let { CleanApp.context.unregisterReceiver(it) } }
    }
}
