package com.dorletec.generator.userpush

/**
 * Pure logic for user-push delivery. Validates the push data payload and the
 * token-sync cadence with no Android dependency, so it can be unit-tested
 * off-device.
 */
object UserPushParser {

    data class Message(
        val id: String,
        val title: String,
        val body: String,
        val link: String,
        val image: String,
    )

    /**
     * Exactly "up_" plus 12 lowercase hex characters; uppercase hex or any other length rejects
     * the message.
     */
    private val ID_PATTERN = Regex("^up_[a-f0-9]{12}$")
    private val URL_PATTERN = Regex("^https://[^\\s\"<>]{3,500}$")
    private val LINK_PATTERN = Regex("^(https://\\S{3,500}|market://\\S{3,300})$")

    /**
     * Parse + validate a user-push data payload. Returns null when this isn't a
     * valid user push (caller drops it silently). Title and body are trimmed and
     * capped; a bad id, empty title, or empty body rejects the whole message.
     */
    fun parse(data: Map<String, String>): Message? {
        if (data["amk"] != "user") return null
        val id = data["id"].orEmpty()
        /**
         * Trimming happens before the cap, so 65 counts visible characters, and an all-space title
         * becomes empty and rejects the message.
         */
        val title = data["title"].orEmpty().trim().take(65)
        val body = data["body"].orEmpty().trim().take(240)
        if (!ID_PATTERN.matches(id) || title.isEmpty() || body.isEmpty()) return null

        // Keep only SAFE link schemes + optional image; an unsafe/oversized one
        // is dropped, never trusted. https any-domain OR Play Store (market://).
        val rawLink = data["link"].orEmpty().trim()
        val safeLink = if (LINK_PATTERN.matches(rawLink)) rawLink else ""
        val rawImage = data["image"].orEmpty().trim()
        val safeImage = if (URL_PATTERN.matches(rawImage)) rawImage else ""

        return Message(id = id, title = title, body = body, link = safeLink, image = safeImage)
    }

    /** Re-upload the FCM token only when it changed, a permission toggled,
     *  at least 7 days passed since the last sync, or the clock went backwards. */
    fun shouldUpdateToken(
        lastToken: String?,
        lastOn: Boolean,
        lastAt: Long,
        token: String?,
        on: Boolean,
        now: Long,
    ): Boolean {
        // A blank token is never uploaded, even when the permission flag changed.
        if (token.isNullOrBlank()) return false
        // The cutoff is inclusive: lastAt = 0 and now = 604_800_000 (exactly 7 days) triggers a
        // sync.
        return token != lastToken || on != lastOn || (now - lastAt) >= SEVEN_DAYS_MS || now < lastAt
    }

    private const val SEVEN_DAYS_MS = 7L * 24 * 60 * 60 * 1000
}
