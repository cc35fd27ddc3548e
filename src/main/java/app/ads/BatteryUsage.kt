/*
 * Builds a short, randomly ordered list of user-installed apps found in recent usage stats, each
 * paired with a random battery figure. getUsageStats supplies the raw entries, and getBatteryData
 * filters, labels, shuffles and truncates them.
 */
package app.ads

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.data.entity.BatteryData

object BatteryUsage {

    private fun getUsageStats(): List<UsageStats> {
        val usageStatsManager =
            CleanApp.context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val currentTime = System.currentTimeMillis()
        // The window is 10,000 × 1,000 ms = 10,000,000 ms, about 2.8 hours back from now, queried
        // at daily granularity.
        return usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, currentTime - 10000 * 1000, currentTime
        )
    }

    /**
     * Excludes this app, apps whose sourceDir is outside /data/app/, and system or updated-system
     * apps; a package that cannot be resolved is skipped. A package with several stats entries is
     * added once per entry.
     */
    fun getBatteryData(): List<BatteryData> {
        val packageManager: PackageManager = CleanApp.context.packageManager
        val sortedAppInfoList: MutableList<BatteryData> = mutableListOf()

        for (usageStats in getUsageStats()) {
            try {
                val applicationInfo = packageManager.getApplicationInfo(usageStats.packageName, 0)

                if (usageStats.packageName == CleanApp.context.packageName) {
                    continue
                }

                if (!applicationInfo.sourceDir.startsWith("/data/app/")) {
                    continue
                }

                if (applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    continue
                }

                val appName = packageManager.getApplicationLabel(applicationInfo).toString()
                val packageName = applicationInfo.packageName
                // A random value from 1 to 7, not read from any battery statistic.
                val batteryLevel = (1..7).random()
                val lastTimeUsed = usageStats.lastTimeUsed

                val battery = BatteryData(appName, packageName, batteryLevel, lastTimeUsed)

                sortedAppInfoList.add(battery)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        val reorderedList = sortedAppInfoList.shuffled()
        // Takes 5 to 8 entries, or all of them if there are fewer. With 3 eligible apps the size
        // is 3; with 20 apps and a draw of 6, the result is the first 6 of the shuffled list.
        val size = (5..8).random().coerceAtMost(sortedAppInfoList.size)

        return reorderedList.subList(0, size)
    }
}
