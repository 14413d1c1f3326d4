/*
 * Holds a fixed, read-only catalog of in-app message presets, each pairing display content with a
 * trigger description and a frequency policy, plus the helpers that find, filter and prepare them.
 * A caller finds a preset with search or findPreset, then builds a PushSpec from it with
 * toInAppSpec(now), and finally passes that spec and a Vars to render. Render runs fillTemplate
 * over every user-visible string and returns null if any known placeholder cannot be filled. The
 * preset text keeps placeholders like {app} until render fills them. The object's properties
 * initialize from top to bottom, so anything the presets list reads must be declared above it.
 */
package app.core

/**
 * Library of ready in-app message presets.
 * A preset carries its trigger, how often it may show, and its content.
 */
object PresetCatalog {

    /**
     * When and how often the message shows.
     * @param oncePerInstall show at most once on this install
     * @param maxPerSession  shows per foreground session
     * @param cooldownHours  quiet period between shows (0 = none)
     * @param maxTotal       lifetime cap (0 = unlimited)
     */
    data class Frequency(
        val oncePerInstall: Boolean = true,
        val maxPerSession: Int = 1,
        val cooldownHours: Int = 0,
        val maxTotal: Int = 0,
    )

    /**
     * What triggers the message. Different kinds read different fields.
     * @param kind    session | route | appUpdate | notifOff | timeInApp | tag | event
     * @param count   session trigger: fire on this session number
     * @param every   session trigger: keep firing every session after count
     * @param match   route trigger: the page path
     * @param seconds timeInApp trigger: seconds of use required
     * @param name    event trigger: the event name
     * @param key     tag trigger: the tag key
     * @param op      tag trigger: the comparison
     * @param value   tag trigger: the value compared against
     * @param delaySec seconds to wait after the trigger condition is met
     */
    data class Trigger(
        val kind: String,
        val count: Int = 1,
        val every: Boolean = false,
        val match: String = "",
        val seconds: Int = 0,
        val name: String = "",
        val key: String = "",
        val op: String = "is",
        val value: String = "",
        val delaySec: Int = 0,
    )

    /**
     * Presets are plain values; in this object only windowEndMs, toInAppSpec and search read their
     * fields. Trigger, frequency, wantsImage, windowHours, setup, name and purpose are not copied
     * into the spec that toInAppSpec builds.
     */
    data class Preset(
        val id: String,
        val name: String,
        /** One line on what it's for. */
        val purpose: String,
        val layout: String,
        val accent: String,
        val emoji: String = "",
        val title: String,
        val body: String = "",
        val buttons: List<InAppButton> = emptyList(),
        /** Bullet lines; a non-empty list without a countdown makes the spec an inbox template. */
        val lines: List<String> = emptyList(),
        /** 0 = no countdown; otherwise hours from now. */
        val countdownHours: Int = 0,
        val rating: Boolean = false,
        val nps: Boolean = false,
        val sticky: Boolean = false,
        val required: Boolean = false,
        /** Whether the preset asks for an image. */
        val wantsImage: Boolean = false,
        val trigger: Trigger,
        val frequency: Frequency = Frequency(),
        /** Hours the preset runs once live (0 = open-ended). */
        val windowHours: Int = 0,
        /** Plain-English setup note. */
        val setup: String = "",
    ) {
        /** End instant: windowHours, or else countdownHours, after [nowMs]. 0 = open-ended. */
        fun windowEndMs(nowMs: Long): Long {
            // A positive windowHours always wins over countdownHours. For example,
            // maintenance_notice has windowHours 24 and no countdown, so it uses 24 hours, and
            // flash_sale has windowHours 0 and countdownHours 24, so it falls back to 24.
            val hours = if (windowHours > 0) windowHours else countdownHours
            // Multiplying by a Long literal makes the product a Long, so large hour counts do not
            // overflow Int. For example, seasonal_promo gives now + 168 × 3,600,000 = now +
            // 604,800,000 ms, while welcome, with both values at 0, returns 0, which means
            // open-ended.
            return if (hours <= 0) 0 else nowMs + hours * 3_600_000L
        }

        /** The in-app push spec built from this preset. */
        fun toInAppSpec(nowMs: Long) = PushSpec(
            id = "tpl_$id",
            title = title,
            body = body,
            surface = "inapp",
            inapp = layout,
            accent = accent,
            emoji = emoji,
            buttons = buttons,
            template = if (countdownHours > 0) "countdown" else if (lines.isNotEmpty()) "inbox" else "",
            countdownAt = if (countdownHours > 0) nowMs + countdownHours * 3_600_000L else 0,
            lines = lines,
            rating = rating,
            nps = nps,
            sticky = sticky,
            required = required,
        )
    }

