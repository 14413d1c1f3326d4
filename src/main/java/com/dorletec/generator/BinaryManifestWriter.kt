/*
 * Builds a compiled binary XML manifest from an ApkConfig, choosing which permissions, queries,
 * activities, services, receivers and providers to declare from config flags and helper planners.
 * Every name and text value is interned into one shared string list whose positions become
 * string-pool indexes. The first block of that list is a fixed run of attribute names that lines
 * up one-to-one with the resource map of framework attribute IDs. build() seeds those strings,
 * walks the XML body once to intern the rest, serializes pool and map, then walks the body again
 * for the final bytes. Nesting comes only from the order of start and end chunks.
 */
package com.dorletec.generator

import android.net.Uri
import app.core.AdMobConfig
import app.core.AdNetwork
import app.core.AdPlacement
import app.core.ApkFeatureChecks
import app.core.ApkGenerationRules
import app.core.AppLinkUtils
import app.core.AuthRedirectUrls
import app.core.ScreenOrientation
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes AndroidManifest.xml in Android's binary XML (AXML) format.
 *
 * Attribute names are backed by a resource map of the Android framework's
 * compiled attribute IDs (android:name = 0x01010003, etc.).
 */
class BinaryManifestWriter(
    private val config: ApkConfig,
    private val resourceIds: TemplateResourceIds
) {
    /**
     * Interned strings in pool order: the string at position i is written as pool entry i, and
     * every index stored in an element or attribute chunk points here. It is only ever appended
     * to, so an index stays valid once handed out, and both body passes share it.
     */
    private val strings = mutableListOf<String>()
    /**
     * Reverse lookup from string to its position in strings, so interning the same text twice
     * returns the first index instead of adding a duplicate pool entry.
     */
    private val stringIndexes = mutableMapOf<String, Int>()
    private val resourceIdList = mutableListOf<Int>()

    /**
     * Computed once at construction from the config, the launcher icon and the alternative icons.
     * The same list decides whether the targetActivity attribute name is interned and mapped,
     * where the launcher intent-filter goes, and which activity-alias elements are written. A
     * single plan keeps all three in step.
     */
    private val activityAliases = LauncherAliasPlanner.buildAliases(
        config, resourceIds.icLauncher, resourceIds.altIcons
    )
    /**
     * True when at least one alias was planned. SplashActivity then gets no launcher intent-filter
     * of its own, and the aliases carry it instead.
     */
    private val hasActivityAliases = activityAliases.isNotEmpty()

    /**
     * The map is used only by startElement, to sort each element's attributes by framework ID. Its
     * keys have no "android:" prefix. Attribute names missing from it, such as autoVerify,
     * hardwareAccelerated or the plain package attribute, sort after all listed ones because they
     * fall back to Int.MAX_VALUE.
     */
    companion object {
        /** Framework resource IDs of the android: attributes, by attribute name. */
        val ATTRIBUTE_RESOURCE_IDS: Map<String, Int> = mapOf(
            "theme" to android.R.attr.theme,
            "label" to android.R.attr.label,
            "icon" to android.R.attr.icon,
            "name" to android.R.attr.name,
            "permission" to android.R.attr.permission,
            "protectionLevel" to android.R.attr.protectionLevel,
            "enabled" to android.R.attr.enabled,
            "exported" to android.R.attr.exported,
            "taskAffinity" to android.R.attr.taskAffinity,
            "excludeFromRecents" to android.R.attr.excludeFromRecents,
            "authorities" to android.R.attr.authorities,
            "initOrder" to android.R.attr.initOrder,
            "grantUriPermissions" to android.R.attr.grantUriPermissions,
            "launchMode" to android.R.attr.launchMode,
            "screenOrientation" to android.R.attr.screenOrientation,
            "configChanges" to android.R.attr.configChanges,
            "value" to android.R.attr.value,
            "resource" to android.R.attr.resource,
            "versionCode" to android.R.attr.versionCode,
            "versionName" to android.R.attr.versionName,
            "noHistory" to android.R.attr.noHistory,
            "targetSdkVersion" to android.R.attr.targetSdkVersion,
            "allowBackup" to android.R.attr.allowBackup,
            "required" to android.R.attr.required,
            "banner" to android.R.attr.banner,
            "minSdkVersion" to android.R.attr.minSdkVersion,
            "supportsRtl" to android.R.attr.supportsRtl,
            "usesCleartextTraffic" to android.R.attr.usesCleartextTraffic,
            "resizeableActivity" to android.R.attr.resizeableActivity,
            "directBootAware" to android.R.attr.directBootAware,
            "networkSecurityConfig" to android.R.attr.networkSecurityConfig,
            "roundIcon" to android.R.attr.roundIcon,
            "requestLegacyExternalStorage" to android.R.attr.requestLegacyExternalStorage,
            "foregroundServiceType" to android.R.attr.foregroundServiceType,
            "extractNativeLibs" to android.R.attr.extractNativeLibs,
            "supportsPictureInPicture" to android.R.attr.supportsPictureInPicture,
            "windowSoftInputMode" to android.R.attr.windowSoftInputMode,
            "mimeType" to android.R.attr.mimeType,
            "scheme" to android.R.attr.scheme,
            "host" to android.R.attr.host,
            "maxSdkVersion" to android.R.attr.maxSdkVersion,
            "usesPermissionFlags" to android.R.attr.usesPermissionFlags,
            "targetActivity" to android.R.attr.targetActivity
        )
    }

    /**
     * getOrPut either returns the index already stored for s or appends s and returns the new last
     * position. For example "permission" is interned first as an attribute name at 22, and the
     * later element name "permission" gets the same 22 back rather than a second entry. Because
     * nothing is removed, calling this from chunk writers during either body pass is stable.
     */
    fun internString(s: String): Int {
        return stringIndexes.getOrPut(s) {
            strings.add(s)
            strings.size - 1
        }
    }

    /**
     * Assemble the complete AXML binary bytes for AndroidManifest.xml.
     * @return the binary XML byte array
     */
    fun build(): ByteArray {
        // Must run before anything else interns a string. It puts the attribute names at positions
        // 0 to 43 (44 with targetActivity), and buildResourceMap relies on exactly those
        // positions.
        addKnownStrings()
        // First pass: interns every string the XML body uses, so the pool is complete.
        buildXmlBody()

        // The pool is serialized only after the first body pass, so it already holds every string
        // the second pass will look up. Building it earlier would leave element and value strings
        // out and make their indexes point past the end of the pool.
        val stringPool = buildStringPool()
        // The resource map does not depend on the body pass; it only has to list IDs in the same
        // order as the attribute-name block that addKnownStrings placed at the head of the pool.
        val resourceMap = buildResourceMap()
        // The second pass interns nothing new, since every string was added in the first pass, so
        // its chunks carry the same indexes the serialized pool contains. Both passes must take
        // the same branches from the same config. A string that appeared only in this pass would
        // get an index beyond the pool already built.
        val xmlBodyFinal = buildXmlBody()

        // The outer header is 8 bytes: a type word and a total-size word. For example a 6000-byte
        // pool, a 184-byte map and a 40000-byte body give 46192 bytes in all.
        val totalSize = 8 + stringPool.size + resourceMap.size + xmlBodyFinal.size
        val output = ByteBuffer.allocate(totalSize)
        output.order(ByteOrder.LITTLE_ENDIAN)

        // Same packing as the other chunk words: the chunk type sits in the low 16 bits (3, the
        // XML document type) and the header size in the high 16 bits (8, matching the two header
        // ints written here).
        output.putInt(0x00080003)
        // The total size counts the outer header itself plus every child chunk, so it equals the
        // buffer capacity and the array below is filled with no slack.
        output.putInt(totalSize)

        output.put(stringPool)
        output.put(resourceMap)
        output.put(xmlBodyFinal)

        // The buffer was allocated to exactly totalSize and every byte has been written, so the
        // backing array is the finished manifest.
        return output.array()
    }

    // ─────────────────────────────────────────────────────────────────────────

    private fun buildResourceMap(): ByteArray {
        // Each ID here must sit at the same index as its attribute name in addKnownStrings: entry
        // i of the map gives the framework ID for pool string i. Adding a new android: attribute
        // means adding its name there and its ID here at the same position, and in
        // ATTRIBUTE_RESOURCE_IDS for sorting. Otherwise the name lands after the map and carries
        // no resource ID.
        val ids = mutableListOf<Int>()
        // Build ID list for all attributes referenced in the manifest.
        // Each index corresponds to its string position in the string pool.
        ids += android.R.attr.theme
        ids += android.R.attr.label
        ids += android.R.attr.icon
        ids += android.R.attr.name
        ids += android.R.attr.exported
        ids += android.R.attr.screenOrientation
        ids += android.R.attr.configChanges
        ids += android.R.attr.minSdkVersion
        ids += android.R.attr.versionCode
        ids += android.R.attr.versionName
        ids += android.R.attr.targetSdkVersion
        ids += android.R.attr.allowBackup
        ids += android.R.attr.supportsRtl
        ids += android.R.attr.usesCleartextTraffic
        ids += android.R.attr.resizeableActivity
        ids += android.R.attr.networkSecurityConfig
        ids += android.R.attr.roundIcon
        ids += android.R.attr.requestLegacyExternalStorage
        ids += android.R.attr.value
        ids += android.R.attr.authorities
        ids += android.R.attr.grantUriPermissions
        ids += android.R.attr.resource
        ids += android.R.attr.permission
        ids += android.R.attr.protectionLevel
        ids += android.R.attr.initOrder
        ids += android.R.attr.enabled
        ids += android.R.attr.taskAffinity
        ids += android.R.attr.excludeFromRecents
        ids += android.R.attr.launchMode
        ids += android.R.attr.noHistory
        ids += android.R.attr.directBootAware
        ids += android.R.attr.required
        ids += android.R.attr.banner
        ids += android.R.attr.maxSdkVersion
        ids += android.R.attr.foregroundServiceType
        ids += android.R.attr.extractNativeLibs
        ids += android.R.attr.mimeType
        ids += android.R.attr.scheme
        ids += android.R.attr.host
        ids += android.R.attr.usesPermissionFlags
        ids += android.R.attr.supportsPictureInPicture
        // autoVerify and hardwareAccelerated do get IDs in this map, pool positions 41 and 42.
        // They are absent from ATTRIBUTE_RESOURCE_IDS, so startElement still sorts them after the
        // attributes that are listed.
        ids += android.R.attr.autoVerify
        ids += android.R.attr.hardwareAccelerated
        ids += android.R.attr.windowSoftInputMode

        // Must test exactly the same condition as addKnownStrings. targetActivity then occupies
        // pool position 44 and map entry 44 together, or neither; if the two conditions differed,
        // the map would pair an ID with the wrong pool string.
        if (hasActivityAliases || ApkFeatureChecks.hasHealthPermissions(config)) {
            ids += android.R.attr.targetActivity
        }


        // 8-byte header plus 4 bytes per ID. With the 44 fixed IDs that is 184 bytes, or 188 when
        // targetActivity is added.
        val chunkSize = 8 + ids.size * 4

        val buf = ByteBuffer.allocate(chunkSize)
        buf.order(ByteOrder.LITTLE_ENDIAN)

        // The chunk type is 0x0180 (XML resource map) in the low half, and the header size of 8 is
        // in the high half.
        buf.putInt(0x00080180)
        buf.putInt(chunkSize)
        ids.forEach { buf.putInt(it) }

        return buf.array()
    }

    // ─────────────────────────────────────────────────────────────────────────

    private fun buildStringPool(): ByteArray {
        // Holds the encoded strings back to back. Offsets are taken relative to its start, which
        // the header later places at stringsStart.
        val stringData = ByteArrayOutputStream()
        val stringOffsets = mutableListOf<Int>()

        for (s in strings) {
            // Records where this string's length prefix begins inside stringData, before any of
            // its bytes are written.
            stringOffsets.add(stringData.size())
            // Length is String.length, counted in UTF-16 units, written as two little-endian
            // bytes. For "name" that is 04 00, then 6E 00 61 00 6D 00 65 00, then the 00 00
            // terminator: 12 bytes in all.
            val len = s.length
            stringData.write(len and 0xFF)
            stringData.write((len shr 8) and 0xFF)
            // Each Kotlin Char is one UTF-16 unit written low byte first. A character outside the
            // basic plane is two surrogate units here and counts as two in the length above, so
            // length and data agree.
            for (c in s) {
                stringData.write(c.code and 0xFF)
                stringData.write((c.code shr 8) and 0xFF)
            }
            stringData.write(0x00); stringData.write(0x00) // UTF-16 null terminator
        }

        // Pad string data to 4-byte boundary
        while (stringData.size() % 4 != 0) {
            // Zero bytes are added until the string data ends on a 4-byte boundary, so chunkSize
            // is a multiple of 4 and the resource map that follows starts aligned. For example
            // 1002 bytes of data get two padding bytes.
            stringData.write(0)
        }

        // One 4-byte offset per string, in pool order, so entry i locates string i.
        val offsetsSize = stringOffsets.size * 4
        // 28 is the fixed header (seven ints), followed by the offset table. With 120 strings the
        // data begins at 28 + 480 = 508 bytes from the chunk start.
        val stringsStart = 28 + offsetsSize
        // The chunk covers header, offsets and padded data; there is no style section, matching
        // the zero style count and stylesStart.
        val chunkSize = stringsStart + stringData.size()

        val buf = ByteBuffer.allocate(chunkSize)
        buf.order(ByteOrder.LITTLE_ENDIAN)

        // The high half of this word is the header size, 28, which is why stringsStart above
        // starts counting at 28.
        buf.putInt(0x001C0001)         // RES_STRING_POOL_TYPE
        buf.putInt(chunkSize)
        // Must equal the number of offsets written below, which holds because each string gets
        // exactly one offset in the loop above.
        buf.putInt(strings.size)       // stringCount
        buf.putInt(0)                  // styleCount
        buf.putInt(0)                  // flags (UTF-16)
        buf.putInt(stringsStart)

        buf.putInt(0)                  // stylesStart

        // Offsets come straight after the 28-byte header and are relative to stringsStart, not to
        // the chunk start, so the first string's offset is 0.
        stringOffsets.forEach { buf.putInt(it) }
        buf.put(stringData.toByteArray())

        return buf.array()
    }

    // ─────────────────────────────────────────────────────────────────────────

    private sealed class AttributeValue

    /**
     * Typed attribute values. Each subclass picks the value type byte and data word that
     * startElement writes, and the sealed parent keeps the when there exhaustive, so a new
     * subclass must get its own branch.
     */
    private data class BoolValue(val value: Boolean) : AttributeValue()

    /**
     * Written as a decimal integer with no raw string, so the value must already be the numeric
     * form the framework expects, as for orientation, flags or counts.
     */
    private data class IntValue(val value: Int) : AttributeValue()

    /**
     * Carries a resource ID that is written unchanged as a reference. It can come from the
     * template's own resources via resourceIds or from framework styles in android.R.style.
     */
    private data class ReferenceValue(val resourceId: Int) : AttributeValue()

    /**
     * Its text is interned at write time; the pool index is stored both as the raw value and as
     * the typed data.
     */
    private data class StringValue(val value: String) : AttributeValue()

    /**
     * Runs twice per build. The first run exists only to intern strings and its bytes are thrown
     * away, while the second run's bytes are kept. It changes no state except the string list, so
     * both runs must choose the same elements from the same config and planner results.
     */
    private fun buildXmlBody(): ByteArray {
        val body = ByteArrayOutputStream()
        /**
         * This literal must equal the URI interned in addKnownStrings and in startElement, since
         * interning matches on exact text and a different spelling would become a separate pool
         * string.
         */
        val androidNs = "http://schemas.android.com/apk/res/android"

        // XML namespace declaration
        startNamespace(body, "android", androidNs)

        // <manifest>
        startElement(
            body, "manifest",
            mapOf(
                "package" to StringValue(config.packageName),
                "android:versionCode" to IntValue(config.versionCode),
                "android:versionName" to StringValue(config.appVersion)
            )
        )

        /**
         * Each element is opened and closed at once when it has no children. The binary body is a
         * flat stream, so an element that is left open would swallow every later element as its
         * child.
         */
        startElement(
            body, "uses-sdk",
            mapOf(
                "android:minSdkVersion" to IntValue(config.minSdk),
                "android:targetSdkVersion" to IntValue(config.targetSdk)
            )
        )
        endElement(body, "uses-sdk")

        /**
         * Declared as not required, so the manifest names the leanback and touchscreen features
         * without making either one a hard device requirement.
         */
        startElement(
            body, "uses-feature",
            mapOf(
                "android:name" to StringValue("android.software.leanback"),
                "android:required" to BoolValue(false)
            )
        )
        endElement(body, "uses-feature")

        startElement(
            body, "uses-feature",
            mapOf(
                "android:name" to StringValue("android.hardware.touchscreen"),
                "android:required" to BoolValue(false)
            )
        )
        endElement(body, "uses-feature")

        /**
         * Optional hardware features follow the matching permission flags; each is written only
         * when its flag is set and is always marked not required.
         */
        if (config.permissions.camera) {
            startElement(
                body, "uses-feature",
                mapOf(
                    "android:name" to StringValue("android.hardware.camera"),
                    "android:required" to BoolValue(false)
                )
            )
            endElement(body, "uses-feature")
        }

        if (config.permissions.microphone) {
            startElement(
                body, "uses-feature",
                mapOf(
                    "android:name" to StringValue("android.hardware.microphone"),
                    "android:required" to BoolValue(false)
                )
            )
            endElement(body, "uses-feature")
        }

        /**
         * General location is declared when either fine or coarse location is on. The gps feature
         * below needs fine location alone, so coarse-only configs get android.hardware.location
         * without gps.
         */
        if (config.permissions.locationFine || config.permissions.locationCoarse) {
            startElement(
                body, "uses-feature",
                mapOf(
                    "android:name" to StringValue("android.hardware.location"),
                    "android:required" to BoolValue(false)
                )
            )
            endElement(body, "uses-feature")
        }

        if (config.permissions.locationFine) {
            startElement(
                body, "uses-feature",
                mapOf(
                    "android:name" to StringValue("android.hardware.location.gps"),
                    "android:required" to BoolValue(false)
                )
            )
            endElement(body, "uses-feature")
        }

        if (config.permissions.nfc) {
            startElement(
                body, "uses-feature",
                mapOf(
                    "android:name" to StringValue("android.hardware.nfc"),
                    "android:required" to BoolValue(false)
                )
            )
            endElement(body, "uses-feature")
        }



        /**
         * Permissions are written in a fixed order from several sources: required, push,
         * config-listed, health, then feature-specific blocks. Nothing removes duplicates across
         * these sources, so a name produced by two sources is written twice.
         */
        for (perm in AppPermissions.requiredPermissions) {
            startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
            endElement(body, "uses-permission")
        }

        for (perm in AppPermissions.getPushPermissions(config)) {
            startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
            endElement(body, "uses-permission")
        }

        // Permissions listed in the config, with optional maxSdkVersion / usesPermissionFlags
        for (perm in config.permissions.listPermissions()) {
            // Either lookup may return null. Only non-null values add maxSdkVersion or
            // usesPermissionFlags, so a permission with neither gets just its name attribute.
            val maxSdk = config.permissions.getMaxSdkFor(perm)
            val flag = config.permissions.getFlagsFor(perm)
            // A mutable map so the optional attributes can be added; its insertion order does not
            // matter because startElement sorts attributes by framework ID.
            val permAttrs = mutableMapOf<String, AttributeValue>(
                "android:name" to StringValue(perm)
            )
            if (maxSdk != null) {
                permAttrs["android:maxSdkVersion"] = IntValue(maxSdk)
            }
            if (flag != null) {
                permAttrs["android:usesPermissionFlags"] = IntValue(flag)
            }
            startElement(body, "uses-permission", permAttrs)
            endElement(body, "uses-permission")
        }

        // Health Connect
        for (perm in ApkFeatureChecks.getHealthPermissions(config)) {
            startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
            endElement(body, "uses-permission")
        }

        // Notifications & Reminders Permission
        if (config.enableOneSignal || config.enableAppMintPush || config.enableMediaNotification || config.permissions.notifications || config.permissions.reminders) {
            // Any of five features turns this on: OneSignal, AppMint push, media notifications, or
            // the notifications or reminders permission. It is written once even when several are
            // set.
            startElement(body, "uses-permission", mapOf("android:name" to StringValue("android.permission.POST_NOTIFICATIONS")))
            endElement(body, "uses-permission")
        }

        // Alarm & Reminders Permissions
        if (config.permissions.reminders) {
            // SCHEDULE_EXACT_ALARM takes its optional maxSdkVersion from the same per-permission
            // lookup used for config-listed permissions.
            val permAttrs = mutableMapOf<String, AttributeValue>(
                "android:name" to StringValue("android.permission.SCHEDULE_EXACT_ALARM")
            )
            val maxSdk = config.permissions.getMaxSdkFor("android.permission.SCHEDULE_EXACT_ALARM")
            if (maxSdk != null) {
                permAttrs["android:maxSdkVersion"] = IntValue(maxSdk)
            }
            startElement(body, "uses-permission", permAttrs)
            endElement(body, "uses-permission")

            if (config.permissions.useExactAlarm) {
                startElement(body, "uses-permission", mapOf("android:name" to StringValue("android.permission.USE_EXACT_ALARM")))
                endElement(body, "uses-permission")
            }
            // Skipped when OneSignal is on, because the OneSignal block below writes
            // RECEIVE_BOOT_COMPLETED itself. With reminders and OneSignal both enabled, the
            // permission therefore appears once.
            if (!config.enableOneSignal) {
                startElement(body, "uses-permission", mapOf("android:name" to StringValue("android.permission.RECEIVE_BOOT_COMPLETED")))
                endElement(body, "uses-permission")
            }
            startElement(body, "uses-permission", mapOf("android:name" to StringValue("android.permission.USE_FULL_SCREEN_INTENT")))
            endElement(body, "uses-permission")
        }

        // ── OneSignal FCM permissions ────────────────────────────────────
        if (config.enableOneSignal) {
            // Signature-level C2D_MESSAGE permission for this package.
            startElement(body, "permission", mapOf(
                "android:name" to StringValue("${config.packageName}.permission.C2D_MESSAGE"),
                "android:protectionLevel" to IntValue(0x2)
            ))
            // The custom C2D_MESSAGE permission name is built from the package name, so each
            // generated app declares its own. The protectionLevel is written as a plain integer.
            endElement(body, "permission")

            // The first entry uses the same package-derived C2D_MESSAGE name declared just above,
            // so the app requests the permission it defines. All four names are written as plain
            // uses-permission elements.
            listOf(
                "${config.packageName}.permission.C2D_MESSAGE",
                "android.permission.WAKE_LOCK",
                "com.google.android.c2dm.permission.RECEIVE",
                "android.permission.RECEIVE_BOOT_COMPLETED"
            ).forEach { perm ->
                startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
                endElement(body, "uses-permission")
            }
        }

        // ── AppMint Plugin FCM permissions ───────────────────────────────
        // Only add C2DM and WAKE_LOCK here if OneSignal isn't already handling them
        if (config.enableAppMintPush && !config.enableOneSignal) {
            // Written only when OneSignal is off, because the OneSignal block already requests
            // WAKE_LOCK and c2dm RECEIVE; with both push options on, each appears once.
            listOf(
                "android.permission.WAKE_LOCK",
                "com.google.android.c2dm.permission.RECEIVE"
            ).forEach { perm ->
                startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
                endElement(body, "uses-permission")
            }
        }

        // ── AdMob: advertising ID permissions ────────────────────────────
        if (config.enableAds && (config.adNetwork == AdNetwork.ADMOB || config.adNetwork == AdNetwork.BOTH)) {
            // Applies when ads are on and the network is ADMOB or BOTH. This is the same test the
            // AdMob component block uses further down, minus that block's extra placement and
            // ad-type check, so these permissions can appear without the ad activities.
            startElement(body, "uses-permission", mapOf("android:name" to StringValue("com.google.android.gms.permission.AD_ID")))
            endElement(body, "uses-permission")

            // Privacy Sandbox ad services permissions
            listOf(
                "android.permission.ACCESS_ADSERVICES_AD_ID",
                "android.permission.ACCESS_ADSERVICES_ATTRIBUTION",
                "android.permission.ACCESS_ADSERVICES_TOPICS"
            ).forEach { perm ->
                startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
                endElement(body, "uses-permission")
            }
        }

        // ── Google Play Billing (IAP) ──────────────────────────────────
        if (config.isIapRequired()) {
            // isIapRequired() gates the billing permission, the billing intent queries, the
            // billing version meta-data and the proxy billing activities alike, so all four appear
            // together or not at all.
            startElement(body, "uses-permission", mapOf("android:name" to StringValue("com.android.vending.BILLING")))
            endElement(body, "uses-permission")
        }

        // ── Firebase permissions ──────────────────────────────────────────
        for (perm in FirebaseManifestEntries.buildPermissions(config)) {
            // Firebase permissions are whatever the helper returns for this config, written in its
            // order with no extra attributes.
            startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
            endElement(body, "uses-permission")
        }

        // ── Plugin-driven permission entries ───────────────────────────────
        for (perm in ManifestComponents.unrequiredPermissions(config)) {
            startElement(body, "uses-permission", mapOf("android:name" to StringValue(perm)))
            endElement(body, "uses-permission")
        }

        // ── Queries block ──────────────────────────────────────────────────
        startElement(body, "queries", emptyMap())
        /**
         * Each query intent is its own intent element holding an action plus optional category and
         * data, closed before the next starts. The queries element stays open until every intent
         * and package entry below has been written.
         */
        startElement(body, "intent", emptyMap())
        startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.VIEW")))
        endElement(body, "action")
        startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.BROWSABLE")))
        endElement(body, "category")
        /**
         * Limits this query to https browsable VIEW intents.
         */
        startElement(body, "data", mapOf("android:scheme" to StringValue("https")))
        endElement(body, "data")
        endElement(body, "intent")

        // Common URL scheme intents
        val commonSchemes = listOf("geo", "google.navigation", "tel", "mailto", "sms", "whatsapp", "intent", "upi")
        /**
         * One VIEW intent per scheme, with a data element and no category. For example "tel"
         * yields intent > action VIEW + data scheme tel.
         */
        for (scheme in commonSchemes) {
            startElement(body, "intent", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.VIEW")))
            endElement(body, "action")
            startElement(body, "data", mapOf("android:scheme" to StringValue(scheme)))
            endElement(body, "data")
            endElement(body, "intent")
        }
        /**
         * Action-only intents with no data or category; the action names come from AppPermissions.
         */
        for (action in AppPermissions.intentActions) {
            startElement(body, "intent", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue(action)))
            endElement(body, "action")
            endElement(body, "intent")
        }

        /**
         * A single MAIN + HOME intent is always written, independent of config.
         */
        startElement(body, "intent", emptyMap())
        startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.MAIN")))
        endElement(body, "action")
        startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.HOME")))
        endElement(body, "category")
        endElement(body, "intent")

        if (config.isIapRequired()) {
            val billingActions = listOf(
                "com.android.vending.billing.InAppBillingService.BIND",
                "com.google.android.apps.play.billingtestcompanion.BillingOverrideService.BIND"
            )
            // Two action-only intents, both written only when billing is required.
            for (action in billingActions) {
                startElement(body, "intent", emptyMap())
                startElement(body, "action", mapOf("android:name" to StringValue(action)))
                endElement(body, "action")
                endElement(body, "intent")
            }
        }

        // ── Known top-level packages the app queries by name ────────────────
        for (pkg in AppPermissions.getRelatedPackages(config)) {
            // Package entries name apps by package rather than by intent; the list comes from
            // AppPermissions for this config.
            startElement(body, "package", mapOf("android:name" to StringValue(pkg)))
            endElement(body, "package")
        }
        /**
         * Despite the helper's name, each returned string is written as an action of a separate
         * action-only intent.
         */
        for (action in FirebaseManifestEntries.buildKeepRules(config)) {
            startElement(body, "intent", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue(action)))
            endElement(body, "action")
            endElement(body, "intent")
        }
        for (pkg in FirebaseManifestEntries.buildExcludedLibraries(config)) {
            startElement(body, "package", mapOf("android:name" to StringValue(pkg)))
            endElement(body, "package")
        }
        /**
         * Further package names come from the launcher alias planner, added after the
         * Firebase-excluded ones.
         */
        for (pkg in LauncherAliasPlanner.listRootPackages(config)) {
            startElement(body, "package", mapOf("android:name" to StringValue(pkg)))
            endElement(body, "package")
        }
        /**
         * Added only with health permissions, under the same check that later emits the health
         * rationale activity, alias and SDK service.
         */
        if (ApkFeatureChecks.hasHealthPermissions(config)) {
            startElement(body, "package", mapOf("android:name" to StringValue("com.google.android.apps.healthdata")))
            endElement(body, "package")
        }

        /**
         * Closes queries; every intent and package entry above must be written before this call so
         * that it nests inside.
         */
        endElement(body, "queries")

        // <application>
        startElement(
            body, "application",
            buildMap<String, AttributeValue> {
                // buildMap keeps insertion order, but startElement reorders the attributes by
                // framework ID, so the order of these put calls does not reach the output.
                put("android:label", StringValue(config.appName))
                // Icon, round icon and theme are references into the template's own resources,
                // written as raw resource IDs rather than as "@mipmap/..." strings.
                put("android:icon", ReferenceValue(resourceIds.icLauncher))
                put("android:roundIcon", ReferenceValue(resourceIds.icLauncherRound))
                put("android:allowBackup", BoolValue(true))
                put("android:supportsRtl", BoolValue(true))
                put("android:usesCleartextTraffic", BoolValue(true))
                put("android:theme", ReferenceValue(resourceIds.themeTemplate))
                put("android:requestLegacyExternalStorage", BoolValue(true))
                put("android:extractNativeLibs", BoolValue(false))

                // A banner is added only for Android TV configs; requireTvBanner() supplies the
                // reference used.
                if (ApkFeatureChecks.isAndroidTvEnabled(config)) {
                    put("android:banner", ReferenceValue(resourceIds.requireTvBanner()))
                }
            }
        )

        // Google Play Services version
        startElement(body, "meta-data", mapOf(
            "android:name" to StringValue("com.google.android.gms.version"),
            "android:value" to IntValue(12451000)
        ))
        endElement(body, "meta-data")

        // ML Kit DEPENDENCIES meta-data, written only when non-blank
        val mlKitDeps = ApkFeatureChecks.getTextRecognitionConfig(config)
        /**
         * A blank result from the text-recognition config means no DEPENDENCIES entry is written
         * at all, rather than one with an empty value.
         */
        if (mlKitDeps.isNotBlank()) {
            startElement(body, "meta-data", mapOf(
                "android:name" to StringValue("com.google.mlkit.vision.DEPENDENCIES"),
                "android:value" to StringValue(mlKitDeps)
            ))
            endElement(body, "meta-data")
        }

        // AdMob Application ID
        val admobAppId = AdMobConfig.resolveAppId(config)
        /**
         * Written on every build, whether or not ads are enabled, with whatever ID resolveAppId
         * returns. addKnownStrings calls resolveAppId too, and if the two calls returned different
         * text both values would still be interned by the first pass.
         */
        startElement(body, "meta-data", mapOf(
            "android:name" to StringValue("com.google.android.gms.ads.APPLICATION_ID"),
            "android:value" to StringValue(admobAppId)
        ))
        endElement(body, "meta-data")

        // ── AdMob startup optimization flags (only when ads are active) ────
        if (AdMobConfig.isAdsEnabled(config)) {
            // Each optimization flag becomes its own meta-data with a true boolean value, but only
            // when isAdsEnabled holds.
            for (flagName in AdMobConfig.OptimizationFlags) {
                startElement(body, "meta-data", mapOf(
                    "android:name" to StringValue(flagName),
                    "android:value" to BoolValue(true)
                ))
                endElement(body, "meta-data")
            }
        }

        /**
         * This block needs both the OneSignal flag and a non-empty app ID, while the OneSignal
         * permission block above checks only the flag. With the flag on and an empty ID, the
         * permissions are written without this meta-data or the OneSignal components.
         */
        if (config.enableOneSignal && config.oneSignalAppId.isNotEmpty()) {
            startElement(body, "meta-data", mapOf(
                "android:name" to StringValue("onesignal_app_id"),
                "android:value" to StringValue(config.oneSignalAppId)
            ))
            endElement(body, "meta-data")

            startElement(body, "meta-data", mapOf(
                "android:name" to StringValue("onesignal_google_project_number"),
                "android:value" to StringValue("REMOTE")
            ))
            endElement(body, "meta-data")

            startElement(body, "meta-data", mapOf(
                "android:name" to StringValue("com.onesignal.suppressLaunchURLs"),
                "android:value" to BoolValue(true)
            ))
            endElement(body, "meta-data")
        }

        // ── Google Play Billing (IAP) ──────────────────────────────────
        if (config.isIapRequired()) {
            // The version value is a fixed string, written as a string-typed attribute.
            startElement(body, "meta-data", mapOf(
                "android:name" to StringValue("com.google.android.play.billingclient.version"),
                "android:value" to StringValue("9.1.0")
            ))
            endElement(body, "meta-data")
        }

        // ── Firebase meta-data entries ────────────────────────────────────
        // Boolean flag when present, otherwise the string value ("" when missing).
        for (entry in FirebaseManifestEntries.buildMetaData(config)) {
            // A non-null bool wins and is written as a boolean. Otherwise str is used, and a null
            // str becomes an empty string, so each entry produces exactly one value attribute.
            startElement(
                body, "meta-data",
                mapOf(
                    "android:name" to StringValue(entry.name),
                    "android:value" to if (entry.bool != null)
                        BoolValue(entry.bool)
                    else
                        StringValue(entry.str ?: "")
                )
            )
            endElement(body, "meta-data")
        }

        // SplashActivity — launcher and App Links / OAuth Callback / Share Receive
        startElement(
            body, "activity",
            mapOf(
                "android:name" to StringValue("com.dorletec.template.SplashActivity"),
                "android:exported" to BoolValue(true),
                "android:resizeableActivity" to BoolValue(true),
                "android:screenOrientation" to IntValue(toScreenOrientationValue(config.screenOrientation)),
                "android:theme" to ReferenceValue(resourceIds.themeSplash)
            )
        )

        /**
         * With aliases, the launcher filter goes only on the aliases, so SplashActivity is not
         * launcher-visible itself. Without aliases, SplashActivity gets it directly, so exactly
         * one path to a launcher entry exists either way.
         */
        if (!hasActivityAliases) {
            // Direct launcher intent-filter
            writeLauncherIntentFilter(body)
        }

        // Intent-filter for OAuth Callback
        startElement(body, "intent-filter", emptyMap())
        /**
         * The OAuth callback filter is always written, whether or not deep links are on.
         */
        startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.VIEW")))
        endElement(body, "action")
        startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.DEFAULT")))
        endElement(body, "category")
        startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.BROWSABLE")))
        endElement(body, "category")
        /**
         * The host is the package name as returned by lowercasePackageName, so each generated app
         * gets its own callback host under the appmintauth scheme.
         */
        startElement(
            body, "data",
            mapOf(
                "android:scheme" to StringValue("appmintauth"),
                "android:host" to StringValue(
                    AuthRedirectUrls.lowercasePackageName(config.packageName)
                )
            )
        )
        endElement(body, "data")
        endElement(body, "intent-filter")

        /**
         * Both deep-link filters depend on this flag. Each is also skipped when its own input
         * yields nothing: no host in the website URL, or an empty sanitized app name.
         */
        if (config.enableDeepLinks) {
            // System-wide (http/https) HTTP host intent-filter with autoVerify
            val websiteUri = try {
                // A parse failure is turned into null so that a bad website URL only drops the
                // verified filter and does not stop the build.
                Uri.parse(config.websiteUrl)
            } catch (e: Exception) {
                null
            }
            val host = websiteUri?.host
            // A URL without a host, for example a bare path, gives a null or empty host, and no
            // autoVerify filter is written.
            if (!host.isNullOrEmpty()) {
                // autoVerify is not in ATTRIBUTE_RESOURCE_IDS, so it sorts to the end of this
                // element's attributes, though it still uses the android namespace and
                // resource-map position 41.
                startElement(body, "intent-filter", mapOf("android:autoVerify" to BoolValue(true)))
                startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.VIEW")))
                endElement(body, "action")
                startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.DEFAULT")))
                endElement(body, "category")
                startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.BROWSABLE")))
                endElement(body, "category")

                // Two data elements with the same host, one for http and one for https, inside one
                // filter.
                listOf("http", "https").forEach { scheme ->
                    startElement(
                        body, "data",
                        mapOf(
                            "android:scheme" to StringValue(scheme),
                            "android:host" to StringValue(host)
                        )
                    )
                    endElement(body, "data")
                }
                endElement(body, "intent-filter")
            }

            // Custom scheme deep-link intent-filter (scheme derived from the app name)
            val deepLinkScheme = AppLinkUtils.sanitizeAppName(config.appName)
            // The custom scheme is the sanitized app name; when sanitizing leaves nothing, no
            // custom-scheme filter is written.
            if (deepLinkScheme.isNotEmpty()) {
                startElement(body, "intent-filter", emptyMap())
                startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.VIEW")))
                endElement(body, "action")
                startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.DEFAULT")))
                endElement(body, "category")
                startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.BROWSABLE")))
                endElement(body, "category")

                startElement(
                    body, "data",
                    mapOf(
                        "android:scheme" to StringValue(deepLinkScheme)
                    )
                )
                endElement(body, "data")
                endElement(body, "intent-filter")
            }
        }

        // VIEW intent filters (other apps open this app for viewing content URIs).
        // Host-less filter over the content:// and file:// schemes.
        val viewMimeTypes = ApkConfig.shareViewMimeTypes(config)
        /**
         * One VIEW filter is written for all MIME types together. The content and file scheme data
         * elements come first, then one data element per MIME type, all inside the same filter.
         */
        if (viewMimeTypes.isNotEmpty()) {
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.VIEW")))
            endElement(body, "action")
            startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.DEFAULT")))
            endElement(body, "category")
            for (scheme in listOf("content", "file")) {
                startElement(body, "data", mapOf("android:scheme" to StringValue(scheme)))
                endElement(body, "data")
            }
            for (mime in viewMimeTypes) {
                startElement(body, "data", mapOf("android:mimeType" to StringValue(mime)))
                endElement(body, "data")
            }
            endElement(body, "intent-filter")
        }

        // SEND intent filters (other apps share files/text with this app).
        val sendMimeTypes = ApkConfig.shareSendMimeTypes(config)
        /**
         * SEND and SEND_MULTIPLE each get their own filter carrying the same list of MIME types,
         * so an app sharing one item or several can target this activity.
         */
        if (sendMimeTypes.isNotEmpty()) {
            for (action in listOf("android.intent.action.SEND", "android.intent.action.SEND_MULTIPLE")) {
                startElement(body, "intent-filter", emptyMap())
                startElement(body, "action", mapOf("android:name" to StringValue(action)))
                endElement(body, "action")
                startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.DEFAULT")))
                endElement(body, "category")
                for (mime in sendMimeTypes) {
                    startElement(body, "data", mapOf("android:mimeType" to StringValue(mime)))
                    endElement(body, "data")
                }
                endElement(body, "intent-filter")
            }
        }

        /**
         * Closes SplashActivity after all of its intent-filters. The aliases written next are
         * therefore siblings under application, not children of the activity.
         */
        endElement(body, "activity")

        // Write all additional activity aliases for custom icon support
        writeActivityAliases(body)

        // PinLockActivity — internal screen, not exported
        startElement(
            body, "activity",
            mapOf(
                "android:name" to StringValue("com.dorletec.template.PinLockActivity"),
                "android:exported" to BoolValue(false),
                "android:resizeableActivity" to BoolValue(true),
                "android:screenOrientation" to IntValue(1),
                "android:theme" to ReferenceValue(resourceIds.themeTemplate)
            )
        )
        /**
         * Orientation 1 is the value toScreenOrientationValue uses for PORTRAIT, so this activity
         * is fixed to portrait whatever the config says.
         */
        endElement(body, "activity")

        // ── Credential Manager (Play Services) ─────────────────────────────
        startElement(
            body, "activity",
            mapOf(
                "android:name" to StringValue("androidx.credentials.playservices.HiddenActivity"),
                "android:enabled" to BoolValue(true),
                "android:exported" to BoolValue(false),
                "android:configChanges" to IntValue(1440),
                "android:theme" to ReferenceValue(resourceIds.themeHidden)
            )
        )
        /**
         * The configChanges value is written as a raw integer mask.
         */
        endElement(body, "activity")

        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("androidx.credentials.playservices.CredentialProviderMetadataHolder"),
                "android:enabled" to BoolValue(true),
                "android:exported" to BoolValue(false)
            )
        )
        /**
         * Disabled-by-config is not possible here; this service is written on every build with
         * enabled true and exported false.
         */
        endElement(body, "service")

        // Component: Barcode Scanner Delegate Activity
        startElement(
            body, "activity",
            mapOf(
                "android:name" to StringValue("com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity"),
                "android:exported" to BoolValue(false),
                "android:screenOrientation" to IntValue(1)
            )
        )
        /**
         * Also fixed to the portrait value 1; this delegate activity is always declared.
         */
        endElement(body, "activity")

        // Component: Document Scanner Delegate Activity
        startElement(
            body, "activity",
            mapOf(
                "android:name" to StringValue("com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity"),
                "android:exported" to BoolValue(false),
                "android:screenOrientation" to IntValue(1),
                "android:theme" to ReferenceValue(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            )
        )
        /**
         * Uses a framework style ID directly as the theme reference, not one of the template's
         * resources.
         */
        endElement(body, "activity")

        // Component: ML Kit Init Provider
        startElement(
            body, "provider",
            mapOf(
                "android:name" to StringValue("com.google.mlkit.common.internal.MlKitInitProvider"),
                "android:authorities" to StringValue("${config.packageName}.mlkitinitprovider"),
                "android:exported" to BoolValue(false),
                "android:initOrder" to IntValue(99)
            )
        )
        /**
         * The authority is the package name plus a fixed suffix, so it stays unique per generated
         * app. initOrder is written as a plain integer.
         */
        endElement(body, "provider")

        // Component: ML Kit Component Discovery Service
        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("com.google.mlkit.common.internal.MlKitComponentDiscoveryService"),
                "android:directBootAware" to BoolValue(true),
                "android:exported" to BoolValue(false)
            )
        )
        // Declare custom component registrars for ML Kit modules
        for (customComponent in AppPermissions.registrarComponents) {
            // Registrar meta-data entries are written between the service's start and end, so they
            // become its children; the service closes only after the loop.
            startElement(
                body, "meta-data",
                mapOf(
                    "android:name" to StringValue("com.google.firebase.components:$customComponent"),
                    "android:value" to StringValue("com.google.firebase.components.ComponentRegistrar")
                )
            )
            endElement(body, "meta-data")
        }
        endElement(body, "service")

        // Play Services module dependencies service (declared disabled)
        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("com.google.android.gms.metadata.ModuleDependencies"),
                "android:enabled" to BoolValue(false),
                "android:exported" to BoolValue(false)
            )
        )
        /**
         * The intent-filter and meta-data are nested inside the ModuleDependencies service, which
         * closes after both.
         */
        startElement(body, "intent-filter", emptyMap())
        startElement(body, "action", mapOf("android:name" to StringValue("com.google.android.gms.metadata.MODULE_DEPENDENCIES")))
        endElement(body, "action")
        endElement(body, "intent-filter")
        startElement(
            body, "meta-data",
            mapOf(
                "android:name" to StringValue("photopicker_activity:0:required"),
                "android:value" to StringValue("")
            )
        )
        endElement(body, "meta-data")
        endElement(body, "service")

        // Google Play Billing ProxyBillingActivities (registered if IAP is active)
        if (config.isIapRequired()) {
            // Two proxy billing activities share the same exported, configChanges and translucent
            // framework theme values.
            val billingActivities = listOf(
                "com.android.billingclient.api.ProxyBillingActivity",
                "com.android.billingclient.api.ProxyBillingActivityV2"
            )
            for (activityName in billingActivities) {
                startElement(
                    body, "activity",
                    mapOf(
                        "android:name" to StringValue(activityName),
                        "android:exported" to BoolValue(false),
                        "android:configChanges" to IntValue(1456),
                        "android:theme" to ReferenceValue(android.R.style.Theme_Translucent_NoTitleBar)
                    )
                )
                endElement(body, "activity")
            }
        }

        // WebViewActivity
        startElement(
            body, "activity",
            mapOf(
                "android:name" to StringValue("com.dorletec.template.WebViewActivity"),
                "android:exported" to BoolValue(false),
                "android:resizeableActivity" to BoolValue(true),
                "android:supportsPictureInPicture" to BoolValue(config.enablePipMode),
                "android:screenOrientation" to IntValue(toScreenOrientationValue(config.screenOrientation)),
                "android:theme" to ReferenceValue(resourceIds.selectTheme(config)),
                "android:configChanges" to IntValue(4000), // keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize
                "android:windowSoftInputMode" to IntValue(16) // adjustResize (0x10)
            )
        )
        /**
         * The orientation comes from the config, as for SplashActivity. Picture-in-picture follows
         * enablePipMode, and the theme is whatever selectTheme picks for the config.
         */
        endElement(body, "activity")

        // FileProvider (authority: packageName + ".fileprovider")
        startElement(
            body, "provider",
            mapOf(
                "android:name" to StringValue("androidx.core.content.FileProvider"),
                "android:authorities" to StringValue("${config.packageName}.fileprovider"),
                "android:exported" to BoolValue(false),
                "android:grantUriPermissions" to BoolValue(true)
            )
        )
        /**
         * FILE_PROVIDER_PATHS points at the template's file-paths resource. The meta-data is
         * closed before the provider, so it nests inside it.
         */
        startElement(
            body, "meta-data",
            mapOf(
                "android:name" to StringValue("android.support.FILE_PROVIDER_PATHS"),
                "android:resource" to ReferenceValue(resourceIds.filePaths)
            )
        )
        endElement(body, "meta-data")
        endElement(body, "provider")


        // ── Capacitor Browser Controller Activity ──
        startElement(
            body, "activity",
            mapOf(
                "android:theme" to ReferenceValue(android.R.style.Theme_Translucent_NoTitleBar),
                "android:name" to StringValue("com.capacitorjs.plugins.browser.BrowserControllerActivity"),
                "android:exported" to BoolValue(false),
                "android:launchMode" to IntValue(2)
            )
        )
        /**
         * launchMode is written as a plain integer value.
         */
        endElement(body, "activity")

        // ── Camera / Media Picker Activities ──
        startElement(
            body, "activity",
            mapOf(
                "android:theme" to ReferenceValue(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                "android:name" to StringValue("io.ionic.libs.ioncameralib.view.IONCAMRLoadingActivity")
            )
        )
        endElement(body, "activity")

        startElement(
            body, "activity",
            mapOf(
                "android:theme" to ReferenceValue(android.R.style.Theme_Black_NoTitleBar),
                "android:name" to StringValue("io.ionic.libs.ioncameralib.view.IONCAMRImageEditorActivity")
            )
        )
        endElement(body, "activity")

        startElement(
            body, "activity",
            mapOf(
                "android:theme" to ReferenceValue(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                "android:name" to StringValue("io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity"),
                "android:exported" to BoolValue(false)
            )
        )
        endElement(body, "activity")

        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("androidx.camera.core.impl.MetadataHolderService"),
                "android:enabled" to BoolValue(false),
                "android:exported" to BoolValue(false)
            )
        )
        endElement(body, "service")

        /**
         * Like the main FileProvider but with a ".camera.provider" authority, so the two providers
         * never share an authority string.
         */
        startElement(
            body, "provider",
            mapOf(
                "android:name" to StringValue("io.ionic.libs.ioncameralib.IONCAMRFileProvider"),
                "android:authorities" to StringValue("${config.packageName}.camera.provider"),
                "android:exported" to BoolValue(false),
                "android:grantUriPermissions" to BoolValue(true)
            )
        )
        startElement(
            body, "meta-data",
            mapOf(
                "android:name" to StringValue("android.support.FILE_PROVIDER_PATHS"),
                "android:resource" to ReferenceValue(resourceIds.cameraPaths)
            )
        )
        endElement(body, "meta-data")
        endElement(body, "provider")

        // ── File Opener Provider ──
        startElement(
            body, "provider",
            mapOf(
                "android:name" to StringValue("io.ionic.libs.ionfileviewerlib.IONFLVWFileProvider"),
                "android:authorities" to StringValue("${config.packageName}.opener.provider"),
                "android:exported" to BoolValue(false),
                "android:grantUriPermissions" to BoolValue(true)
            )
        )
        /**
         * A third provider with its own ".opener.provider" authority and paths resource, nested in
         * the same way.
         */
        startElement(
            body, "meta-data",
            mapOf(
                "android:name" to StringValue("android.support.FILE_PROVIDER_PATHS"),
                "android:resource" to ReferenceValue(resourceIds.fileViewerPaths)
            )
        )
        endElement(body, "meta-data")
        endElement(body, "provider")

        // ── Play Core Dialog Wrapper ──
        startElement(
            body, "activity",
            mapOf(
                "android:theme" to ReferenceValue(resourceIds.playCoreTheme),
                "android:name" to StringValue("com.google.android.play.core.common.PlayCoreDialogWrapperActivity"),
                "android:exported" to BoolValue(false)
            )
        )
        /**
         * The theme reference comes from resourceIds rather than from a framework style.
         */
        endElement(body, "activity")

        // ── Notification Sound Provider — only when permissions exist ──────
        if (ApkGenerationRules.needsPermissions(config)) {
            // Written only when needsPermissions(config) is true. Unlike the other providers it is
            // exported, with grantUriPermissions on.
            startElement(
                body, "provider",
                mapOf(
                    "android:name"                to StringValue("com.dorletec.template.NotificationSoundProvider"),
                    "android:authorities"         to StringValue("${config.packageName}.notifsounds"),
                    "android:exported"            to BoolValue(true),
                    "android:grantUriPermissions" to BoolValue(true)
                )
            )
            endElement(body, "provider")
        }

        // ── Google Play AdMob Ad Activities ────────────────────────────────
        // Declared when AdMob is selected and at least one ad type is in use.
        if (config.enableAds && (config.adNetwork == AdNetwork.ADMOB || config.adNetwork == AdNetwork.BOTH)) {
            // The ad components need everything the AD_ID permission needs plus at least one use:
            // a placement other than NONE, interstitials, reward ads, or adControl equal to
            // "developer".
            if (config.adPlacement != AdPlacement.NONE || config.enableInterstitial || config.enableRewardAd || config.adControl == "developer") {
                // 1. AdActivity (Google AdMob)
                startElement(
                    body, "activity",
                    mapOf(
                        "android:name"           to StringValue("com.google.android.gms.ads.AdActivity"),
                        "android:configChanges"  to IntValue(4016), // keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize
                        "android:exported"       to BoolValue(false),
                        "android:theme"          to ReferenceValue(android.R.style.Theme_Translucent)
                    )
                )
                endElement(body, "activity")

                // 2. Unity ad activities
                for ((activityName, hardwareAccelerated, themeId) in listOf(
                    Triple("com.unity3d.services.ads.adunit.AdUnitActivity", true, android.R.style.Theme_NoTitleBar_Fullscreen),
                    Triple("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity", false, android.R.style.Theme_NoTitleBar_Fullscreen),
                    Triple("com.unity3d.services.ads.adunit.AdUnitTransparentActivity", true, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                    Triple("com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity", false, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                    Triple("com.unity3d.ads.adplayer.FullScreenWebViewDisplay", true, android.R.style.Theme_NoTitleBar_Fullscreen)
                )) {
                    // Each Triple is destructured into name, hardware acceleration and framework
                    // theme. hardwareAccelerated is missing from ATTRIBUTE_RESOURCE_IDS, so it is
                    // written after the other attributes.
                    startElement(
                        body, "activity",
                        mapOf(
                            "android:name"              to StringValue(activityName),
                            "android:exported"          to BoolValue(false),
                            "android:configChanges"     to IntValue(1073745919),
                            "android:hardwareAccelerated" to BoolValue(hardwareAccelerated),
                            "android:theme"             to ReferenceValue(themeId)
                        )
                    )
                    endElement(body, "activity")
                }

                // ── MobileAdsInitProvider ──────────────────────────────────────
                startElement(
                    body, "provider",
                    mapOf(
                        "android:name"        to StringValue("com.google.android.gms.ads.MobileAdsInitProvider"),
                        "android:authorities" to StringValue("${config.packageName}.mobileadsinitprovider"),
                        "android:exported"    to BoolValue(false),
                        "android:initOrder"   to IntValue(100)
                    )
                )
                // Uses initOrder 100, while the ML Kit provider above uses 99.
                endElement(body, "provider")

                // ── AdService ──────────────────────────────────────────────────
                startElement(
                    body, "service",
                    mapOf(
                        "android:name"     to StringValue("com.google.android.gms.ads.AdService"),
                        "android:enabled"  to BoolValue(true),
                        "android:exported" to BoolValue(false)
                    )
                )
                // The AdService is always enabled and not exported whenever the ad block runs.
                endElement(body, "service")

                // ── NotificationHandlerActivity ────────────────────────────────
                startElement(
                    body, "activity",
                    mapOf(
                        "android:name"             to StringValue("com.google.android.gms.ads.NotificationHandlerActivity"),
                        "android:excludeFromRecents" to BoolValue(true),
                        "android:exported"         to BoolValue(false),
                        "android:launchMode"       to IntValue(2),
                        "android:taskAffinity"     to StringValue("")
                    )
                )
                endElement(body, "activity")
            }
        }

        // ── OneSignal internal receivers/services — only when enabled ────
        if (config.enableOneSignal && config.oneSignalAppId.isNotEmpty()) {

            // ── FCMBroadcastReceiver ──────────────────────────────────────
            startElement(
                body, "receiver",
                mapOf(
                    "android:name"       to StringValue("com.onesignal.notifications.receivers.FCMBroadcastReceiver"),
                    "android:exported"   to BoolValue(true),
                    "android:permission" to StringValue("com.google.android.c2dm.permission.SEND")
                )
            )
            // The RECEIVE filter's category is the app's own package name, which ties the
            // broadcast to this package.
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("com.google.android.c2dm.intent.RECEIVE")))
            endElement(body, "action")
            startElement(body, "category", mapOf("android:name" to StringValue(config.packageName)))
            endElement(body, "category")
            endElement(body, "intent-filter")
            endElement(body, "receiver")

            // ── NotificationDismissReceiver ───────────────────────────────
            startElement(
                body, "receiver",
                mapOf(
                    "android:name"     to StringValue("com.onesignal.notifications.receivers.NotificationDismissReceiver"),
                    "android:exported" to BoolValue(true)
                )
            )
            endElement(body, "receiver")

            // ── BootUpReceiver ────────────────────────────────────────────
            startElement(
                body, "receiver",
                mapOf(
                    "android:name"     to StringValue("com.onesignal.notifications.receivers.BootUpReceiver"),
                    "android:exported" to BoolValue(true)
                )
            )
            startElement(body, "intent-filter", emptyMap())
            // Two boot actions share one intent-filter on the BootUpReceiver.
            for (act in listOf("android.intent.action.BOOT_COMPLETED", "android.intent.action.QUICKBOOT_POWERON")) {
                startElement(body, "action", mapOf("android:name" to StringValue(act)))
                endElement(body, "action")
            }
            endElement(body, "intent-filter")
            endElement(body, "receiver")

            // ── UpgradeReceiver ───────────────────────────────────────────
            startElement(
                body, "receiver",
                mapOf(
                    "android:name"     to StringValue("com.onesignal.notifications.receivers.UpgradeReceiver"),
                    "android:exported" to BoolValue(true)
                )
            )
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.MY_PACKAGE_REPLACED")))
            endElement(body, "action")
            endElement(body, "intent-filter")
            endElement(body, "receiver")

            // ── Notification Opened Activities ────────────────────────────
            for (activityName in listOf(
                "com.onesignal.notifications.activities.NotificationOpenedActivity",
                "com.onesignal.notifications.activities.NotificationOpenedActivityAndroid22AndOlder"
            )) {
                // Both notification-opened activities are written with identical attributes apart
                // from the name.
                startElement(
                    body, "activity",
                    mapOf(
                        "android:name"            to StringValue(activityName),
                        "android:excludeFromRecents" to BoolValue(true),
                        "android:exported"        to BoolValue(true),
                        "android:noHistory"       to BoolValue(true),
                        "android:taskAffinity"    to StringValue(""),
                        "android:theme"           to ReferenceValue(android.R.style.Theme_Translucent)
                    )
                )
                endElement(body, "activity")
            }

            // ── PermissionsActivity ──────────────────────────────────────
            startElement(
                body, "activity",
                mapOf(
                    "android:name"     to StringValue("com.onesignal.core.activities.PermissionsActivity"),
                    "android:exported" to BoolValue(false),
                    "android:theme"    to ReferenceValue(resourceIds.oneSignalPermissionsTheme)
                )
            )
            // The permissions activity takes its theme from resourceIds, which needs a
            // OneSignal-specific theme resource in the template.
            endElement(body, "activity")

            // ── SyncJobService ───────────────────────────────────────────
            startElement(
                body, "service",
                mapOf(
                    "android:name"       to StringValue("com.onesignal.core.services.SyncJobService"),
                    "android:exported"   to BoolValue(false),
                    "android:permission" to StringValue("android.permission.BIND_JOB_SERVICE")
                )
            )
            endElement(body, "service")

            // ── Legacy SyncJobService ────────────────────────────────────
            startElement(
                body, "service",
                mapOf(
                    "android:name"       to StringValue("com.onesignal.SyncJobService"),
                    "android:exported"   to BoolValue(false),
                    "android:permission" to StringValue("android.permission.BIND_JOB_SERVICE")
                )
            )
            endElement(body, "service")

            // ── FirebaseInstanceIdReceiver ────────────────────────────────
            startElement(
                body, "receiver",
                mapOf(
                    "android:name"       to StringValue("com.google.firebase.iid.FirebaseInstanceIdReceiver"),
                    "android:exported"   to BoolValue(true),
                    "android:permission" to StringValue("com.google.android.c2dm.permission.SEND")
                )
            )
            // The AppMint block below writes the same receiver, provider and discovery service. It
            // runs only when the OneSignal flag is off, so the two blocks never both add these
            // components.
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("com.google.android.c2dm.intent.RECEIVE")))
            endElement(body, "action")
            endElement(body, "intent-filter")
            startElement(
                body, "meta-data",
                mapOf(
                    "android:name"  to StringValue("com.google.android.gms.cloudmessaging.FINISHED_AFTER_HANDLED"),
                    "android:value" to BoolValue(true)
                )
            )
            endElement(body, "meta-data")
            // FINISHED_AFTER_HANDLED meta-data sits inside this receiver, after its intent-filter.
            endElement(body, "receiver")

            // ── FirebaseMessagingService ──────────────────────────────────
            startElement(
                body, "service",
                mapOf(
                    "android:name"            to StringValue("com.google.firebase.messaging.FirebaseMessagingService"),
                    "android:directBootAware" to BoolValue(true),
                    "android:exported"        to BoolValue(false)
                )
            )
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("com.google.firebase.MESSAGING_EVENT")))
            endElement(body, "action")
            endElement(body, "intent-filter")
            endElement(body, "service")

            // ── FirebaseInitProvider ──────────────────────────────────────
            startElement(
                body, "provider",
                mapOf(
                    "android:name"            to StringValue("com.google.firebase.provider.FirebaseInitProvider"),
                    "android:authorities"     to StringValue("${config.packageName}.firebaseinitprovider"),
                    "android:directBootAware" to BoolValue(true),
                    "android:exported"        to BoolValue(false),
                    "android:initOrder"       to IntValue(100)
                )
            )
            // The authority ends in ".firebaseinitprovider". The AppMint block uses the same
            // suffix, and the two never run together.
            endElement(body, "provider")

            // ── ComponentDiscoveryService + meta-data ─────────────────────
            startElement(
                body, "service",
                mapOf(
                    "android:name"            to StringValue("com.google.firebase.components.ComponentDiscoveryService"),
                    "android:directBootAware" to BoolValue(true),
                    "android:exported"        to BoolValue(false)
                )
            )
            for (registrar in listOf(
                "com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.messaging.FirebaseMessagingKtxRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsKtxRegistrar",
                "com.google.firebase.ktx.FirebaseCommonLegacyRegistrar",
                "com.google.firebase.FirebaseCommonKtxRegistrar",
                "com.google.firebase.datatransport.TransportRegistrar"
            )) {
                // Each registrar becomes "com.google.firebase.components:" plus its class name,
                // and its value is the ComponentRegistrar interface name. The same seven names are
                // repeated in the AppMint block.
                startElement(
                    body, "meta-data",
                    mapOf(
                        "android:name"  to StringValue("com.google.firebase.components:$registrar"),
                        "android:value" to StringValue("com.google.firebase.components.ComponentRegistrar")
                    )
                )
                endElement(body, "meta-data")
            }
            // Closes the discovery service only after all registrar meta-data, keeping them as its
            // children.
            endElement(body, "service")
        }

        // ── AppMint FCM Receivers & Services ─────────────────────────────
        // Avoid duplicate declaration if OneSignal already declared these!
        if (config.enableAppMintPush && !config.enableOneSignal) {
            // FirebaseInstanceIdReceiver (for FCM token broadcasts)
            startElement(
                body, "receiver",
                mapOf(
                    "android:name"       to StringValue("com.google.firebase.iid.FirebaseInstanceIdReceiver"),
                    "android:exported"   to BoolValue(true),
                    "android:permission" to StringValue("com.google.android.c2dm.permission.SEND")
                )
            )
            // Same receiver as the OneSignal version. It is needed here because this block runs
            // only when OneSignal is off.
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("com.google.android.c2dm.intent.RECEIVE")))
            endElement(body, "action")
            endElement(body, "intent-filter")
            startElement(
                body, "meta-data",
                mapOf(
                    "android:name"  to StringValue("com.google.android.gms.cloudmessaging.FINISHED_AFTER_HANDLED"),
                    "android:value" to BoolValue(true)
                )
            )
            endElement(body, "meta-data")
            endElement(body, "receiver")

            // AppMintMessagingService
            startElement(
                body, "service",
                mapOf(
                    "android:name"            to StringValue("com.dorletec.template.AppMintMessagingService"),
                    "android:directBootAware" to BoolValue(true),
                    "android:exported"        to BoolValue(false)
                )
            )
            // MESSAGING_EVENT is routed to the template's own messaging service in this block,
            // instead of the library service used in the OneSignal block.
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("com.google.firebase.MESSAGING_EVENT")))
            endElement(body, "action")
            endElement(body, "intent-filter")
            endElement(body, "service")

            // FirebaseInitProvider
            startElement(
                body, "provider",
                mapOf(
                    "android:name"            to StringValue("com.google.firebase.provider.FirebaseInitProvider"),
                    "android:authorities"     to StringValue("${config.packageName}.firebaseinitprovider"),
                    "android:directBootAware" to BoolValue(true),
                    "android:exported"        to BoolValue(false),
                    "android:initOrder"       to IntValue(100)
                )
            )
            // Same authority suffix and initOrder as the OneSignal block's provider.
            endElement(body, "provider")

            // ComponentDiscoveryService + meta-data
            startElement(
                body, "service",
                mapOf(
                    "android:name"            to StringValue("com.google.firebase.components.ComponentDiscoveryService"),
                    "android:directBootAware" to BoolValue(true),
                    "android:exported"        to BoolValue(false)
                )
            )
            // The same registrar list as the OneSignal block; the two copies must be edited
            // together to stay the same.
            for (registrar in listOf(
                "com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.messaging.FirebaseMessagingKtxRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsKtxRegistrar",
                "com.google.firebase.ktx.FirebaseCommonLegacyRegistrar",
                "com.google.firebase.FirebaseCommonKtxRegistrar",
                "com.google.firebase.datatransport.TransportRegistrar"
            )) {
                startElement(
                    body, "meta-data",
                    mapOf(
                        "android:name"  to StringValue("com.google.firebase.components:$registrar"),
                        "android:value" to StringValue("com.google.firebase.components.ComponentRegistrar")
                    )
                )
                endElement(body, "meta-data")
            }
            endElement(body, "service")
        }




        // AppwrightWidgetProvider (home screen widget) — always registered
        startElement(
            body, "receiver",
            mapOf(
                "android:name" to StringValue("com.dorletec.template.plugins.AppwrightWidgetProvider"),
                "android:exported" to BoolValue(true)
            )
        )
        /**
         * The widget receiver is declared on every build; its APPWIDGET_UPDATE filter and
         * widget-info meta-data are both nested inside it.
         */
        startElement(body, "intent-filter", emptyMap())
        startElement(body, "action", mapOf("android:name" to StringValue("android.appwidget.action.APPWIDGET_UPDATE")))
        endElement(body, "action")
        endElement(body, "intent-filter")
        startElement(
            body, "meta-data",
            mapOf(
                "android:name" to StringValue("android.appwidget.provider"),
                "android:resource" to ReferenceValue(resourceIds.widgetInfo)
            )
        )
        endElement(body, "meta-data")
        endElement(body, "receiver")

        // Health Connect Permissions Rationale
        if (ApkFeatureChecks.hasHealthPermissions(config)) {
            // Every element in this block appears only with health permissions. The activity-alias
            // relies on targetActivity, which is interned and mapped under a condition that
            // includes hasHealthPermissions.
            startElement(
                body, "activity",
                mapOf(
                    "android:name" to StringValue("com.dorletec.template.HealthPermissionsRationaleActivity"),
                    "android:exported" to BoolValue(true),
                    "android:theme" to ReferenceValue(resourceIds.themeTemplate)
                )
            )
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")))
            endElement(body, "action")
            endElement(body, "intent-filter")
            endElement(body, "activity")

            // Points at the rationale activity declared just above. It adds a permission
            // requirement, so only callers holding START_VIEW_PERMISSION_USAGE can start it.
            startElement(
                body, "activity-alias",
                mapOf(
                    "android:name" to StringValue("com.dorletec.template.HealthPermissionUsageActivity"),
                    "android:exported" to BoolValue(true),
                    "android:targetActivity" to StringValue("com.dorletec.template.HealthPermissionsRationaleActivity"),
                    "android:permission" to StringValue("android.permission.START_VIEW_PERMISSION_USAGE")
                )
            )
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("android.intent.action.VIEW_PERMISSION_USAGE")))
            endElement(body, "action")
            startElement(body, "category", mapOf("android:name" to StringValue("android.intent.category.HEALTH_PERMISSIONS")))
            endElement(body, "category")
            endElement(body, "intent-filter")
            endElement(body, "activity-alias")

            // Health Connect SDK service
            startElement(
                body, "service",
                mapOf(
                    "android:name"     to StringValue("androidx.health.platform.client.impl.sdkservice.HealthDataSdkService"),
                    "android:enabled"  to BoolValue(true),
                    "android:exported" to BoolValue(true)
                )
            )
            startElement(body, "intent-filter", emptyMap())
            startElement(body, "action", mapOf("android:name" to StringValue("androidx.health.platform.client.ACTION_BIND_SDK_SERVICE")))
            endElement(body, "action")
            endElement(body, "intent-filter")
            endElement(body, "service")
        }

        // ── Reminder receivers ───────────────────────────────────────────
        if (config.permissions.reminders) {
            // Reminder receivers are not exported. The boot receiver's filter lists boot,
            // package-replaced, time-change and exact-alarm-permission actions.
            startElement(
                body, "receiver",
                mapOf(
                    "android:name" to StringValue("com.dorletec.template.ReminderAlarmReceiver"),
                    "android:exported" to BoolValue(false),
                    "android:enabled" to BoolValue(true)
                )
            )
            endElement(body, "receiver")

            startElement(
                body, "receiver",
                mapOf(
                    "android:name" to StringValue("com.dorletec.template.ReminderBootReceiver"),
                    "android:exported" to BoolValue(false),
                    "android:enabled" to BoolValue(true)
                )
            )
            startElement(body, "intent-filter", emptyMap())
            for (act in listOf(
                "android.intent.action.BOOT_COMPLETED",
                "android.intent.action.QUICKBOOT_POWERON",
                "android.intent.action.MY_PACKAGE_REPLACED",
                "android.intent.action.TIMEZONE_CHANGED",
                "android.intent.action.TIME_SET",
                "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"
            )) {
                startElement(body, "action", mapOf("android:name" to StringValue(act)))
                endElement(body, "action")
            }
            endElement(body, "intent-filter")
            endElement(body, "receiver")

            // ── Alarm clock ringing service (foreground) ──
            if (config.permissions.alarmClock) {
                // Needs both reminders and alarmClock, since it sits inside the reminders block.
                startElement(
                    body, "service",
                    mapOf(
                        "android:name" to StringValue("com.dorletec.template.AlarmRingService"),
                        "android:exported" to BoolValue(false),
                        "android:foregroundServiceType" to IntValue(2) // mediaPlayback
                    )
                )
                endElement(body, "service")
            }
        }

        // ── Plugin-Provided Manifest Declarations ─────────────────────────
        for (c in ManifestComponents.buildComponents(config)) {
            // Plugin components default to not exported. foregroundServiceType is added only when
            // the component supplies one, and the element tag itself comes from the component, so
            // it can be any component type.
            val attrs = mutableMapOf<String, AttributeValue>(
                "android:name" to StringValue(c.name),
                "android:exported" to BoolValue(false)
            )
            if (c.foregroundServiceType != null) {
                attrs["android:foregroundServiceType"] = IntValue(c.foregroundServiceType)
            }
            startElement(body, c.tag, attrs)

            // An empty action list means no intent-filter is written, rather than an empty one.
            if (c.actions.isNotEmpty()) {
                startElement(body, "intent-filter", emptyMap())
                for (act in c.actions) {
                    startElement(body, "action", mapOf("android:name" to StringValue(act)))
                    endElement(body, "action")
                }
                endElement(body, "intent-filter")
            }
            // The optional property is written as a child element with name and value taken from
            // the pair's first and second parts.
            if (c.property != null) {
                startElement(body, "property", mapOf(
                    "android:name" to StringValue(c.property.first),
                    "android:value" to StringValue(c.property.second)
                ))
                endElement(body, "property")
            }
            endElement(body, c.tag)
        }

        // Local Notifications
        if (ApkGenerationRules.needsPushServices(config)) {
            // All three Capacitor local-notification receivers and the asset provider depend on
            // needsPushServices(config).
            for (receiverName in listOf(
                "com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher",
                "com.capacitorjs.plugins.localnotifications.NotificationDismissReceiver"
            )) {
                startElement(
                    body, "receiver",
                    mapOf(
                        "android:name" to StringValue(receiverName),
                        "android:exported" to BoolValue(false)
                    )
                )
                endElement(body, "receiver")
            }
            startElement(
                body, "receiver",
                mapOf(
                    "android:name" to StringValue("com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver"),
                    "android:directBootAware" to BoolValue(true),
                    "android:exported" to BoolValue(false)
                )
            )
            startElement(body, "intent-filter", emptyMap())
            for (act in listOf(
                "android.intent.action.LOCKED_BOOT_COMPLETED",
                "android.intent.action.BOOT_COMPLETED",
                "android.intent.action.QUICKBOOT_POWERON"
            )) {
                startElement(body, "action", mapOf("android:name" to StringValue(act)))
                endElement(body, "action")
            }
            endElement(body, "intent-filter")
            endElement(body, "receiver")
            // The authority ends in ".localnotifications.fileprovider", distinct from every other
            // provider authority in this manifest.
            startElement(
                body, "provider",
                mapOf(
                    "android:name"            to StringValue("com.capacitorjs.plugins.localnotifications.LocalNotificationsAssetProvider"),
                    "android:authorities"     to StringValue("${config.packageName}.localnotifications.fileprovider"),
                    "android:exported"        to BoolValue(false),
                    "android:grantUriPermissions" to BoolValue(true)
                )
            )
            startElement(
                body, "meta-data",
                mapOf(
                    "android:name"     to StringValue("android.support.FILE_PROVIDER_PATHS"),
                    "android:resource" to ReferenceValue(resourceIds.localNotificationsPaths)
                )
            )
            endElement(body, "meta-data")
            endElement(body, "provider")
        }

        // AndroidX Startup / WorkManager
        startElement(
            body, "provider",
            mapOf(
                "android:name" to StringValue("androidx.startup.InitializationProvider"),
                "android:authorities" to StringValue("${config.packageName}.androidx-startup"),
                "android:exported" to BoolValue(false)
            )
        )
        /**
         * Each initializer becomes a meta-data child of the startup provider, with the value
         * "androidx.startup"; the provider closes after the loop.
         */
        for (initializerName in listOf(
            "androidx.lifecycle.ProcessLifecycleInitializer",
            "androidx.emoji2.text.EmojiCompatInitializer",
            "androidx.work.WorkManagerInitializer",
            "androidx.profileinstaller.ProfileInstallerInitializer"
        )) {
            startElement(
                body, "meta-data",
                mapOf(
                    "android:name" to StringValue(initializerName),
                    "android:value" to StringValue("androidx.startup")
                )
            )
            endElement(body, "meta-data")
        }
        endElement(body, "provider")

        /**
         * The only WorkManager component here that is exported; it is guarded by the
         * BIND_JOB_SERVICE permission attribute.
         */
        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("androidx.work.impl.background.systemjob.SystemJobService"),
                "android:exported" to BoolValue(true),
                "android:directBootAware" to BoolValue(false),
                "android:permission" to StringValue("android.permission.BIND_JOB_SERVICE")
            )
        )
        endElement(body, "service")

        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("androidx.work.impl.background.systemalarm.SystemAlarmService"),
                "android:exported" to BoolValue(false),
                "android:directBootAware" to BoolValue(false)
            )
        )
        endElement(body, "service")


        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("androidx.work.impl.foreground.SystemForegroundService"),
                "android:exported" to BoolValue(false),
                "android:directBootAware" to BoolValue(false)
            )
        )
        endElement(body, "service")

        startElement(
            body, "receiver",
            mapOf(
                "android:name" to StringValue("androidx.work.impl.utils.ForceStopRunnable\$BroadcastReceiver"),
                "android:exported" to BoolValue(false),
                "android:directBootAware" to BoolValue(false),
                "android:enabled" to BoolValue(true)
            )
        )
        endElement(body, "receiver")

        /**
         * Declared but disabled; the boot, time and timezone actions in its filter have no effect
         * until something enables the component at runtime.
         */
        startElement(
            body, "receiver",
            mapOf(
                "android:name" to StringValue("androidx.work.impl.background.systemalarm.RescheduleReceiver"),
                "android:exported" to BoolValue(false),
                "android:directBootAware" to BoolValue(false),
                "android:enabled" to BoolValue(false)
            )
        )
        startElement(body, "intent-filter", emptyMap())
        for (act in listOf(
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.TIME_SET",
            "android.intent.action.TIMEZONE_CHANGED"
        )) {
            startElement(body, "action", mapOf("android:name" to StringValue(act)))
            endElement(body, "action")
        }
        endElement(body, "intent-filter")
        endElement(body, "receiver")

        startElement(
            body, "receiver",
            mapOf(
                "android:name" to StringValue("androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver"),
                "android:exported" to BoolValue(false),
                "android:directBootAware" to BoolValue(false)
            )
        )
        startElement(body, "intent-filter", emptyMap())
        startElement(body, "action", mapOf("android:name" to StringValue("androidx.work.impl.background.systemalarm.UpdateProxies")))
        endElement(body, "action")
        endElement(body, "intent-filter")
        endElement(body, "receiver")

        // Room Invalidation Service
        startElement(
            body, "service",
            mapOf(
                "android:name" to StringValue("androidx.room.MultiInstanceInvalidationService"),
                "android:exported" to BoolValue(false),
                "android:directBootAware" to BoolValue(true)
            )
        )
        endElement(body, "service")

        // ── Firebase components ───────────────────────────────────────────
        for (c in FirebaseManifestEntries.buildComponents(config, resourceIds)) {
            // Name goes first and the optional attributes follow in a fixed order, though
            // startElement sorts them by framework ID anyway.
            val attrs = linkedMapOf<String, AttributeValue>("android:name" to StringValue(c.name))
            c.theme?.let { attrs["android:theme"] = ReferenceValue(it) }
            c.configChanges?.let { attrs["android:configChanges"] = IntValue(it) }
            c.enabled?.let { attrs["android:enabled"] = BoolValue(it) }
            // exported is always written for Firebase components. theme, configChanges, enabled
            // and permission are written only when non-null.
            attrs["android:exported"] = BoolValue(c.exported)
            c.permission?.let { attrs["android:permission"] = StringValue(it) }
            startElement(body, c.tag, attrs)
            for (f in c.filters) {
                startElement(body, "intent-filter", emptyMap())
                for (a in f.actions) {
                    startElement(body, "action", mapOf("android:name" to StringValue(a)))
                    endElement(body, "action")
                }
                for (cat in f.categories) {
                    startElement(body, "category", mapOf("android:name" to StringValue(cat)))
                    endElement(body, "category")
                }
                // Each data entry always has a scheme, and gets a host only when one is given, so
                // scheme-only and scheme+host filters both come out of the same loop.
                for ((scheme, host) in f.data) {
                    val dataAttrs = linkedMapOf<String, AttributeValue>("android:scheme" to StringValue(scheme))
                    if (host != null) dataAttrs["android:host"] = StringValue(host)
                    startElement(body, "data", dataAttrs)
                    endElement(body, "data")
                }
                endElement(body, "intent-filter")
            }
            endElement(body, c.tag)
        }

        // ── SMS receiver ──────────────────────────────────────────────────
        if (config.permissions.sms) {
            // Written only with the sms permission. addKnownStrings interns the same three strings
            // under the same flag.
            startElement(
                body, "receiver",
                mapOf(
                    "android:name" to StringValue("com.dorletec.template.SmsReceiver"),
                    "android:exported" to BoolValue(true),
                    "android:permission" to StringValue("android.permission.BROADCAST_SMS")
                )
            )
            startElement(body, "intent-filter", emptyMap())
            startElement(
                body, "action",
                mapOf("android:name" to StringValue("android.provider.Telephony.SMS_RECEIVED"))
            )
            endElement(body, "action")
            endElement(body, "intent-filter")
            endElement(body, "receiver")
        }

        /**
         * Closes in the reverse of the opening order: application, then manifest, then the
         * namespace, so the final chunk matches the first.
         */
        endElement(body, "application")
        endElement(body, "manifest")

        /**
         * The prefix and URI must equal those passed to startNamespace so that the end chunk pairs
         * with the start chunk.
         */
        endNamespace(body, "android", androidNs)

        /**
         * On the first pass these bytes are thrown away; only the interning side effects matter.
         */
        return body.toByteArray()
    }

    /**
     * The when is exhaustive over the three orientations. For example LANDSCAPE writes 0, and
     * UNSPECIFIED writes -1 as a decimal integer attribute.
     */
    private fun toScreenOrientationValue(orientation: ScreenOrientation): Int = when (orientation) {
        ScreenOrientation.PORTRAIT -> 1
        ScreenOrientation.LANDSCAPE -> 0
        ScreenOrientation.UNSPECIFIED -> -1
    }

    // ─────────────────────────────────────────────────────────────────────────

    private fun addKnownStrings() {
        // Attribute name strings — must be first so their indexes correspond
        // to the resource map (each index here matches the same position there).
        internString("theme")                              // 0
        internString("label")                              // 1
        internString("icon")                               // 2
        internString("name")                               // 3
        internString("exported")                           // 4
        internString("screenOrientation")                  // 5
        internString("configChanges")                      // 6
        internString("minSdkVersion")                      // 7
        internString("versionCode")                        // 8
        internString("versionName")                        // 9
        internString("targetSdkVersion")                   // 10
        internString("allowBackup")                        // 11
        internString("supportsRtl")                        // 12
        internString("usesCleartextTraffic")               // 13
        internString("resizeableActivity")                 // 14
        internString("networkSecurityConfig")              // 15
        internString("roundIcon")                          // 16
        internString("requestLegacyExternalStorage")       // 17
        internString("value")                              // 18
        internString("authorities")                        // 19
        internString("grantUriPermissions")                // 20
        internString("resource")                           // 21
        internString("permission")                         // 22
        internString("protectionLevel")                    // 23
        internString("initOrder")                          // 24
        internString("enabled")                            // 25
        internString("taskAffinity")                       // 26
        internString("excludeFromRecents")                 // 27
        internString("launchMode")                         // 28
        internString("noHistory")                          // 29
        internString("directBootAware")                    // 30
        internString("required")                           // 31
        internString("banner")                             // 32
        internString("maxSdkVersion")                      // 33
        internString("foregroundServiceType")              // 34
        internString("extractNativeLibs")                  // 35
        internString("mimeType")                           // 36
        internString("scheme")                             // 37
        internString("host")                               // 38
        internString("usesPermissionFlags")                 // 39
        internString("supportsPictureInPicture")           // 40
        internString("autoVerify")                         // 41
        internString("hardwareAccelerated")               // 42
        internString("windowSoftInputMode")               // 43

        // Puts targetActivity at position 44, right after the fixed block, under the same
        // condition buildResourceMap uses to append its ID as entry 44.
        if (hasActivityAliases || ApkFeatureChecks.hasHealthPermissions(config)) {
            internString("targetActivity")
        }

        // XML namespace
        internString("http://schemas.android.com/apk/res/android")
        // From here on, order only fixes where each string sits in the pool. None of these
        // positions is tied to the resource map, and the body's first pass would intern any of
        // them anyway.
        internString("android")

        // Element names
        internString("package")
        internString("manifest")
        internString("uses-sdk")
        internString("uses-permission")
        internString("uses-feature")
        internString("application")
        internString("meta-data")
        internString("activity")
        internString("intent-filter")
        internString("action")
        internString("category")
        internString("provider")
        // Already interned as an attribute name at 22, so this call returns 22 and adds nothing.
        internString("permission")
        internString("receiver")
        internString("service")
        internString("property")

        // Values
        internString(config.packageName)
        internString(config.appVersion)
        // Values that depend on config are interned here too; if two of them are equal text, they
        // share a single pool entry.
        internString(config.appName)
        internString("android.permission.INTERNET")
        internString("android.permission.ACCESS_NETWORK_STATE")

        internString("android.software.leanback")
        internString("android.hardware.touchscreen")
        internString("android.intent.category.LEANBACK_LAUNCHER")

        if (config.permissions.camera) internString("android.hardware.camera")
        if (config.permissions.microphone) internString("android.hardware.microphone")
        if (config.permissions.locationFine || config.permissions.locationCoarse) internString("android.hardware.location")
        if (config.permissions.locationFine) internString("android.hardware.location.gps")

        if (config.enableAds && (config.adNetwork == AdNetwork.ADMOB || config.adNetwork == AdNetwork.BOTH)) {
            internString("com.google.android.gms.permission.AD_ID")
            internString("android.permission.ACCESS_ADSERVICES_AD_ID")
            internString("android.permission.ACCESS_ADSERVICES_ATTRIBUTION")
            internString("android.permission.ACCESS_ADSERVICES_TOPICS")
        }

        if (config.isIapRequired()) internString("com.android.vending.BILLING")

        for (perm in config.permissions.listPermissions()) {
            internString(perm)
        }
        // A narrower condition than the body uses for POST_NOTIFICATIONS. The other triggers are
        // still covered because the first body pass interns the string whenever it is written.
        if (config.enableOneSignal || config.enableAppMintPush) {
            internString("android.permission.POST_NOTIFICATIONS")
        }
        if (config.permissions.sms) {
            internString("com.dorletec.template.SmsReceiver")
            internString("android.provider.Telephony.SMS_RECEIVED")
            internString("android.permission.BROADCAST_SMS")
        }

        internString("com.dorletec.template.SplashActivity")
        internString("com.dorletec.template.PinLockActivity")
        internString("com.dorletec.template.WebViewActivity")
        internString("android.intent.action.MAIN")
        internString("android.intent.category.LAUNCHER")
        internString("@mipmap/ic_launcher")
        internString("@mipmap/ic_launcher_round")
        internString("@android:style/Theme.NoTitleBar.Fullscreen") // themes
        internString("@xml/network_security_config")
        internString("orientation|screenSize|keyboard|keyboardHidden") // config changes
        internString("com.google.android.gms.version")
        internString("com.google.android.gms.ads.APPLICATION_ID")
        // Uses the same resolveAppId call as the body, so the same ID string is usually already at
        // this position when the body looks it up.
        internString(AdMobConfig.resolveAppId(config))

        if (AdMobConfig.isAdsEnabled(config)) {
            // Same gate and same flag list as the meta-data loop in the body, so these names are
            // already pooled before the body runs.
            for (flagName in AdMobConfig.OptimizationFlags) {
                internString(flagName)
            }
        }

        if (config.enableOneSignal && config.oneSignalAppId.isNotEmpty()) {
            internString("onesignal_app_id")
            internString(config.oneSignalAppId)
            internString("onesignal_google_project_number")
            internString("REMOTE")
            internString("com.onesignal.suppressLaunchURLs")
        }
        if (config.isIapRequired()) {
            internString("com.google.android.play.billingclient.version")
            internString("9.1.0")
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    private fun startNamespace(baos: ByteArrayOutputStream, prefix: String, uri: String) {
        // 16-byte chunk header (type, size, line number, comment) plus an 8-byte extension of
        // prefix and URI indexes, 24 bytes in all.
        val buf = ByteBuffer.allocate(24)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        // The high half, 0x0010, is the 16-byte header size; the low half is the start-namespace
        // type.
        buf.putInt(0x00100100)   // RES_XML_START_NAMESPACE
        buf.putInt(24)           // chunk size
        buf.putInt(0)            // line number
        buf.putInt(-1)           // comment (none)
        // Prefix and URI are stored as string-pool indexes; interning here guarantees both exist,
        // even when called for the first time during the first body pass.
        buf.putInt(internString(prefix))
        buf.putInt(internString(uri))
        baos.write(buf.array())
    }

    private fun endNamespace(baos: ByteArrayOutputStream, prefix: String, uri: String) {
        val buf = ByteBuffer.allocate(24)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        // Same layout as startNamespace, with only the type changed.
        buf.putInt(0x00100101)   // RES_XML_END_NAMESPACE
        buf.putInt(24)
        buf.putInt(0)
        buf.putInt(-1)
        buf.putInt(internString(prefix))
        buf.putInt(internString(uri))
        baos.write(buf.array())
    }

    private fun startElement(
        baos: ByteArrayOutputStream,
        name: String,
        attrs: Map<String, AttributeValue>
    ) {
        // 16-byte chunk header plus a 20-byte element extension, then 20 bytes per attribute. An
        // element with 3 attributes takes 36 + 60 = 96 bytes, and one with none takes 36.
        val chunkSize = 36 + attrs.size * 20
        val buf = ByteBuffer.allocate(chunkSize)
        buf.order(ByteOrder.LITTLE_ENDIAN)

        // Uses the same 16-byte header size in the high half as the namespace and end chunks.
        buf.putInt(0x00100102)   // RES_XML_START_ELEMENT
        buf.putInt(chunkSize)
        buf.putInt(0)            // line number
        buf.putInt(-1)           // comment

        // Elements carry no namespace; only attributes written with the android: prefix get one.
        buf.putInt(-1)           // namespace (none for element)
        buf.putInt(internString(name))
        // The first attribute starts 20 bytes into the extension, right after its fixed fields,
        // and each attribute record is 20 bytes long.
        buf.putShort(20)         // attribute start offset (from start of this struct data)
        buf.putShort(20)         // attribute size
        // The attribute count written here must equal the number of records written in the loop,
        // which holds because both come from attrs.
        buf.putShort(attrs.size.toShort())
        // Zero in the id, class and style index fields means none of the attributes plays those
        // roles.
        buf.putShort(0)          // id attribute index
        buf.putShort(0)          // class attribute index
        buf.putShort(0)          // style attribute index

        // Attributes are ordered by their framework resource ID.
        val sortedEntries = attrs.entries.sortedWith(
            compareBy { ATTRIBUTE_RESOURCE_IDS[it.key.removePrefix("android:")] ?: Int.MAX_VALUE }
        )

        // sortedWith is stable, so attributes with equal keys keep their map order. All unmapped
        // names share Int.MAX_VALUE and stay in insertion order at the end, for example package
        // after versionCode and versionName on manifest.
        for ((key, value) in sortedEntries) {
            // Only the exact "android:" prefix counts. Any other key, such as package, gets
            // namespace -1 and its full text as the name.
            val hasNs = key.startsWith("android:")
            val cleanKey = key.removePrefix("android:")
            // The namespace field holds the pool index of the URI string, not of the prefix.
            val nsIdx = if (hasNs) internString("http://schemas.android.com/apk/res/android") else -1
            // Because the android: attribute names were interned first, this lookup returns their
            // fixed low indexes, which the resource map covers.
            val nameIdx = internString(cleanKey)

            buf.putInt(nsIdx)
            buf.putInt(nameIdx)

            when (value) {
                is StringValue -> {
                    // The same pool index goes into rawValue and into the typed data, so the text
                    // can be read either way.
                    val sIdx = internString(value.value)
                    buf.putInt(sIdx)                    // rawValue
                    // Each typed value is 8 bytes: a 2-byte size, a reserved byte, a type byte and
                    // a 4-byte data word. Together with the three 4-byte name and raw fields this
                    // makes the 20-byte record.
                    buf.putShort(8)                     // typed value size
                    buf.put(0x00)                       // res0
                    buf.put(0x03)                       // TYPE_STRING
                    buf.putInt(sIdx)                    // data
                }
                is IntValue -> {
                    // Non-string values have no raw text, so rawValue is -1 and only the typed
                    // data word carries the value.
                    buf.putInt(-1)                      // no raw string
                    buf.putShort(8)
                    buf.put(0x00)
                    buf.put(0x10)                       // TYPE_INT_DEC
                    buf.putInt(value.value)
                }
                is BoolValue -> {
                    buf.putInt(-1)
                    buf.putShort(8)
                    buf.put(0x00)
                    buf.put(0x12)                       // TYPE_INT_BOOLEAN
                    // true is written as all bits set, which is -1 as an Int, and false as 0.
                    buf.putInt(if (value.value) 0xFFFFFFFF.toInt() else 0)
                }
                is ReferenceValue -> {
                    buf.putInt(-1)                      // no raw string
                    buf.putShort(8)                     // size
                    buf.put(0x00)                       // res0
                    buf.put(0x01)                       // TYPE_REFERENCE
                    // The resource ID is written unchanged, whether it names a template resource
                    // or a framework style.
                    buf.putInt(value.resourceId)        // resource id int
                }
            }
        }

        // Each element is written as one block whose length equals chunkSize, since the buffer was
        // sized from the same attribute count.
        baos.write(buf.array())
    }

    /**
     * 16-byte header plus namespace and name indexes. The name must match the element being
     * closed, because the stream has no other record of which start an end belongs to.
     */
    private fun endElement(baos: ByteArrayOutputStream, name: String) {
        val buf = ByteBuffer.allocate(24)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(0x00100103)   // RES_XML_END_ELEMENT
        buf.putInt(24)           // chunk size
        buf.putInt(0)            // line number
        buf.putInt(-1)           // comment
        buf.putInt(-1)           // namespace (none)
        buf.putInt(internString(name))
        baos.write(buf.array())
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Activity-alias generation for custom icon support
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Writes one activity-alias per planned launcher alias. Each targets
     * SplashActivity, carries its own icon and enabled state, and holds the
     * LAUNCHER + LEANBACK_LAUNCHER intent-filter.
     */
    private fun writeActivityAliases(baos: ByteArrayOutputStream) {
        // Aliases are written in the planner's order. Each one's name, enabled state and icon come
        // from the plan, while its label is always the app name.
        for (alias in activityAliases) {
            startElement(
                baos, "activity-alias",
                mapOf(
                    "android:name" to StringValue(alias.className),
                    "android:targetActivity" to StringValue("com.dorletec.template.SplashActivity"),
                    "android:enabled" to BoolValue(alias.isEnabled),
                    "android:exported" to BoolValue(true),
                    "android:label" to StringValue(config.appName),
                    "android:icon" to ReferenceValue(alias.iconId),
                    "android:roundIcon" to ReferenceValue(alias.iconId)
                )
            )
            // Every alias gets the full launcher filter, so each enabled alias appears as its own
            // launcher entry.
            writeLauncherIntentFilter(baos)
            endElement(baos, "activity-alias")
        }
    }

    /**
     * Shared by SplashActivity, when there are no aliases, and by each alias. Both LAUNCHER and
     * LEANBACK_LAUNCHER categories go into a single MAIN filter, so phone and TV launchers see the
     * same entry.
     */
    private fun writeLauncherIntentFilter(baos: ByteArrayOutputStream) {
        startElement(baos, "intent-filter", emptyMap())
        startElement(baos, "action", mapOf("android:name" to StringValue("android.intent.action.MAIN")))
        endElement(baos, "action")
        startElement(baos, "category", mapOf("android:name" to StringValue("android.intent.category.LAUNCHER")))
        endElement(baos, "category")

        startElement(baos, "category", mapOf("android:name" to StringValue("android.intent.category.LEANBACK_LAUNCHER")))
        endElement(baos, "category")

        endElement(baos, "intent-filter")
    }
}
