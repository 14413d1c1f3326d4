/*
 * Maps each TemplateGuide.Bridge value to the resource ids of its guide title and guide
 * description, returned as a Pair<Int, Int>. The lookup is one when expression with a branch for
 * each value and no fallback. It holds no state, so the same input always gives the same pair.
 * Adding a Bridge value means adding its branch here along with both string resources.
 */
package com.dorletec.generator.ui.templates

import app.core.ResourceIds

/**
 * A stateless object, so TemplateGuideText.of can be called from anywhere in the module without
 * creating an instance.
 */
internal object TemplateGuideText {

    // Bridge 기능마다 안내 문자열 리소스 두 개(제목, 설명)를 짝으로 돌려준다
    fun of(b: TemplateGuide.Bridge): Pair<Int, Int> = when (b) {
        // Each branch builds its pair with to, putting the title id first and the description id
        // second. For AD_BANNER that gives (guide_ad_banner_title, guide_ad_banner_desc), so first
        // is the heading id and second the description id.
        TemplateGuide.Bridge.AD_BANNER -> ResourceIds.guide_ad_banner_title to ResourceIds.guide_ad_banner_desc
        TemplateGuide.Bridge.AD_FULL -> ResourceIds.guide_ad_full_title to ResourceIds.guide_ad_full_desc
        TemplateGuide.Bridge.AD_REWARD -> ResourceIds.guide_ad_reward_title to ResourceIds.guide_ad_reward_desc
        TemplateGuide.Bridge.AD_READY -> ResourceIds.guide_ad_ready_title to ResourceIds.guide_ad_ready_desc
        TemplateGuide.Bridge.AD_FREE -> ResourceIds.guide_ad_free_title to ResourceIds.guide_ad_free_desc
        // Each resource name is the lowercased value name with _title or _desc added, so
        // REMOVE_ADS_BUY becomes guide_remove_ads_buy_title and guide_remove_ads_buy_desc. Keeping
        // this pattern makes a missing or misnamed resource easy to spot.
        TemplateGuide.Bridge.REMOVE_ADS_BUY -> ResourceIds.guide_remove_ads_buy_title to ResourceIds.guide_remove_ads_buy_desc
        TemplateGuide.Bridge.SHOP_START -> ResourceIds.guide_shop_start_title to ResourceIds.guide_shop_start_desc
        TemplateGuide.Bridge.SHOP_SELL -> ResourceIds.guide_shop_sell_title to ResourceIds.guide_shop_sell_desc
        TemplateGuide.Bridge.SHOP_OWNED -> ResourceIds.guide_shop_owned_title to ResourceIds.guide_shop_owned_desc
        TemplateGuide.Bridge.SHOP_PRICES -> ResourceIds.guide_shop_prices_title to ResourceIds.guide_shop_prices_desc
        TemplateGuide.Bridge.SHOP_BUY -> ResourceIds.guide_shop_buy_title to ResourceIds.guide_shop_buy_desc
        // Both ids are plain Int, so the compiler cannot catch a swapped pair or a pair copied
        // from another branch. Only the title-then-description order keeps them apart.
        TemplateGuide.Bridge.VIBRATE -> ResourceIds.guide_vibrate_title to ResourceIds.guide_vibrate_desc
        TemplateGuide.Bridge.SHARE -> ResourceIds.guide_share_title to ResourceIds.guide_share_desc
        TemplateGuide.Bridge.COPY -> ResourceIds.guide_copy_title to ResourceIds.guide_copy_desc
        TemplateGuide.Bridge.PASTE -> ResourceIds.guide_paste_title to ResourceIds.guide_paste_desc
        TemplateGuide.Bridge.SAVE_FILE -> ResourceIds.guide_save_file_title to ResourceIds.guide_save_file_desc
        TemplateGuide.Bridge.REMEMBER -> ResourceIds.guide_remember_title to ResourceIds.guide_remember_desc
        TemplateGuide.Bridge.KEEP_AWAKE -> ResourceIds.guide_keep_awake_title to ResourceIds.guide_keep_awake_desc
        TemplateGuide.Bridge.NOTIFY_NOW -> ResourceIds.guide_notify_now_title to ResourceIds.guide_notify_now_desc
        TemplateGuide.Bridge.NOTIFY_LATER -> ResourceIds.guide_notify_later_title to ResourceIds.guide_notify_later_desc
        TemplateGuide.Bridge.NOTIFY_ALLOW -> ResourceIds.guide_notify_allow_title to ResourceIds.guide_notify_allow_desc
        TemplateGuide.Bridge.DEVICE_INFO -> ResourceIds.guide_device_info_title to ResourceIds.guide_device_info_desc
        TemplateGuide.Bridge.STATUS_BAR -> ResourceIds.guide_status_bar_title to ResourceIds.guide_status_bar_desc
        TemplateGuide.Bridge.FULLSCREEN -> ResourceIds.guide_fullscreen_title to ResourceIds.guide_fullscreen_desc
        TemplateGuide.Bridge.ROTATE -> ResourceIds.guide_rotate_title to ResourceIds.guide_rotate_desc
        TemplateGuide.Bridge.FINGERPRINT -> ResourceIds.guide_fingerprint_title to ResourceIds.guide_fingerprint_desc
        TemplateGuide.Bridge.SCAN_CODE -> ResourceIds.guide_scan_code_title to ResourceIds.guide_scan_code_desc
        TemplateGuide.Bridge.CAMERA_MIC -> ResourceIds.guide_camera_mic_title to ResourceIds.guide_camera_mic_desc
        TemplateGuide.Bridge.LOCATION -> ResourceIds.guide_location_title to ResourceIds.guide_location_desc
        TemplateGuide.Bridge.MOTION -> ResourceIds.guide_motion_title to ResourceIds.guide_motion_desc
        TemplateGuide.Bridge.BATTERY -> ResourceIds.guide_battery_title to ResourceIds.guide_battery_desc
        TemplateGuide.Bridge.NETWORK -> ResourceIds.guide_network_title to ResourceIds.guide_network_desc
        TemplateGuide.Bridge.SPEAK -> ResourceIds.guide_speak_title to ResourceIds.guide_speak_desc
        TemplateGuide.Bridge.LISTEN -> ResourceIds.guide_listen_title to ResourceIds.guide_listen_desc
        TemplateGuide.Bridge.TORCH -> ResourceIds.guide_torch_title to ResourceIds.guide_torch_desc
        TemplateGuide.Bridge.BRIGHTNESS -> ResourceIds.guide_brightness_title to ResourceIds.guide_brightness_desc
        TemplateGuide.Bridge.NFC -> ResourceIds.guide_nfc_title to ResourceIds.guide_nfc_desc
        TemplateGuide.Bridge.CONTACTS -> ResourceIds.guide_contacts_title to ResourceIds.guide_contacts_desc
        TemplateGuide.Bridge.PRINT -> ResourceIds.guide_print_title to ResourceIds.guide_print_desc
        TemplateGuide.Bridge.LAUNCH_LINK -> ResourceIds.guide_launch_link_title to ResourceIds.guide_launch_link_desc
        TemplateGuide.Bridge.CLOSE_APP -> ResourceIds.guide_close_app_title to ResourceIds.guide_close_app_desc
        TemplateGuide.Bridge.SAFE_BOX -> ResourceIds.guide_safe_box_title to ResourceIds.guide_safe_box_desc
        TemplateGuide.Bridge.PERMISSION_CHECK -> ResourceIds.guide_permission_check_title to ResourceIds.guide_permission_check_desc
        TemplateGuide.Bridge.TOAST -> ResourceIds.guide_toast_title to ResourceIds.guide_toast_desc
        TemplateGuide.Bridge.OPEN_APP -> ResourceIds.guide_open_app_title to ResourceIds.guide_open_app_desc
        // The when is the function's return value and has no else branch, so it must cover every
        // Bridge value. A value added without a branch here stops compilation rather than falling
        // through to a default pair.
        TemplateGuide.Bridge.SAVE_PHOTO -> ResourceIds.guide_save_photo_title to ResourceIds.guide_save_photo_desc
    }
}
