/*
 * Scans a generated web project's source text with regular expressions for two jobs: reporting
 * misuse of the native bridge and working out which platform capabilities the project needs.
 * checkBridgeUsage looks at each script file, collects readable violation messages for raw bridge
 * calls, raw back-handler use, ungated or over-gated capability calls and Capacitor package
 * imports. It then adds one project-wide warning when taps are handled but no haptic helper is
 * called. detectCapabilities splits scannable files into vendored bundles and the project's own
 * code. It scans each vendor bundle on its own and all own code as one joined text, then ORs the
 * resulting Needed flags together with merge; the stream variant does the same over windows of
 * text read from a Reader. Both passes pick files through isScriptFile or isScannable, which skip
 * the paths in nativeLibFiles.
 */
package app.core

import com.dorletec.generator.StreamUtils
import java.io.IOException
import java.io.Reader

/**
 * Audits generated project sources for bridge misuse, and detects which platform
 * capabilities a project needs from the APIs it calls.
 *
 * The checks are heuristic (regex) rather than a real parser.
 */
object BridgeAuditor {

    /**
     * Holds one message per finding. Each message starts with a tag (BRIDGE-RAW, BRIDGE-UNGATED,
     * BRIDGE-OVERGATE, CAPACITOR-IMPORT or NO-HAPTICS) followed by the file path; an empty list
     * means nothing was flagged.
     */
    data class Result(val violations: List<String>)

    /** Result of scanning `getUserMedia(...)` calls for their constraint objects. */
    data class GumScan(val constraints: List<String>, val unresolved: Boolean)

    /**
     * Runs checks 1 to 3 per file in the map's iteration order, so messages come out grouped by
     * file in that order, then runs check 4 once over all script files. Only .ts, .tsx, .js and
     * .jsx paths outside nativeLibFiles are read here; HTML is ignored even though
     * detectCapabilities scans it.
     */
    fun checkBridgeUsage(files: Map<String, String>): Result {
        val violations = mutableListOf<String>()

        /**
         * The return@forEach below skips only the current entry and acts as a continue, so the
         * project-wide check after the loop still runs.
         */
        files.forEach { (path, content) ->
            if (!isScriptFile(path)) return@forEach

            // ── 1. Direct DorleTec calls ─────────────────────────────────────────
            val bridgeCalls = windowBridgePattern.findAll(content)
                .map { it.groupValues[1] }
                .filter { it in bridgeReplacements }
                .distinct()
                .toList()
            // Each distinct recognised member gets its own message. Example:
            // 'window.WebToApk?.vibrate(); window.WebToApk.vibrate(); window.WebToApk.foo()'
            // captures vibrate, vibrate, foo; the key filter drops foo and distinct leaves one
            // BRIDGE-RAW message suggesting haptic().
            if (bridgeCalls.isNotEmpty()) {
                bridgeCalls.forEach { name ->
                    violations.add(
                        "BRIDGE-RAW $path calls window.DorleTec.$name directly. window.DorleTec " +
                        "is undefined on the web half of this same build, so this silently does " +
                        "nothing there. Import ${bridgeReplacements[name]} from '@/lib/appmintNative' " +
                        "instead — it runs the native bridge in the app and the equivalent web " +
                        "standard on the web."
                    )
                }
            }

            // ── 1b. Direct Android back-handler ──────────────────────────────────
            // setBackHandler is a single global slot; onBackGesture() stacks handlers
            // innermost-first and also works on the web.
            if (backHandlerPattern.containsMatchIn(content)) {
                // At most one message per file however often the pattern occurs, since
                // containsMatchIn stops at the first hit.
                violations.add(
                    "BRIDGE-RAW $path calls window.AppMint.setBackHandler directly. That is a " +
                    "single global slot — a second component registering silently replaces this " +
                    "one — and window.AppMint does not exist on the web half of this same build, " +
                    "so browser-back does nothing there. Import onBackGesture from " +
                    "'@/lib/appmintNative' instead: it stacks handlers innermost-first, drives " +
                    "the browser's history on the web, and returns an unsubscribe."
                )
            }

            // ── 2. Ungated use of a native-only capability ──────────────────────
            // These APIs have no web equivalent, so a control using them has to be
            // gated with can(...).
            val usedGated = contactGatedApis.filter { callsFunction(content, it) }
            // The test is file-wide co-occurrence: a single can( call anywhere in the file
            // satisfies it for every listed API the file uses. Example: a file calling sendSms(
            // and listSms( with no can( yields one message naming both.
            if (usedGated.isNotEmpty() && !callsFunction(content, "can")) {
                violations.add(
                    "BRIDGE-UNGATED $path uses ${usedGated.joinToString(", ")}, which has no " +
                    "web equivalent, without calling can(...) first. On the website build this " +
                    "renders a control that can never work. Gate the control with " +
                    "can('contactList'|'smsSend'|'smsList'|'callLog') !== 'none' and do not " +
                    "render it otherwise."
                )
            }

            // ── 2b. Over-gate: hiding or trimming a working feature --------------
            // The listed APIs all have web fallbacks, so gating them behind
            // isNativeApp() removes a working feature from the website build.
            if (callsFunction(content, "isNativeApp")) {
                // Also co-occurrence only: an isNativeApp( call plus any listed call anywhere in
                // the same file is enough, whether or not one guards the other. Because
                // callsFunction allows a '.' before the name, a member call such as api.share(
                // counts as share.
                val overgated = overgatableApis.filter { callsFunction(content, it) }
                if (overgated.isNotEmpty()) {
                    violations.add(
                        "BRIDGE-OVERGATE $path gates ${overgated.joinToString(", ")} behind " +
                        "isNativeApp(). Those work on the web too (Web Share, Async Clipboard, " +
                        "SpeechSynthesis, Notifications, File System Access, WebAuthn), so this " +
                        "removes a working feature from the website build. Ask " +
                        "can(capability) instead — isNativeApp() is a platform fact, not a " +
                        "capability check."
                    )
                }
            }

            // ── 3. Importing Capacitor packages that are not installed ───────────
            // The Capacitor plugins are compiled into the shell, not installed from npm,
            // so importing them fails the bundle. The bridge library exposes the same
            // names (Haptics, Share, Clipboard, Device, App, …) and works on the website.
            val badImports = capacitorImportPattern.findAll(content)
                .map { it.groupValues[1] }
                .distinct()
                .toList()
            // distinct keeps one entry per package, so importing @capacitor/haptics twice lists it
            // once, and all packages of the file share one message. Example: "import { Share }
            // from '@capacitor/share'" captures @capacitor/share.
            if (badImports.isNotEmpty()) {
                violations.add(
                    "CAPACITOR-IMPORT $path imports ${badImports.joinToString(", ")}, which is " +
                    "NOT installed in a generated project — the plugins are compiled into the " +
                    "shell, not pulled from npm, so this fails the bundle outright. Import the " +
                    "same names from '@/lib/appmintNative' instead (Haptics, Share, Clipboard, " +
                    "Device, App, Dialog, Toast, ActionSheet, Keyboard, Network, ScreenOrientation, " +
                    "StatusBar, TextToSpeech, LocalNotifications) — the methods it exports keep " +
                    "Capacitor's shape, and it also works on the website build."
                )
            }
        }

        // ── 4. An app with tap handlers and no haptics ───────────────────────────
        val scripts = files.filterKeys { isScriptFile(it) }
        /**
         * withTaps keeps the files map order, so the file named in the message is the first
         * tap-handling script in that order.
         */
        val withTaps = scripts.filter { (_, content) -> tapHandlerPattern.containsMatchIn(content) }
        /**
         * The haptic test spans every script, so one haptic-style call anywhere in the project
         * suppresses the warning for all files. hapticCallPattern also accepts click(, sheet(,
         * swipeable( and its other listed helpers.
         */
        if (withTaps.isNotEmpty() && scripts.values.none { hapticCallPattern.containsMatchIn(it) }) {
            val first = withTaps.keys.first()
            // Example: three files with taps give more = 2 and the text '(and 2 more file(s))';
            // with a single tap file it reads '(and 0 more file(s))'.
            val more = withTaps.size - 1
            violations.add(
                "NO-HAPTICS $first (and $more more file(s)) handle taps but nothing in this project ever calls " +
                "haptic() — a silent app feels like a website. Import haptic from " +
                "'@/lib/appmintNative' and call haptic('light') in every primary button, " +
                "toggle and tab handler, haptic('success'|'error') after an action completes " +
                "or fails, and haptic('selection') on pickers. It is harmless where unsupported."
            )
        }

        return Result(violations)
    }

