/*
 * Shows a list of apps from AppListViewModel, lets the user pick one and sends them to the system
 * uninstall screen for it. initView wires the list and button, plays a 2-second scan animation and
 * then asks the view model to load apps; the loaded list hides the animation. A removal intent
 * from the view model is matched against the selected app, which starts the complete animation, an
 * optional full-screen ad and then the result page. CleanApp.splashOpen is set false before
 * leaving for the uninstall screen and set back to true 500 ms after the activity is resumed, if
 * canShowAd allows.
 */
package cleaner.smart.secure.tool.ui.page.install

import app.adapter.AppListAdapter
import adconfig.AdIds
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import apps.AppListViewModel
import base.BaseActivity
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.entity.AppsInfo
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import kotlinx.android.synthetic.main.activity_apps.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ads.AdsManager
import app.ads.Analytics

class AppsActivity : BaseActivity() {

    private val viewModel: AppListViewModel by viewModels()
    private val adapter by lazy { AppListAdapter() }

    /**
     * Set by the last item tap and kept after uninstall starts, so onPackageRemoved can match the
     * removal; while null, the uninstall button does nothing.
     */
    private var selectedApp: AppsInfo? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val uninstallLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // no in-app UI here; PACKAGE_REMOVED handles the completion UI
            onUninstallResult(it)
        }

    override fun getLayoutId() = R.layout.activity_apps

    override fun initView(savedInstanceState: Bundle?) {
        Analytics.logEvent("app_manage", "show")
        rv_apps.adapter = adapter
        adapter.setOnItemClick {
            selectedApp = it
            btn_uninstall.isEnabled = true
        }
        btn_uninstall.setOnClickListener { onUninstallClick(it) }

        viewModel.apps.observe(this) { onAppsLoaded(it) }
        viewModel.intentEvent.observe(this) { onPackageRemoved(it) }

        showScanAnimation()
        observeAds()
    }

    private fun showScanAnimation() {
        layout_anim.visibility = View.VISIBLE
        iv_anim.setImageResource(R.mipmap.ic_file_scan)

        iv_anim.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anim).apply {
            duration = 2000
        })

        tv_status.setText(R.string.scanning)

        // The 2000 ms delay matches the animation duration; lifecycleScope cancels the coroutine
        // if the activity is destroyed first, so loadApps is then never called.
        lifecycleScope.launch {
            delay(2000)
            viewModel.loadApps()
        }
    }

    private fun hideScanAnimation() {
        iv_anim.clearAnimation()
        layout_anim.visibility = View.GONE
    }

    private fun onAppsLoaded(info: List<AppsInfo>) {
        adapter.setApps(info)
        hideScanAnimation()
    }

    private fun onUninstallClick(view: View) {
        Analytics.logEvent("app_manage", "clk_uninstall")
        selectedApp?.let(::uninstall)
    }

    private fun uninstall(appInfo: AppsInfo) {
        // Cleared before leaving for the system screen; onResume and onUninstallResult restore it
        // on return.
        CleanApp.splashOpen = false
        val intent =
            Intent(Intent.ACTION_DELETE, Uri.fromParts("package", appInfo.pkgName, null)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            }
        uninstallLauncher.launch(intent)
    }

    override fun onBackPressed() {
        Analytics.logEvent("app_manage", "clk_back")
        super.onBackPressed()

        // The ad request runs after super.onBackPressed and passes a callback that does nothing.
        AdsManager.showAd(this, AdIds.page_out_full) {
        }
    }

    override fun onResume() {
        super.onResume()
        // launchWhenResumed suspends while the activity is not resumed, so the 500 ms wait counts
        // only resumed time.
        lifecycleScope.launchWhenResumed {
            delay(500)
            if (this@AppsActivity.canShowAd())
                CleanApp.splashOpen = true
        }
    }

    /**
     * The result itself is ignored; both this and onResume set the same flag after returning.
     */
    private fun onUninstallResult(result: ActivityResult) {
        // Clear the flag shortly after returning from the system uninstall screen
        lifecycleScope.launchWhenResumed {
            delay(500)
            if (this@AppsActivity.canShowAd())
                CleanApp.splashOpen = true
        }
    }

    private fun onPackageRemoved(intent: Intent) {
        val pkg = selectedApp?.pkgName
        // The data string must equal "package:" plus the selected name, e.g.
        // "package:com.example.x" for pkgName "com.example.x"; removals of other packages, or any
        // intent before a selection, are ignored.
        if (intent.action == Intent.ACTION_PACKAGE_REMOVED && pkg != null && "package:$pkg" == intent.dataString) {
            Analytics.logEvent("app_manage", "uninstall_suc")
            showCompleteAnimation()
        }
    }

    private fun showCompleteAnimation() {
        layout_anim.visibility = View.VISIBLE
        iv_anim.setImageResource(R.mipmap.ic_result_complete)
        tv_status.setText(R.string.complete)

        lifecycleScope.launch {
            delay(2000)
            // After 2000 ms the result page opens either from the ad callback or directly when
            // canShowAd is false.
            withContext(Dispatchers.Main) {
                if (this@AppsActivity.canShowAd()) {
                    AdsManager.showAd(this@AppsActivity, AdIds.app_full) {
                        showResultPage()
                    }
                } else {
                    showResultPage()
                }
            }
        }
    }

    private fun showResultPage() {
        // If the activity is not resumed when this is called, starting the result page waits until
        // it is; finish then removes this page from the back stack.
        lifecycleScope.launchWhenResumed {
            val intent = Intent(this@AppsActivity, CleanResultActivity::class.java)
            intent.putExtra("FUNCTION_TYPE", "FUNCTION_APP_MANAGE")
            startActivity(intent)
            finish()
        }
    }

    private fun observeAds() {
        // If liveStates has no entry for this id, no observer is attached but the load is still
        // requested.
        AdsManager.liveStates[AdIds.app_native]?.observe(this) { state ->
            onAdStateChanged(state)
        }
        AdsManager.loadAd(AdIds.app_native, true)

        AdsManager.loadAd(AdIds.app_result_native, true)
        AdsManager.loadAd(AdIds.app_full)
    }

    private fun onAdStateChanged(state: Int?) {
        // Only states 10 and 12 act; every other value, including null, is ignored. State 12
        // empties the container and requests a new load.
        when (state) {
            10 -> lifecycleScope.launchWhenResumed {
                if (this@AppsActivity.canShowAd()) {
                    AdsManager.showNativeAd(frame_layout, R.layout.layout_ad_home, AdIds.app_native)
                }
            }

            12 -> {
                frame_layout.removeAllViews()
                AdsManager.loadAd(AdIds.app_native, true)
            }
        }
    }
}
