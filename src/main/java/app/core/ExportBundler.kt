/*
 * Turns a project file map into an export zip and launches screens that open or preview it. In
 * buildExportZip, bookkeeping files are dropped, then parser, scaffold, SDK, error-boundary and
 * media transforms run, and backend config script tags are added to the head of index.html. A
 * SHA-256 digest of the result is compared with a sidecar file, so an unchanged project reuses the
 * zip already on disk. The provider script builders read readiness flags and keys from AiKeyStore,
 * and each returns null to opt out. missingConfigScripts adds only the scripts whose marker text
 * is not yet in the page. The shared sessionId decides the default zip name.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorletec.generator.MainActivity
import com.dorletec.generator.ui.PreviewActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from sessionId it holds no mutable state; the helpers that take a Context read AiKeyStore,
 * bundled assets or app storage, and buildExportZip writes files.
 */
object ExportBundler {

    /**
     * buildExportZip drops these keys from the export, but only after reading two of them:
     * `.appmint/imported` is the flag isImportedProject checks, and `.appmint/import_assets` names
     * the folder importAssetsDir resolves.
     */
    @JvmField
    val reservedPaths = setOf(
        ".appmint/imported",
        ".appmint/import_assets",
        ".appmint/add_ads.json",
        ".appmint/sell.json",
    )

    /**
     * injectBoundary writes this TSX to src/lib/appmintBoundary.tsx. It re-dispatches caught
     * render errors as window 'error' events with at most 600 stack characters, and renders a
     * fallback that shows at most 800. trimStart drops the raw string's leading newline.
     */
    @JvmField
    val boundaryComponentSource = """
// Remint diagnostic boundary — injected at build time. Never edit or import manually.
import React from "react";

type BState = { error: Error | null; stack: string };

export default class AppmintBoundary extends React.Component<React.PropsWithChildren, BState> {
  state: BState = { error: null, stack: "" };

  static getDerivedStateFromError(error: Error): Partial<BState> {
    return { error };
  }

  componentDidCatch(error: Error, info: React.ErrorInfo) {
    const stack = (info && info.componentStack) || "";
    this.setState({ stack });
    try {
      // Boundary-caught errors never reach window 'error' on their own. Re-dispatch so the
      // smoke harness AND field telemetry (both window-'error' listeners) see the real
      // failure with its component stack.
      const msg =
        "React render error: " + ((error && error.message) || String(error)) +
        (stack ? "\nComponent stack:" + stack.slice(0, 600) : "");
      window.dispatchEvent(new ErrorEvent("error", { error: new Error(msg), message: msg }));
    } catch (_) { /* reporting must never mask the original failure */ }
  }

  render() {
    if (this.state.error) {
      const e = this.state.error;
      return React.createElement(
        "div",
        { style: { padding: "24px", fontFamily: "ui-monospace, monospace", color: "#7f1d1d", background: "#fef2f2", minHeight: "100vh", boxSizing: "border-box" } },
        React.createElement("div", { style: { fontWeight: 700, marginBottom: "8px", fontSize: "15px" } }, "This screen crashed"),
        React.createElement("div", { style: { whiteSpace: "pre-wrap", fontSize: "13px", lineHeight: 1.5 } }, (e && e.message) || String(e)),
        this.state.stack
          ? React.createElement("pre", { style: { whiteSpace: "pre-wrap", fontSize: "11px", opacity: 0.75, marginTop: "12px" } }, this.state.stack.slice(0, 800))
          : null
      );
    }
    return this.props.children;
  }
}
""".trimStart()

    /**
     * Volatile so a value stored by setSessionId on one thread is seen by zipName on another.
     * JvmField makes this a plain static field for Java; only writes through setSessionId are
     * filtered.
     */
    @JvmField
    @Volatile
    var sessionId: String? = null

    /**
     * Set (or clear with null) the session ID used in the export zip name
     * (`ai_app_bundle_<id>.zip`). Keeps only letters, digits, '-' and '_', at most 48 chars.
     */
    fun setSessionId(sessionId: String?) {
        // Example: "ab c/../d" keeps "abcd". An input of only disallowed characters filters to
        // blank, and ifBlank turns that into null, so zipName falls back to the plain name.
        this.sessionId = sessionId
            ?.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            ?.take(48)
            ?.ifBlank { null }
    }

    /**
     * For example, sessionId "s1" gives ai_app_bundle_s1.zip and null gives ai_app_bundle.zip;
     * buildExportZip reads this as its default argument on each call.
     */
    fun zipName() =
        sessionId?.let { "ai_app_bundle_$it.zip" } ?: "ai_app_bundle.zip"

    fun functionUrl(keyStore: AiKeyStore, name: String): String? =
        keyStore.supabaseUrl?.trimEnd(*charArrayOf())?.let { "$it/functions/v1/$name" }

    /**
     * Replacing "</" with "<\/" keeps a value such as "</script>" from ending the tag early, and
     * JavaScript reads the escaped text as the same string.
     */
    fun toScriptTag(global: String, obj: JSONObject): String =
        "<script>window.$global = ${obj.toString().replace("</", "<\\/")};</script>"

