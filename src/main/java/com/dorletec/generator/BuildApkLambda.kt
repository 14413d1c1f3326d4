/*
 * Runs one APK build through the u1 tools' buildApk, with s2 as the package name and build flags
 * taken from the ApkBuilder's settings. Each progress message from the build is sent back to the
 * builder at a fixed 55 percent. Call invoke only when uri is non-null.
 */
package com.dorletec.generator

import android.net.Uri
import app.core.AssetMap

internal class BuildApkLambda(
    private val uri: Uri?,
    private val builder: ApkBuilder,
    private val u1: SandboxTools,
    private val s2: String,
) {

    private fun relayMessage(message: String) {
        builder.notifyProgress(55, message)
    }

    suspend operator fun invoke(): SandboxTools.BuildResult {
        val prefixSplit = builder.htmlPrefixSplit
        // The build reports this text as repairFailureMessage, and which text it gets depends only
        // on isSyntaxFloorTracked.
        val syntaxFloorMessage = if (builder.isSyntaxFloorTracked) {
            "Your code is built exactly as given (no AI repair in JSX to APK). Fix the error below in your code and build again"
        } else {
            "This project is built exactly as exported (no AI repair on imports). Fix it in Google AI Studio and download again"
        }

        // The uri!! throws when uri is null. webManifest is true if any of the three flags is set.
        // skipAutoRepair is true only when isPreferDirectBuild and isSyntaxFloorTracked are both
        // false.
        return u1.buildApk(
            builder = uri!!,
            packageName = s2,
            verbose = builder.isInjectAppConfig,
            webManifest = builder.isInjectAppConfig || builder.isPreferDirectBuild || builder.isSyntaxFloorTracked,
            claims = true,
            skipAutoRepair = !builder.isPreferDirectBuild && !builder.isSyntaxFloorTracked,
            sourceUrls = AssetMap.buildMap(
                prefixSplit,
                builder.includedAssets,
                builder.isWorkerModule,
            ),
            repairFailureMessage = syntaxFloorMessage,
            onProgress = { message -> relayMessage(message) },
        )
    }
}
