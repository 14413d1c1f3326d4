package com.dorletec.template

import org.json.JSONException
import org.json.JSONObject

/**
 * Config for the in-app rating prompt: the number of app opens required before it is
 * shown ([afterOpens]) and the interval in days ([everyDays]).
 *
 * JSON form: `{"afterOpens": <int>, "everyDays": <int>}`.
 */
data class RatePromptConfig(
    val afterOpens: Int = DEFAULT_AFTER_OPENS,
    val everyDays: Int = DEFAULT_EVERY_DAYS,
) {

    /** Copy with both values clamped to their allowed ranges. */
    fun clean(): RatePromptConfig = RatePromptConfig(
        afterOpens = afterOpens.coerceIn(MIN_OPENS, MAX_OPENS),
        everyDays = everyDays.coerceIn(MIN_DAYS, MAX_DAYS),
    )

    /** The JSON form of the cleaned config, as read back by [fromJson]. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Output is always cleaned, so out-of-range values never reach JSON; afterOpens 0 is
        // written as 1.
        val c = clean()
        return JSONObject()
            .put("afterOpens", c.afterOpens)
            .put("everyDays", c.everyDays)
    }

    companion object {
        const val DEFAULT_AFTER_OPENS: Int = 5
        const val DEFAULT_EVERY_DAYS: Int = 30

        /** Inclusive clamp ranges applied by [clean]. */
        const val MIN_OPENS: Int = 1
        const val MAX_OPENS: Int = 100
        const val MIN_DAYS: Int = 1
        const val MAX_DAYS: Int = 365

        /**
         * Parse a JSON object into a cleaned [RatePromptConfig]. Missing or unparsable
         * values fall back to the defaults; a null input yields null.
         */
        fun fromJson(o: JSONObject?): RatePromptConfig? {
            if (o == null) return null
            // A missing or non-numeric field takes its default, and clean() runs after parsing, so
            // everyDays 1000 is stored as 365.
            return RatePromptConfig(
                afterOpens = o.optInt("afterOpens", DEFAULT_AFTER_OPENS),
                everyDays = o.optInt("everyDays", DEFAULT_EVERY_DAYS),
            ).clean()
        }
    }
}
