/*
 * Runs a timed progress screen for the booster or cooler function. The FUNCTION_TYPE extra picks
 * the title, status text, images, analytics label and a pair of ad units; the screen then preloads
 * those ads and spins an image. After 6 s, or 10 s if the full-screen ad has not loaded by then,
 * it shows that ad when canShowAd allows. It then opens CleanResultActivity with the same extra
 * and finishes. CleanApp.functionFinished is cleared when setup starts and set only just before
 * the result screen opens.
 */
package cleaner.smart.secure.tool.ui.page.function

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ads.AdsManager
import app.ads.Analytics
import adconfig.AdIds
import ui.ViewIds

class FunctionActivity : BaseActivity() {
    /**
     * Analytics label, "booster" or "cooler". It stays null for any other extra, and the back and
     * show events are then not logged.
     */
    private var functionType: String? = null

    /**
     * Created on first use. One full turn every 1.8 s, repeated until onDestroy cancels it. The
     * linear interpolator keeps the speed steady across repeats.
     */
    private val rotationAnimator: ValueAnimator by lazy {
        ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                findViewById<AppCompatImageView>(ViewIds.rotateImage).rotation = value
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_function

    override fun initView(bundle: Bundle?) {
        // Cleared first, so that it can read true only once openResult has run.
        CleanApp.functionFinished = false
        applyFunctionType(intent)

        findViewById<AppCompatImageView>(ViewIds.backButton).setOnClickListener { onBackClick(it) }
    }

    override fun onBackPressed() {
        functionType?.let {
            Analytics.logEvent(it, "clk_back")
        }
        super.onBackPressed()

        // Requested after super.onBackPressed, so the exit ad is shown while the activity
        // finishes. Its callback does nothing.
        AdsManager.showAd(this, AdIds.page_out_full) { }
    }

    override fun onDestroy() {
        // Ends the infinite repeat so that the update listener stops setting rotation on views of
        // a destroyed activity.
        rotationAnimator.cancel()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent reruns the full setup, including ad loads, the observer and the timer.
        applyFunctionType(intent)
    }

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    private fun applyFunctionType(intent: Intent?) {
        // Only the exact values FUNCTION_BOOSTER and FUNCTION_COOLER change the screen. A null or
        // other value skips both branches but still starts the animation.
        val type = intent?.getStringExtra("FUNCTION_TYPE")

        if (type == "FUNCTION_BOOSTER") {
            functionType = "booster"
            findViewById<AppCompatTextView>(ViewIds.titleText).text = getString(R.string.phone_booster)
            findViewById<AppCompatTextView>(ViewIds.statusText).text = getString(R.string.boosting)
            findViewById<AppCompatImageView>(ViewIds.rotateImage).setImageResource(R.mipmap.ic_booster_bg)
            findViewById<AppCompatImageView>(ViewIds.logoImage).setImageResource(R.mipmap.ic_booster_logo)

            // The full-screen unit is preloaded now and shown later. The native unit is only
            // preloaded, with a second argument of true.
            val adUnit = AdIds.booster_full

            AdsManager.loadAd(adUnit)
            AdsManager.loadAd(AdIds.booster_native, true)

            // The result screen gets the original extra value, not the lowercase label.
            val nextIntent = Intent(this, CleanResultActivity::class.java).apply {
                putExtra("FUNCTION_TYPE", type)
            }

            observeAdAndLaunch(adUnit, nextIntent)
        } else if (type == "FUNCTION_COOLER") {
            functionType = "cooler"

            findViewById<AppCompatTextView>(ViewIds.titleText).text = getString(R.string.cpu_cooler)
            findViewById<AppCompatTextView>(ViewIds.statusText).text = getString(R.string.cooling)
            findViewById<AppCompatImageView>(ViewIds.rotateImage).setImageResource(R.mipmap.ic_cool_bg)
            findViewById<AppCompatImageView>(ViewIds.logoImage).setImageResource(R.mipmap.ic_cool_logo)

            val adUnit = AdIds.cooler_full

            AdsManager.loadAd(adUnit)
            AdsManager.loadAd(AdIds.cooler_native, true)

            val nextIntent = Intent(this, CleanResultActivity::class.java).apply {
                putExtra("FUNCTION_TYPE", type)
            }

            observeAdAndLaunch(adUnit, nextIntent)
        }
        functionType?.let { Analytics.logEvent(it, "show") }

        rotationAnimator.start()
    }

    private fun observeAdAndLaunch(adUnit: AdIds, nextIntent: Intent) {
        // If liveStates has no entry for this unit, no observer is attached, but the timer below
        // still runs.
        val liveData = AdsManager.liveStates[adUnit]
        liveData?.observe(this) { event ->
            onAdStateChanged(adUnit, event)
        }

        // For example, an ad already loaded at 6 s is shown then. One that is not loaded is
        // checked once, and showAdThenResult runs at 10 s either way. The coroutine belongs to
        // lifecycleScope, so it is dropped if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(6000)

            // Loaded means loadedAds holds an entry for this unit's unitId. A missing config gives
            // a null key.
            val isLoaded = AdsManager.loadedAds[AdsManager.getAdsMap()[adUnit]?.unitId] != null
            if (!isLoaded) {
                delay(4000)
            }

            showAdThenResult(adUnit, nextIntent)
        }
    }

    private fun onAdStateChanged(adUnit: AdIds, state: Int?) {
        // Any state other than 12 is reset to 12
        if (state != 12) {
            val liveData = AdsManager.liveStates[adUnit]
            if (liveData != null) {
                liveData.value = 12
            }
        }
    }

    private fun showAdThenResult(adUnit: AdIds, intent: Intent) {
        // With canShowAd false, the result opens at once. Otherwise it opens from showAd's
        // callback.
        if (canShowAd()) {
            AdsManager.showAd(this, adUnit) {
                openResult(intent)
            }
        } else {
            openResult(intent)
        }
    }

    private fun openResult(intent: Intent) {
        // Waits until the activity is resumed, for example after a full-screen ad closes, before
        // setting the flag, starting the result and finishing.
        lifecycleScope.launchWhenResumed {
            CleanApp.functionFinished = true
            startActivity(intent)
            finish()
        }
    }
}