    /**
     * The link defaults to blank, and isKnownLink accepts a blank link, so label-only buttons such
     * as "Not now" pass that check.
     */
    private fun button(label: String, link: String = "") = InAppButton(label, link)

    /** Accepted button link prefixes. */
    val linkPrefixes = listOf(
        "https://", "http://", "route:", "#", "/",
        "share:", "copy:", "event:", "appmint://notifications/enable", "appmint://notifications/settings",
        "appmint://review", "mailto:", "tel:", "sms:", "{store}",
    )

    /** Placeholder tokens such as {app} or {name|friend}; see fillTemplate. */
    val placeholderRegex = Regex("""\{([a-z]+(?::[A-Za-z0-9_]{1,32})?)(?:\|([^{}]{0,40}))?\}""")

    /** Values for message placeholders. */
    data class Vars(
        val app: String,
        val store: String,
        val name: String,
        val tags: Map<String, String>,
    )

    /** True for a blank link or one that starts with a known prefix, ignoring case. */
    fun isKnownLink(link: String): Boolean {
        // Trimming first means leading or trailing spaces neither block a valid prefix nor let a
        // link that is only whitespace count as non-blank; such a link counts as blank and is
        // accepted.
        val trimmed = link.trim()
        return trimmed.isEmpty() || linkPrefixes.any { trimmed.startsWith(it, ignoreCase = true) }
    }

    /**
     * Fill {app} {store} {name} {streak} {tag:NAME} from [v].
     * A known token without a value falls back to its inline default — {name|friend};
     * a known token with neither a value nor a default makes the whole fill fail (null).
     * Any unknown token is kept verbatim, default included.
     */
    fun fillTemplate(text: String, v: Vars): String? {
        // A string with no brace cannot match placeholderRegex, so returning it unchanged gives
        // the same result without running the regex.
        if ('{' !in text) return text
        // This is set from inside the replace lambda. Replacement still runs through every
        // remaining match, but the combined output is thrown away at the end.
        var missing = false
        // The regex only matches lowercase token names, with an optional ":" and a 1 to 32
        // character suffix of letters, digits or underscores, and an optional "|" default of up to
        // 40 characters that contain no braces. Text like "{Name}" or "{tag:}" does not match, so
        // it stays as it is and never causes a failure.
        val out = placeholderRegex.replace(text) { m ->
            val token = m.groupValues[1]
            // Group 2 is null only when there is no "|". "{name|}" gives an empty but non-null
            // default, which counts as a default, so that token is filled with nothing instead of
            // failing.
            val default = m.groups[2]?.value
            // A null result here means an unknown token name. A known name that has no value comes
            // back as an empty string, which the next step treats as missing.
            val filled: String? = when {
                token == "app" -> v.app
                token == "store" -> v.store
                token == "name" -> v.name
                // {streak} reads the same tags map as {tag:streak}. With sampleVars, "{streak}-day
                // streak!" becomes "7-day streak!". With no streak tag and no default, the whole
                // fill returns null.
                token == "streak" -> v.tags["streak"].orEmpty()
                // substring(4) removes "tag:", so "{tag:cart}" looks up tags["cart"]. A key that
                // is absent or mapped to an empty value falls through to the default.
                token.startsWith("tag:") -> v.tags[token.substring(4)].orEmpty()
                else -> null
            }
            when {
                // This returns the whole matched text, including any "|default", so "{foo|x}"
                // comes out unchanged.
                filled == null -> m.value // unknown token → keep verbatim
                // A real value always beats the inline default. With sampleVars, "{name|friend}"
                // becomes "Alex"; with an empty name it becomes "friend".
                filled.isNotEmpty() -> filled
                default != null -> default
                else -> {
                    // known token, no value, no default → the text cannot be shown
                    missing = true
                    ""
                }
            }
        }
        // One unfillable token fails the whole string, even if other tokens were filled.
        return if (missing) null else out
    }

