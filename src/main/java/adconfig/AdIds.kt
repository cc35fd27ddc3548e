package adconfig

/**
 * The ad units, in the order of AdsManager.liveStates. The names are the keys of the stored
 * "ads_map" and "ads_event_map" JSON, so renaming one drops its stored entry.
 */
enum class AdIds {
    loading_full,
    home_native,
    cleaner_full,
    cleaner_native,
    booster_full,
    booster_native,
    cooler_full,
    cooler_native,
    saver_full,
    saver_native,
    vpn_result_native,
    vpn_native,
    vpn_connect,
    vpn_disconnect,
    app_full,
    app_native,
    app_result_native,
    file_full,
    file_native,
    file_result_native,
    page_in_full,
    page_out_full
}