    /**
     * Each pair is (marker, script tag). The marker is text that the script itself writes, so
     * missingConfigScripts can tell from the page whether that script is already there. Scripts
     * are later joined in this order.
     */
    fun providerConfigs(keyStore: AiKeyStore): List<Pair<String, String>> {
        // Offline sessions only get the maps config.
        if (keyStore.isActiveSessionOffline) {
            // Maps needs no supabaseUrl, so it is the one config that can still be built for an
            // offline session.
            return listOfNotNull(mapsScript(keyStore)?.let { "window.mapsConfig" to it })
        }
        // mapNotNull drops every provider whose builder returned null, so only ready, fully
        // configured providers remain. Note that the OAuth marker matches
        // `window.__appmintOauthTokens`, which the capture script contains.
        return listOf(
            // OAuth token capture is listed first so its script runs before the configs.
            "__appmintOauthTokens" to oauthCaptureScript(keyStore),
            "window.supabaseConfig" to supabaseScript(keyStore),
            "window.stripeConfig" to stripeScript(keyStore),
            "window.razorpayConfig" to razorpayScript(keyStore),
            "window.paypalConfig" to paypalScript(keyStore),
            "window.paystackConfig" to paystackScript(keyStore),
            "window.flutterwaveConfig" to flutterwaveScript(keyStore),
            "window.mercadopagoConfig" to mercadopagoScript(keyStore),
            "window.payfastConfig" to payfastScript(keyStore),
            "window.emailConfig" to emailScript(keyStore),
            "window.telegramConfig" to telegramScript(keyStore),
            "window.whatsappConfig" to whatsappScript(keyStore),
            "window.webhookConfig" to webhookScript(keyStore),
            "window.sheetsConfig" to sheetsScript(keyStore),
            "window.calendarConfig" to calendarScript(keyStore),
            "window.mapsConfig" to mapsScript(keyStore),
        ).mapNotNull { (marker, script) -> script?.let { marker to it } }
    }