    /**
     * The suffix test is case-sensitive and nativeLibFiles is compared by exact string, so a
     * library file is excluded only when its key uses that same forward-slash relative form.
     */
    private fun isScriptFile(path: String) =
        (path.endsWith(".ts") || path.endsWith(".tsx") || path.endsWith(".js") || path.endsWith(".jsx")) &&
            path !in nativeLibFiles

    /**
     * Widens isScriptFile to .html files for capability detection; checkBridgeUsage uses only
     * isScriptFile.
     */
    private fun isScannable(path: String) =
        isScriptFile(path) || (path.endsWith(".html") && path !in nativeLibFiles)

    // Minified and vendored bundles are not scanned as program source; only their
    // bridge calls and a few web APIs are detected (see detectFromVendorScript).
    fun isVendorScript(path: String): Boolean {
        // Separators and case are normalised first. Example: 'public\Vendor\chart.js' becomes
        // 'public/vendor/chart.js' and passes the '/vendor/' test, while 'vendor.js' passes none
        // of the three tests.
        val p = path.replace('\\', '/').lowercase()
        return p.endsWith(".min.js") || p.startsWith("vendor/") || "/vendor/" in p
    }

    // True when `fn(` appears as a call, not as the tail of a longer identifier.
    private fun callsFunction(text: CharSequence, fn: String): Boolean =
        Regex("""(?<![A-Za-z0-9_$])$fn\s*\(""").containsMatchIn(text)

    /**
     * True as soon as one name is called. Example of the callsFunction rule: 'scan(' does not
     * count as can( because a letter precedes it, 'canvas(' does not because '(' must follow the
     * name directly or after whitespace, and 'x.can(' does count.
     */
    private fun callsAny(text: CharSequence, vararg names: String): Boolean =
        names.any { callsFunction(text, it) }

    /** Scans the text window by window, each window as `index.html`, and merges the needs. */
    @Throws(IOException::class)
    fun detectCapabilitiesStream(reader: Reader): Needed {
        // Starts all-false and grows only through merge, so a capability found in any window stays
        // true for the result.
        var needs = Needed()
        // Each window is wrapped as a one-entry map keyed index.html, so it passes isScannable and
        // is read as project code, never as a vendor bundle.
        StreamUtils.readInWindows(reader, 1048576, 65536) { window ->
            needs = needs.merge(detectCapabilities(mapOf("index.html" to window)))
        }
        return needs
    }

