/*
 * Shows a splash screen while a coroutine started in each onStart counts progress from 0 to 100,
 * updating a bar and a text. At 100 it either shows the loading ad, whose callback navigates, or
 * navigates directly. The target screen comes from a FUNCTION_TYPE or PushMsg extra, and later
 * intents replace it only with non-empty values. While the loading ad's live state holds a value
 * other than 12, the step delay is recomputed to fit the rest of a roughly three-second budget,
 * and 12 is posted back.
 */
package cleaner.smart.secure.tool.ui.page.splash

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.battery.BatteryActivity
import cleaner.smart.secure.tool.ui.page.clean.CleanActivity
import cleaner.smart.secure.tool.ui.page.function.FunctionActivity

import ui.ViewIds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import adconfig.AdIds

import app.ads.AdsManager

import nd.Logger

import base.BaseActivity

class SplashActivity : BaseActivity() {
    private var funcType: String? = null
    private val progress = MutableLiveData(0)
    private var delayMillis = 120L

    private val navigateFromLoading = {
        navigate()
    }

    private val onProgressChanged = { value: Int ->
        val percent = value.coerceAtMost(100)
        findViewById<ProgressBar>(ViewIds.progressLoading).progress = percent
        findViewById<TextView>(ViewIds.tvLoading).text =
            getString(R.string.splash_loading).format(percent)
        if (percent == 100) {
            // With ads the ad callback leads to navigate(); without them it is called directly,
            // once, as 100 may arrive again after navigate() has finished the splash.
            if (canShowAd()) {
                AdsManager.showAd(this, AdIds.loading_full, navigateFromLoading)
            } else if (!isFinishing) {
                navigate()
            }
        }
    }

    private val onLoadingDone = { value: Int? ->
        if (value != 12) {
            // Rescale the step delay from the time already spent
            val progressDuration = findViewById<ProgressBar>(ViewIds.progressLoading).progress * delayMillis
            // The time spent is estimated as progress times the current delay, not measured. For
            // example, at progress 10 with 120 ms, that is 1200 ms, so the new delay is (3000 −
            // 1200) / 100 = 18 ms. At progress 30 the estimate is 3600 ms, so the floor of 10 ms
            // is used.
            delayMillis = if (progressDuration < 3000L) {
                ((3000L - progressDuration) / 100).coerceAtLeast(10L)
            } else {
                10L
            }
            // Posting 12 makes the observer run again with 12, which does nothing, so the rescale
            // happens once per change to another value.
            AdsManager.liveStates[AdIds.loading_full]?.postValue(12)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initView(savedInstanceState: Bundle?) {
        funcType = intent.getStringExtra("FUNCTION_TYPE") ?: intent.getStringExtra("PushMsg")
        Logger.log("pageInit intent:${funcType}")
        progress.observe(this, onProgressChanged)
        AdsManager.liveStates[AdIds.loading_full]?.observe(this, onLoadingDone)
    }

    override fun onBackPressed() {
        // Back is ignored while the splash is shown
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        (intent?.getStringExtra("FUNCTION_TYPE") ?: intent?.getStringExtra("PushMsg"))?.takeIf { it.isNotEmpty() }?.let {
            funcType = it
            Logger.log("new intent:${it}")
        }
    }

    private fun navigate() {
        funcType?.takeIf { it.isNotEmpty() }?.let {
            // An unmatched value starts nothing, but finish below still closes the splash.
            when (it) {
                "FUNCTION_CLEAN", CleanActivity::class.java.simpleName -> startActivity(Intent(this, CleanActivity::class.java))
                "FUNCTION_BATTERY", BatteryActivity::class.java.simpleName -> startActivity(Intent(this, BatteryActivity::class.java))
                "FUNCTION_COOLER" -> {
                    val intent = Intent(this, FunctionActivity::class.java)
                    intent.putExtra("FUNCTION_TYPE", "FUNCTION_COOLER")
                    startActivity(intent)
                }

                "FUNCTION_BOOSTER" -> {
                    val intent = Intent(this, FunctionActivity::class.java)
                    intent.putExtra("FUNCTION_TYPE", "FUNCTION_BOOSTER")
                    startActivity(intent)
                }
            }
        }
        finish()
    }

    override fun onStart() {
        super.onStart()
        if (CleanApp.appState.shouldExit()) {
            finish()
        }
        // Every start resets the speed and the counter, so a splash that is shown again restarts
        // from 0 at the default pace.
        delayMillis = 120L
        progress.postValue(0)
        AdsManager.loadAd(AdIds.loading_full)
        lifecycleScope.launch {
            // Each delay runs on IO and the increment is posted afterwards. The loop stops once
            // the value read reaches 100, and onProgressChanged clamps anything above that.
            while ((progress.value ?: 0) < 100) {
                withContext(Dispatchers.IO) {
                    delay(delayMillis)
                }
                progress.postValue((progress.value ?: 0) + 1)
            }
        }
    }
}
