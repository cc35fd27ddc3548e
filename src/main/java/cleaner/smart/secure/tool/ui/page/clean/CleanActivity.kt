/*
 * Drives the junk-clean screen by observing the CleanViewModel's scan state, cleaned size and
 * trash list, plus the live state of the cleaner_full ad, and restyling the header, scan icon and
 * action button to match. cleanUpClicked either leaves the screen while scanning or calls
 * setLoading(true) and requests ad loads. When the state reaches CleanFinished, the ad is shown if
 * canShowAd allows, and the result page is opened either from the ad's callback or directly.
 */
package cleaner.smart.secure.tool.ui.page.clean

import a3.CleanViewModel
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.Formatter
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.animation.AnimationUtils
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.entity.TrashData
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import app.adapter.TrashAdapter
import kotlinx.android.synthetic.main.activity_clean.*
import adconfig.AdIds
import scan.ScanState
import app.ads.AdsManager
import app.ads.Analytics
import app.ads.ScreenUtils
import base.BaseActivity

class CleanActivity : BaseActivity() {

    private val viewModel by viewModels<CleanViewModel>()
    /**
     * Lazy, so it is built on first use, either in initView or by the first trashesData update.
     */
    private val adapter by lazy { TrashAdapter(viewModel.trashList) }

    override fun getLayoutId() = R.layout.activity_clean
    override fun initView(savedInstanceState: Bundle?) {
        Analytics.logEvent("clean", "show")
        observeAll()
        // Called after observeAll, so any state this publishes reaches the observers already
        // registered.
        viewModel.setLoading(false)
        rv_clean_trash.adapter = adapter
    }

    private fun observeAll() {
        viewModel.apply {
            scanState.observe(this@CleanActivity, ::updateScanState)
            cleanSize.observe(this@CleanActivity, ::updateSize)
            trashesData.observe(this@CleanActivity, ::updateTrashes)
            // If the map has no entry for this ad id, the safe call skips observing it.
            AdsManager.liveStates[AdIds.cleaner_full]?.observe(this@CleanActivity, ::onCleanAdResult)

        }

    }

    private fun updateScanState(state: ScanState?) {
        // The button stays enabled while Scanning so a tap can reach cleanUpClicked, which then
        // finishes the screen, matching the stop label.
        mCleanUp.isEnabled = state != ScanState.Cleaning

        if (state == ScanState.Cleaning || state == ScanState.Scanning) {
            clean_scan.visibility = View.VISIBLE
            mCleanUp.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        } else {
            clean_scan.visibility = View.GONE
            mCleanUp.setTextColor(Color.WHITE)
        }

        // This resets whatever the Scanning branch below changed once the state leaves Scanning,
        // since the views keep their last styling.
        if (state != ScanState.Scanning) {
            flRoot.setBackgroundResource(R.mipmap.clean_circle)
            tvSizeTable.setTextColor(Color.WHITE)
            tvDes.setTextColor(Color.WHITE)
            tvDes.text = getString(R.string.total_scan_garbage)
            ivOval2.setImageResource(R.mipmap.clean_oval_2)
            mCleanUp.setBackgroundResource(R.drawable.bac_button)
        }

        when (state) {
            ScanState.Scanning -> {
                flRoot.setBackgroundResource(R.mipmap.clean_circle_scanning)
                tvSizeTable.setTextColor(ContextCompat.getColor(this, R.color.text_black))
                tvDes.setTextColor(ContextCompat.getColor(this, R.color.text_grey))
                tvDes.text = getString(R.string.scanning_app_junk)
                clean_scan.setPadding(0, 0, 0, 0)
                clean_scan.setImageResource(R.mipmap.scanning)
                clean_scan.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anim))
                ivOval2.setImageResource(R.mipmap.clean_oval_1)
                mCleanUp.setBackgroundResource(R.drawable.bac_btn_unclickable)
                mCleanUp.text = getString(R.string.stop)
            }

            ScanState.Cleaning -> {
                // Padding is set here and reset to zero in Scanning, because the icon keeps
                // whichever padding was applied last.
                clean_scan.setPadding(ScreenUtils.dp(20), ScreenUtils.dp(20), ScreenUtils.dp(20), ScreenUtils.dp(20))
                clean_scan.setImageResource(R.mipmap.cleaning)
                clean_scan.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anim))
                mCleanUp.text = getString(R.string.cleaning)
            }

            ScanState.ScanFinished -> {
                clean_scan.clearAnimation()
                // Uses the size text that updateSize already wrote; if the size arrives later,
                // updateSize rewrites this label itself.
                mCleanUp.text = String.format(getString(R.string.clean), tvSizeTable.text.toString())
            }

            ScanState.CleanFinished -> {
                clean_scan.clearAnimation()
                // Both paths end in launchResultPage, either as the ad's callback or immediately.
                if (canShowAd()) {
                    AdsManager.showAd(this, AdIds.cleaner_full) { launchResultPage() }
                } else {
                    launchResultPage()
                }
            }

            else -> {}
        }
    }


    private fun updateSize(size: Long) {
        val formatDeleteSize = Formatter.formatFileSize(this, size)

        val spannableString = SpannableStringBuilder(formatDeleteSize).apply {
            val span = TextAppearanceSpan(null, 0, ScreenUtils.dp(16), null, null)
            // Gives the last two characters a 16dp text size, so "12.34 MB" styles "MB", while
            // "512 B" styles " B" including the space.
            setSpan(span, formatDeleteSize.length - 2, formatDeleteSize.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        tvSizeTable.text = spannableString

        // String.format renders the span as plain text, so the button label loses the unit
        // styling.
        if (ScanState.ScanFinished == viewModel.scanState.value) mCleanUp.text = String.format(getString(R.string.clean), spannableString)
    }

    private fun updateTrashes(trashes: ArrayList<TrashData>) {
        adapter.setTrashes(trashes)
    }

    private fun onCleanAdResult(state: Int?) {
        // 12 marks the ad state as already handled
        if (state == 12) return
        // Any other value marks the ad as shown; posting 12 back makes the next delivery of that
        // value return early, so each new state is handled once.
        viewModel.isAdShown = true
        AdsManager.liveStates[AdIds.cleaner_full]?.postValue(12)
    }

    private fun launchResultPage() {
        // Starting the result page and finishing here in the same block takes this screen off the
        // back stack as the result appears.
        lifecycleScope.launchWhenCreated {
            CleanResultActivity.start(this@CleanActivity, "FUNCTION_CLEAN", viewModel.cleanedSize)
            finish()
        }
    }

    override fun onBackPressed() {
        Analytics.logEvent("clean", "clk_back")
        super.onBackPressed()
        // Runs after super.onBackPressed and passes an empty callback, so nothing waits for this
        // ad.
        AdsManager.showAd(this, AdIds.page_out_full) {}
    }

    fun cleanUpClicked(view: View) {
        // While scanning, a tap simply leaves the screen; otherwise it logs the click, sets
        // loading and requests both cleaner ads.
        if (ScanState.Scanning == viewModel.scanState.value) {
            finish()
        } else {
            Analytics.logEvent("clean", "clk_clean")
            viewModel.setLoading(true)
            AdsManager.loadAd(AdIds.cleaner_full)
            AdsManager.loadAd(AdIds.cleaner_native, true)
        }

    }
}