    /**
     * Vendor bundles each get the lighter detectFromVendorScript; all remaining files go to
     * detectFromSources together, so conditions there can be met across files.
     */
    fun detectCapabilities(files: Map<String, String>): Needed {
        // Paths that are neither scripts nor .html are dropped before partitioning; an .html file
        // under a vendor/ folder lands on the vendor side, because isVendorScript looks only at
        // the path.
        val (vendor, own) = files.filterKeys { isScannable(it) }.entries.partition { isVendorScript(it.key) }
        var vendorNeeds = Needed()
        for (entry in vendor) {
            vendorNeeds = vendorNeeds.merge(detectFromVendorScript(entry.value))
        }
        // The merge order does not change the result, since merge is a field-wise OR.
        return detectFromSources(own.associate { it.key to it.value }).merge(vendorNeeds)
    }

    /** Needs of a vendored bundle: its DorleTec calls plus a few web APIs. */
    fun detectFromVendorScript(src: String): Needed {
        // A blank bundle yields all-false without running any pattern.
        if (src.isBlank()) return Needed()
        // Collects distinct member names called through WebToApk. Example: 'WebToApk!.sendSms('
        // and 'WebToApk.sendSms?.(' both yield sendSms.
        val calls = bridgeCallPattern.findAll(src).map { it.groupValues[1] }.toSet()
        val fromBridge = if (calls.isEmpty()) {
            Needed()
        } else {
            // Rewrites the names as plain calls in a synthetic bridge-calls.js so
            // detectFromSources maps them with its usual name lists. Example: {sendSms, vibrate}
            // becomes 'sendSms();' and 'vibrate();' on two lines, setting sms and vibrate. The .js
            // name keeps the file scannable and off the vendor side, so it does not come back
            // here.
            detectCapabilities(mapOf("bridge-calls.js" to calls.joinToString("\n") { "$it();" }))
        }
        // Apart from bridge calls, only camera, microphone, geolocation, notification and
        // navigator.vibrate use are read from the bundle text itself; every other flag can only
        // come from the bridge calls above.
        return Needed(
            camera = usesCamera(src),
            microphone = usesMicrophone(src),
            location = src.contains("navigator.geolocation"),
            notifications = notificationPattern.containsMatchIn(src),
            vibrate = navigatorVibratePattern.containsMatchIn(src),
        ).merge(fromBridge)
    }

    // All scannable files are searched together, without copying them into one string.
    private fun detectFromSources(files: Map<String, String>): Needed {
        val texts = files.filterKeys { isScannable(it) }.values.toList()
        // Zero texts give an empty string and one text is used as is; two or more are wrapped in
        // JoinedLines, which puts a newline between files so the last token of one file and the
        // first of the next stay apart.
        val src: CharSequence = when (texts.size) {
            0 -> ""
            1 -> texts[0]
            else -> JoinedLines(texts, '\n')
        }
        // Whitespace-only input returns all-false without running the patterns.
        if (src.isBlank()) return Needed()

        // contacts also turns on for createContact( or deleteContact(, so those writes set both
        // contacts and contactsWrite, while addContact( alone sets only contactsWrite.
        val contacts = callsAny(src, "listContacts", "searchContacts", "getContact") ||
            contactsReadPattern.containsMatchIn(src) || contactsWritePattern.containsMatchIn(src)
        val contactsWrite = callsAny(src, "addContact") || contactsWritePattern.containsMatchIn(src)
        val contactsPick = callsAny(src, "pickContact")
        val sms = callsAny(src, "sendSms", "listSms")
        val callLog = callsAny(src, "listCallLog")
        val biometric = callsAny(src, "unlock", "authenticateBiometric", "authenticateBiometricEx", "isBiometricAvailable")
        // actionSheet( and swipeable( count as vibration here, alongside the direct haptic and
        // vibrate calls.
        val vibrate = callsAny(src, "haptic", "vibrate", "vibratePattern", "actionSheet", "swipeable") ||
            hapticsPluginPattern.containsMatchIn(src)
        val safFolderAccess = callsAny(src, "pickFile", "readFileBase64", "writeFileBase64", "requestFolderAccess") ||
            folderPattern.containsMatchIn(src)
        // notificationPattern also matches LocalNotifications.schedule(, so that call sets
        // notifications as well as reminders below.
        val notifications = callsAny(src, "notify", "showNotification", "scheduleNotification", "scheduleNotificationEx") ||
            notificationPattern.containsMatchIn(src) || pushNotificationsPattern.containsMatchIn(src)
        val keystore = callsAny(src, "generateKey", "encryptWithKey", "decryptWithKey") ||
            secureKeysPattern.containsMatchIn(src)
        val mediaSession = callsAny(src, "setMediaMetadata", "setPlaybackState", "castMedia") ||
            mediaSessionPattern.containsMatchIn(src) || src.contains("navigator.mediaSession")
        // usesCamera and usesMicrophone each run their own getUserMedia scan over the whole text.
        val camera = usesCamera(src) || cameraCapturePattern.containsMatchIn(src) || callsFunction(src, "scanBarcode")
        val microphone = usesMicrophone(src)
        // The plain text navigator.geolocation sets location even when no call follows it.
        val location = callsFunction(src, "getCurrentPosition") || callsFunction(src, "watchPosition") ||
            src.contains("navigator.geolocation")
        val photoLibrary = mediaFileInputPattern.containsMatchIn(src) || photoPickPattern.containsMatchIn(src)
        val bluetooth = callsAny(src, "bleStartScan", "bleConnect", "wbRequestDevice", "wbConnect") ||
            src.contains("navigator.bluetooth") || bleSensorsPattern.containsMatchIn(src)
        val calendar = calendarPattern.containsMatchIn(src)
        val backgroundSync = callsAny(src, "workEnqueueOnline", "workSchedulePeriodic") ||
            backgroundSyncPattern.containsMatchIn(src)
        val speech = speechPattern.containsMatchIn(src)
        val nfc = nfcPattern.containsMatchIn(src) || src.contains("NDEFReader")
        val oauth = oauthPattern.containsMatchIn(src)
        val pip = pipPattern.containsMatchIn(src) || callsFunction(src, "requestPictureInPicture")
        val shareTarget = shareTargetPattern.containsMatchIn(src) || callsAny(src, "onShared", "sharedText")
        val relatedApps = callsFunction(src, "getInstalledRelatedApps")
        val textRecognition = textDetectorPattern.containsMatchIn(src) || callsFunction(src, "recognizeText") ||
            textRecognitionPattern.containsMatchIn(src)
        // The second branch needs both a literal alarm: true flag and a scheduleNotificationEx(
        // call; because own files are joined, the two may sit in different files.
        val alarmClock = callsAny(src, "stopAlarm", "snoozeAlarm", "isAlarmRinging", "getAlarmSupport", "scheduleAlarm") ||
            (alarmFlagPattern.containsMatchIn(src) && callsAny(src, "scheduleNotificationEx"))
        val dndAccess = callsAny(src, "requestDndAccess")
        // Needs the package name as text somewhere plus a LocalNotifications.schedule( call; the
        // synthetic file built from vendor bridge calls never contains that text, so vendor
        // bundles cannot set this flag.
        val reminders = src.contains("@capacitor/local-notifications") &&
            localNotificationsSchedulePattern.containsMatchIn(src)
        val keepRunning = callsAny(src, "startBackgroundService", "updateBackgroundService") ||
            keepAlivePattern.containsMatchIn(src)
        val backgroundLocation = callsAny(src, "startLocationUpdates", "requestBackgroundLocation", "getBufferedLocations") ||
            backgroundLocationPattern.containsMatchIn(src)
        val geofencing = callsAny(src, "addGeofence") || geofenceAddPattern.containsMatchIn(src)
        val backgroundTasks = callsAny(src, "backgroundRegister") || backgroundTaskPattern.containsMatchIn(src)

        // Arguments are positional and must follow the declaration order in Needed; a field added
        // to Needed stays at its default false here unless it is also appended in its place.
        return Needed(
            contacts, contactsWrite, contactsPick, sms, callLog, biometric, vibrate, safFolderAccess,
            notifications, keystore, camera, microphone, location, photoLibrary, bluetooth, mediaSession,
            calendar, backgroundSync, speech, nfc, oauth, pip, shareTarget, relatedApps, textRecognition,
            alarmClock, dndAccess, reminders, keepRunning, backgroundLocation, geofencing, backgroundTasks,
        )
    }

