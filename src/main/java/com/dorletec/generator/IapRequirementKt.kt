package com.dorletec.generator

/**
 * Whether an APK needs in-app billing: in-app purchases or an in-app purchase
 * catalog is on, or a usable RevenueCat key is set.
 */
fun ApkConfig.isIapRequired(): Boolean =
    enableIap || enableIapCatalog || GrowthSettings.growthFrom(this).isRevenueCatReady
