/*
 * Decides from an ApkConfig which push services and permissions the generated app needs, and
 * builds the APK bytes through BinaryManifestWriter.
 */
package app.core

import com.dorletec.generator.ApkConfig
import com.dorletec.generator.BinaryManifestWriter
import com.dorletec.generator.TemplateResourceIds
import java.io.IOException

object ApkGenerationRules {
    /**
     * True if any of these five options is on; for example, vibrate alone still returns true.
     */
    fun needsPushServices(config: ApkConfig): Boolean {
        return config.enableOneSignal
                || config.enableAppMintPush
                || config.enableMediaNotification
                || config.permissions.notifications
                || config.permissions.vibrate
    }

    @Throws(IOException::class)
    fun buildApkBytes(
        config: ApkConfig,
        ids: TemplateResourceIds
    ): ByteArray {
        return BinaryManifestWriter(config, ids).build()
    }

    /**
     * Unlike needsPushServices, a non-null pushSoundToPackage alone is enough here.
     */
    fun needsPermissions(config: ApkConfig): Boolean =
        config.permissions.notifications || config.permissions.vibrate || config.pushSoundToPackage != null
}