    /**
     * The cheap text tests run first; the getUserMedia scan runs only when none of them hits.
     */
    private fun usesCamera(src: CharSequence): Boolean {
        if (inputCapturePattern.containsMatchIn(src) || inputCapturePropsPattern.containsMatchIn(src) ||
            src.contains("BarcodeDetector") || src.contains("ImageCapture")
        ) return true
        // An unresolved call counts as camera use because its constraints could not be read.
        // Example: getUserMedia(buildConstraints()) yields the argument text 'buildConstraints(',
        // which is not a bare name, so both usesCamera and usesMicrophone return true.
        val scan = scanGetUserMedia(src)
        return scan.unresolved || requestsMedia(scan.constraints, "video")
    }

    private fun usesMicrophone(src: CharSequence): Boolean {
        // Speech recognition counts as microphone use without any getUserMedia call.
        if (src.contains("SpeechRecognition") || src.contains("webkitSpeechRecognition")) return true
        val scan = scanGetUserMedia(src)
        return scan.unresolved || requestsMedia(scan.constraints, "audio")
    }

    /**
     * Matches a key directly followed by optional whitespace and a colon, e.g. 'video :' or
     * 'audio:'; a quoted 'video': does not match, since the quote sits between the key and the
     * colon.
     */
    private fun mentionsAudioOrVideo(text: String): Boolean =
        Regex("""\b(audio|video)\s*:""").containsMatchIn(text)

    // Collects the constraint object of every getUserMedia call, following a plain
    // variable name to its object literal. A call that cannot be resolved that way
    // marks the scan as unresolved.
    private fun scanGetUserMedia(src: CharSequence): GumScan {
        val constraints = mutableListOf<String>()
        var unresolved = false
        // The lazy group takes the argument text up to the first ')' within 200 characters. A call
        // whose closing parenthesis lies further away is not matched at all, and nested
        // parentheses cut the argument short.
        for (match in Regex("""getUserMedia\s*\(([\s\S]{0,200}?)\)""").findAll(src)) {
            val arg = match.groupValues[1].trim()
            // An inline object without an audio or video key skips both continues and falls
            // through to unresolved, e.g. getUserMedia({}).
            if (arg.startsWith("{")) {
                if (mentionsAudioOrVideo(arg)) {
                    constraints.add(arg)
                    continue
                }
            } else {
                // Only a bare identifier is followed; 'opts.media' or 'await c' gives null and
                // therefore marks the call unresolved.
                val name = Regex("""^[A-Za-z_$][\w$]*$""").find(arg)?.value
                // Uses the first declaration of that name anywhere in the text, which need not be
                // the one in scope at this call.
                val literal = if (name != null) findObjectLiteral(src, name) else null
                if (literal != null && mentionsAudioOrVideo(literal)) {
                    constraints.add(literal)
                    continue
                }
            }
            // Reached by every call not added above: an unreadable argument, a name with no
            // literal found, or an object without audio or video. Once set, it stays true for the
            // rest of the scan.
            unresolved = true
        }
        return GumScan(constraints, unresolved)
    }