    /**
     * Fill every user-visible string of [spec] with [v]; null if any is unfilled.
     * Buttons are rebuilt with their label and link filled.
     */
    fun render(spec: PushSpec, v: Vars): PushSpec? {
        // The fields are filled in order: title, body, link, each button's label and then link,
        // and then the lines. The first failure returns null right away, and none of the later
        // fields are filled.
        val title = fillTemplate(spec.title, v) ?: return null
        val body = fillTemplate(spec.body, v) ?: return null
        val link = fillTemplate(spec.link, v) ?: return null
        // This builds a new list with the same capacity and leaves the original spec's buttons
        // untouched. The returns inside the label and link arguments leave render itself, because
        // this is a plain for loop rather than a lambda.
        val buttons = ArrayList<InAppButton>(spec.buttons.size)
        for (button in spec.buttons) buttons += InAppButton(
            fillTemplate(button.label, v) ?: return null,
            fillTemplate(button.link, v) ?: return null,
        )
        // The lines keep their order. An empty lines list gives an empty result and never fails.
        val lines = ArrayList<String>(spec.lines.size)
        for (line in spec.lines) lines += fillTemplate(line, v) ?: return null
        // copy replaces only the filled text fields. Fields such as accent, emoji, template and
        // countdownAt carry over from the input spec unchanged.
        return spec.copy(title = title, body = body, link = link, buttons = buttons, lines = lines)
    }

    /**
     * This is a linear scan that returns the first match, or null. Every id in the list below is
     * distinct, so at most one preset can match.
     */
    fun findPreset(id: String): Preset? = presets.firstOrNull { it.id == id }

    /** Search + layout filter over every visible field of the card. */
    fun search(query: String, layout: String): List<Preset> {
        // Both sides are lowercased, so matching ignores case. A query that is blank or only
        // spaces becomes empty and matches everything.
        val q = query.trim().lowercase()
        // The layout filter and the text filter must both pass. With layout "" and an empty query,
        // every preset is returned in list order. The text is checked against name, purpose,
        // title, body and id; lines and button labels are not searched.
        return presets.filter { preset ->
            (layout.isEmpty() || preset.layout == layout) &&
                (q.isEmpty() || listOf(
                    preset.name, preset.purpose, preset.title, preset.body, preset.id,
                ).any { it.lowercase().contains(q) })
        }
    }

    /** Layout filter choices: value to label. */
    val layoutOptions = listOf(
        "" to "All",
        "banner" to "Banner",
        "modal" to "Card",
        "sheet" to "Sheet",
        "fullscreen" to "Full screen",
    )

    /**
     * This must stay above presets, because the object's properties initialize in declaration
     * order and the list below calls copy on this value. Its maxTotal is 0, so the policy is one
     * show per session, at least 24 hours apart, with no lifetime cap. The copies below change
     * only the cooldown or maxTotal.
     */
    private val defaultFrequency = Frequency(oncePerInstall = false, maxPerSession = 1, cooldownHours = 24) // at most once a day

