/*
 * Robolectric tests of AdsManager: loads checked against stored daily counts, one interstitial
 * shown, the unit map replaced from JSON, and a native ad drawn into a page. setUp empties the
 * map, the loaded and loading sets and the private eventMap by reflection; tearDown resets test
 * fills and CleanApp's flags so state does not carry over.
 */
package app.ads

import adconfig.AdIds
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.FrameLayout
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.entity.AdsData
import cleaner.smart.secure.tool.data.entity.AdsEventData
import cleaner.smart.secure.tool.ui.page.secure.SecureActivity
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.Prefs

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {
    private val driver = AppDriver()

    /**
     * Nulls the unit's live state first, so the value returned after idling is the one this load
     * posted, not one left from an earlier load.
     */
    private fun load(id: AdIds): Int? {
        AdsManager.liveStates[id]!!.value = null
        AdsManager.loadAd(id)
        shadowOf(Looper.getMainLooper()).idle()
        return AdsManager.liveStates[id]!!.value
    }

    @Before
    fun setUp() {
        AdsManager.restoreAdsMap("{}")
        AdsManager.loadedAds.clear()
        AdsManager.loadingUnits.clear()
        (AdsManager::class.java.getDeclaredField("eventMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        driver.close()
        InterstitialAd.setTestFill(false)
        AdLoader.setTestAd(null)
        AdsManager.loadedAds.clear()
        CleanApp.splashOpen = true
        CleanApp.adShowing = false
        CleanApp.adDismissed = false
    }

    @Test
    fun capsNewDayShowOnceAndNoFill() {
        val today = DateUtils.today()
        // Counts as the JSON AdsManager reads: cleaner_full has 6 shows today, saver_full 2 clicks
        // today, and booster_full high counts but dated an old day.
        Prefs.putString("ads_event_map", """{"cleaner_full":{"todayShow":6,"todayClick":0,"today":"$today"},
            "saver_full":{"todayShow":0,"todayClick":2,"today":"$today"},
            "booster_full":{"todayShow":10,"todayClick":4,"today":"2000-01-01"}}""")
        InterstitialAd.setTestFill(true)
        val units = listOf(AdIds.page_in_full, AdIds.cleaner_full, AdIds.saver_full, AdIds.booster_full)
        // With fill on, page_in_full, cleaner_full and saver_full all end at 11, while
        // booster_full, whose counts are from an old day, ends at 10.
        assertEquals(listOf(11, 11, 11, 10), units.map { load(it) })

        val page = Robolectric.buildActivity(Activity::class.java).get()
        var done = 0
        // showAd calls back before returning and sets adShowing; idling the looper clears the flag
        // again.
        AdsManager.showAd(page, AdIds.booster_full) { done++ }
        assertEquals(1, done)
        assertTrue(CleanApp.adShowing)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CleanApp.adShowing)
        assertNull(AdsManager.loadedAds[AdsManager.getAdsMap()[AdIds.booster_full]!!.unitId])
        // The old day's counts were replaced: one show, no clicks, dated today.
        val counts = Gson().fromJson(Prefs.getString("ads_event_map"), com.google.gson.JsonObject::class.java)
        assertEquals(AdsEventData(1, 0, today), Gson().fromJson(counts["booster_full"], AdsEventData::class.java))

        InterstitialAd.setTestFill(false)
        // With fill off the same unit ends at 11, and showAd still calls back once, so done
        // reaches 2.
        assertEquals(11, load(AdIds.booster_full))
        AdsManager.showAd(page, AdIds.booster_full) { done++ }
        assertEquals(2, done)
    }

    @Test
    fun restoreAdsMapTakesValidJsonOnly() {
        AdsManager.restoreAdsMap("""{"app_full":{"unitId":"u1","maxShow":1,"maxClick":1}}""")
        AdsManager.restoreAdsMap("{bad")
        assertEquals(hashMapOf(AdIds.app_full to AdsData("u1", 1, 1)), AdsManager.getAdsMap())
        // a native ad loads under the unit id of the map restored last
        AdLoader.setTestAd(NativeAd("Head", "Body", "Install", null))
        // Each pass restores a map with a new unit id for app_native; the ad must be held under
        // that pass's id.
        for (id in listOf("n1", "n2")) {
            AdsManager.restoreAdsMap("""{"app_native":{"unitId":"$id","maxShow":1,"maxClick":1}}""")
            AdsManager.loadAd(AdIds.app_native, true)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(AdsManager.loadedAds[id] is NativeAd)
        }
    }

    @Test
    fun nativeAdFillsPageFrame() {
        AdLoader.setTestAd(NativeAd("Head", "Body", "Install", ColorDrawable(Color.RED)))
        // Cleared so launching does not bring the app-open splash over SecureActivity.
        CleanApp.splashOpen = false
        val page = driver.launch(Intent(driver.app, SecureActivity::class.java))
        val frame = page.findViewById<FrameLayout>(R.id.frame_layout)
        // Waits up to 5 s of real time for the ad view to become the frame's only child.
        assertTrue(driver.run(5000) { frame.childCount == 1 })
        assertEquals(listOf("Head", "Body", "Install"), driver.texts(page).takeLast(3))
        assertEquals(1, frame.findViewById<MediaView>(R.id.ad_media).childCount)
    }
}
