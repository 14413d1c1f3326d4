package com.dorletec.generator.data

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.dorletec.generator.ApkConfig

/**
 * Update-version policy: suggests version names and codes for the next
 * build so that an update never lands at or below a version already shipped.
 */
object UpdateVersion {

    /**
     * True when [name] parses to a version code at or below [lastShipped].
     */
    fun isShippedVersion(name: String, lastShipped: Int?): Boolean =
        lastShipped != null && ApkConfig.parseVersionCode(name) <= lastShipped

    /** Highest version code recorded as shipped or currently installed for
     *  [packageName], or null when there is none. */
    fun getLastShippedCode(context: Context, packageName: String): Int? {
        val stored = context.getSharedPreferences(
            "shipped_version_codes", Context.MODE_PRIVATE
        ).getInt(packageName, 0)
        // A package that is not installed makes getPackageInfo throw, which counts as 0; codes
        // above Int.MAX_VALUE are clamped to it.
        val installed = try {
            val pi = context.packageManager.getPackageInfo(packageName, 0)
            (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                else @Suppress("DEPRECATION") pi.versionCode.toLong()
            ).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        } catch (_: Exception) { 0 }
        // Null rather than 0 when neither the preferences nor the installed package give a
        // positive code.
        return maxOf(stored, installed).takeIf { it > 0 }
    }

    /**
     * Version code for a build named [newName]: the config's override when
     * the version name is unchanged, otherwise one above it. Null when the
     * config has no override.
     */
    fun nextVersionCode(config: ApkConfig, newName: String): Int? {
        val current = config.versionCodeOverride ?: return null
        // Names are compared trimmed, so "1.0 " keeps the current code.
        return if (newName.trim() == config.appVersion.trim()) current else current + 1
    }

    /** Renders [code] as `major.minor.patch` (code / 10000, code / 100 % 100,
     *  code % 100) and fails if the result does not parse back to [code]. */
    fun formatVersionName(code: Int, previousName: String = ""): String {
        // e.g. 10203 gives "1.2.3" and 1234567 gives "123.45.67"; minor and patch never exceed 99.
        val n = "${code / 10000}.${code / 100 % 100}.${code % 100}"
        check(
            ApkConfig.parseVersionCode(n) == code.coerceAtLeast(1)
        ) { "version $n does not parse to $code" }
        return n
    }

    data class Suggestion(val versionName: String, val versionCode: Int)

    /**
     * Next version: one above the highest of the record's code, its parsed
     * name and the shipped code, rendered via [formatVersionName].
     */
    fun suggestVersion(recordName: String, recordCode: Int, shippedCode: Int?): Suggestion {
        /**
         * e.g. recordCode 10203, shippedCode 10205 and a name parsing no higher give 10206, named
         * "1.2.6".
         */
        val v = maxOf(recordCode, maxOf(ApkConfig.parseVersionCode(recordName), shippedCode ?: 0)) + 1
        return Suggestion(formatVersionName(v, recordName), v)
    }

    /** Next version code: one above the record's code and the shipped code. */
    fun suggestVersionCode(recordCode: Int, shippedCode: Int?): Int =
        maxOf(recordCode, shippedCode ?: 0, 0) + 1
}
