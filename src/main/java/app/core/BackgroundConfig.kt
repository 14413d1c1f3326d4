package app.core

import android.content.pm.ServiceInfo
import org.json.JSONObject

/**
 * Configuração de background/foreground service. Todos os campos
 * opcionais têm default que desliga o recurso correspondente.
 *
 * Defaults conservadores: nada habilitado até o usuário declarar que
 * precisa.
 */
data class BackgroundConfig(
    /** Pede foreground service com o tipo [serviceType]. */
    val keepRunning: Boolean = false,

    /** Tipo do foreground service. Valores fora de [SERVICE_TYPES]
     *  caem em [DEFAULT_SERVICE_TYPE]. */
    val serviceType: String = DEFAULT_SERVICE_TYPE,

    /** Pede ACCESS_BACKGROUND_LOCATION. Implica service com
     *  `location` type. */
    val backgroundLocation: Boolean = false,

    /** Implica as permissões de location em background e o boot
     *  receiver. */
    val geofencing: Boolean = false,

    /** Pede RECEIVE_BOOT_COMPLETED. */
    val startOnBoot: Boolean = false,

    val backgroundTasks: Boolean = false,

    /** Emite a permissão REQUEST_IGNORE_BATTERY_OPTIMIZATIONS. */
    val batteryDialog: Boolean = false,
) {
    /**
     * serviceType is not checked, so a config whose only change is serviceType still counts as
     * disabled and toJson returns null for it.
     */
    val isAnyEnabled: Boolean
        get() = keepRunning
                || backgroundLocation
                || geofencing
                || startOnBoot
                || backgroundTasks
                || batteryDialog

    /**
     * Geofencing needs background location but not a foreground service, because
     * requiresForegroundService checks only keepRunning and backgroundLocation.
     */
    val requiresBackgroundLocation: Boolean
        get() = backgroundLocation || geofencing

    val requiresBootReceiver: Boolean
        get() = startOnBoot || geofencing

    /**
     * Foreground location is also needed when keepRunning uses the "location" type, even if
     * backgroundLocation is false.
     */
    val requiresLocationPermission: Boolean
        get() = requiresBackgroundLocation || activeServiceTypes.contains(SERVICE_TYPE_LOCATION)

    val requiresForegroundService: Boolean
        get() = keepRunning || backgroundLocation

    /** [serviceType] validado; tipo desconhecido cai no default. */
    val resolvedServiceType: String
        get() = serviceType.takeIf { it in SERVICE_TYPES } ?: DEFAULT_SERVICE_TYPE

    /**
     * The resolved type is added first, and "location" is added only if missing. So keepRunning
     * with "location" plus backgroundLocation gives ["location"] once. The list is empty when
     * neither flag is set.
     */
    val activeServiceTypes: List<String>
        get() = buildList {
            if (keepRunning) {
                add(resolvedServiceType)
            }
            if (backgroundLocation && !contains(SERVICE_TYPE_LOCATION)) {
                add(SERVICE_TYPE_LOCATION)
            }
        }

    /**
     * Example: ["mediaPlayback", "location"] gives FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
     * FOREGROUND_SERVICE_TYPE_LOCATION. An empty list gives 0.
     */
    val foregroundServiceTypeMask: Int
        get() = activeServiceTypes.fold(0) { mask, type -> mask or getServiceTypeFlag(type) }

    /**
     * Example: "mediaPlayback|location". Returns an empty string when no type is active.
     */
    fun joinServiceTypes(): String = activeServiceTypes.joinToString("|")

    /**
     * Lista de permissões Android que precisam estar declaradas no
     * manifest pra esta config funcionar.
     */
    fun getRequiredPermissions(): List<String> = buildList {
        // This block runs exactly when activeServiceTypes is non-empty. The distinct() at the end
        // drops repeats and keeps the first occurrence.
        if (requiresForegroundService) {
            add("android.permission.FOREGROUND_SERVICE")
            // Every entry comes from resolvedServiceType or is "location", so
            // getForegroundServicePermission never reaches its throwing branch here.
            activeServiceTypes.forEach { type ->
                add(getForegroundServicePermission(type))
            }
            add("android.permission.POST_NOTIFICATIONS")
        }
        if (requiresLocationPermission) {
            add("android.permission.ACCESS_FINE_LOCATION")
            add("android.permission.ACCESS_COARSE_LOCATION")
        }
        if (requiresBackgroundLocation) {
            add("android.permission.ACCESS_BACKGROUND_LOCATION")
        }
        if (requiresBootReceiver) {
            add("android.permission.RECEIVE_BOOT_COMPLETED")
        }
        if (batteryDialog) {
            add("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
        }
    }.distinct()

    /**
     * Serialização em JSON. Retorna null quando nenhum recurso está
     * habilitado.
     */
    fun toJson(): JSONObject? {
        // Returns null instead of an object with every flag false.
        if (!isAnyEnabled) return null
        return JSONObject()
            .put("keepRunning", keepRunning)
            .put("serviceType", resolvedServiceType)
            .put("backgroundLocation", backgroundLocation)
            .put("geofencing", geofencing)
            .put("startOnBoot", startOnBoot)
            .put("backgroundTasks", backgroundTasks)
            .put("batteryDialog", batteryDialog)
    }

    companion object {
        /** Tipo default do foreground service. */
        const val DEFAULT_SERVICE_TYPE = "dataSync"

        /** Set de tipos válidos. Se o config vem com `serviceType`
         *  desconhecido, fallback pra default. */
        val SERVICE_TYPES = listOf(DEFAULT_SERVICE_TYPE, "mediaPlayback", "location", "specialUse")

        /**
         * Every flag is off, so DEFAULT.toJson() returns null.
         */
        val DEFAULT = BackgroundConfig()

        /**
         * Parse config from raw JSON object. Tolera campos ausentes
         * → fallback pro default daquele campo. Tipo desconhecido
         * → fallback pro default também.
         */
        fun fromJson(obj: JSONObject?): BackgroundConfig {
            // A missing object yields the shared DEFAULT instance.
            if (obj == null) return DEFAULT
            // Any value that is not exactly one of SERVICE_TYPES (case-sensitive), including a
            // non-string, becomes DEFAULT_SERVICE_TYPE.
            val rawType = obj.optString("serviceType", DEFAULT_SERVICE_TYPE)
            return BackgroundConfig(
                keepRunning = obj.optBoolean("keepRunning", false),
                serviceType = if (rawType in SERVICE_TYPES) rawType else DEFAULT_SERVICE_TYPE,
                backgroundLocation = obj.optBoolean("backgroundLocation", false),
                geofencing = obj.optBoolean("geofencing", false),
                startOnBoot = obj.optBoolean("startOnBoot", false),
                backgroundTasks = obj.optBoolean("backgroundTasks", false),
                batteryDialog = obj.optBoolean("batteryDialog", false),
            )
        }

        /** Ações de intent de boot e de atualização do pacote. */
        val bootActions: List<String> = listOf(
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.MY_PACKAGE_REPLACED",
        )

        /**
         * An unknown type maps to 0 and adds no bit, whereas getForegroundServicePermission throws
         * for the same input.
         */
        fun getServiceTypeFlag(type: String): Int = when (type) {
            SERVICE_TYPE_MEDIA_PLAYBACK -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            SERVICE_TYPE_LOCATION -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            SERVICE_TYPE_SPECIAL_USE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            DEFAULT_SERVICE_TYPE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else -> 0
        }

        fun getForegroundServicePermission(type: String): String = when (type) {
            SERVICE_TYPE_MEDIA_PLAYBACK -> "android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK"
            SERVICE_TYPE_LOCATION -> "android.permission.FOREGROUND_SERVICE_LOCATION"
            SERVICE_TYPE_SPECIAL_USE -> "android.permission.FOREGROUND_SERVICE_SPECIAL_USE"
            DEFAULT_SERVICE_TYPE -> "android.permission.FOREGROUND_SERVICE_DATA_SYNC"
            else -> throw IllegalArgumentException("unknown foreground service type '$type'")
        }

        /**
         * These literals must equal the matching SERVICE_TYPES entries, or the when branches stop
         * matching.
         */
        private const val SERVICE_TYPE_MEDIA_PLAYBACK = "mediaPlayback"
        private const val SERVICE_TYPE_LOCATION = "location"
        private const val SERVICE_TYPE_SPECIAL_USE = "specialUse"
    }
}
