/*
 * Two independent checks on a template, with no shared state. scan takes (path, text) pairs, walks
 * each line while tracking block comments and skipping comment-only lines, tests every Bridge
 * regex against the raw line, and groups the hits per bridge in first-found order. money reads
 * flags and lists from TemplateInfo into a fixed-order list. readsFile decides by classification
 * whether a path counts as own markup or JS source. controlName cuts a label down to its leading
 * name.
 */
package com.dorletec.generator.ui.templates

/**
 * Leitet aus den Quellen eines Templates ab, welche Brücken es nutzt
 * ([scan]), und aus [TemplateInfo], welche Geld-Zutaten es verwendet
 * ([money]).
 */
internal object TemplateGuide {

    /** Eine Brücke der App-Runtime, erkannt über ein Muster im Quelltext. */
    enum class Bridge(val pattern: Regex) {
        /**
         * Each pattern is tested with containsMatchIn, so a match anywhere in the line counts; the
         * \b anchors keep names from matching inside longer identifiers.
         */
        AD_BANNER(Regex("""\.banner\.attach\(""")),
        AD_FULL(Regex("""\.show\(\s*['"]interstitial['"]""")),
        AD_REWARD(Regex("""\.show\(\s*['"]rewarded['"]""")),
        /**
         * Covers both isReady and load for either ad kind, so one line can count here as well as
         * under AD_FULL or AD_REWARD only if it has both calls.
         */
        AD_READY(Regex("""\.(isReady|load)\(\s*['"](interstitial|rewarded)['"]""")),
        AD_FREE(Regex("""\bisPremium\(""")),
        REMOVE_ADS_BUY(Regex("""\bstartRemoveAdsPurchase\(""")),
        SHOP_START(Regex("""\biap\.start\(""")),
        SHOP_SELL(Regex("""\biap\.sell\(""")),
        SHOP_OWNED(Regex("""\biap\.onChange\(|\bgetOwnedProducts\(""")),
        SHOP_PRICES(Regex("""\.getProducts\(""")),
        /**
         * The argument must start with a word character or quote, so an empty call .purchase()
         * does not match.
         */
        SHOP_BUY(Regex("""\.purchase\(\s*[\w'"]""")),
        /**
         * The (plugin('|Plugins.) form catches both plugin('Haptics') and Plugins.Haptics; the
         * later plugin patterns work the same way.
         */
        VIBRATE(Regex("""\b(vibrate|vibratePattern)\s*\(|(plugin\(['"]|Plugins\.)(Haptics)\b""")),
        SHARE(Regex("""\b(shareNative|shareFiles)\s*\(|navigator\.share\s*\(""")),
        COPY(Regex("""\bcopyToClipboard\s*\(|clipboard\.writeText\s*\(""")),
        PASTE(Regex("""\breadClipboard\s*\(|clipboard\.readText\s*\(""")),
        SAVE_FILE(Regex(
            """\b(saveBlob|downloadFile|saveFile)\s*\(|\bWebToApkFS\.(writeText|readText|delete)\s*\(|(plugin\(['"]|Plugins\.)(Filesystem)\b""",
        )),
        REMEMBER(Regex(
            """\blocalStorage\.(getItem|setItem)\s*\(|(plugin\(['"]|Plugins\.)(Preferences)\b""",
        )),
        KEEP_AWAKE(Regex(
            """\bwakeLock\.request\s*\(|\bkeepAwake\s*\(|(plugin\(['"]|Plugins\.)(KeepAwake)\b""",
        )),
        NOTIFY_NOW(Regex("""\bshowNotification\s*\(|\bnotify\s*\(""")),
        NOTIFY_LATER(Regex("""\b(scheduleNotification|cancelNotification|getScheduledNotifications)\s*\(""")),
        NOTIFY_ALLOW(Regex("""\b(requestNotificationPermission|getNotificationState|openNotificationSettings)\s*\(""")),
        DEVICE_INFO(Regex("""\b(getDeviceInfo|getAppName|getAppVersion)\s*\(""")),
        STATUS_BAR(Regex("""\bsetStatusBarColor\s*\(""")),
        FULLSCREEN(Regex("""\b(setFullscreen|requestFullscreen)\s*\(""")),
        ROTATE(Regex("""\borientation\.lock\s*\(""")),
        FINGERPRINT(Regex("""\b(authenticateBiometric|isBiometricAvailable)\s*\(""")),
        SCAN_CODE(Regex("""\bscanCode\s*\(""")),
        CAMERA_MIC(Regex("""\bgetUserMedia\s*\(""")),
        LOCATION(Regex("""\bgeolocation\.(getCurrentPosition|watchPosition)\s*\(""")),
        /**
         * Matches either the constructor name or the quoted event names used with
         * addEventListener.
         */
        MOTION(Regex("""\bDeviceMotionEvent\b|['"]devicemotion['"]|['"]deviceorientation(absolute)?['"]""")),
        BATTERY(Regex("""\bgetBattery\s*\(""")),
        NETWORK(Regex("""\bnavigator\.onLine\b|(plugin\(['"]|Plugins\.)(Network)\b""")),
        SPEAK(Regex("""\bspeechSynthesis\.speak\s*\(""")),
        LISTEN(Regex("""\b(webkit)?SpeechRecognition\b""")),
        /**
         * The bare word torch matches anywhere it stands alone, including inside strings.
         */
        TORCH(Regex("""\btorch\b|(plugin\(['"]|Plugins\.)(Torch)\b""")),
        BRIGHTNESS(Regex("""\bsetBrightness\s*\(|(plugin\(['"]|Plugins\.)(ScreenBrightness)\b""")),
        NFC(Regex("""\bNDEFReader\b""")),
        CONTACTS(Regex("""\bcontacts\.select\s*\(""")),
        PRINT(Regex("""\b(window|WebToApk)\.print\s*\(""")),
        LAUNCH_LINK(Regex("""\bgetLaunchUrl\s*\(""")),
        CLOSE_APP(Regex("""\bwindow\.close\s*\(""")),
        SAFE_BOX(Regex("""\bAppMintKeystore\b""")),
        PERMISSION_CHECK(Regex("""\bpermissions\.query\s*\(""")),
        TOAST(Regex("""(plugin\(['"]|Plugins\.)(Toast)\b""")),
        OPEN_APP(Regex("""(plugin\(['"]|Plugins\.)(AppLauncher)\b""")),
        SAVE_PHOTO(Regex("""(plugin\(['"]|Plugins\.)(AppwrightGallery)\b""")),
    }