    // The `{ … }` assigned to `const|let|var name`, looked up within 2000 characters.
    private fun findObjectLiteral(src: CharSequence, name: String): String? {
        // Allows an optional type annotation of up to 120 characters other than '=', e.g. 'const
        // c: MediaStreamConstraints = {'. Regex.escape makes a '$' in the name match literally.
        val declaration = Regex(
            """(?:const|let|var)\s+""" + Regex.escape(name) + """\s*(?::[^=]{0,120})?=\s*\{"""
        )
        var depth = 0
        val match = declaration.find(src) ?: return null
        // start is the index of the opening brace itself, so the first loop step raises depth to
        // 1.
        val start = match.range.last
        // The brace walk covers at most 2000 characters from start; a longer object returns null,
        // and the caller then marks the call unresolved.
        val end = minOf(src.length, start + 2000)
        for (index in start until end) {
            // Every brace character is counted, including ones inside strings. Example: 'const c =
            // { video: { width: 640 } }' returns to depth 0 on the last brace and yields the whole
            // outer object.
            when (src[index]) {
                '{' -> depth++
                '}' -> if (--depth == 0) return src.subSequence(start, index + 1).toString()
            }
        }
        return null
    }

    // True when some constraint object sets `key` to anything but false.
    private fun requestsMedia(constraints: List<String>, key: String): Boolean {
        // Returns true on the first constraint that requests the key.
        for (constraint in constraints) {
            val rejected = listOf(null, "false", "!1")
            // Captures the first token after 'key:'. Example for key video: '{ video: true }'
            // gives 'true', '{ video: { facingMode: 1 } }' gives '{', and '{ audio: true }' gives
            // null.
            val value = Regex("""\b$key\s*:\s*(!?[A-Za-z0-9_{]+)""").find(constraint)?.groupValues?.get(1)
            // null (key absent), 'false' and '!1' mean not requested; any other token, including
            // '{' or a variable name, means requested.
            if (value !in rejected) return true
        }
        return false
    }

    /**
     * The keys decide which window bridge members check 1 reports, and each value is the
     * replacement quoted in its message; a member not listed here is never reported.
     */
    private val bridgeReplacements = mapOf(
        "vibrate" to "haptic()",
        "vibratePattern" to "haptic()",
        "playClick" to "click()",
        "shareNative" to "share()",
        "shareFiles" to "share()",
        "copyToClipboard" to "copy()",
        "readClipboard" to "paste()",
        "ttsSpeak" to "speak()",
        "ttsCancel" to "stopSpeaking()",
        "setFullscreen" to "fullscreen.enter()/exit()",
        "isFullscreen" to "fullscreen.isOn()",
        "setStatusBarColor" to "setStatusBar() / StatusBar.setBackgroundColor()",
        "navStarted" to "navStart()",
        "navSettled" to "navEnd()",
        "getDeviceInfo" to "deviceInfo() / Device.getInfo()",
        "getInstallId" to "installId() / Device.getId()",
        "getAppName" to "App.getInfo()",
        "getAppVersion" to "App.getInfo()",
        "closeWindow" to "App.exitApp()",
        "notify" to "notify()",
        "pickFile" to "pickFile()",
        "readFileBase64" to "pickFile() -> file.text()",
        "isBiometricAvailable" to "can('unlock')",
        "authenticateBiometric" to "unlock()",
        "authenticateBiometricEx" to "unlock()",
        "pickContact" to "pickContact()",
        "listContacts" to "listContacts()",
        "searchContacts" to "searchContacts()",
        "addContact" to "addContact()",
        "composeSms" to "composeSms()",
        "sendSms" to "sendSms()",
        "listSms" to "listSms()",
        "listCallLog" to "listCallLog()",
        // SAF folder access
        "requestFolderAccess" to "folder.request()",
        "hasFolderAccess" to "folder.connected()",
        "isFolderAccessEnabled" to "can('folderAccess')",
        "getFolderAccessUri" to "folder.label()",
        "clearFolderAccess" to "folder.disconnect()",
        "listFolderEntries" to "folder.list()",
        "readTextFile" to "folder.readText()",
        "writeTextFile" to "folder.writeText()",
        "mkdir" to "folder.mkdir()",
        "renameEntry" to "folder.rename()",
        "deleteEntry" to "folder.remove()",
        "statFile" to "folder.stat()",
        // Keystore
        "isKeystoreEnabled" to "can('secureKeys')",
        "generateKey" to "secureKeys.generate()",
        "hasKey" to "secureKeys.has()",
        "listKeys" to "secureKeys.list()",
        "deleteKey" to "secureKeys.remove()",
        "encryptWithKey" to "secureKeys.encrypt()",
        "decryptWithKey" to "secureKeys.decrypt()",
        "isKeyHardwareBacked" to "secureKeys.isHardwareBacked()",
        // Media session + cast
        "setMediaMetadata" to "mediaSession.setMetadata()",
        "setPlaybackState" to "mediaSession.setPlaybackState()",
        "clearMediaNotification" to "mediaSession.clear()",
        "castMedia" to "mediaSession.cast()",
        // BLE + external sensors
        "bleStartScan" to "bleSensors.startScan()",
        "bleStopScan" to "bleSensors.stopScan()",
        "bleConnect" to "bleSensors.connect()",
        "bleDisconnect" to "bleSensors.disconnect()",
        "bleSetWheelCircumference" to "bleSensors.setWheelCircumference()",
        // Deep links + splash control
        "getLaunchUrl" to "launchUrl() / onDeepLink()",
        "splashHold" to "splash.hold()",
        "splashReady" to "splash.ready()",
        // App shortcuts
        "setAppShortcuts" to "shortcuts.set()",
        // Background sync
        "workEnqueueOnline" to "backgroundSync.enqueue()",
        "workSchedulePeriodic" to "backgroundSync.schedule()",
        "workCancel" to "backgroundSync.cancel()",
        "workList" to "backgroundSync.list()",
        // Screen privacy
        "setSecureScreen" to "privacyScreen.enable()/disable()",
        "isSecureScreen" to "privacyScreen.isEnabled()"
    )

