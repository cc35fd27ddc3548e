/*
 * Runs a battery-saver screen. On start it checks usage-stats access and loads battery data in the
 * view model, or first asks for access through a dialog and the system settings page. Observers
 * copy the model's list, estimate, level, saved minutes and state into the views. Tapping save
 * starts the model's clean and preloads ads. When the state reaches CleanFinished, it shows a
 * full-screen ad if one is allowed, then opens the result page with the saved minutes and
 * finishes. CleanApp.splashOpen is set false only right after the settings page is launched, and
 * true again on return, on resume and after the ad.
 */
package cleaner.smart.secure.tool.ui.page.battery

import app.adapter.BatteryAdapter
import app.ads.AdsManager
import app.ads.Analytics
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import battery.BatteryViewModel
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import adconfig.AdIds
import scan.ScanState
import dialog.PermissionDialog
import ui.ViewIds

class BatteryActivity : BaseActivity() {

    private val model: BatteryViewModel by viewModels()

    /**
     * Starts with an empty list and is filled only by the batteryList observer.
     */
    private val adapter: BatteryAdapter by lazy {
        BatteryAdapter(mutableListOf())
    }

    /**
     * Registered as a field so that it exists before the activity starts, which the Activity
     * Result API requires. The returned result is passed on, but only the permission itself is
     * checked again.
     */
    private val usagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onUsagePermissionResult(it) }

    private fun updateAvailableTime(level: Int) {
        findViewById<TextView>(ViewIds.availableTimeText).let { tv ->
            val format = getString(R.string.available_time)
            // The level fills the placeholder as text, so 80 becomes "80%".
            String.format(format, "$level%")
                .also { tv.text = it }
        }
        findViewById<ProgressBar>(ViewIds.batteryProgress).apply {
            // The bar stops at 90 here even when the level is higher; level 95 shows "95%" with
            // the bar at 90.
            progress = level.coerceAtMost(90)
        }
    }

    private fun updateRemainingTime(savedMinutes: Int) {
        // Minutes saved plus the current remaining minutes. For example, 30 + 95 = 125 shows 2
        // hours and 5 minutes. estimate must already hold a value when savedTime emits, or the
        // !! throws.
        val minutes = savedMinutes + model.estimate.value!!
        findViewById<TextView>(ViewIds.hoursText).apply {
            text = (minutes / 60).toString()
        }
        findViewById<TextView>(ViewIds.minutesText).apply {
            text = (minutes % 60).toString()
        }
        findViewById<ProgressBar>(ViewIds.batteryProgress).apply {
            // Each savedTime emission moves the bar up by a random 1 to 3, capped at 100.
            progress =
                (progress + (1..3).random()).coerceAtMost(100)
        }
    }

    private fun onSaverStateChanged(state: ScanState?) {
        // A null state or any state other than the two below puts the button back to its enabled,
        // unsaved label.
        when (state) {
            ScanState.Cleaning -> {
                findViewById<TextView>(ViewIds.saveButton).apply {
                    text = getString(R.string.saving)
                    isEnabled = false
                }
                findViewById<ProgressBar>(ViewIds.batteryProgress).apply {
                    // Switches the bar to the saved drawable while cleaning runs.
                    progressDrawable =
                        ContextCompat.getDrawable(this@BatteryActivity, R.drawable.battery_progress_saved)
                }
            }

            ScanState.CleanFinished -> {
                if (canShowAd()) {
                    AdsManager.showAd(
                        this,
                        AdIds.saver_full
                    ) {
                        CleanApp.splashOpen = true
                        showCleanResult()
                    }
                } else {
                    showCleanResult()
                }
            }

            else -> {
                findViewById<TextView>(ViewIds.saveButton).apply {
                    text = getString(R.string.save_battery)
                    isEnabled = true
                }
            }
        }
    }

    private fun onSaverFullChanged(value: Int?) {
        when (value) {
            // 12 is ignored. Any other value sets isEarlyStop and writes 12 back, so the next change
            // arrives as a new value.
            12 -> {}
            else -> {
                model.isEarlyStop = true
                AdsManager.liveStates[AdIds.saver_full]?.postValue(
                    12
                )
            }
        }
    }

    private fun showCleanResult() {
        // The block waits until the activity is resumed, so the result page is not started while
        // the ad or another screen covers this one. A null savedTime is sent as 0.
        lifecycleScope.launchWhenResumed {
            val savedTime = model.savedTime.value
            CleanResultActivity.start(
                this@BatteryActivity,
                "FUNCTION_BATTERY",
                (savedTime ?: 0).toLong()
            )
            finish()
        }
    }

    /**
     * The permission is read again from AppOpsManager, so granting it in settings is enough
     * whatever result code comes back. splashOpen is restored either way.
     */
    private fun onUsagePermissionResult(result: ActivityResult) {
        if (hasUsagePermission()) {
            model.loadBatteryData()
        } else {
            Toast.makeText(this, getString(R.string.usage_permission), Toast.LENGTH_SHORT).show()
        }
        CleanApp.splashOpen = true
    }

    private fun requestUsagePermission() {
        if (hasUsagePermission()) {
            model.loadBatteryData()
        } else {
            // The dialog's callback dismisses it and opens the usage-access page for this package.
            PermissionDialog(
                getString(R.string.usage_permission)
            ) { dialog ->
                dialog?.dismiss()
                try {
                    usagePermissionLauncher.launch(
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            data = Uri.parse("package:${applicationContext.packageName}")
                        }
                    )
                    CleanApp.splashOpen = false
                } catch (e: Exception) {
                    // If launching throws, for example because no activity handles the intent,
                    // splashOpen stays true.
                    CleanApp.splashOpen = true
                }
            }.show(supportFragmentManager, null)
        }
    }

    private fun hasUsagePermission(): Boolean {
        val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            packageName
        )
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT and every other mode count as denied.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun observeViewModel() {
        // Observers are tied to this activity's lifecycle, so they only deliver while it is
        // started.
        model.batteryList.observe(this) { list ->
            adapter.setBatteries(list)
        }
        // Splits the estimate into hours and minutes; 95 shows "1" and "35".
        model.estimate.observe(this) { minutes ->
            findViewById<TextView>(ViewIds.hoursText).apply {
                text = (minutes / 60).toString()
            }
            findViewById<TextView>(ViewIds.minutesText).apply {
                text = (minutes % 60).toString()
            }

        }
        model.level.observe(this) { level ->
            updateAvailableTime(level)
        }
        model.savedTime.observe(this) { savedMinutes ->
            updateRemainingTime(savedMinutes)
        }
        model.state.observe(this) { state ->
            onSaverStateChanged(state)
        }
        // If no LiveData is registered under this ad id, no observer is added.
        AdsManager.liveStates[AdIds.saver_full]
            ?.observe(this) { value ->
                onSaverFullChanged(value)
            }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_battery
    }

    override fun initView(savedInstanceState: Bundle?) {

        Analytics.logEvent("saver", "show")
        findViewById<RecyclerView>(ViewIds.batteryRecycler).apply {
            adapter = this@BatteryActivity.adapter
        }
        // Observers are attached before the permission check, so data from an immediate
        // loadBatteryData call reaches the views.
        observeViewModel()
        requestUsagePermission()
    }

    override fun onBackPressed() {
        Analytics.logEvent("saver", "clk_back")
        super.onBackPressed()
        // The ad is requested after the default back handling, and its callback does nothing.
        AdsManager.showAd(this, AdIds.page_out_full) {

        }
    }

    override fun onResume() {
        super.onResume()
        CleanApp.splashOpen = true
    }

    override fun onStart() {
        super.onStart()
        // The level is refreshed on every start, so it is current again after returning from
        // settings or an ad.
        model.refreshLevel()
    }

    fun savePowerClicked(view: View) {
        Analytics.logEvent("saver", "clk_save")
        model.startClean()
        // Both ads start loading as soon as cleaning begins, so they may be ready by
        // CleanFinished.
        AdsManager.loadAd(AdIds.saver_full)
        AdsManager.loadAd(AdIds.saver_native, true)
    }

}
