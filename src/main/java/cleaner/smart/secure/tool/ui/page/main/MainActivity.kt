/*
 * Runs the home screen: a daily score, feature entry points, a native ad slot and reminder dialogs
 * that lead to SecureActivity. Feature taps go through startPageWithAd, which shows a full-screen
 * ad first when canShowAd allows. The clean, battery and large-file entries first set pendingPage
 * and go through requestFileAccess, whose result callbacks open the page and then reset
 * pendingPage. Remote config and the install referrer fill popupMode, guideMode and fromFacebook,
 * which showReminder reads on each resume along with launchCount and the connection state. Before
 * handing off to a system permission screen the code sets CleanApp.splashOpen to false, and each
 * return path sets it back to true one second after the activity is resumed.
 */
package cleaner.smart.secure.tool.ui.page.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.manager.CleanService
import cleaner.smart.secure.tool.ui.page.battery.BatteryActivity
import cleaner.smart.secure.tool.ui.page.clean.CleanActivity
import cleaner.smart.secure.tool.ui.page.file.LargeFilesActivity
import cleaner.smart.secure.tool.ui.page.function.FunctionActivity
import cleaner.smart.secure.tool.ui.page.install.AppsActivity
import cleaner.smart.secure.tool.ui.page.secure.SecureActivity
import cleaner.smart.secure.tool.ui.page.setting.SettingActivity
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import connection.NetworkMonitor
import connection.NetworkService
import state.NetworkState
import ui.ViewIds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import adconfig.AdIds
import l2.ConnectState
import app.ads.AdsManager
import app.ads.Analytics
import app.ads.DateUtils
import app.ads.NodeDataRepository
import storage.Prefs
import base.BaseActivity
import dialog.PermissionDialog
import dialog.SecureDialog

/**
 * Acts as its own NetworkMonitor listener; the monitor is registered in initView and unregistered
 * in onDestroy.
 */
