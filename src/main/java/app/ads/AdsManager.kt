/*
 * Loads, caches, shows and rate-limits interstitial and native ads for each AdIds slot, and
 * reports progress to observers through liveStates. Slot configuration (unit id and daily caps)
 * lives in adsMap, and per-day show and click counts live in eventMap. Both maps are read lazily
 * from Prefs and written back on every access. A caller runs loadAd, waits for 10 on the slot's
 * LiveData, then calls showAd or showNativeAd. Impressions, dismissals and clicks feed
 * updateDailyCount, which later makes loadAd refuse a slot once its caps are reached.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.data.entity.AdsData
import cleaner.smart.secure.tool.data.entity.AdsEventData

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.gson.Gson

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.reflect.TypeToken

import adconfig.AdIds

import storage.Prefs

object AdsManager {
    // Posted states: 10 = ad ready, 11 = no ad available, 12 = set by the native ad listener
    val liveStates = hashMapOf(
        AdIds.loading_full to MutableLiveData<Int>(),
        AdIds.home_native to MutableLiveData<Int>(),
        AdIds.cleaner_full to MutableLiveData<Int>(),
        AdIds.cleaner_native to MutableLiveData<Int>(),
        AdIds.booster_full to MutableLiveData<Int>(),
        AdIds.booster_native to MutableLiveData<Int>(),
        AdIds.cooler_full to MutableLiveData<Int>(),
        AdIds.cooler_native to MutableLiveData<Int>(),
        AdIds.saver_full to MutableLiveData<Int>(),
        AdIds.saver_native to MutableLiveData<Int>(),
        AdIds.vpn_result_native to MutableLiveData<Int>(),
        AdIds.vpn_native to MutableLiveData<Int>(),
        AdIds.vpn_connect to MutableLiveData<Int>(),
        AdIds.vpn_disconnect to MutableLiveData<Int>(),
        AdIds.app_full to MutableLiveData<Int>(),
        AdIds.app_native to MutableLiveData<Int>(),
        AdIds.app_result_native to MutableLiveData<Int>(),
        AdIds.file_full to MutableLiveData<Int>(),
        AdIds.file_native to MutableLiveData<Int>(),
        AdIds.file_result_native to MutableLiveData<Int>(),
        AdIds.page_in_full to MutableLiveData<Int>(),
        AdIds.page_out_full to MutableLiveData<Int>()
    )
    /**
     * Keyed by the unit id string, not by AdIds, so two AdIds sharing an id would share one cached
     * ad. Values are either InterstitialAd or NativeAd, and showAd/showNativeAd cast to the matching one.
     */
    val loadedAds = hashMapOf<String, Any?>()
    /**
     * One loader per AdIds, built on first use and reused, so its listeners stay bound to that
     * AdIds. A restored ad map drops them, so the next ones are built with its unit ids.
     */
    private val nativeAds = hashMapOf<AdIds, AdLoader>()
    /**
     * Marks interstitial unit ids that have a request in flight, so loadInterstitial does not
     * start a second one; both load callbacks set it back to false. Native loads rely on
     * AdLoader.isLoading instead.
     */
    val loadingUnits = hashMapOf<String, Boolean>()

    /**
     * Slot configuration. The first getAdsMap call fills it from Prefs or from createDefaultAds,
     * and restoreAdsMap can replace it.
     */
    private var adsMap = hashMapOf<AdIds, AdsData>()
    /**
     * Per-slot daily counters. loadAd creates an entry, and updateDailyCount does nothing for a
     * slot that has none.
     */
    private var eventMap = hashMapOf<AdIds, AdsEventData>()

    /**
     * Returns the live map, so callers edit it in place. The save below runs before those edits,
     * so they reach Prefs only on a later call.
     */
    private fun getEventMap(): HashMap<AdIds, AdsEventData> {
        if (eventMap.isEmpty()) {
            val json = Prefs.getString("ads_event_map")
            if (json.isNotEmpty()) {
                val type = TypeToken.getParameterized(HashMap::class.java, AdIds::class.java, AdsEventData::class.java).type
                eventMap = Gson().fromJson<HashMap<AdIds, AdsEventData>>(json, type)
            }
        }
        // Runs on every call, even when nothing changed, so a second getEventMap call is what
        // persists edits made after the first one.
        Prefs.putString("ads_event_map", Gson().toJson(eventMap))
        return eventMap
    }

    /**
     * Fallback used when Prefs holds no saved ads map. page_in_full and page_out_full have no
     * entry here, so loadAd posts 11 for them unless a restored map supplies them.
     */
    private fun createDefaultAds(): HashMap<AdIds, AdsData> {
        return hashMapOf(
            AdIds.loading_full to AdsData("ca-app-pub-0000000000000000/0000000001", 10, 3),
            AdIds.home_native to AdsData("ca-app-pub-0000000000000000/0000000002", 10, 3),
            AdIds.cleaner_full to AdsData("ca-app-pub-0000000000000000/0000000003", 6, 2),
            AdIds.cleaner_native to AdsData("ca-app-pub-0000000000000000/0000000004", 6, 2),
            AdIds.booster_full to AdsData("ca-app-pub-0000000000000000/0000000005", 10, 4),
            AdIds.booster_native to AdsData("ca-app-pub-0000000000000000/0000000006", 10, 4),
            AdIds.cooler_full to AdsData("ca-app-pub-0000000000000000/0000000007", 10, 4),
            AdIds.cooler_native to AdsData("ca-app-pub-0000000000000000/0000000008", 10, 4),
            AdIds.saver_full to AdsData("ca-app-pub-0000000000000000/0000000009", 6, 2),
            AdIds.saver_native to AdsData("ca-app-pub-0000000000000000/0000000010", 6, 2),
            AdIds.vpn_result_native to AdsData("ca-app-pub-0000000000000000/0000000011", 10, 4),
            AdIds.vpn_native to AdsData("ca-app-pub-0000000000000000/0000000012", 8, 2),
            AdIds.vpn_connect to AdsData("ca-app-pub-0000000000000000/0000000013", 6, 2),
            AdIds.vpn_disconnect to AdsData("ca-app-pub-0000000000000000/0000000014", 6, 2),
            AdIds.app_full to AdsData("ca-app-pub-0000000000000000/0000000015", 10, 2),
            AdIds.app_native to AdsData("ca-app-pub-0000000000000000/0000000016", 10, 2),
            AdIds.app_result_native to AdsData("ca-app-pub-0000000000000000/0000000017", 10, 2),
            AdIds.file_full to AdsData("ca-app-pub-0000000000000000/0000000018", 10, 2),
            AdIds.file_native to AdsData("ca-app-pub-0000000000000000/0000000019", 10, 2),
            AdIds.file_result_native to AdsData("ca-app-pub-0000000000000000/0000000020", 10, 2)
        )
    }

    /**
     * Requests an interstitial for the slot's unit id. On success it caches the ad in loadedAds
     * and posts 10; on failure it posts 11. It is reached only from loadAd, after the cap checks.
     */
    private fun loadInterstitial(adUnit: AdIds) {
        val unitId = getAdsMap()[adUnit]?.unitId ?: return
        // Skips while a request for the same unit id is pending. Two slots that share a unit id
        // also share this guard.
        if (loadingUnits[unitId] == true) return

        InterstitialAd.load(CleanApp.context, unitId, AdRequest.Builder().build(), object :
            InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                loadingUnits[unitId] = false
                liveStates[adUnit]?.postValue(11)
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                loadingUnits[unitId] = false
                loadedAds[unitId] = ad
                liveStates[adUnit]?.postValue(10)
            }
        })
        // Set once the request is issued; both callbacks clear it again.
        loadingUnits[unitId] = true
    }

    /**
     * Builds or reuses the slot's AdLoader and starts a request unless one is already running. The
     * loaded ad arrives through onNativeAdLoaded.
     */
    private fun loadNativeAd(adUnit: AdIds) {
        val unitId = getAdsMap()[adUnit]?.unitId ?: return

        // The builder captures the unit id current at creation time, which is why restoreAdsMap
        // clears nativeAds.
        val loader = nativeAds.getOrPut(adUnit) {
            AdLoader.Builder(CleanApp.context, unitId).forNativeAd { nativeAd ->
                onNativeAdLoaded(unitId, adUnit, nativeAd)
            }.withAdListener(object : AdListener() {
                override fun onAdImpression() {
                    updateDailyCount(adUnit, false)
                    // Clears the cached ad once it has been shown, so the next loadAd for the slot
                    // requests a fresh ad instead of posting 10 at once. The key is looked up
                    // again in the current map rather than taken from the captured unitId.
                    loadedAds[getAdsMap()[adUnit]?.unitId ?: return] = null
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    // 12 tells observers the ad was closed; it does not clear loadedAds.
                    liveStates[adUnit]?.postValue(12)
                }

                override fun onAdClicked() {
                    updateDailyCount(adUnit, true)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                }
            }).build()
        }
        // A loader that is already loading is left alone, so repeated loadAd calls do not add
        // extra requests.
        if (!loader.isLoading) {
            loader.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Stores the ad under its unit id and posts 10. A later ad for the same unit id replaces the
     * earlier one.
     */
    private fun onNativeAdLoaded(
        unitId: String,
        adUnit: AdIds,
        nativeAd: NativeAd
    ) {
        loadedAds[unitId] = nativeAd
        liveStates[adUnit]?.postValue(10)
    }

    private fun onMediaClicked(view: View?) {

    }

    private fun onIconClicked(view: View?) {

    }

    private fun onHeadlineClicked(view: View?) {
    }

    private fun onBodyClicked(view: View?) {

    }

    /**
     * Adds one click (click = true) or one show to today's counts for the slot. Both counts are
     * zeroed first when the stored day differs from DateUtils.today(). Shows are counted on native
     * impression and on interstitial dismissal; clicks are counted on either ad's click callback.
     */
    private fun updateDailyCount(adUnit: AdIds, click: Boolean) {
        getEventMap()[adUnit]?.let { data ->
            val currentDate = DateUtils.today()
            if (currentDate != data.today) {
                data.todayShow = 0
                data.todayClick = 0
                data.today = currentDate
            }

            if (click) {
                data.todayClick = (data.todayClick ?: 0) + 1
            } else {
                data.todayShow = (data.todayShow ?: 0) + 1
            }
            // The entry was already edited in place; this second getEventMap call is what saves it
            // to Prefs.
            getEventMap()[adUnit] = data
        }
    }

    /**
     * Posts 11 when the slot has no unit id, its caps are reached or maxShow is not positive.
     * Posts 10 when an ad is already cached. Otherwise it requests an interstitial, or a native ad
     * when isNative is set. With isHeld set, the checks still run, but no request starts and
     * nothing is posted when they pass.
     */
    fun loadAd(adUnit: AdIds, isNative: Boolean = false, isHeld: Boolean = false) {
        val adsData = getAdsMap()[adUnit]
        val unitId = adsData?.unitId
        if (adsData == null || unitId.isNullOrEmpty()) {
            liveStates[adUnit]?.postValue(11)
            return
        }
        // The lookup is by unit id, so an ad cached for another slot with the same unit id also
        // counts.
        if (loadedAds[unitId] != null) {
            liveStates[adUnit]?.postValue(10)
            return
        }
        // Creates an empty counter entry so later impressions and clicks can be recorded; the
        // second getEventMap call persists it. Its empty day never matches today, so caps apply
        // only after the first counted event.
        var eventData = getEventMap()[adUnit]
        if (eventData == null) {
            getEventMap()[adUnit] = AdsEventData(0, 0, "")
            eventData = getEventMap()[adUnit]
        }

        // A null or zero maxShow disables the slot, and the else branch posts 11.
        if ((adsData.maxShow ?: 0) > 0) {
            // Caps are checked only when the stored day is today. Counts from an earlier day are
            // ignored here and reset later by updateDailyCount. Example: with maxShow 6 and
            // maxClick 2, six shows or two clicks today make the slot post 11.
            if (DateUtils.today() == eventData?.today) {
                if ((eventData!!.todayShow ?: 0) >= (adsData.maxShow ?: 0)) {
                    liveStates[adUnit]?.postValue(11)
                    return
                }

                // A null maxClick is read as 0, so on a day with a stored entry this check posts
                // 11 even with no clicks.
                if ((eventData.todayClick ?: 0) >= (adsData.maxClick ?: 0)) {
                    liveStates[adUnit]?.postValue(11)
                    return
                }
            }

            // Returns without loading or posting, so a caller can run the cap checks on their own.
            if (isHeld) return

            if (isNative) {
                loadNativeAd(adUnit)
            } else {
                loadInterstitial(adUnit)
            }

        } else {
            liveStates[adUnit]?.postValue(11)
        }
    }

    /**
     * Returns the live config map, reading Prefs or the defaults only while it is empty. The map
     * is saved back on each call, so a map set by restoreAdsMap reaches Prefs on the next call.
     */
    fun getAdsMap(): HashMap<AdIds, AdsData> {
        if (adsMap.isEmpty()) {
            val json = Prefs.getString("ads_map")
            adsMap = if (json.isNotEmpty()) {
                val type = TypeToken.getParameterized(HashMap::class.java, AdIds::class.java, AdsData::class.java).type
                Gson().fromJson<HashMap<AdIds, AdsData>>(json, type)
            } else {
                createDefaultAds()
            }
        }
        Prefs.putString("ads_map", Gson().toJson(adsMap))
        return adsMap
    }

    /**
     * Shows the slot's cached interstitial. onShowFinished runs at once when no ad is cached;
     * otherwise it runs once the ad appears or fails to show, so the caller can continue while the
     * ad is on screen.
     */
    fun showAd(activity: Activity, adUnit: AdIds, onShowFinished: () -> Unit) {
        val interstitialAd =
            loadedAds[getAdsMap()[adUnit]?.unitId] as InterstitialAd? ?: return onShowFinished()

        interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
            // Dismissal counts a show, drops the cached ad and updates the CleanApp flags.
            // page_in_full and page_out_full are reloaded at once so the next show has an ad
            // ready.
            override fun onAdDismissedFullScreenContent() {
                updateDailyCount(adUnit, false)
                getAdsMap()[adUnit]?.unitId?.let { loadedAds[it] = null }
                CleanApp.adShowing = false
                CleanApp.adDismissed = true
                if (adUnit == AdIds.page_in_full || adUnit == AdIds.page_out_full) {
                    loadAd(adUnit)
                }
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onShowFinished()
            }

            // onShowFinished is called from onAdShowedFullScreenContent() and
            // onAdFailedToShowFullScreenContent(), not from onAdDismissedFullScreenContent(), which
            // only updates state and counters.
            override fun onAdShowedFullScreenContent() {
                CleanApp.adShowing = true
                CleanApp.adDismissed = false
                onShowFinished()
            }

            override fun onAdClicked() {
                updateDailyCount(adUnit, true)
            }
        })
        interstitialAd.show(activity)
    }

    /**
     * Renders the slot's cached native ad into parent, replacing its children, and returns
     * silently when none is cached. The ad stays in loadedAds until its impression callback clears
     * it.
     */
    fun showNativeAd(parent: FrameLayout, layoutId: Int, adUnit: AdIds) {
        val native = loadedAds[getAdsMap()[adUnit]?.unitId] as NativeAd? ?: return
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without attaching, so parent can be emptied before the view is added.
        val adView = inflater.inflate(layoutId, parent, false) as NativeAdView
        // Only vpn_native binds a MediaView, so other layouts need no ad_media view. A view
        // missing from the layout leaves that asset unregistered.
        if (adUnit == AdIds.vpn_native) {
            adView.setMediaView(adView.findViewById<MediaView>(R.id.ad_media)?.also {
                native.mediaContent?.let { it1 -> it.setMediaContent(it1) }
            })
        }
        adView.setIconView(adView.findViewById<ImageView>(R.id.ad_img)?.also {
            native.icon?.drawable?.let { it1 -> it.setImageDrawable(it1) }
        })
        adView.headlineView = adView.findViewById<TextView>(R.id.ad_title)?.also {
            it.text = native.headline
        }
        adView.bodyView = adView.findViewById<TextView>(R.id.ad_content)?.also {
            it.text = native.body
        }
        adView.callToActionView = adView.findViewById<TextView>(R.id.ad_button)?.also {
            it.text = native.callToAction
        }
        // Called after the asset views are assigned, so the ad is bound together with them.
        adView.setNativeAd(native)
        adView.mediaView?.setOnClickListener {
            onMediaClicked(
                it
            )
        }
        adView.iconView?.setOnClickListener { onIconClicked(it) }
        adView.headlineView?.setOnClickListener { onHeadlineClicked(it) }
        adView.bodyView?.setOnClickListener { onBodyClicked(it) }


        parent.removeAllViews()
        parent.addView(adView)
    }


    /**
     * Replaces the config map with one parsed from JSON. Null or empty input, or a parse
     * exception, leaves the current map in place. The map is not saved here; the next getAdsMap
     * call writes it to Prefs.
     */
    fun restoreAdsMap(s: String?) {
        try {
            if (!s.isNullOrEmpty()) {
                val type = TypeToken.getParameterized(HashMap::class.java, AdIds::class.java, AdsData::class.java).type
                adsMap = Gson().fromJson(s, type)
                nativeAds.clear()
            }
        } catch (e: Exception) {
        }
    }
}
