package com.dorletec.generator.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's local store, prefs file `web2apk_local_storage`: entitlement flags set by the payment
 * code after a purchase.
 */
class LocalStorageManager(context: Context) {

    companion object {
        private const val PREFS = "web2apk_local_storage"
        private const val KEY_PREMIUM = "premium_unlocked"
        private const val KEY_UNLIMITED_APK = "unlimited_apk_unlocked"
        private const val KEY_PRO_PLAN = "pro_plan_unlocked"
        private const val KEY_IN_APP_SELLING = "inapp_selling_unlocked"
        private const val KEY_SPECIAL_PLAN = "special_plan_unlocked"
        private const val KEY_FREE_TRIAL = "free_trial_unlocked"
        private const val KEY_DODO_PRO = "dodo_pro_unlocked"
        private const val KEY_DODO_PRO_EMAIL = "dodo_pro_email"
        private const val KEY_PREMIUM_TOKEN = "premium_purchase_token"
        private const val KEY_PREMIUM_ORDER_ID = "premium_order_id"
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasPremiumAccess(): Boolean = prefs.getBoolean(KEY_PREMIUM, false)
    fun hasUnlimitedApkAccess(): Boolean = prefs.getBoolean(KEY_UNLIMITED_APK, false)
    fun hasProPlanAccess(): Boolean = prefs.getBoolean(KEY_PRO_PLAN, false)
    fun hasInAppSellingAccess(): Boolean = prefs.getBoolean(KEY_IN_APP_SELLING, false)
    fun hasSpecialPlanAccess(): Boolean = prefs.getBoolean(KEY_SPECIAL_PLAN, false)
    fun hasFreeTrialAccess(): Boolean = prefs.getBoolean(KEY_FREE_TRIAL, false)
    fun hasDodoPro(): Boolean = prefs.getBoolean(KEY_DODO_PRO, false)
    fun getDodoProEmail(): String? = prefs.getString(KEY_DODO_PRO_EMAIL, null)
    fun getPremiumPurchaseToken(): String? = prefs.getString(KEY_PREMIUM_TOKEN, null)
    fun getPremiumOrderId(): String? = prefs.getString(KEY_PREMIUM_ORDER_ID, null)

    /** Any paid plan removes ads. */
    fun isAdFree(): Boolean =
        hasPremiumAccess() || hasUnlimitedApkAccess() || hasProPlanAccess() || hasInAppSellingAccess()
}