    // Native-only APIs with no web equivalent; pickContact is not among them.
    private val contactGatedApis = setOf("listContacts", "searchContacts", "addContact", "sendSms", "listSms", "listCallLog")

    // APIs with a web fallback, which must not be gated behind isNativeApp().
    private val overgatableApis = setOf(
        "haptic", "share", "copy", "paste", "speak", "stopSpeaking", "notify", "pickFile", "saveFile",
        "unlock", "pickContact", "composeSms", "deviceInfo", "installId", "toast", "actionSheet",
        "onKeyboard", "hideKeyboard", "lockOrientation", "networkStatus", "onNetworkChange",
        "setStatusBar", "swipeable", "onBackGesture", "onPullToRefresh", "transition", "longPress",
        "sheet", "offlineBanner", "collapsingHeader", "safeArea"
    )

    /**
     * Compared by exact path in isScriptFile and isScannable, so neither pass reads these files.
     */
    private val nativeLibFiles = setOf(
        "src/lib/appmintNative.ts",
        "src/lib/appmintEnv.d.ts",
        "src/lib/appmintData.ts",
        "src/lib/appmintI18n.ts"
    )

    // ── Patterns ─────────────────────────────────────────────────────────────

    private val tapHandlerPattern = Regex("""\bon(Click|PointerUp|TouchEnd)\s*=|<button\b""")
    /**
     * Any of these calls counts as haptics for check 4, including the Haptics.<method>( form.
     */
    private val hapticCallPattern = Regex(
        """\b(haptic|click|actionSheet|sheet|swipeable|longPress|onPullToRefresh|vibrate|vibratePattern|playClick)\s*\(|\bHaptics\s*\.\s*\w+\s*\("""
    )
    // `import … from '@capacitor/…'`, a side-effect import, or a dynamic import().
    // Also covers @capacitor-community, @capacitor-mlkit and @capawesome packages.
    private val capacitorImportPattern = Regex(
        """(?:from|import)\s*\(?\s*['"](@capacitor(?:-community|-mlkit)?/[\w-]+|@capawesome/[\w-]+)['"]"""
    )
    // window.DorleTec.<api>, also with `?.` or `!.`.
    private val windowBridgePattern = Regex("""window\.WebToApk\s*[!?]?\.\s*(\w+)""")
    /**
     * Only the presence of a match is used; the captured group is never read.
     */
    private val backHandlerPattern = Regex("""window\.AppMint\s*[!?]?\.\s*(setBackHandler)""")
    private val contactsReadPattern = Regex("""\bContacts\s*\.\s*(getContacts|getContact|pickContact)\s*\(""")
    private val contactsWritePattern = Regex("""\bContacts\s*\.\s*(createContact|deleteContact)\s*\(""")
    private val pushNotificationsPattern = Regex(
        """\bPushNotifications\s*\.\s*(register|requestPermissions|checkPermissions|addListener|createChannel)\s*\("""
    )
    /**
     * Also feeds reminders, which additionally needs the package name as text.
     */
    private val localNotificationsSchedulePattern = Regex("""\bLocalNotifications\s*\.\s*(schedule)\s*\(""")
    /**
     * Accepts alarm, 'alarm' or "alarm" before ': true'; the \b keeps a key such as noalarm: true
     * from matching.
     */
    private val alarmFlagPattern = Regex("""["']?\balarm["']?\s*:\s*true\b""")
    private val keepAlivePattern = Regex("""\bkeepAlive\s*\.\s*(start|update)\s*\(""")
    private val backgroundLocationPattern = Regex("""\bbackgroundLocation\s*\.\s*(start|requestAlways|buffered)\s*\(""")
    private val geofenceAddPattern = Regex("""\bgeofences\s*\.\s*add\s*\(""")
    /**
     * Matches AppMint.background.register( as well as backgroundTasks.register(.
     */
    private val backgroundTaskPattern = Regex("""\b(?:AppMint\s*\.\s*background|backgroundTasks)\s*\.\s*register\s*\(""")
    private val textDetectorPattern = Regex("""\bnew\s+TextDetector\s*\(""")
    private val textRecognitionPattern = Regex(
        """\btextRecognition\s*\.\s*(recognize|prepare)\s*\(|\bprepareTextRecognition\s*\("""
    )
    /**
     * No call is required: a mere mention of signInWithGoogle or signInWithApple sets oauth.
     */
    private val oauthPattern = Regex("""\bsignInWith(?:Google|Apple)\b""")
    private val speechPattern = Regex("""\bspeech\s*\.\s*(start|stop|isAvailable|onResult)\s*\(""")
    private val nfcPattern = Regex("""\bnfc\s*\.\s*(scan|write|stop|isSupported)\s*\(""")
    private val pipPattern = Regex("""\bpip\s*\.\s*enter\s*\(""")
    private val shareTargetPattern = Regex("""\b(onShared|sharedText)\s*\(""")
    /**
     * The second alternative accepts any method called on a capitalised Calendar object.
     */
    private val calendarPattern = Regex(
        """\bcalendar\s*\.\s*(createEvent|listEvents|requestPermission|listCalendars)\s*\(|\bCalendar\s*\.\s*\w+\s*\("""
    )
    private val backgroundSyncPattern = Regex("""\bbackgroundSync\s*\.\s*(enqueue|schedule|cancel|list)\s*\(""")
    private val folderPattern = Regex(
        """\bfolder\s*\.\s*(request|connected|label|disconnect|list|readText|writeText|mkdir|rename|remove|stat)\s*\("""
    )
    private val secureKeysPattern = Regex(
        """\bsecureKeys\s*\.\s*(generate|has|list|remove|isHardwareBacked|encrypt|decrypt)\s*\("""
    )
    private val mediaSessionPattern = Regex(
        """\bmediaSession\s*\.\s*(setMetadata|setPlaybackState|clear|onAction|cast)\s*\("""
    )
    private val bleSensorsPattern = Regex(
        """\bbleSensors\s*\.\s*(startScan|stopScan|connect|disconnect|setWheelCircumference)\s*\("""
    )
    // <input accept="image/…"> or accept="video/…"
    private val mediaFileInputPattern = Regex(
        """<input[^>]*accept\s*=\s*[{"']\s*["']?[^"'}]*(image|video)/""", RegexOption.IGNORE_CASE
    )
    private val cameraCapturePattern = Regex("""\bcamera\s*\.\s*take\s*\(|\bCamera\s*\.\s*getPhoto\s*\(""")
    private val photoPickPattern = Regex("""\bcamera\s*\.\s*pick\s*\(|\bCamera\s*\.\s*pickImages\s*\(""")
    /**
     * Case-insensitive and confined to one tag, since [^>]* stops at the first '>'.
     */
    private val inputCapturePattern = Regex("""<input[^>]*\bcapture\b""", RegexOption.IGNORE_CASE)
    // An `'input'` element created with a `capture` prop, e.g. createElement('input', { capture: … }).
    private val inputCapturePropsPattern = Regex("""["']input["']\s*,\s*\{[^{}]{0,400}?\bcapture\s*:""")
    /**
     * Used only by detectFromVendorScript; in project code navigator.vibrate( is caught by
     * callsAny's 'vibrate', because a '.' before the name passes callsFunction.
     */
    private val navigatorVibratePattern = Regex("""\bnavigator\s*\.\s*vibrate\s*(?:\?\.)?\s*\(""")
    /**
     * Unlike windowBridgePattern, it needs no window. prefix but requires a following call
     * parenthesis.
     */
    private val bridgeCallPattern = Regex("""\bWebToApk\s*[!?]?\.\s*(\w+)\s*(?:\?\.)?\s*\(""")
    /**
     * selection\w* covers selectionStart, selectionChanged and any other method name beginning
     * with selection.
     */
    private val hapticsPluginPattern = Regex("""\bHaptics\s*\.\s*(impact|notification|vibrate|selection\w*)\s*\(""")
    /**
     * Shared by vendor detection and project-source detection.
     */
    private val notificationPattern = Regex(
        """\bLocalNotifications\s*\.\s*schedule\s*\(|\bnew\s+Notification\s*\(|\bNotification\s*\.\s*requestPermission\s*\("""
    )