    /**
     * Presets that pass no frequency get Frequency(), which sets oncePerInstall to true and
     * maxPerSession to 1. Each button link in this list starts with a prefix from linkPrefixes,
     * either directly or through "{store}".
     */
    val presets: List<Preset> = listOf(
        Preset(
            id = "welcome",
            name = "Welcome",
            purpose = "Greets new users on their first open",
            layout = "modal",
            accent = "#7C4DFF",
            emoji = "👋",
            title = "Welcome to {app}",
            body = "Glad you're here. Everything you need is just a tap away.",
            buttons = listOf(button("Get started")),
            trigger = Trigger("session", count = 1),
        ),
        Preset(
            id = "rate_us",
            name = "Rate us",
            purpose = "Asks happy users for a Play review",
            layout = "modal",
            accent = "#C77700",
            emoji = "⭐",
            title = "Enjoying {app}?",
            body = "Tap a star to rate your experience.",
            buttons = listOf(button("Rate on Play", "appmint://review"), button("Not now")),
            rating = true,
            trigger = Trigger("session", count = 5),
            setup = "“Rate on Play” opens Google Play's review sheet; Play decides when it can appear.",
        ),
        Preset(
            id = "turn_on_notifications",
            name = "Turn on notifications",
            purpose = "Brings back users who turned notifications off",
            layout = "sheet",
            accent = "#1A73E8",
            emoji = "🔔",
            title = "Don't miss a thing",
            body = "Turn on notifications to hear about replies, updates and offers as they happen.",
            buttons = listOf(button("Turn on notifications", "appmint://notifications/enable"), button("Not now")),
            trigger = Trigger("notifOff"),
            frequency = Frequency(oncePerInstall = false, maxPerSession = 1, cooldownHours = 72, maxTotal = 3),
        ),
        Preset(
            id = "whats_new",
            name = "What's new",
            purpose = "Lists the changes after an update",
            layout = "modal",
            accent = "#0B8A7A",
            emoji = "✨",
            title = "What's new in {app}",
            lines = listOf("Faster loading on every screen", "A cleaner home page", "Fixes for the issues you reported"),
            buttons = listOf(button("Got it")),
            trigger = Trigger("appUpdate"),
            frequency = Frequency(oncePerInstall = false, maxPerSession = 1),
        ),
        Preset(
            id = "flash_sale",
            name = "Flash sale",
            purpose = "A timed offer with a live countdown",
            layout = "fullscreen",
            accent = "#D93025",
            emoji = "⚡",
            title = "Flash sale: 40% off",
            body = "Today only, on everything in the app.",
            buttons = listOf(button("Shop now", "route:/sale"), button("Maybe later")),
            countdownHours = 24,
            wantsImage = true,
            trigger = Trigger("session", count = 1, every = true),
            frequency = Frequency(oncePerInstall = false, maxPerSession = 1),
            setup = "Shows on every app open until the countdown ends. Change route:/sale to your sale page.",
        ),
        Preset(
            id = "seasonal_promo",
            name = "Seasonal promo",
            purpose = "A holiday or seasonal campaign",
            layout = "fullscreen",
            accent = "#D6336C",
            emoji = "🎉",
            title = "Our biggest sale of the season",
            body = "Save up to 50% for a limited time.",
            buttons = listOf(button("Shop now", "route:/sale"), button("Not now")),
            wantsImage = true,
            trigger = Trigger("session", count = 1, every = true),
            frequency = defaultFrequency.copy(maxTotal = 3),
            windowHours = 168,
            setup = "Add your picture and set the dates it runs.",
        ),
        // — banner —
        Preset(
            id = "new_feature",
            name = "New feature",
            purpose = "Points users to something new",
            layout = "banner",
            accent = "#7C4DFF",
            emoji = "🚀",
            title = "New: dark mode",
            body = "Try the new look in Settings.",
            buttons = listOf(button("Try it", "route:/settings")),
            trigger = Trigger("route", match = "/", delaySec = 2),
            setup = "Change the page it opens and the page it shows on.",
        ),
        Preset(
            id = "update_available",
            name = "Update available",
            purpose = "Asks users to install the latest version",
            layout = "banner",
            accent = "#0F9D58",
            emoji = "⬆️",
            title = "An update is ready",
            body = "Get the latest version of {app} on Google Play.",
            buttons = listOf(button("Update", "{store}")),
            trigger = Trigger("event", name = "app_update_available"),
            frequency = defaultFrequency,
            setup = "Your page calls AppMint.trackEvent('app_update_available') when a newer version exists.",
        ),
        Preset(
            id = "abandoned_cart",
            name = "Abandoned cart",
            purpose = "Reminds shoppers about their cart",
            layout = "modal",
            accent = "#E8590C",
            emoji = "🛒",
            title = "Still thinking it over?",
            body = "Your cart is saved. Finish checking out before items sell out.",
            buttons = listOf(button("Finish checkout", "route:/cart"), button("Not now")),
            trigger = Trigger("tag", key = "cart", op = "is", value = "open", delaySec = 60),
            frequency = defaultFrequency.copy(maxTotal = 3),
            setup = "Your page calls DorleTec.setPushTag('cart','open') when the cart has items, and clears it at checkout.",
        ),
        Preset(
            id = "win_back",
            name = "Win back",
            purpose = "Welcomes back users who were away",
            layout = "fullscreen",
            accent = "#1A73E8",
            emoji = "💙",
            title = "We've missed you, {name|friend}",
            body = "Here's what's new since your last visit.",
            buttons = listOf(button("See what's new"), button("Not now")),
            wantsImage = true,
            trigger = Trigger("tag", key = "away", op = "is", value = "1"),
            frequency = defaultFrequency.copy(cooldownHours = 168),
            setup = "Your page sets DorleTec.setPushTag('away','1') when the user returns after a long break.",
        ),
        Preset(
            id = "survey_stars",
            name = "Star survey",
            purpose = "A one-tap 1 to 5 star rating",
            layout = "modal",
            accent = "#0B8A7A",
            emoji = "💬",
            title = "How are we doing?",
            body = "Rate your experience with {app} so far.",
            buttons = listOf(button("Submit")),
            rating = true,
            trigger = Trigger("timeInApp", seconds = 120),
            setup = "Answers appear here as an average; your page also gets each one as an appmint:inapp event.",
        ),
        Preset(
            id = "nps",
            name = "NPS score",
            purpose = "How likely users are to recommend you",
            layout = "sheet",
            accent = "#1A73E8",
            title = "How likely are you to recommend {app} to a friend?",
            body = "Pick a score from 0 to 10.",
            buttons = listOf(button("Submit")),
            nps = true,
            trigger = Trigger("session", count = 10),
            setup = "Your NPS score and the 0 to 10 spread appear here as answers come in.",
        ),
        Preset(
            id = "referral",
            name = "Invite friends",
            purpose = "Lets users share the app",
            layout = "modal",
            accent = "#D6336C",
            emoji = "🎁",
            title = "Invite friends to {app}",
            body = "Know someone who would love it? Share the app in one tap.",
            buttons = listOf(button("Invite friends", "share:Try {app}: {store}"), button("Later")),
            trigger = Trigger("session", count = 3),
        ),
        Preset(
            id = "subscription_offer",
            name = "Subscription offer",
            purpose = "Promotes a free trial or plan",
            layout = "fullscreen",
            accent = "#7C4DFF",
            emoji = "💎",
            title = "Try Premium free for 7 days",
            body = "Unlock every feature. Cancel any time.",
            buttons = listOf(button("Start free trial", "route:/premium"), button("Not now")),
            wantsImage = true,
            trigger = Trigger("session", count = 3),
            frequency = Frequency(oncePerInstall = false, maxPerSession = 1, cooldownHours = 336, maxTotal = 3),
            setup = "Change route:/premium to your plans page.",
        ),
        // — more banners + a sticky —
        Preset(
            id = "streak_reminder",
            name = "Streak",
            purpose = "Celebrates a daily streak",
            layout = "banner",
            accent = "#E8590C",
            emoji = "🔥",
            title = "{streak}-day streak!",
            body = "Keep it going with today's activity.",
            trigger = Trigger("session", count = 1, every = true),
            frequency = defaultFrequency.copy(cooldownHours = 20),
            setup = "Your page sets DorleTec.setPushTag('streak','7'); without it the banner is not shown.",
        ),
        Preset(
            id = "onboarding_tip",
            name = "Tip",
            purpose = "A helpful hint on a page",
            layout = "banner",
            accent = "#C77700",
            emoji = "💡",
            title = "Quick tip",
            body = "Tap and hold an item to see more options.",
            trigger = Trigger("route", match = "/", delaySec = 3),
            setup = "Pick the page the tip belongs to; make one tip per page.",
        ),
        Preset(
            id = "permission_explainer",
            name = "Permission explainer",
            purpose = "Explains why before Android asks",
            layout = "sheet",
            accent = "#0F9D58",
            emoji = "📍",
            title = "Allow location?",
            body = "{app} uses your location to show places near you. You can change this any time in Settings.",
            buttons = listOf(button("Allow", "event:allow"), button("Not now")),
            trigger = Trigger("event", name = "before_permission"),
            frequency = Frequency(oncePerInstall = false, maxPerSession = 1, cooldownHours = 72, maxTotal = 3),
            setup = "Your page calls AppMint.trackEvent('before_permission'), then asks for the permission when “Allow” is tapped (appmint:inapp clicked).",
        ),
        Preset(
            id = "maintenance_notice",
            name = "Maintenance",
            purpose = "A notice that stays until closed",
            layout = "banner",
            accent = "#6B7785",
            emoji = "🛠️",
            title = "Scheduled maintenance",
            body = "Some features may be unavailable tonight from 1:00 to 3:00.",
            sticky = true,
            trigger = Trigger("session", count = 1, every = true),
            frequency = Frequency(oncePerInstall = false, maxPerSession = 1),
            windowHours = 24,
            setup = "Set the time in the message and the window it shows in.",
        ),
        // — required —
        Preset(
            id = "terms_update",
            name = "Terms update",
            purpose = "Asks users to accept new terms",
            layout = "modal",
            accent = "#6B7785",
            emoji = "📄",
            title = "We've updated our terms",
            body = "Please review the changes to our Terms of Service and Privacy Policy.",
            buttons = listOf(button("Accept", "event:terms_accepted"), button("Read the terms", "https://example.com/terms")),
            required = true,
            trigger = Trigger("appUpdate"),
            frequency = Frequency(oncePerInstall = false, maxPerSession = 1),
            setup = "Replace the example link with your terms page. There is no close button; Back still closes it.",
        ),
        Preset(
            id = "follow_us",
            name = "Follow us",
            purpose = "Links to your social accounts",
            layout = "sheet",
            accent = "#D6336C",
            emoji = "📣",
            title = "Follow {app}",
            body = "Get news, tips and behind-the-scenes updates.",
            buttons = listOf(button("Instagram", "https://instagram.com/"), button("YouTube", "https://youtube.com/"), button("X", "https://x.com/")),
            trigger = Trigger("session", count = 4),
            setup = "Put your own profile links on the three buttons.",
        ),
    )

    /** Sample placeholder values for previews. */
    val sampleVars = Vars(
        app = "Your app",
        store = "https://play.google.com/store/apps/details?id=com.example.app",
        name = "Alex",
        tags = mapOf("streak" to "7"),
    )
}
