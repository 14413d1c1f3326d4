/*
 * Maps a set of feature toggles to Android manifest permission entries: listPermissions decides
 * which permissions to declare, while getMaxSdkFor and getFlagsFor supply a per-permission SDK cap
 * and flag value for the same names. The companion holds fixed manifest lists and helpers that
 * read an ApkConfig for push badge permissions and related package names. The three lookups share
 * the same toggles, so a permission added by one feature (such as fine location for Bluetooth) can
 * get a cap that depends on other toggles.
 */
package com.dorletec.generator

data class AppPermissions(
    val camera: Boolean = false,
    val microphone: Boolean = false,
    val locationFine: Boolean = false,
    val locationCoarse: Boolean = false,
    val storage: Boolean = false,
    val safFolderAccess: Boolean = false,
    val keystore: Boolean = false,
    val contacts: Boolean = false,
    val contactsWrite: Boolean = false,
    val calendar: Boolean = false,
    val sms: Boolean = false,
    val callLog: Boolean = false,
    val phone: Boolean = false,
    val vibrate: Boolean = false,
    val bluetooth: Boolean = false,
    val nfc: Boolean = false,
    val biometric: Boolean = false,
    val notifications: Boolean = false,
    val reminders: Boolean = false,
    val alarmClock: Boolean = false,
    val useExactAlarm: Boolean = false,
    val dndAccess: Boolean = false,
    val beacons: Boolean = false
) {
    /**
     * Fixed string lists kept apart from the toggles; the companion getters return these same
     * lists.
     */
    object ManifestLists {
        val badgePermissions = listOf(
            "android.permission.READ_APP_BADGE",
            "com.anddoes.launcher.permission.UPDATE_COUNT",
            "com.htc.launcher.permission.READ_SETTINGS",
            "com.htc.launcher.permission.UPDATE_SHORTCUT",
            "com.huawei.android.launcher.permission.CHANGE_BADGE",
            "com.huawei.android.launcher.permission.READ_SETTINGS",
            "com.huawei.android.launcher.permission.WRITE_SETTINGS",
            "com.majeur.launcher.permission.UPDATE_BADGE",
            "com.oppo.launcher.permission.READ_SETTINGS",
            "com.oppo.launcher.permission.WRITE_SETTINGS",
            "com.sec.android.provider.badge.permission.READ",
            "com.sec.android.provider.badge.permission.WRITE",
            "com.sonyericsson.home.permission.BROADCAST_BADGE",
            "com.sonymobile.home.permission.PROVIDER_INSERT_BADGE",
            "me.everything.badger.permission.BADGE_COUNT_READ",
            "me.everything.badger.permission.BADGE_COUNT_WRITE"
        )

        val intentActions = listOf(
            "android.media.action.IMAGE_CAPTURE",
            "android.intent.action.GET_CONTENT",
            "android.intent.action.PICK",
            "android.speech.RecognitionService",
            "android.intent.action.TTS_SERVICE",
            "androidx.activity.result.contract.action.PICK_IMAGES",
            "org.chromium.intent.action.PAY",
            "org.chromium.intent.action.IS_READY_TO_PAY",
            "org.chromium.intent.action.UPDATE_PAYMENT_DETAILS"
        )

        val registrarComponents = listOf(
            "com.google.mlkit.vision.text.internal.TextRegistrar",
            "com.google.mlkit.vision.common.internal.VisionCommonRegistrar",
            "com.google.mlkit.common.internal.CommonComponentRegistrar"
        )
    }

    /**
     * Returns a maximum SDK level for a permission, or null for no cap. Example: bluetooth on with
     * locationFine and beacons off gives fine location a cap of 30, while turning beacons on
     * removes it; read storage is uncapped once camera is on.
     */
    fun getMaxSdkFor(permission: String): Int? {
        return when (permission) {
            "android.permission.SCHEDULE_EXACT_ALARM" -> if (useExactAlarm && reminders) 32 else null
            "android.permission.WRITE_EXTERNAL_STORAGE" -> 32
            "android.permission.READ_EXTERNAL_STORAGE" -> if (camera) null else 32
            "android.permission.ACCESS_FINE_LOCATION" -> if (bluetooth && !locationFine && !beacons) 30 else null
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN" -> 30
            else -> null
        }
    }

    /**
     * Builds the list in a fixed order with no duplicates: each permission that two features could
     * need is guarded so it is only added once.
     */
    fun listPermissions(): List<String> {
        val perms = mutableListOf<String>()
        if (camera) perms.add("android.permission.CAMERA")
        if (microphone) {
            perms.add("android.permission.RECORD_AUDIO")
            perms.add("android.permission.MODIFY_AUDIO_SETTINGS")
        }
        if (locationFine) perms.add("android.permission.ACCESS_FINE_LOCATION")
        // Coarse location comes with fine location, so asking for fine alone still declares both.
        if (locationFine || locationCoarse) perms.add("android.permission.ACCESS_COARSE_LOCATION")
        // Camera also pulls in read storage, which is why getMaxSdkFor leaves that entry uncapped
        // when camera is set.
        if (storage || camera) perms.add("android.permission.READ_EXTERNAL_STORAGE")
        if (storage) perms.add("android.permission.WRITE_EXTERNAL_STORAGE")
        if (contacts) perms.add("android.permission.READ_CONTACTS")
        if (contactsWrite) perms.add("android.permission.WRITE_CONTACTS")
        if (calendar) {
            perms.add("android.permission.READ_CALENDAR")
            perms.add("android.permission.WRITE_CALENDAR")
        }
        if (sms) {
            perms.add("android.permission.READ_SMS")
            perms.add("android.permission.SEND_SMS")
            perms.add("android.permission.RECEIVE_SMS")
        }
        if (callLog) perms.add("android.permission.READ_CALL_LOG")
        if (phone) perms.add("android.permission.CALL_PHONE")
        // Vibrate is added once whether it comes from the vibrate toggle, the alarm clock toggle,
        // or both.
        if (vibrate || alarmClock) perms.add("android.permission.VIBRATE")
        // Beacons imply the full Bluetooth set, e.g. beacons alone declare the five Bluetooth
        // permissions plus fine and coarse location.
        if (bluetooth || beacons) {
            perms.add("android.permission.BLUETOOTH")
            perms.add("android.permission.BLUETOOTH_ADMIN")
            perms.add("android.permission.BLUETOOTH_CONNECT")
            perms.add("android.permission.BLUETOOTH_SCAN")
            perms.add("android.permission.BLUETOOTH_ADVERTISE")

            // Fine location is added here only when the locationFine branch above did not already
            // add it.
            if (!locationFine) perms.add("android.permission.ACCESS_FINE_LOCATION")
            // Coarse location is added here only when neither location toggle added it at the
            // earlier line, keeping the list duplicate-free.
            if (beacons && !locationFine && !locationCoarse) {
                perms.add("android.permission.ACCESS_COARSE_LOCATION")
            }
        }
        if (nfc) perms.add("android.permission.NFC")
        if (biometric) {
            perms.add("android.permission.USE_BIOMETRIC")
            perms.add("android.permission.USE_FINGERPRINT")
        }

        if (alarmClock) {
            perms.add("android.permission.FOREGROUND_SERVICE")
            perms.add("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")
        }
        if (dndAccess) {
            perms.add("android.permission.ACCESS_NOTIFICATION_POLICY")
        }
        return perms
    }

    /**
     * Returns a flags value only for Bluetooth scan and only without beacons; otherwise null, so
     * beacon scanning keeps location use.
     */
    fun getFlagsFor(permission: String): Int? {
        return when (permission) {
            "android.permission.BLUETOOTH_SCAN" -> if (!beacons) 0x00010000 else null // NEVER_FOR_LOCATION
            else -> null
        }
    }

    companion object {
        val requiredPermissions = listOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"
        )

        /**
         * Requires at least two dot-separated segments, each starting with a letter, e.g.
         * "com.example" matches while "app" and "com.1x" do not.
         */
        val packageNamePattern = "^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$".toRegex()

        val badgePermissions: List<String>
            get() = ManifestLists.badgePermissions

        val registrarComponents: List<String>
            get() = ManifestLists.registrarComponents

        val intentActions: List<String>
            get() = ManifestLists.intentActions

        fun getPushPermissions(config: ApkConfig): List<String> {
            // Any one of the four push or notification switches turns on the whole badge list;
            // otherwise no badge permissions are returned.
            val wantsPush = config.enableOneSignal || config.enableAppMintPush ||
                    config.permissions.notifications || config.permissions.reminders

            return if (wantsPush) {
                badgePermissions
            } else {
                emptyList()
            }
        }

        fun getRelatedPackages(config: ApkConfig): List<String> {
            // Null input gives an empty list; invalid names and the app's own package are dropped,
            // then duplicates, keeping first-seen order.
            val related = config.relatedAppPackages
                .orEmpty()
                .filter { it.matches(packageNamePattern) && it != config.packageName }
                .distinct()
            // At most the first 16 remaining names are kept, e.g. 20 valid distinct names yield
            // 16.
            return related.take(16)
        }
    }
}