    /**
     * Builds the tag by hand rather than through toScriptTag, but with the same "</" escaping and
     * the same `window.<name> = ...;` shape.
     */
    fun supabaseScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isSupabaseReady()) return null
        val url = keyStore.supabaseUrl ?: return null
        val anonKey = keyStore.supabaseAnonKey ?: return null
        val json = JSONObject()
            .put("url", url)
            .put("anonKey", anonKey)
            .put("selfHosted", keyStore.isSupabaseSelfHosted())
        // The app's schema is written as both `schema` and `appId`.
        keyStore.getActiveSchema()?.let {
            json.put("schema", it)
            json.put("appId", it)
        }
        // OAuth callback deep link when Google auth is ready.
        if (keyStore.isGoogleAuthReady) {
            // missingConfigScripts looks for the literal text authRedirect to decide whether a
            // page that already has supabaseConfig needs this value patched in.
            json.put("authRedirect", "appmintauth://callback")
        }
        return "<script>window.supabaseConfig = ${json.toString().replace("</", "<\\/")};</script>"
    }

    /**
     * checkoutUrl is formed the same way functionUrl would form it, from supabaseUrl plus
     * /functions/v1/create-checkout.
     */
    fun stripeScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isStripeReady) return null
        val pk = keyStore.stripePublishableKey ?: return null
        val url = keyStore.supabaseUrl ?: return null
        val checkoutUrl = "${url.trimEnd(*charArrayOf())}/functions/v1/create-checkout"
        val json = JSONObject()
            .put("mode", keyStore.stripeMode)
            .put("publishableKey", pk)
            .put("checkoutUrl", checkoutUrl)
        return "<script>window.stripeConfig = ${json.toString().replace("</", "<\\/")};</script>"
    }

    /**
     * A `?: return null` inside the put chain returns from razorpayScript itself, so a missing
     * function URL drops the whole config rather than putting a partial object. The builders below
     * use the same pattern.
     */
    fun razorpayScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isRazorpayReady) return null
        val keyId = keyStore.getRazorpayKeyId() ?: return null
        return toScriptTag("razorpayConfig", JSONObject()
            .put("keyId", keyId)
            .put("mode", keyStore.razorpayMode)
            .put("createOrderUrl", functionUrl(keyStore, "razorpay-create-order") ?: return null)
            .put("verifyUrl", functionUrl(keyStore, "razorpay-verify") ?: return null))
    }

    fun paypalScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isPaypalReady) return null
        val clientId = keyStore.getPaypalClientId() ?: return null
        return toScriptTag("paypalConfig", JSONObject()
            .put("clientId", clientId)
            .put("mode", keyStore.paypalMode)
            .put("createOrderUrl", functionUrl(keyStore, "paypal-create-order") ?: return null)
            .put("captureUrl", functionUrl(keyStore, "paypal-capture") ?: return null))
    }

    fun paystackScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isPaystackReady) return null
        val pk = keyStore.getPaystackPublicKey() ?: return null
        return toScriptTag("paystackConfig", JSONObject()
            .put("publicKey", pk)
            .put("mode", keyStore.paystackMode)
            .put("initUrl", functionUrl(keyStore, "paystack-init") ?: return null)
            .put("verifyUrl", functionUrl(keyStore, "paystack-verify") ?: return null))
    }

    fun flutterwaveScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isFlwReady) return null
        val pk = keyStore.getFlwPublicKey() ?: return null
        return toScriptTag("flutterwaveConfig", JSONObject()
            .put("publicKey", pk)
            .put("mode", keyStore.getFlwMode())
            .put("initUrl", functionUrl(keyStore, "flutterwave-init") ?: return null)
            .put("verifyUrl", functionUrl(keyStore, "flutterwave-verify") ?: return null))
    }

    fun mercadopagoScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isMpReady) return null
        val pk = keyStore.getMpPublicKey() ?: return null
        return toScriptTag("mercadopagoConfig", JSONObject()
            .put("publicKey", pk)
            .put("mode", keyStore.mpMode)
            .put("createPreferenceUrl", functionUrl(keyStore, "mercadopago-create-preference") ?: return null)
            .put("verifyUrl", functionUrl(keyStore, "mercadopago-verify") ?: return null))
    }

    /**
     * Unlike the other payment configs, this one carries no key, only the mode and the two
     * function URLs.
     */
    fun payfastScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isPayfastReady) return null
        return toScriptTag("payfastConfig", JSONObject()
            .put("mode", keyStore.payfastMode)
            .put("createPaymentUrl", functionUrl(keyStore, "payfast-create-payment") ?: return null)
            .put("statusUrl", functionUrl(keyStore, "payfast-status") ?: return null))
    }

    /**
     * Only the send endpoint reaches the page; isResendReady alone decides readiness.
     */
    fun emailScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isResendReady) return null
        return toScriptTag("emailConfig", JSONObject()
            .put("sendUrl", functionUrl(keyStore, "send-email") ?: return null))
    }

    fun telegramScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isTelegramReady) return null
        return toScriptTag("telegramConfig", JSONObject()
            .put("notifyUrl", functionUrl(keyStore, "notify-owner") ?: return null))
    }

    /** Inject `window.calendarConfig` when Google Calendar is ready. */
    fun calendarScript(keyStore: AiKeyStore): String? {
        // Only create and list are guarded. JSONObject.put with a null value leaves the key absent
        // instead of failing, so update and delete can only drop out silently.
        if (!keyStore.isCalendarReady) return null
        return toScriptTag("calendarConfig", JSONObject()
            .put("createEventUrl", functionUrl(keyStore, "calendar-create-event") ?: return null)
            .put("listEventsUrl", functionUrl(keyStore, "calendar-list-events") ?: return null)
            .put("updateEventUrl", functionUrl(keyStore, "calendar-update-event"))
            .put("deleteEventUrl", functionUrl(keyStore, "calendar-delete-event")))
    }

    /** Inject `window.sheetsConfig` when Google Sheets is ready. */
    fun sheetsScript(keyStore: AiKeyStore): String? {
        // Same layout as calendarScript: append and read are required, and update and delete are
        // put unguarded.
        if (!keyStore.isSheetsReady) return null
        return toScriptTag("sheetsConfig", JSONObject()
            .put("appendUrl", functionUrl(keyStore, "sheets-append") ?: return null)
            .put("readUrl", functionUrl(keyStore, "sheets-read") ?: return null)
            .put("updateUrl", functionUrl(keyStore, "sheets-update"))
            .put("deleteUrl", functionUrl(keyStore, "sheets-delete")))
    }

    /** Inject `window.mapsConfig` when Google Maps is configured. */
    fun mapsScript(keyStore: AiKeyStore): String? {
        // The API key itself goes into the page. No function URL is involved, which is why this
        // builder works in offline sessions.
        if (!keyStore.isMapsReady) return null
        return toScriptTag("mapsConfig", JSONObject()
            .put("apiKey", keyStore.getMapsApiKey() ?: return null))
    }

    /** Inject `window.webhookConfig` with the send endpoint and the configured target names. */
    fun webhookScript(keyStore: AiKeyStore): String? {
        // Only the names of the targets (the map's keys) are exposed, in map order. For example,
        // targets named "orders" and "leads" give ["orders","leads"], and the values stay out of
        // the page.
        if (!keyStore.isWebhookReady) return null
        val sendUrl = functionUrl(keyStore, "send-webhook") ?: return null
        val targets = JSONArray().also { arr -> keyStore.getWebhookTargets().keys.forEach { arr.put(it) } }
        return toScriptTag("webhookConfig", JSONObject()
            .put("sendUrl", sendUrl)
            .put("targets", targets))
    }

    fun whatsappScript(keyStore: AiKeyStore): String? {
        if (!keyStore.isWhatsappReady) return null
        return toScriptTag("whatsappConfig", JSONObject()
            .put("sendUrl", functionUrl(keyStore, "send-whatsapp") ?: return null))
    }

    /** Page-load OAuth callback capture script — reads tokens from the URL fragment and
     *  stores them in window.__appmintOauthTokens. */
    fun oauthCaptureScript(keyStore: AiKeyStore): String? {
        // The script strips a leading '#' from the fragment, parses the rest as query parameters
        // and stores the tokens only when both are present. Example:
        // "#access_token=a&refresh_token=r" gives {access_token:"a",refresh_token:"r"}. Any error
        // is logged to the console, never thrown.
        if (!keyStore.isGoogleAuthReady) return null
        return "<script>try{var h=location.hash||'';if(h.charAt(0)==='#')h=h.slice(1);var p=new URLSearchParams(h);var at=p.get('access_token');var rt=p.get('refresh_token');if(at&&rt){window.__appmintOauthTokens={access_token:at,refresh_token:rt};console.log('[appmint-bootstrap] captured OAuth tokens to window.__appmintOauthTokens');}}catch(e){console.warn('[appmint-bootstrap] token capture failed:',e);}</script>"
    }

    /** Config scripts for ready providers whose marker is not yet present in [html]. */
    fun missingConfigScripts(keyStore: AiKeyStore, html: String): List<String> {
        // The check is a plain substring test, so any occurrence of a marker anywhere in the html
        // counts as present.
        val missing = providerConfigs(keyStore)
            .filter { (marker, _) -> marker !in html }
            .map { it.second }
            .toMutableList()
        // A supabaseConfig already in the page gets the OAuth redirect if it lacks one.
        if (keyStore.isGoogleAuthReady && html.contains("window.supabaseConfig") &&
            !html.contains("authRedirect")
        ) {
            // The redirect contains no quote, so it stays as it is; the escaping protects the
            // single-quoted JS literal it is placed in.
            val escapedRedirect = "appmintauth://callback".replace("'", "\\\'")
            missing.add(
                "<script>try{if(window.supabaseConfig)window.supabaseConfig.authRedirect='$escapedRedirect';}catch(e){}</script>"
            )
        }
        return missing
    }

    /** Inserts the config scripts missing from [html] into its head. */
    fun injectConfigs(context: Context, html: String): String {
        val keyStore = AiKeyStore.getInstance(context)
        val missing = missingConfigScripts(keyStore, html)
        if (missing.isEmpty()) return html
        // Scripts are concatenated with no separator in providerConfigs order and placed directly
        // after the head open tag.
        return insertIntoHead(html, missing.joinToString(""))
    }

    /** Adds the missing config scripts to the project's index.html; copy-on-write. */
    fun injectBackendConfigs(context: Context, files: Map<String, String>): Map<String, String> {
        val keyStore = AiKeyStore.getInstance(context)
        // The first key in map iteration order wins, matched case-insensitively at the root or in
        // any folder, so "public/index.html" also counts.
        val entry = files.keys.firstOrNull {
            it.equals("index.html", ignoreCase = true) || it.endsWith("/index.html", ignoreCase = true)
        } ?: return files
        val html = files[entry] ?: return files
        val missing = missingConfigScripts(keyStore, html)

        // Returning the same map when nothing is missing leaves the caller's map untouched.
        if (missing.isEmpty()) return files
        val updated = insertIntoHead(html, missing.joinToString(""))
        // The copy keeps insertion order and replaces only the entry page.
        return LinkedHashMap(files).apply { put(entry, updated) }
    }

    fun insertIntoHead(html: String, snippet: String): String {
        // Example: "<html><head><title>" gets the snippet between "<head>" and "<title>". When no
        // '>' follows the head tag, the fallback below is used instead.
        val headStart = html.indexOf("<head", ignoreCase = true)
        if (headStart >= 0) {
            val gt = html.indexOf('>', headStart)
            if (gt >= 0) return html.substring(0, gt + 1) + snippet + html.substring(gt + 1)
        }
        // Without a head tag, insert after a leading doctype and an `<html>` tag that directly follows it.
        val docTypeEnd = Regex("^\\s*<!doctype[^>]*>", RegexOption.IGNORE_CASE).find(html)
            ?.let { it.range.last + 1 } ?: 0
        // takeIf requires the html tag (after optional whitespace) to start right at docTypeEnd.
        // An html tag further in is ignored, and the snippet then goes after the doctype, or at
        // index 0 if there is none.
        val afterHtml = Regex("\\s*<html[^>]*>", RegexOption.IGNORE_CASE).find(html, docTypeEnd)
            ?.takeIf { it.range.first == docTypeEnd }?.let { it.range.last + 1 } ?: docTypeEnd
        return html.substring(0, afterHtml) + snippet + html.substring(afterHtml)
    }

    /**
     * True for an imported project that neither ships the generated data module nor refers to
     * `appmintData` or `window.supabaseConfig` outside `.appmint/`.
     */
    fun isImportedProject(files: Map<String, String>): Boolean =
        files.containsKey(".appmint/imported") &&
            !files.containsKey("src/lib/appmintData.ts") &&
            files.none { (path, body) ->
                !path.startsWith(".appmint/") &&
                    ("appmintData" in body || "window.supabaseConfig" in body)
            }

    /**
     * True when [resolvedImportPath] (a project-relative path) points at a generated module:
     * `src/lib/appmintData`, `src/lib/appmintNative`, `src/lib/appmintMedia` or
     * `src/lib/appmintBoundary`, with or without extension.
     */
    fun isGeneratedModuleImport(resolvedImportPath: String): Boolean {
        // Only the last extension is removed; a path without a dot stays as it is. For example,
        // "./src/lib/appmintMedia.ts" gives "src/lib/appmintMedia", while
        // "src/lib/appmintData.d.ts" gives "src/lib/appmintData.d" and does not match.
        val stem = resolvedImportPath.removePrefix("./").let { it.substringBeforeLast('.', it) }
        // Each target stem comes from the full file name, for example
        // "src/lib/appmintBoundary.tsx" gives "src/lib/appmintBoundary".
        return stem == "src/lib/appmintData.ts".substringBeforeLast('.') ||
            stem == "src/lib/appmintNative.ts".substringBeforeLast('.') ||
            stem == "src/lib/appmintMedia.ts".substringBeforeLast('.') ||
            stem == "src/lib/appmintBoundary.tsx".substringBeforeLast('.')
    }

    /**
     * Matches a quoted esm.sh supabase-js URL, including any version suffix, after `from ` or
     * `import(`. stripSupabaseImports removes the whole match, including the captured prefix and
     * closing quote.
     */
    @JvmField
    val supabaseImportRegex = Regex(
        """((?:from\s+|import\(\s*)["'])https://esm\.sh/@supabase/supabase-js[^"']*(["'])""",
    )

    /**
     * Group 1 is the variable and group 2 the awaited call. For example, `const { data: s } =
     * await sb.auth.getSession()` gives "s" and "await sb.auth.getSession()".
     */
    @JvmField
    val sessionDestructureRegex = Regex(
        """const\s*\{\s*data\s*:\s*(\w+)\s*\}\s*=\s*(await\s+[\w.]+\.auth\.getSession\(\s*\))""",
    )

    /**
     * Matches only a `${…}` whose inside mentions anonKey and contains no '}'; group 1 is that
     * inner expression.
     */
    @JvmField
    val bearerAnonKeyRegex = Regex("""Bearer \$\{([^}]*anonKey[^}]*)\}""")

    /**
     * Makes `Bearer ${…anonKey…}` template expressions prefer the current access token
     * (`window.__amAccessToken`), unless the expression already uses one.
     */
    fun injectBearerTokens(content: String): String =
        bearerAnonKeyRegex.replace(content) { m ->
            val expr = m.groupValues[1]
            // Example: `Bearer ${cfg.anonKey}` becomes `Bearer ${(window as any).__amAccessToken
            // || cfg.anonKey}`. The rewritten text names __amAccessToken, so a second pass leaves
            // it alone.
            if ("__amAccessToken" in expr || "access_token" in expr) m.value
            else """Bearer ${'$'}{(window as any).__amAccessToken || $expr}"""
        }

    /**
     * Rewrites `const { data: x } = await ….auth.getSession()` to destructure the session
     * when `x` is used for its access_token but never for `.session`.
     */
    fun rewriteSessionDestructuring(content: String): String {
        var out = content
        // Matches are found in the original content, while the rewrites build up in out.
        for (match in sessionDestructureRegex.findAll(content)) {
            val varName = match.groupValues[1]
            // Usage is checked across the whole file, not just near the match. Both
            // `s.access_token` and `s?.access_token` count.
            val sessionAccess = Regex("""${Regex.escape(varName)}\??\.access_token""").containsMatchIn(content)
            // The word boundary keeps names such as `s.sessionId` from counting as use of the
            // session object.
            val sessionObject = Regex("""${Regex.escape(varName)}\??\.session\b""").containsMatchIn(content)
            // Example: with `s?.access_token` used and no `s.session`, the statement becomes
            // `const { data: { session: s } } = await sb.auth.getSession()`.
            if (sessionAccess && !sessionObject) {
                // String.replace rewrites every identical copy of the matched statement at once; a
                // later equal match then finds nothing left to replace.
                out = out.replace(
                    match.value,
                    "const { data: { session: $varName } } = ${match.groupValues[2]}",
                )
            }
        }
        return out
    }

    /**
     * Strips esm.sh supabase-js imports and applies the session and bearer-token rewrites.
     * Returns [files] unchanged unless some content changed; copy-on-write.
     */
    fun stripSupabaseImports(files: Map<String, String>): Map<String, String> {
        val out = LinkedHashMap<String, String>(files.size)
        // The result map is always built, but the caller gets back the original instance when no
        // pass changed anything.
        var changed = false
        for ((path, content) in files) {
            if (!path.endsWith("") && !path.endsWith("") && !path.endsWith("") && !path.endsWith("") ||
                path.contains("supabase_functions/")
            ) {
                out[path] = content
                continue
            }
            // The three passes run in order: import removal, session rewrite, bearer tokens. Each
            // result is compared with its own input, so changed is set by whichever pass edits the
            // file.
            var updated = supabaseImportRegex.replace(content, "")
            if (updated != content) changed = true
            val rewritten = rewriteSessionDestructuring(updated)
            if (rewritten != updated) {
                updated = rewritten
                changed = true
            }
            val withTokens = injectBearerTokens(updated)
            if (withTokens != updated) {
                updated = withTokens
                changed = true
            }
            out[path] = updated
        }
        // Returning files unchanged keeps the caller's map instance when there is nothing to
        // rewrite.
        return if (changed) out else files
    }

    /**
     * Build the export bundle zip for an AI generation session and return it.
     *
     * Paths with leading slashes or backslashes are normalized; empty paths and traversal are
     * skipped. The previous zip is reused while the content digest over the transformed files,
     * media binaries and import assets is unchanged.
     */
    fun buildExportZip(
        context: Context,
        files: Map<String, String>,
        zipName: String = this.zipName(),
        injectBackendConfigs: Boolean = true,
    ): File {
        // Both values are read from the input before cleaning, because the keys they use are in
        // reservedPaths and are removed at that step.
        val importAssets = importAssetsDir(context, files)
        val imported = isImportedProject(files)

        // Cleaning keeps the input order, which later decides the order of entries in the zip.
        val cleaned = LinkedHashMap<String, String>().apply {
            files.forEach { (path, content) ->
                when {
                    // Manifest and bookkeeping files never ship as project files.
                    SupabaseManifest.isSupabaseFile(path) -> Unit
                    MediaManifest.isManifestPath(path) -> Unit
                    path in reservedPaths -> Unit
                    else -> put(path, content)
                }
            }
        }
        // An imported project skips parsing, scaffolding and SDK injection; only the media module
        // and config scripts can still change it.
        val processed = if (imported) cleaned else ProjectParser.processFiles(cleaned)
        val scaffolded = if (imported) processed else ViteScaffold.addScaffoldFiles(processed)
        val withSdk = if (imported) processed else addSdkFiles(context, scaffolded)
        // The media manifest is read from the original files, since cleaning has already dropped
        // the manifest paths.
        val withMedia = addMediaModule(files, withSdk)
        // Backfill missing backend config scripts.
        val withConfigs = if (injectBackendConfigs) this.injectBackendConfigs(context, withMedia) else withMedia

        val mediaFiles = MediaGenerator.collectFiles(context, files)

        val zipFile = File(context.getExternalFilesDir(null), zipName)
        // The digest covers the files after config injection, so a change in stored keys or
        // readiness that changes the scripts also forces a rebuild.
        val digestSnapshot = computeDigest(withConfigs, mediaFiles, importAssets)
        val sidecar = File(context.getExternalFilesDir(null), "$zipName.digest")
        // Reuse needs a non-empty zip and a sidecar whose text matches; an unreadable sidecar
        // reads as null and forces a rebuild.
        if (zipFile.exists() && zipFile.length() > 0L && sidecar.exists()) {
            val stored = runCatching { sidecar.readText() }.getOrNull()
            if (stored == digestSnapshot) return zipFile
        }

        // The archive is written to a temp file first, so an exception while writing leaves the
        // previous zip under the final name. Its stale digest will then not match on the next
        // call.
        val tmp = File(context.getExternalFilesDir(null), "$zipName.tmp")
        ZipOutputStream(FileOutputStream(tmp)).use { zos ->
            withConfigs.forEach { (path, content) ->
                val name = path.replace('\\', '/').removePrefix("/")
                // Any name containing "..", even a harmless one such as "a..b.ts", is left out.
                if (name.isEmpty() || name.contains("..")) return@forEach
                zos.putNextEntry(ZipEntry(name))
                // Kotlin's toByteArray encodes as UTF-8 by default.
                zos.write(content.toByteArray())
                zos.closeEntry()
            }
            mediaFiles.forEach { (zipPath, srcFile) ->
                try {
                    // A media path that repeats an entry already written makes putNextEntry throw;
                    // the catch skips that file and keeps building.
                    zos.putNextEntry(ZipEntry(zipPath))
                    srcFile.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                } catch (e: Exception) {
                    e.message
                }
            }
            // Imported assets are added unless a generated file already uses the path.
            importAssets?.walkTopDown()
                ?.filter { it.isFile }
                ?.forEach { src ->
                    val relative = src.relativeTo(importAssets).path.replace('\\', '/')
                    // Generated and transformed files take priority: an asset whose relative path
                    // is already a key in withConfigs is not added.
                    if (relative.isEmpty() || relative.contains("..") || relative in withConfigs) return@forEach
                    try {
                        zos.putNextEntry(ZipEntry(relative))
                        src.inputStream().use { it.copyTo(zos) }
                        zos.closeEntry()
                    } catch (e: Exception) {
                        e.message
                    }
                }
        }
        // Removes the previous zip so the rename below can take its name.
        if (zipFile.exists() && !zipFile.delete()) zipFile.name
        // If the rename fails, for example across storage volumes, the bytes are copied instead
        // and the temp file is deleted.
        if (!tmp.renameTo(zipFile)) {
            FileInputStream(tmp).use { input -> FileOutputStream(zipFile).use { input.copyTo(it) } }
            tmp.delete()
        }
        try {
            // The sidecar is written only after the zip is in place. If this write fails, the next
            // call finds no match and rebuilds.
            sidecar.writeText(digestSnapshot)
        } catch (e: Exception) {
            e.message
        }

        return zipFile
    }

    /**
     * Combined digest over everything that feeds the export zip: transformed files,
     * media binaries (length+mtime) and the imported-asset tree. Each part is followed by a
     * zero byte so entry borders stay distinct.
     */
    fun computeDigest(
        finalFiles: Map<String, String>,
        mediaBinaries: Map<String, File>,
        importedAssets: File?,
    ): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The zero byte after each part keeps ("ab","c") and ("a","bc") from hashing alike.
        fun update(s: String) {
            md.update(s.toByteArray())
            md.update(0.toByte())
        }
        // Sorting by key makes the digest independent of the map's iteration order.
        finalFiles.entries.sortedBy { it.key }.forEach { (k, v) ->
            update(k)
            update(v)
        }
        mediaBinaries.entries.sortedBy { it.key }.forEach { (k, v) ->
            update(k)
            // Media files count by length and modification time, not content, so an edit that
            // keeps both is not seen.
            update("${v.length()}:${v.lastModified()}")
        }
        // Assets are sorted by path so directory walk order cannot change the digest.
        importedAssets?.walkTopDown()
            ?.filter { it.isFile }
            ?.sortedBy { it.path }
            ?.forEach { f ->
                val rel = f.relativeTo(importedAssets).path.replace('\\', '/')
                update(rel)
                update("${f.length()}:${f.lastModified()}")
            }
        return md.digest().joinToString("") { "".format(it) }
    }

    /** The import-assets directory named by `.appmint/import_assets`, if it exists. */
    fun importAssetsDir(context: Context, files: Map<String, String>): File? {
        // Returns null when the key is absent; surrounding whitespace in the stored value is
        // ignored.
        val root = files[".appmint/import_assets"]?.trim() ?: return null
        if (!Regex("").matches(root)) return null
        // Resolved under filesDir/import_assets, and kept only when that path is an existing
        // directory.
        return File(context.filesDir, "import_assets/$root").takeIf { it.isDirectory }
    }

    /**
     * Adds the runtime SDK modules from the `ai_runtime` assets to a project with a root
     * package.json, after the supabase rewrites, the file-map transform and the error boundary.
     */
    fun addSdkFiles(context: Context, files: Map<String, String>): Map<String, String> {
        // Only a root-level package.json counts, matched case-insensitively; a nested one such as
        // "web/package.json" does not.
        val hasPkgJson = files.keys.any {
            it.equals("package.json", true)
        }
        if (!hasPkgJson) return files

        // The data module is required. If it cannot be read, the input comes back untouched,
        // without the supabase rewrites or the boundary.
        val dataTs = try {
            context.assets.open("ai_runtime/appmintData.ts").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.message
            // Without the data module the files stay unchanged.
            return files
        }
        // Optional type declarations; skipped when the asset is missing.
        val envDts = try {
            context.assets.open("ai_runtime/appmintEnv.d.ts").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.message
            null
        }
        // Optional native module; skipped when the asset is missing.
        val nativeTs = try {
            context.assets.open("ai_runtime/appmintNative.ts").bufferedReader().use { it.readText() }
        } catch (e: Exception) { e.message; null }
        // Rewrites come first, then client module normalization, then the boundary; the SDK files
        // below are written last so they replace any project file at the same paths.
        val transformed = ProjectParser.normalizeClientModules(ProjectParser.ParsedProject(stripSupabaseImports(files), true)).files
        val withBoundary = injectBoundary(transformed)
        val out = LinkedHashMap(withBoundary)
        out["src/lib/appmintData.ts"] = dataTs
        if (envDts != null) out["src/lib/appmintEnv.d.ts"] = envDts
        if (nativeTs != null) out["src/lib/appmintNative.ts"] = nativeTs
        return out
    }

    /**
     * Wraps the argument of the React entry's `.render(...)` call in `<AppmintBoundary>` and adds
     * the boundary module. An entry that already mentions AppmintBoundary only gets its boundary
     * import normalized and the module refreshed. Returns the input unchanged otherwise.
     */
    fun injectBoundary(files: Map<String, String>): Map<String, String> {
        // The candidates are tried in this order, and only the first one present is wrapped.
        val entry = listOf("src/main.tsx", "src/main.jsx", "src/index.tsx", "src/index.jsx").firstOrNull { it in files } ?: return files
        val orig = files[entry] ?: return files

        // An entry that already mentions AppmintBoundary is not wrapped again. Only the
        // double-quoted "@/lib/appmintBoundary" import is rewritten to the relative path, and the
        // module is rewritten.
        if ("AppmintBoundary" in orig) {
            return LinkedHashMap(files).apply {
                put(entry, orig.replace("\"@/lib/appmintBoundary\"", "\"./lib/appmintBoundary\""))
                put("src/lib/appmintBoundary.tsx", boundaryComponentSource)
            }
        }

        val marker = ".render("
        // Only the first ".render(" in the entry is considered.
        val m = orig.indexOf(marker, ignoreCase = false)
        if (m >= 0) {
            // Scan to the matching close paren so nested calls in the argument are wrapped whole.
            val argStart = m + marker.length
            // Example: in `render(<W v={f(1)} />)` the '(' of f raises the count to 1 and its ')'
            // lowers it to 0; the next ')' at count 0 ends the argument. Parentheses inside
            // strings or comments are counted too.
            var parenCount = 0
            var end = -1
            for (i in argStart until orig.length) {
                when (orig[i]) {
                    '(' -> parenCount++
                    ')' -> { if (parenCount == 0) { end = i; break }; parenCount-- }
                }
            }
            // end stays -1 when no closing paren is found, and equals argStart for an empty
            // `render()`; both leave the files unchanged.
            if (end <= argStart) return files
            val arg = orig.substring(argStart, end).trim()
            if (arg.isEmpty()) return files
            // Example: `render(<App />)` becomes `render(<AppmintBoundary><App
            // /></AppmintBoundary>)`. Whitespace around the argument is trimmed.
            val updated = orig.substring(0, argStart) + "<AppmintBoundary>" + arg + "</AppmintBoundary>" + orig.substring(end)
            // The import is placed at the very top of the entry; the path is relative to the src
            // folder, where the entry files live.
            val importStmt = "import AppmintBoundary from \"./lib/appmintBoundary\";"
            return LinkedHashMap(files).apply {
                put(entry, importStmt + "\n" + updated)
                put("src/lib/appmintBoundary.tsx", boundaryComponentSource)
            }
        }
        // With no render call found, the boundary module is not added either.
        return files
    }

    /**
     * Adds the generated media module (`src/lib/appmintMedia.ts`) to a project with a root
     * package.json, unless the manifest in [originalFiles] is empty and [files] reference no media.
     */
    fun addMediaModule(originalFiles: Map<String, String>, files: Map<String, String>): Map<String, String> {
        // An empty map or one without a root package.json is returned unchanged.
        if (files.isEmpty()) return files
        val hasPkgJson = files.keys.any {
            it.equals("package.json", true)
        }
        if (!hasPkgJson) return files

        // The manifest comes from the original files, because the map passed as files may already
        // have had its manifest paths removed.
        val manifest = MediaManifest.parse(originalFiles)
        val referenced = MediaManifest.collectReferencedIds(files)
        // The module is added when either the manifest has entries or the files reference media
        // IDs.
        if (manifest.isEmpty && referenced.isEmpty()) return files

        val moduleTs = MediaCache.buildMediaModule(manifest)
        val out = LinkedHashMap(files)
        // Any existing file at this path is replaced by the generated module.
        out["src/lib/appmintMedia.ts"] = moduleTs
        return out
    }

    /**
     * Chooses between an edit launch and an AI HTML zip launch of MainActivity, passes watermark
     * and naming extras, then finishes the calling activity.
     */
    fun openEditor(
        activity: Activity, zipFile: File, forceWatermark: Boolean, aiDisableWatermark: Boolean,
        appName: String, packageName: String, adsJson: String, sellJson: String,
    ) {
        // Prefer the normalized ads snapshot, then the sell snapshot.
        val editJson = adsJson.takeIf { it.isNotBlank() }?.let { AddAdsRequest.extractEditRef(it) }
            ?: sellJson.takeIf { it.isNotBlank() }?.let { AddAdsRequest.extractEditRef(it) }
        // An `html:` snapshot is only edited directly when the zip holds at most one project
        // entry outside `.appmint/`; otherwise the zip opens as an AI HTML bundle.
        val useEdit = editJson != null && (!editJson.startsWith("html:") || countNonAppmintEntries(zipFile) <= 1)
        val intent = Intent(activity, MainActivity::class.java).apply {
            if (useEdit) {
                putExtra("edit_project", editJson)
                putExtra("edit_source_path", zipFile.absolutePath)
            } else {
                putExtra("use_ai_html", true)
                putExtra("ai_html_zip_path", zipFile.absolutePath)
            }
            if (adsJson.isNotBlank()) putExtra("", adsJson)
            if (sellJson.isNotBlank()) putExtra("", sellJson)
            putExtra("ai_force_watermark", forceWatermark)
            putExtra("ai_disable_watermark", aiDisableWatermark)
            if (appName.isNotBlank()) putExtra("ai_app_name", appName)
            if (packageName.isNotBlank()) putExtra("ai_package_name", packageName)
            // CLEAR_TOP removes activities above an existing MainActivity in the task, and
            // NEW_TASK lets it start in its own task if needed.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        activity.startActivity(intent)
        // The calling activity is finished right after the launch, so back navigation does not
        // return to it.
        activity.finish()
    }

    /** Intent that previews [zipFile] offline. */
    fun previewIntent(
        activity: Activity, zipFile: File, appName: String, sessionId: String?, forceSandbox: Boolean,
    ): Intent = Intent(activity, PreviewActivity::class.java).apply {
        putExtra("appMode", "offline")
        putExtra("zipUri", Uri.fromFile(zipFile).toString())
        putExtra("appName", appName)
        putExtra("forceSandbox", forceSandbox)
        // The session extra is sent only when an ID is known.
        if (sessionId != null) putExtra("aiSessionId", sessionId)
    }

    /**
     * Number of non-directory entries outside our own `.appmint/` bookkeeping;
     * Int.MAX_VALUE when the zip can't be read.
     */
    fun countNonAppmintEntries(zip: File): Int = runCatching {
        // use closes the ZipFile. Any failure to open or read the archive becomes Int.MAX_VALUE
        // through getOrDefault, which steers openEditor away from direct HTML editing.
        ZipFile(zip).use { zf ->
            zf.entries().asSequence()
                .count { !it.isDirectory && !it.name.startsWith(".appmint/") }
        }
    }.getOrDefault(Int.MAX_VALUE)

}
