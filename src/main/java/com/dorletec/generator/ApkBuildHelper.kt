/*
 * Copies optional builder settings onto an ApkBuilder, returns a copy of an ApkConfig with
 * JavaScript and DOM storage forced on, and picks a push URI from whether any push feature in the
 * config is active.
 */
package com.dorletec.generator

import android.content.Context
import android.net.Uri
import app.core.EnvStore
import app.core.PushUris
import com.dorletec.generator.data.BuilderSettings
import com.dorletec.generator.data.LocalStorageManager

object ApkBuildHelper {
    fun applySettings(ctx: Context, builder: ApkBuilder, settings: BuilderSettings?) {
        // A null settings object returns at once and leaves every builder field as it was.
        settings ?: return
        builder.injectAppConfig = settings.isAiFlow
        builder.preferDirectBuild = settings.isAiStudioImport

        val base = settings.apiBaseUrl
        // The prefix, script and head fields are set together, and only when the base URL is
        // non-blank; null prefix or name lists become empty lists.
        if (!base.isNullOrBlank()) {
            builder.htmlPrefix = base
            builder.scriptTags = settings.apiPrefixes.orEmpty()
            builder.headTags = settings.backendEnvNames.orEmpty()
        }

        val key = settings.envProjectKey
        if (!key.isNullOrBlank()) {
            // The env store is only read when the project key is non-blank, so a blank key keeps
            // the builder's existing aliases.
            builder.iconAliases =
                EnvStore.getInstance(ctx).loadEnv(key)

        }
    }

    fun normalizeConfig(lsm: LocalStorageManager, raw: ApkConfig): ApkConfig {
        return raw.copy(
            enableJavaScript = true,
            enableDomStorage = true,
            enableAds = raw.enableAds,
            enableIapCatalog = raw.enableIapCatalog
        )
    }

    fun getPushUri(ctx: Context, config: ApkConfig): Uri {
        // Push counts as wanted if any one source is on, e.g. OneSignal enabled but with a blank
        // app id adds nothing, while AppMint push alone is enough.
        val hasPush = config.enableAppMintPush ||
                (config.enableOneSignal && config.oneSignalAppId.isNotBlank()) ||
                GrowthSettings.growthFrom(config).isFirebaseEnabled

        return PushUris.uriFor(ctx, config.packageName, hasPush)
    }
}
