package app.ads

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.entity.BatteryData
import cleaner.smart.secure.tool.data.entity.ScoreData
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import storage.Prefs

object DateUtils {
    private const val SCORE_KEY = "score_data"
    private val score = MutableLiveData<Int>()

    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun scoreLiveData(): MutableLiveData<Int> = score

    /**
     * A new day gets a fresh score (40..70) with every function unfinished; the same day
     * republishes the stored score.
     */
    fun resetIfNewDay() {
        val data = storedScore()
        if (data != null && data.generateDate == today()) publish(data.score) else save(newDay())
    }

    /**
     * type: 1 clean, 2 battery, 3 vpn, 4 booster, 5 cooler. The first use of a function each day
     * raises the score by 10, up to 100.
     */
    fun saveUseTime(type: Int) {
        val data = storedScore()?.takeIf { it.generateDate == today() } ?: newDay()
        // Each branch returns the flag as it was before setting it.
        val doneBefore = when (type) {
            1 -> data.cleanFinished.also { data.cleanFinished = true }
            2 -> data.batteryFinished.also { data.batteryFinished = true }
            3 -> data.vpnFinished.also { data.vpnFinished = true }
            4 -> data.boosterFinished.also { data.boosterFinished = true }
            5 -> data.coolerFinished.also { data.coolerFinished = true }
            else -> true
        }
        if (!doneBefore) data.score = (data.score + 10).coerceAtMost(100)
        save(data)
    }

    // Shown until the usage data has loaded.
    fun batteryList(): MutableList<BatteryData> = mutableListOf()

    @JvmStatic
    fun getLogoRes(name: String?): Int {
        val context = CleanApp.context
        val id = name?.let { context.resources.getIdentifier(it, "mipmap", context.packageName) } ?: 0
        return if (id != 0) id else R.mipmap.ic_launcher
    }

    private fun newDay() = ScoreData((40..70).random(), today())

    private fun storedScore(): ScoreData? =
        Prefs.getString(SCORE_KEY).takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, ScoreData::class.java) }

    private fun save(data: ScoreData) {
        Prefs.putString(SCORE_KEY, Gson().toJson(data))
        publish(data.score)
    }

    // Updates the home page and, through CleanService's receiver, the notification.
    private fun publish(value: Int) {
        score.postValue(value)
        val context = CleanApp.context
        context.sendBroadcast(
            Intent("daily_score").setPackage(context.packageName).putExtra("daily_score", value)
        )
    }
}
