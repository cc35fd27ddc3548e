package cleaner.smart.secure.tool

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the app in Robolectric as Android would: every activity the app starts is created over the
 * one before (which pauses, then stops), a finished one gives its result back and the one below
 * resumes, and the main looper runs in step with real time so coroutines on other threads go on.
 */
class AppDriver {
    val app = RuntimeEnvironment.getApplication()
    val screens = mutableListOf<ActivityController<out Activity>>()
    /** Intents the app sent outside itself (settings, uninstall), with the page that asked. */
    val external = mutableListOf<Pair<Activity, IntentForResult?>>()
    private val requests = HashMap<Activity, IntentForResult>()

    val top: Activity get() = screens.last().get()

    fun launch(intent: Intent): Activity {
        open(intent)
        follow()
        return top
    }

    /** Runs until [done] holds or [ms] of real time pass; tells which. */
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            follow()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    fun runUntilTop(cls: Class<*>, ms: Long = 20000): Activity {
        check(run(ms) { screens.isNotEmpty() && cls.isInstance(top) }) { "$cls not on top: ${screens.map { it.get() }}" }
        return top
    }

    /** Answers the last outside request of [page] with [resultCode]. */
    fun answer(resultCode: Int) {
        val (page, request) = external.removeAt(external.size - 1)
        shadowOf(page).receiveResult(request!!.intent, resultCode, null)
        follow()
    }

    /** Stops every page, so the next test starts from a closed app. */
    fun close() {
        screens.lastOrNull()?.pause()?.stop()
        screens.reversed().forEach { it.destroy() }
        screens.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts shown on [activity], in screen order. */
    fun texts(activity: Activity = top): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) {
                open(intent)
                continue
            }
            val finished = screens.lastOrNull { it.get().isFinishing } ?: return
            close(finished)
        }
    }

    private fun open(intent: Intent) {
        val prev = screens.lastOrNull()
        val request = prev?.let { shadowOf(it.get()).nextStartedActivityForResult }
        val cls = intent.component?.className
        if (cls == null) {
            external.add(Pair(prev!!.get(), request))
            return
        }
        prev?.pause()
        @Suppress("UNCHECKED_CAST")
        val next = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
        if (request != null) requests[next.get()] = request
        prev?.stop()
        screens.add(next)
    }

    private fun close(done: ActivityController<out Activity>) {
        val wasTop = screens.last() === done
        screens.remove(done)
        val below = screens.lastOrNull()
        if (wasTop) {
            done.pause()
            if (below != null) {
                below.restart()
                requests.remove(done.get())?.let {
                    shadowOf(below.get()).receiveResult(it.intent, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent)
                }
                below.resume()
            }
            done.stop()
        }
        done.destroy()
    }
}
