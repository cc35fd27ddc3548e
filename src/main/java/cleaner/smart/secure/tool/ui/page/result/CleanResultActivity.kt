/*
 * Shows the result screen after one of the app's tools finishes, then offers shortcuts to the
 * other tools. A caller stores a numeric result in the shared companion value and starts the
 * screen with a function-type extra. handleIntent reads that extra to set the title, description,
 * analytics event name and native ad unit, and hides the shortcut for the tool just used. The
 * chosen ad unit then drives an observer on AdsManager's live state and a reload in onResume.
 * Clean, saver and file shortcuts first pass a storage-permission step that records the target in
 * pendingAction and ends in launchNextPage; the other shortcuts open directly, behind an optional
 * interstitial, and close this screen.
 */
package cleaner.smart.secure.tool.ui.page.result

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.battery.BatteryActivity
import cleaner.smart.secure.tool.ui.page.clean.CleanActivity
import cleaner.smart.secure.tool.ui.page.file.LargeFilesActivity
import cleaner.smart.secure.tool.ui.page.function.FunctionActivity
import cleaner.smart.secure.tool.ui.page.install.AppsActivity
import cleaner.smart.secure.tool.ui.page.secure.SecureActivity
import kotlinx.coroutines.delay
import adconfig.AdIds
import app.ads.AdsManager
import app.ads.Analytics
import app.ads.DateUtils
import base.BaseActivity
import dialog.PermissionDialog

class CleanResultActivity : BaseActivity() {

    companion object {
        /**
         * Held in the companion, not in the intent, so it is shared by every instance and keeps
         * the last value set until it is overwritten. Only the clean and battery branches of
         * handleIntent read it.
         */
        private var resultValue: Long = 0
        /**
         * The value is stored before the activity starts, so handleIntent sees it even when an
         * existing instance gets the intent through onNewIntent.
         */
        fun start(context: Context, function: String, value: Long) {
            setResultValue(value)
            val intent = Intent(context, CleanResultActivity::class.java)
            intent.putExtra("FUNCTION_TYPE", function)
            context.startActivity(intent)
        }

        fun setResultValue(value: Long) {
            resultValue = value
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_clean_result
    }

    override fun initView(savedInstanceState: Bundle?) {
        handleIntent(intent)
    }

    override fun onBackPressed() {
        // The event is logged only after handleIntent has matched a function type. Before that,
        // eventName is null and nothing is sent.
        eventName?.let { Analytics.logEvent(it, "clk_back") }
        super.onBackPressed()
        // Runs after super.onBackPressed has begun closing the screen, so the exit interstitial is
        // requested on the way out.
        AdsManager.showAd(this, AdIds.page_out_full) {}
    }

    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored, so the screen keeps the texts and ad unit it already shows.
        if (intent != null) {
            handleIntent(intent)
        }
    }

