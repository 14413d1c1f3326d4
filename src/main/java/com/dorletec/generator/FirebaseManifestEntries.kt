package com.dorletec.generator

import app.core.AdNetwork

/**
 * Manifest entries contributed by the growth (Firebase) settings:
 * components, `<meta-data>` entries, permissions, keep rules and
 * excluded libraries.
 */
object FirebaseManifestEntries {

    /** Single manifest component element. */
    data class Component(
        val tag: String,                       // activity / service / receiver / provider
        val name: String,
        val exported: Boolean,
        val enabled: Boolean? = null,
        val permission: String? = null,
        val theme: Int? = null,
        /** Theme resource name. */
        val themeName: String? = null,
        val configChanges: Int? = null,
        val filters: List<Filter> = emptyList(),
    )

    /**
     * Holds the actions, categories and data entries of one intent filter on a component.
     */
    data class Filter(
        val actions: List<String>,
        val categories: List<String>,
        val data: List<Pair<String, String>>, // scheme / host pairs
    )

    /** `<meta-data>` entry. */
    data class Meta(
        val name: String,
        val str: String? = null,
        val bool: Boolean? = null,
    )

    // ── Network "on" predicates ─────────────────────────────────────────────

    private val ApkConfig.firebase: GrowthSettings get() = GrowthSettings.growthFrom(this)

    // AdMob ads are on.
    private val ApkConfig.adMobAaid: Boolean
        get() = enableAds && (adNetwork == AdNetwork.ADMOB || adNetwork == AdNetwork.BOTH)

    // A push provider is on.
    private val ApkConfig.hasPushProvider: Boolean
        get() = enableOneSignal || enableAppMintPush

    // ── Component builders ──────────────────────────────────────────────────

    fun buildComponents(config: ApkConfig, ids: TemplateResourceIds): List<Component> {
        // With Firebase off, no measurement components are added.
        val g = config.firebase
        if (!g.isFirebaseEnabled) return emptyList()
        // Analytics needs only the app measurement components.
        return listOf(
            Component(
                tag = "receiver",
                name = "com.google.android.gms.measurement.AppMeasurementReceiver",
                exported = false,
                enabled = true,
            ),
            Component(
                tag = "service",
                name = "com.google.android.gms.measurement.AppMeasurementService",
                exported = false,
                enabled = true,
            ),
            Component(
                tag = "service",
                name = "com.google.android.gms.measurement.AppMeasurementJobService",
                exported = false,
                enabled = true,
                permission = "android.permission.BIND_JOB_SERVICE",
            ),
        )
    }

    // ── Aggregate lists ─────────────────────────────────────────────────────

    /** App-level toggles that override gradle defaults. */
    fun buildMetaData(config: ApkConfig): List<Meta> {
        // The only meta entry emitted sets firebase_analytics_collection_enabled to false, and
        // only when Firebase is on.
        if (config.firebase.isFirebaseEnabled) {
            // Analytics collection is off by default.
            return listOf(Meta("firebase_analytics_collection_enabled", bool = false))
        }
        return emptyList()
    }

    /**
     * Permissions to add: the advertising-id permissions when Facebook events
     * are on without AdMob, WAKE_LOCK when Firebase is on without a push
     * provider, and the install-referrer permission when Firebase is on.
     */
    fun buildPermissions(config: ApkConfig): List<String> {
        val g = config.firebase
        // A LinkedHashSet keeps insertion order stable and drops repeats before conversion to a
        // list.
        val out = LinkedHashSet<String>()
        // The advertising-id permissions are added only when Facebook events are on and adMobAaid
        // is false.
        if (g.isFacebookEventsEnabled && !config.adMobAaid) {
            out += "com.google.android.gms.permission.AD_ID"
            // API 33+ ad-services (Privacy Sandbox).
            out += "android.permission.ACCESS_ADSERVICES_AD_ID"
            out += "android.permission.ACCESS_ADSERVICES_ATTRIBUTION"
        }
        // WAKE_LOCK is skipped whenever a push provider (OneSignal or AppMint push) is on, even
        // with Firebase enabled.
        if (g.isFirebaseEnabled && !config.hasPushProvider) {
            out += "android.permission.WAKE_LOCK"
        }
        if (g.isFirebaseEnabled) {
            // The install-referrer permission is added whenever Firebase is on, regardless of push
            // or ads settings.
            out += "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE"
        }
        return out.toList()
    }

    /** ProGuard keep rules to add; currently none. */
    fun buildKeepRules(@Suppress("UNUSED_PARAMETER") config: ApkConfig): List<String> {
        return emptyList()
    }

    /** Optional companion artifacts to drop from the template's deps; currently none. */
    fun buildExcludedLibraries(@Suppress("UNUSED_PARAMETER") config: ApkConfig): List<String> {
        return emptyList()
    }

}