    /**
     * Several texts presented as one CharSequence, separated by [separator], without
     * joining them into a single String.
     */
    private class JoinedLines(
        private val parts: List<String>,
        private val separator: Char,
    ) : CharSequence {

        // Start offset of every part, so an index finds its part in log(n) rather than scanning.
        private val offsets = IntArray(parts.size)

        // Computed once during construction; it fills offsets along the way, so offsets must be
        // declared above this initializer. The Long total lets the require catch lengths past
        // Int.MAX_VALUE instead of wrapping. Example: parts ['ab','cde'] give offsets [0,3] and
        // length 6.
        override val length: Int = run {
            var total = 0L
            parts.forEachIndexed { i, part ->
                offsets[i] = total.toInt()
                // Every part but the last is followed by exactly one separator character.
                total += part.length + if (i < parts.size - 1) 1 else 0
                require(total <= Int.MAX_VALUE) { "joined text longer than Int.MAX_VALUE" }
            }
            total.toInt()
        }

        // Match loops walk the text in order, so remembering the last part turns the common case
        // from a binary search into a range check.
        private var cachedIndex = 0

        private fun charAtIndex(index: Int): Char {
            // The bounds check runs first, so an empty parts list, whose offsets array has no
            // entries, never reaches offsets[p].
            if (index < 0 || index >= length) throw IndexOutOfBoundsException("index $index, length $length")
            var p = cachedIndex
            // The inclusive upper bound covers the separator slot after part p, so an in-order
            // walk keeps hitting the cached part through that separator and searches only when it
            // moves on.
            if (index < offsets[p] || index > offsets[p] + parts[p].length) {
                // Last part whose start offset is not after index.
                var low = 0
                var high = parts.size - 1
                while (low < high) {
                    // The upper mid makes low = mid always progress; the loop ends with low at the
                    // last part whose start is at or before index.
                    val mid = (low + high + 1) ushr 1
                    if (offsets[mid] <= index) low = mid else high = mid - 1
                }
                p = low
                cachedIndex = p
            }
            val offset = index - offsets[p]
            // An offset equal to the part length is the separator slot. Example with parts
            // ['ab','cde'] and separator newline: index 2 is part 0, offset 2, so the newline;
            // index 4 is part 1, offset 1, so 'd'.
            return if (offset < parts[p].length) parts[p][offset] else separator
        }

        override fun get(index: Int): Char = charAtIndex(index)

        // Copies the range into a new String one character at a time through charAtIndex.
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            if (startIndex < 0 || endIndex > length || startIndex > endIndex)
                throw IndexOutOfBoundsException("[$startIndex, $endIndex) of $length")
            return buildString(endIndex - startIndex) {
                for (i in startIndex until endIndex) append(charAtIndex(i))
            }
        }

