package com.dorletec.generator.ui

import java.time.Instant

/** The support backend's rules that [SupportApi] applies to its requests and answers. */
object SupportChatGate {

    /** AI answers cost a diamond: HTTP 402, or a backend error naming diamonds, means none are left. */
    fun isNoDiamonds(status: Int, errorCode: String?): Boolean =
        status == 402 || (errorCode != null && errorCode.contains("diamond", ignoreCase = true))

    /** The `X-Plan` header: "adfree" for ad-free users; free users send none. */
    fun planHeader(adFree: Boolean): String? = if (adFree) "adfree" else null

    /**
     * A message time in epoch milliseconds: numbers under 10^11 are read as seconds, strings as
     * numbers or ISO-8601 instants. Null when absent or unreadable.
     */
    fun parseTime(value: Any?): Long? = when (value) {
        is Number -> value.toLong().let { if (it < 100_000_000_000L) it * 1000 else it }
        is String -> value.toLongOrNull()?.let { parseTime(it) }
            ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
        else -> null
    }
}