class MainActivity : BaseActivity(), NetworkMonitor.Listener {
    /**
     * Maps a view id to the view found for it, filled lazily by findCachedView.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    private val networkMonitor = NetworkMonitor(true)
    // Page to open once file access is granted: 1 clean, 2 battery, 3 large files
    private var pendingPage: Int = 0
    /**
     * Counts feature launches that went through. showReminder acts only when it equals exactly 1
     * and then raises it to 2, so the "reminder_content" dialog appears at most once per activity
     * instance.
     */
    private var launchCount = 0
    /**
     * Pre-R path of requestFileAccess: asks for read and write storage at runtime.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.all { it.value }
        if (granted) {
            openPendingPage()
        } else {
            Toast.makeText(this, getString(R.string.storage_permission), Toast.LENGTH_SHORT).show()
        }
        // Reset only after openPendingPage, which reads pendingPage to pick the target.
        pendingPage = 0
        lifecycleScope.launchWhenResumed {
            delay(1000)
            CleanApp.splashOpen = true
        }
    }
    /**
     * R and later path: runs on return from the all-files-access settings screen, whatever the
     * user chose there, so the grant is checked again here rather than read from the result.
     */
    private val allFilesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The SDK check keeps isExternalStorageManager from being called on versions that lack it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Environment.isExternalStorageManager()
        ) {
            openPendingPage()
        } else {
            Toast.makeText(this, getString(R.string.file_permission), Toast.LENGTH_SHORT).show()
        }
        pendingPage = 0
        lifecycleScope.launchWhenResumed {
            delay(1000)
            CleanApp.splashOpen = true
        }
    }
    /**
     * Runs on return from the notification settings screen and warns only if notifications are
     * still off.
     */
    private val notifyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        lifecycleScope.launchWhenResumed {
            delay(1000)
            CleanApp.splashOpen = true
        }
        if (!areNotificationsEnabled()) {
            Toast.makeText(this, getString(R.string.notify_permission), Toast.LENGTH_SHORT).show()
        }
        // The daemon is started whether or not the user enabled notifications.
        CleanService.startDaemon(this)
    }
    /**
     * Runs on return from the overlay permission screen and checks canDrawOverlays again.
     */
    private val overlayLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        lifecycleScope.launchWhenResumed {
            delay(1000)
            CleanApp.splashOpen = true
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, getString(R.string.overlay_permission), Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Written only from the install referrer callback, so it reads false until that callback
     * arrives. It feeds popupMode "open_refer" and guideMode "onfb".
     */
    private var fromFacebook: Boolean = false
    private val referrerClient by lazy { InstallReferrerClient.newBuilder(this).build() }

    /**
     * Connects to the Play install referrer service asynchronously and sets fromFacebook from the
     * answer.
     */
    private fun checkInstallReferrer() {
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response: ReferrerDetails = referrerClient.installReferrer
                        val referrerUrl: String? = response.installReferrer
                        // A null or empty referrer leaves fromFacebook unchanged. A non-empty one
                        // sets it true only when it contains one of the two fb4a campaign strings,
                        // and false otherwise.
                        referrerUrl?.let {
                            if (referrerUrl.isNotEmpty()) {
                                fromFacebook =
                                    referrerUrl.contains("utm_source=&utm_campaign=fb4a") || referrerUrl.contains(
                                        "utm_source=apps.facebook.com&utm_campaign=fb4a"
                                    )
                            }
                        }
                    }

                    // Other response codes match no branch and leave fromFacebook as it is.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        fromFacebook = false
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                fromFacebook = false
            }
        })
    }

    /**
     * Pulls the node list, ad units and the popup and guide modes from remote config and hands
     * each to its holder.
     */
    private fun fetchRemoteConfig() {
        Analytics.logEvent("firebase_request")
        // The listener runs on failure as well as on success, so the values are read from whatever
        // config is active at that point.
        CleanApp.remoteConfig.fetchAndActivate().addOnCompleteListener {
            val nodes =
                CleanApp.remoteConfig.getString("secure_nodes")
            NodeDataRepository.setNodes(nodes)
            val adUnits =
                CleanApp.remoteConfig.getString("ad_units")
            AdsManager.restoreAdsMap(adUnits)
            val popup = CleanApp.remoteConfig.getString("v_popup")
            // An empty value leaves both the stored pref and popupMode untouched. The pref is what
            // popupMode starts from on the next launch, and runBlocking waits for the write before
            // the field changes.
            if (popup.isNotEmpty()) {
                runBlocking {
                    Prefs.putString("v_popup", popup)
                }
                popupMode = popup
            }
            val guide = CleanApp.remoteConfig.getString("v_guide")
            if (guide.isNotEmpty()) {
                runBlocking {
                    Prefs.putString("v_guide", guide)
                }
                guideMode = guide
            }
            Analytics.logEvent("firebase_request_suc")
        }
    }

    /**
     * Opens the page named by pendingPage; 0 or any other unlisted value opens nothing.
     */
    private fun openPendingPage() {
        lifecycleScope.launchWhenResumed {
            delay(1000)
            CleanApp.splashOpen = true
        }
        when (pendingPage) {
            1 -> startPageWithAd(Intent(this, CleanActivity::class.java))
            2 -> startPageWithAd(Intent(this, BatteryActivity::class.java))
            // The large files page returns early, so only clean and battery launches raise
            // launchCount here.
            3 -> {
                startPageWithAd(Intent(this, LargeFilesActivity::class.java))
                return
            }
            else -> return
        }
        launchCount += 1
    }

    /**
     * The defaults "open_all" and "on" apply until remote config has stored a non-empty value.
     */
    private var popupMode = Prefs.getString("v_popup", "open_all")
    private var guideMode = Prefs.getString("v_guide", "on")

    /**
     * When canShowAd is true, the activity starts inside the callback passed to showAd; otherwise
     * it starts at once.
     */
    private fun startPageWithAd(intent: Intent) {
        if (canShowAd()) {
            AdsManager.showAd(
                this,
                AdIds.page_in_full
            ) {
                startActivity(intent)
            }
        } else {
            startActivity(intent)
        }
    }

    /**
     * auto becomes the "auto_connect" extra; showReminder passes true only for the guide dialog.
     */
    private fun showSecureDialog(content: String, auto: Boolean = false) {
        SecureDialog(content) { dialog ->
            val intent = Intent(this, SecureActivity::class.java).apply {
                putExtra("auto_connect", auto)
            }
            startPageWithAd(intent)
        }.show(supportFragmentManager, null)
    }

    /**
     * Shows the animated boost bubble once per calendar day by storing today's date in
     * "boost_bubble_show". For example, the first call on a day finds an older or empty date, so
     * it shows and animates the bubble and stores today; the next call that day hides it.
     */
    private fun updateBoostBubble() {
        val show = Prefs.getString("boost_bubble_show", "")
        if (DateUtils.today() != show) {
            findCachedView<ImageView>(ViewIds.boost_bubble).visibility = View.VISIBLE
            findCachedView<ImageView>(ViewIds.boost_bubble).startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.scale_anim
                )
            )
            Prefs.putString("boost_bubble_show", DateUtils.today())
        } else {
            // Stops the scale animation as well as hiding the bubble.
            findCachedView<ImageView>(ViewIds.boost_bubble).clearAnimation()
            findCachedView<ImageView>(ViewIds.boost_bubble).visibility = View.GONE
        }
    }

    /**
     * The "new" tag stays visible until the given click flag has been stored as true.
     */
    private fun updateNewTag(new: ImageView, key: String) {
        new.visibility = if (Prefs.getBoolean(key, false)) View.GONE else View.VISIBLE
    }

    // Looks up a view by id once and keeps it for later calls
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T =
        (viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }) as T

    /**
     * Checks file access for the page in pendingPage. On R and later with access already granted,
     * the page opens at once; otherwise the user is sent to a permission screen and the launcher
     * callbacks carry on from there.
     */
    private fun requestFileAccess() {
        // Cleared before any permission screen; each path back sets it true again after a
        // one-second delay.
        CleanApp.splashOpen = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                PermissionDialog(getString(R.string.file_permission)) { dialog ->
                    dialog?.dismiss()
                    // If the all-files settings screen cannot be launched, only splashOpen is
                    // restored and no page opens.
                    try {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                        )
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:${applicationContext.packageName}")
                        allFilesLauncher.launch(intent)
                    } catch (e: Exception) {
                        lifecycleScope.launchWhenResumed {
                            delay(1000)
                            CleanApp.splashOpen = true
                        }
                    }
                }.show(supportFragmentManager, null)
            } else {
                openPendingPage()
            }
        } else {
            val permissions = arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            storagePermissionLauncher.launch(permissions)
        }
    }

    /**
     * Does nothing when notifications are already enabled. Otherwise it explains through
     * PermissionDialog and then opens settings through notifyLauncher.
     */
    private fun requestNotifyPermission() {
        if (!areNotificationsEnabled()) {
            PermissionDialog(getString(R.string.notify_permission)) { dialog ->
                dialog?.dismiss()
                CleanApp.splashOpen = false
                try {
                    val intent = Intent()
                    // Android O and later open this app's notification settings directly; older
                    // versions open the app details screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            applicationContext.packageName
                        )
                        intent.putExtra("app_uid", applicationInfo.uid)
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.parse("package:${applicationContext.packageName}")
                    }
                    notifyLauncher.launch(intent)
                } catch (e: Exception) {
                    // Falls back to the general settings screen if the specific one fails to
                    // launch.
                    notifyLauncher.launch(Intent(Settings.ACTION_SETTINGS))
                }
            }.show(supportFragmentManager, null)
        }
    }

    /**
     * Asks only when drawing overlays is not yet allowed.
     */
    private fun requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            PermissionDialog(getString(R.string.overlay_permission)) { dialog ->
                dialog?.dismiss()
                CleanApp.splashOpen = false
                overlayLauncher.launch(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                )
            }.show(supportFragmentManager, null)
        }
    }

    /**
     * Decides on each resume which dialog, if any, to show. The guide dialog takes priority and is
     * limited to once per day through "v_guide_time". Otherwise the reminder dialog needs
     * launchCount == 1, no active connection and a popupMode that allows it. For example, after
     * one booster tap launchCount is 1; with popupMode "open_refer" and fromFacebook false,
     * nothing shows and the count stays 1.
     */
    @Synchronized
    private fun showReminder() {
        if (shouldShowGuide()) {
            val content =
                getString(R.string.reminder_content_new)
            showSecureDialog(content, true)
            Prefs.putString("v_guide_time", DateUtils.today())
        } else {
            if (1 == launchCount && ConnectState.Connected != NodeDataRepository.connectState.value) {
                if (popupMode == "open_all" || (popupMode == "open_refer" && fromFacebook)) {
                    // Raising the count before showing keeps the dialog from appearing on later
                    // resumes.
                    launchCount += 1
                    val content = getString(R.string.reminder_content)
                    showSecureDialog(content)
                }
            }
        }
    }

    /**
     * True only when there is no connection, the guide was not shown today, and guideMode is "on"
     * or is "onfb" with fromFacebook true.
     */
    private fun shouldShowGuide(): Boolean {
        val guideTime = Prefs.getString("v_guide_time")
        return ConnectState.Connected != NodeDataRepository.connectState.value && DateUtils.today() != guideTime && (guideMode == "on" || (guideMode == "onfb" && fromFacebook))
    }

    private fun areNotificationsEnabled(): Boolean {
        val manager = NotificationManagerCompat.from(this)
        return manager.areNotificationsEnabled()
    }

    /**
     * Re-registers the monitor with this activity, dropping any earlier registration first.
     */
    override fun onNetworkReady() {
        networkMonitor.unregister(this)
        networkMonitor.register(
            this,
            this
        )
    }

    /**
     * Any error text is shown as a toast. Every state is passed to NodeDataRepository, whose
     * connectState is read by showReminder and shouldShowGuide.
     */
    override fun onNetworkState(state: NetworkState, addr: String?, err: String?) {
        err?.let {
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show()
        }
        NodeDataRepository.updateState(state)
    }

    override fun onNetworkService(service: NetworkService) {
    }

    /**
     * Stores the click flag before refreshing the tag, so the tag hides right away.
     */
    fun appManage(view: View) {
        Analytics.logEvent("home_entrance", "clk_app")
        Prefs.putBoolean("home_app_click", true)
        val app_new = findCachedView<ImageView>(ViewIds.tag_app_new)
        updateNewTag(app_new, "home_app_click")
        startPageWithAd(Intent(this, AppsActivity::class.java))
    }

    /**
     * Battery needs file access, so this only records target page 2 and lets requestFileAccess
     * open it.
     */
    fun batterySaver(view: View) {
        Analytics.logEvent("home_entrance", "clk_saver")
        pendingPage = 2
        requestFileAccess()
    }

    /**
     * Opens FunctionActivity in cooler mode without a file-access check and counts the launch.
     */
    fun cpuCooler(view: View) {
        Analytics.logEvent("home_entrance", "clk_cooler")
        Intent(this, FunctionActivity::class.java).apply {
            putExtra("FUNCTION_TYPE", "FUNCTION_COOLER")
            startPageWithAd(this)
        }
        launchCount += 1
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    /**
     * Large files also go through requestFileAccess, with target page 3.
     */
    fun fileManage(view: View) {
        Analytics.logEvent("home_entrance", "clk_file")
        Prefs.putBoolean("home_file_click", true)
        val file_new = findCachedView<ImageView>(ViewIds.tag_file_new)
        updateNewTag(file_new, "home_file_click")
        pendingPage = 3
        requestFileAccess()
    }

    /**
     * Remote config and the referrer start their async work first; then come the network monitor,
     * the observers, the bubble, the permission prompts and the new tags. The notification and
     * overlay prompts are both requested here, each only if its permission is missing.
     */
    override fun initView(savedInstanceState: Bundle?) {
        fetchRemoteConfig()
        checkInstallReferrer()
        networkMonitor.register(
            this,
            this
        )
        DateUtils.scoreLiveData().observe(this) { currentValue ->
            findCachedView<TextView>(ViewIds.score_text).text = currentValue.toString()
            val linear =
                findCachedView<LinearLayout>(ViewIds.score_layout)
            // Score bands: 80 and above use the first image set, 50 to 79 the second, and below 50
            // the third. A score of 65 gets home_circle_2 and home_oval_2.
            linear.setBackgroundResource(
                when {
                    currentValue >= 80 -> R.mipmap.home_circle_1
                    currentValue >= 50 -> R.mipmap.home_circle_2
                    else -> R.mipmap.home_circle_3
                }
            )
            findCachedView<ImageView>(ViewIds.score_oval).setImageResource(
                when {
                    currentValue >= 80 -> R.mipmap.home_oval_1
                    currentValue >= 50 -> R.mipmap.home_oval_2
                    else -> R.mipmap.home_oval_3
                }
            )
        }
        // State 10 shows the native ad, state 12 clears it
        AdsManager.liveStates[AdIds.home_native]?.observe(this) {
            // The native ad fills the frame only when canShowAd allows; any other state value is
            // ignored.
            when (it) {
                10 -> if (canShowAd()) {
                    AdsManager.showNativeAd(
                        findCachedView<FrameLayout>(ViewIds.frame_layout),
                        R.layout.layout_ad_home,
                        AdIds.home_native
                    )
                }

                12 -> findCachedView<FrameLayout>(ViewIds.frame_layout).removeAllViews()
                else -> {}
            }
        }
        updateBoostBubble()
        requestNotifyPermission()
        requestOverlayPermission()
        val app_new = findCachedView<ImageView>(ViewIds.tag_app_new)
        updateNewTag(app_new, "home_app_click")
        val file_new = findCachedView<ImageView>(ViewIds.tag_file_new)
        updateNewTag(file_new, "home_file_click")
    }

    fun menu(view: View) {
        startActivity(Intent(this, SettingActivity::class.java))
    }

    /**
     * Releases the network listener and the referrer connection before the base teardown.
     */
    override fun onDestroy() {
        networkMonitor.unregister(this)
        referrerClient.endConnection()
        super.onDestroy()
    }

    /**
     * After a 200 ms delay, and only when canShowAd allows, preloads the home native ad and both
     * full-screen ads, then runs showReminder. When ads are not allowed, no reminder is shown
     * either.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            delay(200)
            if (canShowAd()) {
                Analytics.logEvent("home_show")
                AdsManager.loadAd(AdIds.home_native, true)
                AdsManager.loadAd(AdIds.page_in_full)
                AdsManager.loadAd(AdIds.page_out_full)
                showReminder()
            }
        }
    }

    /**
     * Calls DateUtils.resetIfNewDay on every start, which comes before onResume.
     */
    override fun onStart() {
        super.onStart()
        DateUtils.resetIfNewDay()
    }

    fun phoneBooster(view: View) {
        Analytics.logEvent("home_entrance", "clk_booster")
        Intent(this, FunctionActivity::class.java).apply {
            putExtra("FUNCTION_TYPE", "FUNCTION_BOOSTER")
            startPageWithAd(this)
        }
        launchCount += 1
    }

    /**
     * After starting the permission flow, refreshes the boost bubble, which hides it if it was
     * already shown today.
     */
    fun phoneCleaner(view: View) {
        Analytics.logEvent("home_entrance", "clk_clean")
        pendingPage = 1
        requestFileAccess()
        updateBoostBubble()
    }

    /**
     * Opens SecureActivity without the auto_connect extra, unlike the reminder dialogs.
     */
    fun vpn(view: View) {
        Analytics.logEvent("home_entrance", "clk_vpn")
        Prefs.putBoolean("home_vpn_click", true)
        startPageWithAd(Intent(this, SecureActivity::class.java))
    }
}