        // Builds the full joined String, the one allocation the class otherwise avoids.
        override fun toString(): String = parts.joinToString(separator.toString())
    }

    /** What a generated project needs from the platform. */
    data class Needed(
        val contacts: Boolean = false,
        val contactsWrite: Boolean = false,
        val contactsPick: Boolean = false,
        val sms: Boolean = false,
        val callLog: Boolean = false,
        val biometric: Boolean = false,
        val vibrate: Boolean = false,
        val safFolderAccess: Boolean = false,
        val notifications: Boolean = false,
        val keystore: Boolean = false,
        val camera: Boolean = false,
        val microphone: Boolean = false,
        val location: Boolean = false,
        val photoLibrary: Boolean = false,
        val bluetooth: Boolean = false,
        val mediaSession: Boolean = false,
        val calendar: Boolean = false,
        val backgroundSync: Boolean = false,
        val speech: Boolean = false,
        val nfc: Boolean = false,
        val oauth: Boolean = false,
        val pip: Boolean = false,
        val shareTarget: Boolean = false,
        val relatedApps: Boolean = false,
        val textRecognition: Boolean = false,
        val alarmClock: Boolean = false,
        val dndAccess: Boolean = false,
        val reminders: Boolean = false,
        val keepRunning: Boolean = false,
        val backgroundLocation: Boolean = false,
        val geofencing: Boolean = false,
        val backgroundTasks: Boolean = false,
    ) {
        /** User-facing labels of the needed capabilities. */
        fun toLabels(): List<String> = buildList {
            // Labels follow field order; contactsPick, relatedApps and textRecognition have no
            // label, so they never appear in this list.
            if (contacts) add("Contacts")
            if (contactsWrite) add("Add contacts")
            if (sms) add("SMS")
            if (callLog) add("Call log")
            if (biometric) add("Fingerprint / face unlock")
            if (vibrate) add("Vibration")
            if (safFolderAccess) add("File access")
            if (notifications) add("Notifications")
            if (keystore) add("Secure keys")
            if (camera) add("Camera")
            if (microphone) add("Microphone")
            if (location) add("Location")
            if (photoLibrary) add("Photos")
            if (bluetooth) add("Bluetooth")
            if (mediaSession) add("Lock-screen playback controls")
            if (calendar) add("Calendar")
            if (backgroundSync) add("Background sync")
            if (speech) add("Dictation")
            if (nfc) add("NFC")
            if (oauth) add("Third-party sign-in")
            if (pip) add("Picture-in-picture")
            if (shareTarget) add("Share-sheet entry")
            if (alarmClock) add("Alarm clock")
            if (dndAccess) add("Do Not Disturb access")
            if (reminders) add("Scheduled notifications")
            if (keepRunning) add("Keep running in background")
            if (backgroundLocation) add("Background location")
            if (geofencing) add("Geofences")
            if (backgroundTasks) add("Page code while closed")
        }

        /**
         * Field-wise OR with positional arguments in declaration order; a field added to Needed
         * must be added here too, or merging would reset it to false.
         */
        fun merge(o: Needed) = Needed(
            contacts or o.contacts,
            contactsWrite or o.contactsWrite,
            contactsPick or o.contactsPick,
            sms or o.sms,
            callLog or o.callLog,
            biometric or o.biometric,
            vibrate or o.vibrate,
            safFolderAccess or o.safFolderAccess,
            notifications or o.notifications,
            keystore or o.keystore,
            camera or o.camera,
            microphone or o.microphone,
            location or o.location,
            photoLibrary or o.photoLibrary,
            bluetooth or o.bluetooth,
            mediaSession or o.mediaSession,
            calendar or o.calendar,
            backgroundSync or o.backgroundSync,
            speech or o.speech,
            nfc or o.nfc,
            oauth or o.oauth,
            pip or o.pip,
            shareTarget or o.shareTarget,
            relatedApps or o.relatedApps,
            textRecognition or o.textRecognition,
            alarmClock or o.alarmClock,
            dndAccess or o.dndAccess,
            reminders or o.reminders,
            keepRunning or o.keepRunning,
            backgroundLocation or o.backgroundLocation,
            geofencing or o.geofencing,
            backgroundTasks or o.backgroundTasks,
        )

        /** True when any of these capabilities is needed; contactsPick, relatedApps and textRecognition do not count. */
        fun hasAny(): Boolean =
            contacts || contactsWrite || sms || callLog || biometric || vibrate || safFolderAccess ||
                notifications || keystore || camera || microphone || location || photoLibrary ||
                bluetooth || mediaSession || calendar || backgroundSync || speech || nfc || oauth || pip ||
                shareTarget || alarmClock || dndAccess || reminders || keepRunning ||
                backgroundLocation || geofencing || backgroundTasks
    }
}