    /** Eine Geld-Zutat eines Templates. */
    enum class Money { ADS, REMOVE_ADS, PRODUCTS, SUBSCRIPTIONS }

    /** Eine Fundstelle: Datei und Zeilennummer (ab 1). */
    data class Hit(val path: String, val line: Int)

    /** Eine genutzte Brücke mit ihren Fundstellen. */
    data class Use(val bridge: Bridge, val hits: List<Hit>)

    /** Die genutzten Geld-Zutaten in fester Reihenfolge. */
    fun money(t: TemplateInfo): List<Money> = buildList {
        /**
         * The order of the checks fixes the order of the result; a template with none of them
         * yields an empty list.
         */
        if ("ads" in t.needs) add(Money.ADS)
        if ("removeAds" in t.features) add(Money.REMOVE_ADS)
        if (t.products.isNotEmpty()) add(Money.PRODUCTS)
        if (t.subscriptions.isNotEmpty()) add(Money.SUBSCRIPTIONS)
    }

    /**
     * Ob die Datei ein Text in Markup oder JS ist, der nicht zu einer
     * Bibliothek gehört.
     */
    fun readsFile(path: String): Boolean {
        // true only for TEXT files that are not library code and whose language is MARKUP or JS.
        val type = TemplateCode.classify(path)
        return type.kind == TemplateCode.Kind.TEXT && !type.library &&
            (type.lang == TemplateCode.Lang.MARKUP || type.lang == TemplateCode.Lang.JS)
    }

    /**
     * Expects a trimmed line; a leading * covers the middle lines of block comments.
     */
    private fun isCommentOnly(line: String): Boolean =
        line.startsWith("//") || line.startsWith("*") || line.startsWith("/*") || line.startsWith("<!--")

    /**
     * Welche Brücken nutzt die App? Durchsucht jede Zeile jeder Datei nach
     * den Mustern aus [Bridge]; reine Kommentarzeilen und Zeilen innerhalb
     * von Blockkommentaren werden übersprungen. Reihenfolge der Brücken wie
     * ihr erster Fund.
     */
    fun scan(files: List<Pair<String, String>>): List<Use> {
        val hits = LinkedHashMap<Bridge, MutableList<Hit>>()
        for ((path, source) in files) {
            // Block state is reset for every file, so an unclosed comment does not carry into the
            // next one.
            var blockComment = false
            source.lineSequence().forEachIndexed { index, raw ->
                val line = raw.trim()
                var next = if (line.contains("/*") || line.contains("<!--")) true else blockComment
                if (line.contains("*/") || line.contains("-->")) next = false
                if (!blockComment && !isCommentOnly(line)) {
                    for (bridge in Bridge.values()) {
                        if (bridge.pattern.containsMatchIn(raw)) {
                            // Each bridge adds at most one hit per line; line numbers start at 1.
                            hits.getOrPut(bridge) { mutableListOf() }.add(Hit(path, index + 1))
                        }
                    }
                }
                blockComment = next
            }
        }
        // LinkedHashMap keeps bridges in the order of their first hit across files; within one
        // line the enum order decides.
        return hits.entries.map { (bridge, places) -> Use(bridge, places) }
    }

    /**
     * Name eines Reglers — alles vor dem ersten Trenner, ohne führende
     * Satzzeichen.
     */
    fun controlName(label: String): String {
        // Splits at an em dash, en dash, colon or full-width colon, together with any spaces
        // before it; a plain hyphen does not split, and a label without a separator is kept whole.
        val head = label.split(Regex("""\s*[—–:：]""")).first()
        // Example: "• Volume: 3" gives head "• Volume", and the leading non-alphanumerics are
        // stripped, leaving "Volume"; an empty label yields an empty string.
        return head.trimStart { !it.isLetterOrDigit() }.trim()
    }
}