    private fun handleIntent(intent: Intent) {
        // A missing or unknown FUNCTION_TYPE matches no branch. eventName and adType then keep
        // their earlier values, which are null on a first launch, so no show_final event is logged
        // and no ad state is watched.
        when (intent.getStringExtra("FUNCTION_TYPE")) {
            "FUNCTION_CLEAN" -> {
                eventName = "clean_final"
                adType = AdIds.cleaner_native
                DateUtils.saveUseTime(1)
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.phone_cleaner)
                // resultValue is treated as a byte count here and turned into a size string by
                // Formatter, so the clean caller must pass bytes.
                findViewById<TextView>(R.id.tv_desc).text = String.format(getString(R.string.clean_complete), Formatter.formatFileSize(this, resultValue))
                // Each branch hides the shortcut row for the tool that just ran, so the user is
                // offered only the other tools.
                findViewById<ConstraintLayout>(R.id.layout_phone).visibility = View.GONE
            }
            "FUNCTION_VPN_S" -> {
                eventName = "v_con_final"
                adType = AdIds.vpn_result_native
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.vpn)
                findViewById<TextView>(R.id.tv_desc).text = getString(R.string.connected)
                findViewById<ConstraintLayout>(R.id.layout_vpn).visibility = View.GONE
            }
            "FUNCTION_VPN_N" -> {
                eventName = "v_discon_final"
                // Only the disconnected case swaps the VPN icon. The connected case keeps the
                // layout's default image.
                findViewById<ImageView>(R.id.icon_vpn).setImageResource(R.mipmap.ic_result_dis)
                adType = AdIds.vpn_result_native
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.vpn)
                findViewById<TextView>(R.id.tv_desc).text = getString(R.string.disconnected)
                findViewById<ConstraintLayout>(R.id.layout_vpn).visibility = View.GONE
            }
            "FUNCTION_BATTERY" -> {
                eventName = "saver_final"
                adType = AdIds.saver_native
                DateUtils.saveUseTime(2)
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.power_saving)
                // The raw Long goes into the save_time string unchanged. For example, start(ctx,
                // "FUNCTION_BATTERY", 30) puts 30 wherever that string places its argument.
                findViewById<TextView>(R.id.tv_desc).text = String.format(getString(R.string.save_time), resultValue)
                findViewById<ConstraintLayout>(R.id.layout_saver).visibility = View.GONE
            }
            "FUNCTION_BOOSTER" -> {
                eventName = "booster_final"
                adType = AdIds.booster_native
                DateUtils.saveUseTime(4)
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.phone_booster)
                findViewById<TextView>(R.id.tv_desc).text = getString(R.string.booster_result)
                findViewById<ConstraintLayout>(R.id.layout_booster).visibility = View.GONE

            }
            "FUNCTION_COOLER" -> {
                eventName = "cooler_final"
                adType = AdIds.cooler_native
                DateUtils.saveUseTime(5)
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.cpu_cooler)
                findViewById<TextView>(R.id.tv_desc).text = getString(R.string.cool_result)
                findViewById<ConstraintLayout>(R.id.layout_cooler).visibility = View.GONE
            }
            "FUNCTION_APP_MANAGE" -> {
                eventName = "app_manage_final"
                adType = AdIds.app_result_native
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.app_manage)
                findViewById<TextView>(R.id.tv_desc).text = getString(R.string.app_result)
                findViewById<ConstraintLayout>(R.id.layout_manage).visibility = View.GONE

            }
            "FUNCTION_FILE_MANAGE" -> {
                eventName = "file_manage_final"
                adType = AdIds.file_result_native
                findViewById<TextView>(R.id.tv_title).text = getString(R.string.file_manage)
                findViewById<TextView>(R.id.tv_desc).text = getString(R.string.file_result)
                findViewById<ConstraintLayout>(R.id.layout_file).visibility = View.GONE
            }
        }
        // show_final is logged once for each handled intent, after the branch has set eventName.
        eventName?.let { Analytics.logEvent(it, "show_final") }
        observeAdState()

    }

    private var eventName: String? = null
    private var adType: AdIds? = null
    private fun observeAdState() {
        // liveStates is looked up by the ad unit picked in handleIntent. If there is no entry for
        // that key, or adType is null, no observer is added. The observer is bound to this
        // activity's lifecycle.
        AdsManager.liveStates[adType]?.observe(this) {
            when (it) {
                // ad loaded
                10 -> {
                    // A loaded ad is left unused unless canShowAd allows it.
                    if (!canShowAd()) return@observe
                    val adContainer = findViewById<FrameLayout>(R.id.frame_layout)
                    adType?.let { unit -> AdsManager.showNativeAd(adContainer, R.layout.layout_ad_result, unit) }
                }
                // ad closed
                12 -> {
                    // 移除广告
                    findViewById<FrameLayout>(R.id.frame_layout).removeAllViews()
                    // After the native ad is cleared, the same unit is loaded again so a fresh ad
                    // can reach state 10 and fill the container.
                    adType?.let { unit ->
                        AdsManager.loadAd(unit, true)
                    }
                }
                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Requests the native ad unit each time the screen comes back to the front. It does
        // nothing until handleIntent has chosen a unit.
        adType?.let { AdsManager.loadAd(it, true, true) }
    }

    fun openVpn(view: View) {
        eventName?.let { Analytics.logEvent(it, "clk_vpn") }
        startWithAd(Intent(this, SecureActivity::class.java))
        // The next page is started, or queued behind the interstitial, before this screen
        // finishes, so the result screen does not stay in the back stack.
        finish()
    }

    fun openBattery(view: View) {
        eventName?.let { Analytics.logEvent(it, "clk_saver") }
        // The codes 1, 2 and 3 tell launchNextPage which page to open once storage access is
        // confirmed. Here 2 means BatteryActivity.
        pendingAction = 2
        requestStoragePermission()
    }

    fun openBooster(view: View) {
        eventName?.let { Analytics.logEvent(it, "clk_booster") }
        val intent = Intent(this, FunctionActivity::class.java)
        intent.putExtra("FUNCTION_TYPE", "FUNCTION_BOOSTER")
        startWithAd(intent)
        finish()
    }

    fun openCooler(view: View) {
        eventName?.let { Analytics.logEvent(it, "clk_cooler") }
        val intent = Intent(this, FunctionActivity::class.java)
        intent.putExtra("FUNCTION_TYPE", "FUNCTION_COOLER")
        startWithAd(intent)
        finish()
    }

    fun openFileManage(view: View) {
        eventName?.let { Analytics.logEvent(it, "clk_file") }
        pendingAction = 3
        requestStoragePermission()
    }

    fun openAppManage(view: View) {
        eventName?.let { Analytics.logEvent(it, "clk_app") }
        startWithAd(Intent(this, AppsActivity::class.java))
        finish()
    }

    fun openClean(view: View) {
        eventName?.let { Analytics.logEvent(it, "clk_clean") }
        pendingAction = 1
        requestStoragePermission()
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity reaches
     * STARTED. The Activity Result API requires this.
     */
    private val storagePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult<Array<String>, Map<String, Boolean>>(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { map: Map<String, Boolean> ->
            onStoragePermissionResult(
                map
            )
        }

    /**
     * 0 means no page is queued. launchNextPage then opens nothing and only finishes the screen.
     */
    private var pendingAction = 0

    private fun requestStoragePermission() {
        // Disabled while the user is sent through the permission flow
        CleanApp.splashOpen = false
        // Android 11 and later need all-files access, granted from a system settings page. Older
        // versions use the runtime read and write storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // The explanation dialog appears first. The settings page opens only when the user
                // confirms in that dialog.
                PermissionDialog(getString(R.string.file_permission)) { dialog: Dialog? ->
                    dialog?.dismiss()
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data =
                            Uri.parse("package:" + applicationContext.packageName)
                        manageStorageLauncher.launch(intent)
                    } catch (ex: Exception) {
                        this.lifecycleScope.launchWhenCreated {
                            delay(1000)
                            CleanApp.splashOpen = true
                        }
                    }
                }.show(supportFragmentManager, null)
            } else {
                // Access was already granted, so the queued page opens with no dialog.
                launchNextPage()
            }
        } else {
            val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            storagePermissionLauncher.launch(permissions)
        }
    }

    private val manageStorageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onManageStorageResult(result) }

    private fun onManageStorageResult(result: ActivityResult) {
        // The SDK check is repeated because isExternalStorageManager exists only on Android 11 and
        // later. The result code is ignored, and only the actual permission state decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            launchNextPage()
        } else {
            Toast.makeText(
                this,
                getString(R.string.file_permission),
                Toast.LENGTH_SHORT
            ).show()
        }
        // The reset comes after launchNextPage, which reads pendingAction to choose the page.
        // Resetting it earlier would leave only the finish step.
        pendingAction = 0
        this.lifecycleScope.launchWhenCreated {
            delay(1000)
            CleanApp.splashOpen = true
        }
    }


    private fun startWithAd(intent: Intent) {
        // When an interstitial can be shown, the new page starts in the ad's callback. Callers
        // still call finish right after this method returns.
        if (canShowAd()){
            AdsManager.showAd(this, AdIds.page_in_full){
                startActivity(intent)
            }
        }else startActivity(intent)
    }

    private fun launchNextPage() {
        // Restores the flag that requestStoragePermission cleared, after a one-second delay.
        this.lifecycleScope.launchWhenCreated {
            delay(1000)
            CleanApp.splashOpen = true
        }
        when (pendingAction) {
            1 -> {
                startWithAd(Intent(this, CleanActivity::class.java))
            }
            2 -> {
                startWithAd(Intent(this, BatteryActivity::class.java))
            }
            3 -> {
                startWithAd(Intent(this, LargeFilesActivity::class.java))
            }
        }
        // finish runs for every pendingAction value, including 0, where no page is started.
        finish()
    }

    private fun onStoragePermissionResult(map: Map<String, Boolean>) {
        var allGranted = true
        // A single denied entry blocks the next page. An empty map leaves allGranted true, so
        // launchNextPage runs.
        for (entry in map.entries) {
            if (!entry.value) {
                allGranted = false
            }
        }
        if (allGranted) {
            launchNextPage()
        } else {
            Toast.makeText(
                this,
                getString(R.string.storage_permission),
                Toast.LENGTH_SHORT
            ).show()
        }
        pendingAction = 0
        this.lifecycleScope.launchWhenCreated {
            delay(1000)
            CleanApp.splashOpen = true
        }
    }
}
