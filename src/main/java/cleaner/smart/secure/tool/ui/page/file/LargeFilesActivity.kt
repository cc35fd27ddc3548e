/*
 * A screen that scans for large files, lists them and deletes the chosen ones. initView links the
 * adapter's totalSize to the size labels and the view model's largeFilesLiveData to the list, then
 * starts a two-second scan animation that ends by calling scanLargeFiles, and begins loading ads.
 * When the file list arrives, the animation is hidden. The clean button shows the cleaning
 * animation, waits two seconds, deletes fileAdapter.files through the view model, and then opens
 * the result screen, after a full-screen ad if canShowAd allows it.
 */
package cleaner.smart.secure.tool.ui.page.file

import app.adapter.LargeFileAdapter
import adconfig.AdIds
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdsManager
import app.ads.Analytics
import base.BaseActivity
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.ViewIds
import app.largefile.LargeFileViewModel

class LargeFilesActivity : BaseActivity() {
    private val viewModel: LargeFileViewModel by viewModels()
    /**
     * The same adapter instance is attached to the RecyclerView and read by startCleaning, so the
     * files it holds are the ones passed for deletion.
     */
    private val fileAdapter by lazy {
        LargeFileAdapter()
    }

    private fun showScanAnimation() {
        findViewById<ConstraintLayout>(ViewIds.layout_anim).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.iv_scan).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(ViewIds.view_clean).visibility = View.GONE
        findViewById<AppCompatTextView>(ViewIds.tv_status).setText(R.string.scanning)

        val rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_anim)
        // Set to 2000 ms to match the delay before the scan starts.
        rotate.duration = 2 * 1000L
        findViewById<AppCompatImageView>(ViewIds.iv_scan).startAnimation(rotate)

        // The scan starts only after the delay; the largeFilesLiveData observer set up in initView
        // then hides this animation.
        lifecycleScope.launch {
            delay(2000)
            viewModel.scanLargeFiles()
        }
    }

    private fun observeFileState() {
        // With ?. no observer is registered if liveStates has no entry for file_native, and then
        // only the loadAd calls below take effect.
        AdsManager.liveStates[AdIds.file_native]?.observe(
            this,
        ) {
            onFileStateChanged(it)
        }
        AdsManager.loadAd(AdIds.file_native, true)
        AdsManager.loadAd(AdIds.file_result_native, true)
        AdsManager.loadAd(AdIds.file_full)

    }

    /**
     * State 10 shows the native ad in frame_layout once the screen is resumed and canShowAd
     * returns true; state 12 empties frame_layout and requests file_native again; any other value,
     * null included, does nothing.
     */
    private fun onFileStateChanged(state: Int?) {
        when (state) {
            10 -> {
                lifecycleScope.launchWhenResumed {
                    if (canShowAd()) {
                        AdsManager.showNativeAd(
                            findViewById<FrameLayout>(ViewIds.frame_layout),
                            R.layout.layout_ad_home,
                            AdIds.file_native,
                        )
                    }
                }
            }

            12 -> {
                findViewById<FrameLayout>(
                    ViewIds.frame_layout,
                ).removeAllViews()
                AdsManager.loadAd(
                    AdIds.file_native,
                    true,
                )
            }
        }

    }


    /**
     * Formatter output is split at the space (plain or no-break, as some locales write it) into
     * number and unit, e.g. "1.5 MB" gives "1.5" and "MB". A result with no space makes list[1]
     * throw, and the catch leaves both labels unchanged.
     */
    private fun updateSizeText(bytes: Long) {
        try {
            val size = Formatter.formatFileSize(this, bytes)
            val list = size.split(" ", "\u00A0", "\u202F")
            findViewById<TextView>(ViewIds.tv_size).text = list[0]
            findViewById<TextView>(ViewIds.tv_unit).text = list[1]
            findViewById<AppCompatTextView>(ViewIds.tv_clean).apply {
                // The label keeps the full formatted string, such as "1.5 MB", while tv_size and
                // tv_unit get its two parts.
                text = getString(R.string.clean, size)
                // Cleaning can only start once the selected total is above zero.
                isEnabled = bytes > 0L

            }
        } catch (e: Exception) {
            //ignore
        }
    }

    private fun hideScanAnimation() {
        findViewById<AppCompatImageView>(ViewIds.iv_scan).clearAnimation()
        findViewById<ConstraintLayout>(ViewIds.layout_anim).visibility = View.GONE
    }

    private fun navigateToResult(size: Long) {
        // launchWhenResumed holds the start and finish until the activity is resumed, so a
        // callback that arrives while paused waits rather than navigating in the background.
        lifecycleScope.launchWhenResumed {
            CleanResultActivity.start(this@LargeFilesActivity, "FUNCTION_FILE_MANAGE", size)
            finish()
        }
    }

    private fun startCleaning() {
        Analytics.logEvent("file_manage","clk_clean")
        findViewById<ConstraintLayout>(ViewIds.layout_anim).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.iv_scan).visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(ViewIds.view_clean).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tv_status).setText(R.string.cleaning)

        lifecycleScope.launch {
            delay(2000)
            // When canShowAd is true, the full ad is shown on Main and the value from its callback
            // goes to navigateToResult; otherwise the value from the delete callback is passed
            // directly.
            viewModel.deleteSelectedFiles(fileAdapter.files) {
                if (canShowAd())
                    lifecycleScope.launch(Dispatchers.Main) {
                        AdsManager.showAd(
                            this@LargeFilesActivity,
                            AdIds.file_full,
                        ) {
                            navigateToResult(it)
                        }
                    }
                else {
                    navigateToResult(it)
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_large_files

    override fun initView(savedInstanceState: Bundle?) {
        Analytics.logEvent("file_manage","show")
        // This placeholder stays until the adapter's totalSize first emits.
        findViewById<AppCompatTextView>(ViewIds.tv_clean).text =
            getString(R.string.clean, "0 B")


        findViewById<RecyclerView>(ViewIds.recycler_view).apply {
            adapter = fileAdapter
        }

        fileAdapter.apply {
            totalSize.observe(
                this@LargeFilesActivity,
            ) { updateSizeText(it) }
        }
        // Each emission replaces the adapter's list and hides the scan animation.
        viewModel.largeFilesLiveData.observe(this) {
            fileAdapter.setFiles(it)
            hideScanAnimation()
        }

        findViewById<AppCompatTextView>(ViewIds.tv_clean).setOnClickListener {
            startCleaning()
        }

        // The observers above are registered before the scan starts, so its results cannot arrive
        // unobserved.
        showScanAnimation()
        observeFileState()
    }

    override fun onBackPressed() {
        Analytics.logEvent("file_manage","clk_back")
        // The exit ad is requested after super.onBackPressed, and its empty callback means nothing
        // runs once the ad ends.
        super.onBackPressed()

        AdsManager.showAd(this, AdIds.page_out_full) {
        }
    }

}
