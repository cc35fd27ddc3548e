package cleaner.smart.secure.tool

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import cleaner.smart.secure.tool.data.manager.CleanService
import cleaner.smart.secure.tool.ui.page.splash.SplashActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class CleanApp : Application() {

    companion object {
        lateinit var context: Context
        // True while the app-open splash may show; pages clear it before leaving for an outside
        // screen (settings, uninstall) so coming back does not open the splash.
        var splashOpen = true
        // False while a booster/cooler run is on screen.
        var functionFinished = true
        // False while a VPN connect or disconnect is under way.
        var connectFlowFinished = true
        // True while an interstitial is on screen.
        var adShowing = false
        var adDismissed = false
        lateinit var remoteConfig: FirebaseRemoteConfig
        val appState = AppState()
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        remoteConfig = FirebaseRemoteConfig.getInstance()
        registerActivityLifecycleCallbacks(appState)
        CleanService.startDaemon(this)
    }
}

/**
 * Counts started activities. When the app comes to the foreground (0 -> 1, cold start included) the
 * splash is opened over the activity at its resume, unless a flag in CleanApp holds it back; pages
 * may clear those flags before super.onResume.
 */
class AppState : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0
    private var cameToForeground = false

    fun shouldExit(): Boolean = CleanApp.adShowing

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) cameToForeground = true
    }

    override fun onActivityResumed(activity: Activity) {
        if (!cameToForeground) return
        cameToForeground = false
        if (activity !is SplashActivity &&
            CleanApp.splashOpen && CleanApp.functionFinished && CleanApp.connectFlowFinished && !CleanApp.adShowing
        ) {
            activity.startActivity(Intent(activity, SplashActivity::class.java))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
