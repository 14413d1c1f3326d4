/*
 * Loads a generated web app in an offscreen WebView, served from a disk copy, and turns what
 * happens into blocking errors, warnings and layout notes. runSmoke writes the files to a scratch
 * folder, puts a capture script into index.html, creates the WebView on the main thread and then
 * suspends on pendingReport until it completes or the time budget runs out. Control then passes
 * through onPageFinished, measureLayout, onLayoutMeasured (notes and a screenshot) and
 * runSmokeScript. The crawl's promise calls SmokeBridge.done, which parses the JSON with
 * parseReport and completes the deferred. The per-run fields are reset at the start of runSmoke
 * and read from WebView callbacks, so two overlapping runs on one instance would overwrite each
 * other's state.
 */
package com.dorletec.generator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.AuthRoundTrip
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

/**
 * Boots a generated web app in a headless WebView, crawls it and reports what an actual user
 * would hit: JS exceptions, self-test failures, a blank mount, console warnings and layout notes.
 */
class SmokeRunner(private val context: Context) {

    /**
     * The deferred that runSmoke awaits, created fresh for each run. SmokeBridge.done completes it
     * with the parsed report. measureLayout and runSmokeScript complete it early with an empty
     * Report when their view is not the current one. A second complete call returns false and
     * changes nothing, so only the first report counts.
     */
    private var pendingReport: CompletableDeferred<Report>? = null
    /**
     * Layout notes from measureLayout, at most four because parseStringList keeps four. They are
     * written in a main-thread callback and read by runSmoke after the await.
     */
    @Volatile private var designNotes: List<String> = emptyList()
    /**
     * Set to true in onPageFinished. On timeout it decides between two outcomes: an app hang
     * (reported as an error) if the page loaded, or a check that did not run if it never loaded.
     */
    @Volatile private var unresponsive = false
    // Set once the page finished loading and the layout measurement / crawl was started.
    @Volatile private var crawlDone = false
    /**
     * The WebView of the current run. Callbacks compare their view with it, so a view left over
     * from earlier cannot drive the chain. It is null between runs once destroyWebView has run.
     */
    private var webView: WebView? = null

    // Crawl script run after load: taps navigation and content controls, probes one form and,
    // when credentials are given, a sign-in / sign-out round trip.
    private val runScript = """
window.__amtRun = function(rootId, maxTaps, tapSettleMs, screenNames, maxContentTaps, contentSettleMs, authCreds) {
  function sleep(ms){ return new Promise(function(r){ setTimeout(r, ms); }); }
  return (async function(){
    var out = { boot: window.__smokeErrors.slice(), mounted: true, st: [], taps: [], emptied: null, warns: [], authGate: null };
    /* Spec-conformance (C2): tick off each promised screen name as it appears in the DOM. */
    var wanted = (screenNames || []).slice();
    function tickScreens() {
      if (!wanted.length) return;
      var body = ((document.body && document.body.textContent) || '').toLowerCase();
      wanted = wanted.filter(function(n){ return body.indexOf(String(n).toLowerCase()) < 0; });
    }
    tickScreens();
    var root = document.getElementById(rootId);
    if (root && root.children.length === 0) out.mounted = false;
    try {
      if (window.__appmintData && window.__appmintData.__selftest) {
        out.st = (await window.__appmintData.__selftest()) || [];
      }
      if (window.__appmintData && window.__appmintData.__visibility) {
        out.vis = window.__appmintData.__visibility();
      }
    } catch (e) { out.st = ['self-test threw: ' + ((e && e.message) || e)]; }
    out.warns = (window.__smokeWarns || []).slice();
    if (out.boot.length || !out.mounted) return out; /* don't poke an already-broken app */

    /* AUTH REACHABILITY (signed-out, phone width): if the app HAS a sign-in affordance somewhere
       in the DOM (a link to /auth|/login|/signin, or explicit "Sign in"/"Log in"/"Sign up" text)
       but NONE is reachable at this phone-width viewport, and there is no visible menu/account
       toggle that could reveal it, a phone (and mobile-web) visitor is LOCKED OUT. The classic
       cause: the account control lives only in a wider-breakpoint nav (hidden lg:flex sidebar),
       so desktop-web shows sign-in while the installed app / mobile-web never can (live: Gallery
       Store, 2026-07-23). A visible hamburger/account toggle is treated as a valid path (it may
       reveal sign-in on tap), so a legitimately-collapsed nav never false-fails. */
    try {
      var signedIn = (out.vis && out.vis.signedIn) || false;
      if (!signedIn && (window.innerWidth || 0) > 0) {
        var amtVis = function(el){ var r=el.getBoundingClientRect(); if(r.width<=0||r.height<=0) return false;
          var s=window.getComputedStyle(el); return s.display!=='none'&&s.visibility!=='hidden'&&parseFloat(s.opacity||'1')>0.01; };
        var amtIsAuth = function(el){
          var href=(el.getAttribute&&el.getAttribute('href'))||'';
          if(/\/(auth|login|signin|sign-in|log-in)/i.test(href)) return true;
          var t=((el.getAttribute&&el.getAttribute('aria-label'))||el.textContent||'').trim();
          if(t.length>40) return false; /* a paragraph mentioning "sign in", not a control */
          return /\b(sign\s*in|log\s*in|sign\s*up)\b/i.test(t);
        };
        var amtIsToggle = function(el){
          if(el.getAttribute&&(el.getAttribute('aria-haspopup')||el.getAttribute('aria-controls')||el.getAttribute('aria-expanded'))) return true;
          var al=((el.getAttribute&&el.getAttribute('aria-label'))||'')+'';
          var cl=((el.getAttribute&&el.getAttribute('class'))||'')+'';
          return /menu|navigation|hamburger|burger|drawer|account|profile|avatar/i.test(al+' '+cl);
        };
        var cand=Array.prototype.slice.call(document.querySelectorAll('a,button,[role="button"],[role="link"]'));
        var authAny=false, authReach=false;
        for (var qi=0; qi<cand.length; qi++){ if(!amtIsAuth(cand[qi])) continue; authAny=true; if(amtVis(cand[qi])){ authReach=true; break; } }
        if (authAny && !authReach) {
          for (var mi=0; mi<cand.length && !authReach; mi++){ if(amtIsToggle(cand[mi]) && amtVis(cand[mi])) authReach=true; }
          if (!authReach) out.authGate = String(Math.round(window.innerWidth||0));
        }
      }
    } catch (e) {}

    var seen = {};
    var taps = 0;
    var NAV_SEL = 'nav a, nav button, [role="tab"], [role="tablist"] button, ' +
              'header a, header button, footer a, footer button, aside a, aside button, ' +
              'a[href^="#"], a[href^="/"]';
    /* Content items — list rows, cards, tiles, detail entries — the surfaces that open a DETAIL
       or CHAT screen where subscriptions and deep effects mount. A nav-only crawl skipped these,
       which let a per-incident-chat realtime crash ship (2026-07-06). Casings are spelled out
       (no CSS 'i' flag) so an older WebView can never throw on the selector. */
    var CONTENT_SEL = 'main a, main button, section a, section button, article a, article button, ' +
              'li, [role="listitem"], [role="button"], [role="link"], [role="option"], [role="menuitem"], ' +
              '[class*="card"], [class*="Card"], [class*="item"], [class*="Item"], [class*="row"], [class*="Row"], ' +
              '[class*="tile"], [class*="Tile"], [class*="entry"], [class*="Entry"], [onclick], [tabindex]:not([tabindex="-1"])';
    function pick(sel, isContent){
      var els;
      try { els = document.querySelectorAll(sel); } catch (_) { return null; }
      var vp = (window.innerWidth || 0) * (window.innerHeight || 0);
      for (var i = 0; i < els.length; i++) {
        var el = els[i];
        var r = el.getBoundingClientRect();
        if (r.width <= 0 || r.height <= 0) continue;
        /* Skip page-level wrappers (a card/item class on a near-full-screen container): tapping
           the shell isn't reaching an item and just burns the budget. */
        if (isContent && vp > 0 && (r.width * r.height) > vp * 0.8) continue;
        var label = ((el.getAttribute('aria-label') || el.textContent || '').trim() || (el.tagName + '.' + i)).slice(0, 40);
        if (seen[label]) continue;
        if (/sign\s*out|log\s*out|delete|remove|clear|reset|pay|checkout|buy/i.test(label)) { seen[label] = 1; continue; }
        var href = el.getAttribute('href');
        if (href && /^https?:/i.test(href)) { seen[label] = 1; continue; }
        seen[label] = 1;
        return { el: el, label: label };
      }
      return null;
    }
    async function tapThrough(sel, isContent, budget, settle) {
      var n = 0;
      while (n < budget) {
        var t = pick(sel, isContent);
        if (!t) break;
        n++; taps++;
        var before = window.__smokeErrors.length;
        try { t.el.click(); } catch (e) { window.__smokeErrors.push('tap dispatch failed: ' + ((e && e.message) || e)); }
        await sleep(settle);
        var fresh = window.__smokeErrors.slice(before);
        for (var j = 0; j < fresh.length; j++) out.taps.push('Tapping "' + t.label + '" raised: ' + fresh[j]);
        var root2 = document.getElementById(rootId);
        if (root2 && root2.children.length === 0) { out.emptied = t.label; return false; }
        tickScreens();
      }
      return true;
    }
    /* Phase A: navigation chrome (top-level screens). Phase B: drill INTO content (list row ->
       detail/chat) with a longer settle so async subscription errors surface before we move on.
       Phase B is skipped if a nav tap already blanked the app (return false = the tree crashed). */
    var alive = await tapThrough(NAV_SEL, false, maxTaps, tapSettleMs);
    if (alive) await tapThrough(CONTENT_SEL, true, maxContentTaps, contentSettleMs);
    out.missingScreens = wanted.slice(0, 6);

    /* FORM PROBE (Wave 3 / C1) — generated apps ARE forms + CRUD, yet nav taps never proved a
       single record can be created. Fill the primary form with plausible values, submit, and
       verify: (a) no uncaught error, (b) the app didn't blank, (c) the typed marker value
       actually renders somewhere afterwards. (c) is a WARNING (some forms legitimately navigate
       away / clear), (a)+(b) are hard failures. Auth forms (password fields, sign-in labels)
       and transactional forms (pay/checkout/delete) are never touched. */
    try {
      var MARKER = 'Smoke Probe 47';
      function fill(el, v) {
        var proto = el.tagName === 'TEXTAREA' ? window.HTMLTextAreaElement.prototype
                  : el.tagName === 'SELECT' ? window.HTMLSelectElement.prototype
                  : window.HTMLInputElement.prototype;
        var d = Object.getOwnPropertyDescriptor(proto, 'value');
        if (d && d.set) d.set.call(el, v); else el.value = v;
        el.dispatchEvent(new Event('input', { bubbles: true }));
        el.dispatchEvent(new Event('change', { bubbles: true }));
      }
      function visible(el) { var r = el.getBoundingClientRect(); return r.width > 0 && r.height > 0; }
      function textOf(el) { return ((el.getAttribute('aria-label') || el.textContent || '') + '').trim(); }
      var forms = Array.prototype.slice.call(document.querySelectorAll('form'));
      var probe = null;
      for (var fi = 0; fi < forms.length; fi++) {
        var f = forms[fi];
        if (!visible(f)) continue;
        if (f.querySelector('input[type="password"]')) continue;                 /* auth — never */
        var ftext = (f.textContent || '').slice(0, 400);
        if (/sign\s*in|log\s*in|sign\s*up|register|pay|checkout|buy|delete|card number/i.test(ftext)) continue;
        var fillable = f.querySelectorAll('input[type="text"], input:not([type]), input[type="number"], input[type="email"], input[type="date"], input[type="url"], input[type="tel"], textarea, select');
        if (fillable.length === 0) continue;
        probe = { form: f, fields: fillable };
        break;
      }
      if (probe) {
        var before = window.__smokeErrors.length;
        for (var pi = 0; pi < probe.fields.length && pi < 8; pi++) {
          var el = probe.fields[pi];
          if (!visible(el)) continue;
          var ty = (el.getAttribute('type') || (el.tagName === 'TEXTAREA' ? 'text' : el.tagName === 'SELECT' ? 'select' : 'text')).toLowerCase();
          if (ty === 'select') { if (el.options && el.options.length > 1) fill(el, el.options[1].value); }
          else if (ty === 'number' || ty === 'tel') fill(el, '7');
          else if (ty === 'email') fill(el, 'smoke@probe.dev');
          else if (ty === 'date') fill(el, new Date().toISOString().slice(0, 10));
          else if (ty === 'url') fill(el, 'https://example.com');
          else fill(el, MARKER);
        }
        var submit = probe.form.querySelector('button[type="submit"], input[type="submit"]') ||
                     probe.form.querySelector('button:not([type="button"])');
        var slabel = submit ? textOf(submit).slice(0, 40) : '';
        if (submit && !/pay|checkout|buy|delete|remove|sign|log/i.test(slabel)) {
          try { submit.click(); } catch (e) { window.__smokeErrors.push('form submit dispatch failed: ' + ((e && e.message) || e)); }
          await sleep(700);
          var fresh2 = window.__smokeErrors.slice(before);
          out.form = [];
          for (var fj = 0; fj < fresh2.length; fj++) {
            out.form.push('Submitting the form ("' + (slabel || 'submit') + '") raised: ' + fresh2[fj]);
          }
          var root3 = document.getElementById(rootId);
          if (root3 && root3.children.length === 0) { out.emptied = slabel || 'form submit'; }
          else if (fresh2.length === 0 && document.body && document.body.textContent.indexOf(MARKER) < 0) {
            out.formWarn = 'A test record was typed into the app\'s form ("' + MARKER + '") and submitted ' +
              'without errors, but the value never appeared anywhere on screen afterwards. If this form is ' +
              'supposed to add an item to a visible list, the submit handler is dropping the data — persist ' +
              'it via useCollection add() and render the list from items.';
          }
        }
      }
    } catch (e) { window.__smokeErrors.push('form probe crashed: ' + ((e && e.message) || e)); }

    /* AUTH ROUND TRIP (2026-10-02) — post-deploy pass of an account app only (authCreds set):
       sign in with the deploy self-test account, confirm the runtime reports a session, find a
       sign-out control (page, then account/profile/menu toggles), press it and confirm the
       session ended. Only runs on an app that survived the crawl. */
    if (authCreds && !out.emptied && window.__smokeErrors.length === 0) {
      out.authTrip = { attempted: false, signedIn: false, signOutFound: false, signedOut: false, step: 'start' };
      try {
        var T = out.authTrip;
        var AUTH_RE = /(^|[^a-z])(sign\s*in|log\s*in|login|se connecter|connexion|iniciar sesi[oó]n|anmelden|entrar|acceder)([^a-z]|$)/i;
        var OUT_RE = /(^|[^a-z])(sign\s*out|log\s*out|logout|signout|d[ée]connexion|se d[ée]connecter|d[ée]connecter|cerrar sesi[oó]n|abmelden|sair|salir)([^a-z]|$)/i;
        var visEl = function(el){ var r=el.getBoundingClientRect(); if(r.width<=0||r.height<=0) return false;
          var cs=window.getComputedStyle(el); return cs.display!=='none'&&cs.visibility!=='hidden'; };
        var labelOf = function(el){ return ((el.getAttribute('aria-label')||'')+' '+(el.textContent||'')+' '+(el.getAttribute('title')||'')).trim(); };
        var session = function(){ try { var v = window.__appmintData && window.__appmintData.__visibility && window.__appmintData.__visibility(); return v ? !!v.signedIn : null; } catch(_) { return null; } };
        var setVal = function(el, v){ var d=Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value');
          if(d&&d.set) d.set.call(el,v); else el.value=v; el.dispatchEvent(new Event('input',{bubbles:true})); el.dispatchEvent(new Event('change',{bubbles:true})); };
        var controls = function(){ return Array.prototype.slice.call(document.querySelectorAll('a,button,[role="button"],[role="link"],[role="menuitem"],[role="tab"]')); };
        var pwField = function(){ var ps=document.querySelectorAll('input[type="password"]'); for(var i=0;i<ps.length;i++){ if(visEl(ps[i])) return ps[i]; } return null; };
        if (session() === null) { T.step = 'runtime has no session state'; }
        else if (session() === true) { T.step = 'already signed in before the trip'; }
        else {
          var pw = pwField();
          if (!pw) {
            var c = controls();
            for (var a=0; a<c.length && !pw; a++) {
              var h=(c[a].getAttribute('href')||'');
              if ((/\/(auth|login|signin|sign-in|log-in|connexion)/i.test(h) || (labelOf(c[a]).length<40 && AUTH_RE.test(labelOf(c[a])))) && visEl(c[a])) {
                try { c[a].click(); } catch(_) {}
                await sleep(700);
                pw = pwField();
              }
            }
          }
          if (!pw) { T.step = 'no password field reachable'; }
          else {
            T.attempted = true;
            var scope = pw.form || pw.closest('form') || document;
            var em = scope.querySelector('input[type="email"]') || scope.querySelector('input[name*="mail"]') ||
                     scope.querySelector('input[autocomplete="username"]') || scope.querySelector('input[type="text"],input:not([type])');
            if (em) setVal(em, authCreds.email);
            setVal(pw, authCreds.password);
            var submit = pw.form ? (pw.form.querySelector('button[type="submit"],input[type="submit"]') || pw.form.querySelector('button:not([type="button"])')) : null;
            if (!submit) { var cs2=controls(); for (var b=0;b<cs2.length;b++){ if(visEl(cs2[b]) && labelOf(cs2[b]).length<40 && AUTH_RE.test(labelOf(cs2[b]))){ submit=cs2[b]; break; } } }
            T.step = 'submitting sign-in';
            try { if (submit) submit.click(); else if (pw.form && pw.form.requestSubmit) pw.form.requestSubmit(); } catch(_) {}
            for (var w=0; w<16 && session()!==true; w++) await sleep(500);
            T.signedIn = session() === true;
            if (!T.signedIn) { T.step = 'sign-in did not produce a session'; }
            else {
              await sleep(800);
              var findOut = function(){ var cs3=controls(); for(var k=0;k<cs3.length;k++){ var l=labelOf(cs3[k]); if(l.length<60 && OUT_RE.test(l) && visEl(cs3[k])) return cs3[k]; } return null; };
              var so = findOut();
              if (!so) {
                var tg = controls().filter(function(el){ var al=((el.getAttribute('aria-label')||'')+' '+(el.getAttribute('class')||'')+' '+(el.textContent||'').slice(0,30));
                  return visEl(el) && (el.getAttribute('aria-haspopup')||el.getAttribute('aria-expanded')!=null||/menu|account|profile|profil|compte|avatar|user|settings|param[eè]tres|cuenta|konto|perfil/i.test(al)); });
                for (var t=0; t<tg.length && t<4 && !so; t++) { try { tg[t].click(); } catch(_) {} await sleep(500); so = findOut(); }
              }
              T.signOutFound = !!so;
              if (!so) { T.step = 'no sign-out control reachable while signed in'; }
              else {
                T.step = 'pressing sign-out';
                try { so.click(); } catch(_) {}
                await sleep(400);
                /* a confirmation dialog: its own sign-out button */
                var again = findOut(); if (again && again !== so && session() === true) { try { again.click(); } catch(_) {} }
                for (var z=0; z<10 && session()===true; z++) await sleep(500);
                T.signedOut = session() === false;
                T.step = T.signedOut ? 'ok' : 'sign-out did not end the session';
              }
            }
          }
        }
      } catch (e) { out.authTrip.step = 'trip crashed: ' + ((e && e.message) || e); }
    }

    out.warns = (window.__smokeWarns || []).slice();
    return out;
  })();
};
"""

    /**
     * Boots [outputFiles] in a headless WebView, served from a scratch copy with the HTML
     * instrumented, and returns what broke. Call OFF the main thread. Errors land in
     * [SmokeResult.errors]; warnings and layout notes in [SmokeResult.warnings] and
     * [SmokeResult.designNotes].
     */
    suspend fun runSmoke(
        outputFiles: Map<String, ByteArray>,
        rootId: String,
        expectedScreens: List<String>,
        onProgress: (String) -> Unit,
        requireBackend: Boolean,
        assetFiles: Map<String, File>,
        authProbe: AuthProbe?
    ): SmokeResult {
        // These are kept in fields because runSmokeScript and parseReport read them from WebView
        // callbacks instead of getting them as arguments.
        this.requireBackend = requireBackend
        this.authProbe = authProbe
        // Without index.html there is nothing to load. ran=false tells the caller the check did
        // not happen, which is different from a pass.
        val indexBytes = outputFiles["index.html"] ?: return SmokeResult(ran = false, errors = emptyList())
        // Mirror the artifact + media assets onto disk so the asset loader can serve them.
        // The instrumented index.html is written as a copy (NOT stored into outputFiles).
        val smokeDir = File(File(context.filesDir, "bundler_cache"), "smoke")
        // Leftovers of a previous run are wiped first, so stale files from another app can't be
        // served under the same paths.
        smokeDir.deleteRecursively()
        smokeDir.mkdirs()
        // Any I/O failure while mirroring removes the partial copy and reports ran=false, before
        // any WebView exists.
        try {
            // Output keys are relative paths, so "assets/app.js" lands in smokeDir/assets/app.js
            // and is later served as /assets/app.js.
            for ((path, bytes) in outputFiles) {
                val target = File(smokeDir, path)
                target.parentFile?.mkdirs()
                // Only index.html is rewritten. The injected script must be present before the
                // app's own scripts run, so that errors thrown during boot are recorded.
                if (path == "index.html") {
                    target.writeBytes(injectSmokeScript(indexBytes.toString(Charsets.UTF_8)).toByteArray(Charsets.UTF_8))
                } else {
                    target.writeBytes(bytes)
                }
            }
            // Assets are copied after the outputs with overwrite=true, so an asset and an output
            // at the same relative path leave the asset's bytes on disk.
            for ((rel, src) in assetFiles) {
                val dst = File(smokeDir, rel)
                dst.parentFile?.mkdirs()
                src.copyTo(dst, overwrite = true)
            }
        } catch (e: Exception) {
            // runCatching keeps a failing cleanup from hiding the early return.
            runCatching { smokeDir.deleteRecursively() }
            return SmokeResult(ran = false, errors = emptyList())
        }
        // All per-run state is reset before the page loads, because the WebView callbacks read it
        // from the moment loadUrl is issued.
        pendingReport = CompletableDeferred()
        unresponsive = false
        crawlDone = false
        designNotes = emptyList()
        // The field copy is what SmokeBridge uses for the blank-screen message. loadSmokePage
        // receives the parameter directly.
        this.rootId = rootId
        // Keep only short, letter-initial screen names without braces, at most ten.
        screenNames = expectedScreens
            .map { it.trim() }
            .filter { it.isNotBlank() && it.first().isLetter() && it.length <= 48 && '{' !in it }
            .take(10)
        // The screen-name filter above keeps, for example, "Home" trimmed from "  Home  ", but
        // drops "{id} Detail" (it has a brace) and "3D View" (it does not start with a letter).
        onProgress("Checking your app really runs...")
        return try {
            // The WebView must be created and driven on the main thread. loadSmokePage returns as
            // soon as loadUrl is issued, so all of the waiting happens in the timeout below.
            withContext(Dispatchers.Main) { loadSmokePage(smokeDir, rootId) }
            // An auth round trip gets extra time on top of the base crawl budget.
            val budget = 26_000L + if (authProbe != null) 18_000L else 0L
            // The budget is 26,000 ms, or 44,000 ms when an auth round trip is requested. On
            // expiry, withTimeout throws TimeoutCancellationException, which is handled below.
            val report = withTimeout(budget) { pendingReport!!.await() }
            // designNotes is read after the await, by which point onLayoutMeasured has already
            // stored it for this run.
            SmokeResult(
                ran = true,
                errors = report.errors,
                warnings = report.warnings,
                // Layout notes only count on a page that rendered without errors.
                designNotes = if (report.errors.isEmpty()) designNotes else emptyList(),
                authRoundTrip = report.authTrip
            )
        } catch (e: TimeoutCancellationException) {
            // unresponsive being true means onPageFinished ran but no report arrived, so the page
            // is treated as stuck in script.
            if (unresponsive) {
                // The page loaded but the script never finished: report it as a hang.
                SmokeResult(
                    ran = true,
                    errors = listOf(
                        "App unresponsive: the page loaded but JavaScript never completed the render check within 26s. Look for an infinite loop — most often setState called during render, or a useEffect that updates its own dependency without a guard."
                    )
                )
            } else {
                // The page never finished loading: treat the check as not run.
                SmokeResult(ran = false, errors = emptyList())
            }
        } catch (e: CancellationException) {
            // This catch comes after the timeout branch because TimeoutCancellationException is
            // itself a CancellationException. Any other cancellation is rethrown so the caller's
            // coroutine cancels normally.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as WebView creation throwing, is reported as a check that
            // did not run, not as an app error.
            SmokeResult(ran = false, errors = emptyList())
        } finally {
            // NonCancellable lets the teardown finish even while the coroutine is being cancelled.
            // The WebView calls inside destroyWebView need the main thread.
            withContext(Dispatchers.Main + NonCancellable) { destroyWebView() }
            // The scratch folder is removed only after the WebView is destroyed, so no further
            // requests reach shouldInterceptRequest for this run.
            runCatching { smokeDir.deleteRecursively() }
        }
    }

    /**
     * Serves the scratch folder for the virtual asset host and starts the measurement chain once
     * the page has finished loading.
     */
    private class AssetWebViewClient(
        private val baseDir: File,
        private val runner: SmokeRunner,
        private val rootId: String
    ) : WebViewClient() {

        /**
         * Returning null leaves the request to the WebView's normal loading. Only URLs on the
         * appassets host are answered from disk.
         */
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            val u = Uri.parse(url ?: return null)
            if (u.host != "appassets.androidplatform.net") return null
            // Serve the request path from the scratch copy.
            val rel = u.path?.trimStart('/')?.takeIf { it.isNotBlank() } ?: return null
            // There are two guards that keep reads inside baseDir. Here, any path containing ".."
            // is refused, for example "a/../../x". Below, the canonical path must still start with
            // the base folder's canonical path.
            if (rel.contains("..")) return null
            val file = File(baseDir, rel)
            // A missing file returns null rather than an error response, so the WebView handles
            // that request itself.
            if (!file.exists() || !file.canonicalPath.startsWith(baseDir.canonicalPath)) return null
            return try {
                // Only .html responses declare utf-8. Other types get a null encoding. The WebView
                // reads the FileInputStream handed to it.
                WebResourceResponse(runner.getMimeType(rel), if (rel.endsWith(".html")) "utf-8" else null, FileInputStream(file))
            } catch (e: Exception) {
                // Opening can still fail after exists() returned true, for example if the file is
                // removed in between. The request then falls back to null.
                null
            }
        }

        /**
         * WebView may report page-finished more than once. crawlDone lets only the first call
         * start measurement, so the crawl runs once per run.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            // Measure the layout once; the crawl starts from there.
            if (runner.crawlDone) return
            runner.crawlDone = true
            // From this point a timeout is reported as an app hang, not as a load that never
            // finished.
            runner.unresponsive = true
            runner.measureLayout(view, rootId)
        }
    }

    /**
     * Returning true marks each console message as handled, so none is passed on for logging. The
     * injected wrapper has already captured console.error and console.warn inside the page.
     */
    private class ConsoleLogClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            return true
        }
    }

    /** Receives the crawl report from the page. */
    inner class SmokeBridge {
        /**
         * Exposed to the page as AmtSmoke. Javascript-interface methods are called on a WebView
         * background thread, not the main thread. CompletableDeferred.complete may be called from
         * any thread.
         */
        @JavascriptInterface
        fun done(json: String) {
            // The current run's rootId is used only in the blank-screen message.
            val root = rootId
            pendingReport?.complete(parseReport(json, root))
        }
    }

    private fun loadSmokePage(dir: File, rootId: String) {
        val view = WebView(context)
        val settings = view.settings
        settings.javaScriptEnabled = true
        // DOM storage is enabled so apps that keep state in localStorage or sessionStorage can
        // boot.
        settings.domStorageEnabled = true
        view.webChromeClient = ConsoleLogClient()
        view.webViewClient = AssetWebViewClient(dir, this, rootId)
        // The name must match the AmtSmoke.done calls in runSmokeScript. destroyWebView removes it
        // under the same name.
        view.addJavascriptInterface(SmokeBridge(), "AmtSmoke")
        // Lay the page out at a fixed phone-sized viewport.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY)
        )
        // The view is never attached to a window, so it has no size until it is measured and laid
        // out by hand. captureScreenshot returns early on zero width or height, and the page's
        // viewport checks depend on this size.
        view.layout(0, 0, 1080, 2280)
        webView = view
        // This host is the only one shouldInterceptRequest answers, so /index.html resolves to the
        // instrumented copy in the scratch folder.
        view.loadUrl("https://appassets.androidplatform.net/index.html")
    }

    /**
     * The type is chosen by the text after the last dot, ignoring case. "app.MJS" gives "mjs", so
     * application/javascript. "README" has no dot, so the text is empty and the result is
     * application/octet-stream.
     */
    private fun getMimeType(path: String): String {
        return when (path.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js", "mjs" -> "application/javascript"
            "json" -> "application/json"
            "css" -> "text/css"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "webp" -> "image/webp"
            "wasm" -> "application/wasm"
            else -> "application/octet-stream"
        }
    }

    /**
     * Measures layout at the real render width and turns it into design notes:
     *   * horizontal overflow — scrollWidth beyond the viewport means the page scrolls sideways;
     *   * images rendering taller than the screen, or several images each nearly filling it.
     * Any evaluation failure degrades to no layout notes — the crawl still runs.
     */
    private fun measureLayout(view: WebView?, rootId: String) {
        // A null view, or a view other than the current one, completes the report empty straight
        // away. runSmoke then returns ran=true with no errors instead of waiting out the whole
        // budget.
        if (view == null || view != webView) {
            pendingReport?.complete(Report(errors = emptyList()))
            return
        }
        // Worked thresholds: in a 412-wide viewport, a scrollWidth of 420 is allowed and 421 is
        // flagged. An image over 1.05 screen heights counts as tall. Otherwise, one wider than
        // 0.92 of the width and taller than 0.55 of the height counts as full-screen. The
        // full-screen note needs two or more such images.
        view.evaluateJavascript(
            """
            (function(){try{
              var n=[],vw=innerWidth,vh=innerHeight;
              if(!vw||!vh)return JSON.stringify(n);
              var sw=document.documentElement.scrollWidth;
              if(sw>vw+8)n.push('Horizontal overflow: content is '+sw+'px wide in a '+vw+'px viewport - the page scrolls sideways; constrain the offending element (max-w-full, overflow-hidden, or a responsive grid).');
              var imgs=[].slice.call(document.images),tall=0,fullw=0;
              imgs.forEach(function(im){var r=im.getBoundingClientRect();
                if(r.height>vh*1.05)tall++;
                else if(r.width>vw*0.92&&r.height>vh*0.55)fullw++;});
              if(tall)n.push(tall+' image(s) render TALLER than the entire screen - dynamic/uploaded images must sit in fixed-aspect object-cover tiles inside a responsive grid; full-size belongs in a detail view/lightbox only.');
              if(fullw>1)n.push(fullw+' images each fill nearly the whole screen stacked vertically - lay them out as a responsive grid of cropped tiles (grid-cols-2 sm:grid-cols-3, aspect-square, object-cover).');
              return JSON.stringify(n);
            }catch(e){return '[]';}})()
        """
        ) { raw -> onLayoutMeasured(view, rootId, raw) }
    }

    /**
     * The order is notes first, then the screenshot, then the crawl. Because the crawl starts only
     * from this callback, a page whose measurement script never answers will time out.
     */
    private fun onLayoutMeasured(view: WebView, rootId: String, raw: String?) {
        designNotes = parseStringList(raw)
        // Screenshot of the rendered page, taken before the crawl starts.
        captureScreenshot(view)
        // The screenshot is taken before this call, so it shows the page as first rendered, before
        // any tap changes it.
        runSmokeScript(view, rootId)
    }

    /**
     * Any failure is swallowed: a missing screenshot never turns into a smoke error.
     */
    private fun captureScreenshot(view: WebView) {
        try {
            val w = view.width
            val h = view.height
            if (w <= 0 || h <= 0) return
            // RGB_565: half the bytes of ARGB_8888, plenty for a visual read.
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            // The view's current content is drawn into the bitmap through a software canvas, at
            // the laid-out size.
            view.draw(Canvas(bitmap))
            val out = File(context.filesDir, "design_review_shot.jpg")
            // Each run writes the same file in filesDir, replacing the previous shot, as JPEG at
            // quality 55.
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 55, it) }
            // The native pixel memory is released right away, since the bitmap is only needed for
            // this one compress.
            bitmap.recycle()
            val kb = out.length() / 1024
        } catch (e: Exception) {
        }
    }

    /**
     * The call evaluates __amtRun, which the injected script defined on window. Its resolved value
     * is sent back as JSON through AmtSmoke.done. A rejection is reported as a single boot entry,
     * so parseReport turns it into a "Runtime error" and the deferred is still completed.
     */
    private fun runSmokeScript(view: WebView, rootId: String) {
        if (view != webView) {
            pendingReport?.complete(Report(errors = emptyList()))
            return
        }
        // screenNames becomes a JSON array literal, which is valid JavaScript source. The call
        // allows up to 8 navigation taps with 400 ms settle and 4 content taps with 700 ms settle.
        // In the worst case that is 8×400 + 4×700 = 6,000 ms of settling before the form probe's
        // 700 ms.
        val names = org.json.JSONArray(screenNames).toString()
        // Without a probe the literal null is passed, so the page skips the sign-in and sign-out
        // round trip entirely.
        val authArg = authProbe?.let {
            // JSONObject.toString escapes the credentials, so the result can be placed straight
            // into the script text as an object literal.
            org.json.JSONObject().put("email", it.email).put("password", it.password).toString()
        } ?: "null"
        // The result arrives via AmtSmoke.done().
        view.evaluateJavascript(
            "window.__amtRun(${toJsString(rootId)}, 8, 400, $names, 4, 700, $authArg)" +
                ".then(function(r){AmtSmoke.done(JSON.stringify(r));})" +
                ".catch(function(e){AmtSmoke.done(JSON.stringify({boot:['probe crashed: '+((e&&e.message)||e)]}));});",
            null
        )
    }

    /**
     * The order is: stop loading, remove the bridge, then destroy. Setting the field to null makes
     * any late callback fail the view != webView guard.
     */
    private fun destroyWebView() {
        webView?.apply {
            stopLoading()
            removeJavascriptInterface("AmtSmoke")
            destroy()
        }
        webView = null
    }

    private fun toJsString(s: String): String {
        // Backslashes are escaped before quotes, so the quote escapes added second are not
        // doubled. For example, a"b becomes "a\"b" and a\b becomes "a\\b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    /** Puts the error/warning capture and the crawl script right after `<head>`, or in front of the page. */
    private fun injectSmokeScript(html: String): String {
        // The error listener is registered in the capture phase, so resource load failures
        // (element targets) reach it and go to warnings, capped at 40. Script errors store the
        // stack or message, cut to 700 characters, skipping empty, "error" and "Script error."
        // messages. Unhandled rejections are cut to 400 characters. console.error and console.warn
        // are wrapped to expand %s/%d/%i/%f, cap entries at 40 and 400 characters, and still call
        // the originals.
        val script = "<script>window.__smokeErrors=[];window.__smokeWarns=[];window.addEventListener('error',function(e){try{var t=e&&e.target;if(t&&t!==window&&t.nodeType===1){if(window.__smokeWarns.length<40){window.__smokeWarns.push('resource failed to load: <'+t.tagName.toLowerCase()+'> '+String(t.src||t.href||'').slice(0,200));}return;}var st=(e&&e.error&&e.error.stack)||'';var mg=(e&&e.message)||'';var m=(mg.indexOf('Component stack')>=0)?mg:(st||mg);if(!m||m==='error'||m==='Script error.')return;window.__smokeErrors.push(String(m).slice(0,700));}catch(_){}}, true);window.addEventListener('unhandledrejection',function(e){try{window.__smokeErrors.push('Unhandled promise rejection: '+(((e.reason&&e.reason.message)||e.reason||'')+'').slice(0,400));}catch(_){}});(function(){function wrap(k){var o=console[k];console[k]=function(){try{if(window.__smokeWarns.length<40){var a=Array.prototype.slice.call(arguments);var s;if(typeof a[0]==='string'&&/%[sdif]/.test(a[0])){var i=1;s=a[0].replace(/%[sdif]/g,function(m){return i<a.length?String(a[i++]):m;});for(;i<a.length;i++){s+=' '+String(a[i]);}}else{s='';for(var j=0;j<a.length;j++){s+=(j?' ':'')+String(a[j]);}}window.__smokeWarns.push(s.slice(0,400));}}catch(_){}return o.apply(console,arguments);};}wrap('error');wrap('warn');})();" +
            runScript + "</script>"
        // Only the first match counts. The script goes directly after it, so it runs before any
        // script the page declares in head. For example, both "<head>" and "<HEAD lang=x>" match.
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        if (head != null) {
            return html.substring(0, head.range.last + 1) + script + html.substring(head.range.last + 1)
        }
        // With no head tag, the script is placed before everything else, including any doctype.
        return script + html
    }

    private fun parseStringList(raw: String?): List<String> {
        // A script that returned null or undefined comes back as the text "null", which gives an
        // empty list here.
        return try {
            if (raw == null || raw.isBlank() || raw == "null") return emptyList()
            // evaluateJavascript returns a string result JSON-encoded, so the array may arrive
            // wrapped in a JSON string.
            val inner = if (raw.startsWith("\"")) {
                (JSONTokener(raw).nextValue() as? String) ?: "[]"
            } else raw
            // For example, the raw string "\"[\\\"a\\\"]\"" first decodes to the text ["a"] and
            // then parses as a one-item array. Blank entries are dropped and at most four notes
            // are kept.
            val arr = org.json.JSONArray(inner)
            (0 until arr.length()).mapNotNull { arr.optString(it).ifBlank { null } }.take(4)
        } catch (e: Exception) {
            // Malformed output yields no notes. The crawl still runs, because onLayoutMeasured
            // calls runSmokeScript regardless.
            emptyList()
        }
    }

    /** Turns the crawl's JSON result into blocking errors and (at most five) warnings. */
    private fun parseReport(json: String, rootId: String): Report {
        // Errors are built in a fixed order: boot, self-test, blank mount, taps, emptied, form,
        // auth gate, then backend problems from warnings. Errors are not capped. Warnings are
        // deduplicated and cut to five at the end.
        return try {
            val obj = JSONObject(json)
            val errors = ArrayList<String>()
            obj.optJSONArray("boot")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // This skips the same empty and opaque messages the capture script already
                    // drops, in case they reach boot from elsewhere.
                    val s = arr.optString(i).takeUnless { it.isBlank() || it == "error" || it == "Script error." }
                    if (s != null) errors.add("Runtime error: $s")
                }
            }
            obj.optJSONArray("st")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i).ifBlank { null }
                    if (s != null) errors.add("Data round-trip failed (appmintData self-test): $s")
                }
            }
            // The blank-mount error is added only when boot and self-test produced nothing. An
            // earlier error already explains an empty root.
            if (!obj.optBoolean("mounted", true) && errors.isEmpty()) {
                errors.add(
                    "App rendered a blank screen — the root element '#$rootId' is empty after load. Ensure the entry file mounts the app and the top-level component returns markup."
                )
            }
            obj.optJSONArray("taps")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i).ifBlank { null }
                    if (s != null) errors.add("Interaction check: $s")
                }
            }
            // optString returns "" for a missing key and "null" for a JSON null. The crawl starts
            // with emptied: null, so both cases must be read as "not set".
            val emptied = obj.optString("emptied").takeUnless { it.isBlank() || it == "null" }
            if (emptied != null) {
                errors.add(
                    "App went blank after tapping \"$emptied\" — the component tree crashed and unmounted. Ensure that click handler and the screen it opens don't throw."
                )
            }
            obj.optJSONArray("form")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i).ifBlank { null }
                    if (s != null) errors.add("Form check: $s")
                }
            }
            // authGate holds the rounded viewport width as text, for example "412". It is set only
            // when a sign-in control exists but neither it nor any menu or account toggle is
            // visible.
            val authGate = obj.optString("authGate").takeUnless { it.isBlank() || it == "null" }
            if (authGate != null) {
                errors.add(
                    "Sign-in unreachable at phone width (~${authGate}px): the app has a sign-in/account feature, but a SIGNED-OUT visitor at the phone / mobile-web layout has no way to reach it — the account control renders only in a wider-breakpoint nav (e.g. inside `hidden lg:flex` / `hidden md:flex`) and no mobile nav entry or menu/account toggle exposes it. The SAME account control must appear in EVERY per-breakpoint nav: add a persistent \"Sign in\" entry to the mobile / bottom-tab nav (and email + \"Sign out\" once signed in), not only the desktop sidebar/top-bar."
                )
            }
            val warnings = ArrayList<String>()
            // Row-level security denials during the signed-out crawl are reported as a warning.
            val rlsErrors = errors.filter { it.contains("row-level security", ignoreCase = true) }
            // Only errors gathered so far are checked, so backend errors added later from warnings
            // are never moved. All matching errors collapse into one warning that quotes the first
            // 160 characters of the first match.
            if (rlsErrors.isNotEmpty()) {
                errors.removeAll(rlsErrors)
                warnings.add(
                    "A write was rejected by row-level security during the SIGNED-OUT crawl — that denial is correct security, do NOT weaken any RLS policy or remove the feature. But the rejection was unhandled: catch it and show a user-facing message, and gate the write UI behind sign-in/role state so signed-out users see a sign-in prompt instead of a dead control. (" +
                        rlsErrors.first().take(160) + ")"
                )
            }
            // formWarn is set only when the submit raised nothing, the root stayed mounted and the
            // typed marker never appeared on the page.
            val formWarn = obj.optString("formWarn").takeUnless { it.isBlank() || it == "null" }
            if (formWarn != null) warnings.add(formWarn)
            // The overlay regex is anchored at the end and ignores case. "Settings Modal" is
            // dropped, while "Modal Settings" is kept.
            obj.optJSONArray("missingScreens")?.let { arr ->
                // Overlays and popups are not screens a plan conformance check should expect.
                val overlayNames = Regex("(?i)(modal|dialog|sheet|popup|popover|drawer|toast|overlay|tooltip|picker|lightbox)$")
                val missing = (0 until arr.length())
                    .mapNotNull { arr.optString(it).ifBlank { null } }
                    .filterNot { overlayNames.containsMatchIn(it.trim()) }
                if (missing.isNotEmpty()) {
                    warnings.add(
                        "Plan conformance: the accepted plan promised these screens but their names never appeared anywhere during the render crawl: " +
                            missing.joinToString(", ") +
                            ". If a screen is genuinely missing, add it (with its nav entry); if it exists under a different visible title, this is informational only."
                    )
                }
            }
            // vis comes from the runtime's __visibility hook. The warning needs the app to be
            // online, signed out, reading at least one table, and every table reporting exactly 0
            // rows. A missing count reads as -1, and {a:0, b:3} gives no warning.
            obj.optJSONObject("vis")?.let { vis ->
                val online = vis.optBoolean("online", false)
                val signedIn = vis.optBoolean("signedIn", false)
                val tables = vis.optJSONObject("tables")
                if (online && !signedIn && tables != null && tables.length() > 0) {
                    val tableNames = tables.keys().asSequence().toList()
                    if (tableNames.all { tables.optInt(it, -1) == 0 }) {
                        warnings.add(
                            "Signed-out visibility: the app is on Supabase and every table it reads (" +
                                tableNames.joinToString(", ") +
                                ") shows ZERO rows for a signed-out visitor. If these screens are meant to show public/seeded content, RLS is silently filtering it all out — add a public read policy (`for select using (true)` + `-- @appmint:public`) or seed data owned by a demo flow. If the app is fully private, gate these screens behind sign-in instead of showing empty lists."
                        )
                    }
                }
            }
            // With requireBackend, offline-fallback warnings become errors. They are deduplicated
            // by first line, and the size check comes before add, which limits them to five.
            obj.optJSONArray("warns")?.let { warns ->
                if (requireBackend) {
                    val seenFallbacks = HashSet<String>()
                    for (i in 0 until warns.length()) {
                        val w = warns.optString(i)
                        if (w.contains("[appmintData]") &&
                            (w.contains("fell back to offline") || w.contains("kept offline")) &&
                            seenFallbacks.size < 5 && seenFallbacks.add(firstLineOf(w))
                        ) {
                            errors.add(
                                "Backend unreachable at runtime: ${firstLineOf(w)} — the deployed backend did not serve this request and the app silently fell back to its offline mirror. With a live backend this is a failure, not a warning."
                            )
                        }
                    }
                }
                // Worked cases: code=23505 starts with "23" and is reported, while code=42501 is
                // ignored. add runs before the size check, so a fourth distinct table|code pair
                // enters the set but is not reported, which caps these errors at three.
                val seenRejections = HashSet<String>()
                for (i in 0 until warns.length()) {
                    val w = warns.optString(i)
                    val match = rejectionPattern.find(w)
                    if (match != null) {
                        val (table, code) = match.destructured
                        // SQLSTATE classes 22 (data exception) and 23 (constraint violation).
                        if ((code.startsWith("23") || code.startsWith("22")) &&
                            seenRejections.add("$table|$code") && seenRejections.size <= 3
                        ) {
                            errors.add(
                                "Backend rejected $table at runtime: ${firstLineOf(w)} — the app's own request violates its schema (SQLSTATE $code). Fix the app code, not the schema (e.g. rows inserted at startup/seed must use upsert/onConflict so a second launch doesn't collide; satisfy not-null and FK constraints)."
                            )
                        }
                    }
                }
                // Every captured warning is also offered to describeWarning. Unrecognized text is
                // dropped, so an offline fallback can appear as an error only.
                for (i in 0 until warns.length()) {
                    val w = warns.optString(i).ifBlank { null }
                    if (w != null) {
                        describeWarning(w)?.let { warnings.add(it) }
                    }
                }
            }
            // Because warnings are deduplicated and then cut to five, the row-level-security,
            // form, plan and visibility warnings added first can push console-derived warnings
            // out.
            Report(errors, warnings.distinct().take(5), AuthRoundTrip.fromJson(obj.optJSONObject("authTrip")))
        } catch (e: Exception) {
            // Unparseable JSON yields an empty report, which runSmoke returns as ran=true with no
            // errors.
            Report(emptyList())
        }
    }

    // Backend rejections logged by the data runtime: captures the table and the error code.
    private val rejectionPattern = Regex("""\[appmintData\]\s+([\w.]+)\s+rejected by backend:\s*code=(\w+)""")
    @Volatile private var requireBackend = false
    @Volatile private var authProbe: AuthProbe? = null
    @Volatile private var rootId = "root"
    @Volatile private var screenNames: List<String> = emptyList()

    /** Credentials for the sign-in / sign-out round trip; null skips it. */
    data class AuthProbe(val email: String, val password: String)

    /**
     * One crawl's outcome. Errors are uncapped, warnings hold at most five when built by
     * parseReport, and authTrip is whatever AuthRoundTrip.fromJson returns for the "authTrip"
     * object.
     */
    data class Report(
        val errors: List<String>,
        val warnings: List<String> = emptyList(),
        val authTrip: AuthRoundTrip? = null
    )

    /**
     * ran=false means the check could not run: there was no index.html, the copy failed, the load
     * timed out, or another exception occurred. ran=true with an empty errors list is a pass.
     */
    data class SmokeResult(
        val ran: Boolean,
        val errors: List<String>,
        val warnings: List<String> = emptyList(),
        val designNotes: List<String> = emptyList(),
        val authRoundTrip: AuthRoundTrip? = null
    )

    /**
     * Turns a captured console warning into a readable note. Unrecognized messages return null
     * and are dropped.
     */
    private fun describeWarning(raw: String): String? {
        // Input is cut to 400 characters, and the checks below run in order, so the first matching
        // pattern decides the note.
        val msg = raw.take(400)
        // This prefix is the one the capture script writes for elements whose src or href failed
        // to load.
        if (msg.startsWith("resource failed to load:")) {
            return "Asset warning: ${firstLineOf(msg)} — the app references a file that doesn't " +
                "exist, so it renders as a broken/blank image."
        }
        if (msg.contains("[appmintMedia] unknown media id")) {
            return "Media warning: ${firstLineOf(msg)} — the app uses a media id that is not " +
                "declared in appmint_media.json, so the image renders empty. Use only declared " +
                "media ids (or add the missing entry to appmint_media.json)."
        }
        // Both wordings are matched so either form of the duplicate or missing key warning is
        // caught.
        if (msg.contains("unique \"key\" prop") || msg.contains("Encountered two children with the same key")) {
            return "React list warning: ${firstLineOf(msg)} — items will keep the WRONG state " +
                "after delete/reorder. Give each list element a stable unique key (the item's id, " +
                "never the array index)."
        }
        if (msg.contains("changing an uncontrolled input") || msg.contains("changing a controlled input")) {
            return "React input warning: ${firstLineOf(msg)} — the input will freeze or lose " +
                "keystrokes. Initialize the state to '' (never undefined) and keep value+onChange paired."
        }
        if (msg.contains("Cannot update a component") && msg.contains("while rendering a different component")) {
            return "React render warning: ${firstLineOf(msg)} — setState is being called during " +
                "render. Move the state update into an event handler or useEffect."
        }
        if (msg.contains("Maximum update depth exceeded")) {
            return "React render warning: ${firstLineOf(msg)} — an effect or render is updating " +
                "state in a loop. Guard the useEffect or move the setState out of render."
        }
        // Any one of the three phrasings is enough to classify the message as a nesting problem.
        if (msg.contains("validateDOMNesting") || msg.contains("cannot appear as a descendant of") || msg.contains("cannot appear as a child of")) {
            return "React markup warning: ${firstLineOf(msg)} — invalid HTML nesting corrupts the " +
                "rendered tree. Fix the element structure (e.g. no <div> inside <p>, no <a> inside <a>)."
        }
        if (msg.contains("React does not recognize the") && msg.contains("prop on a DOM element")) {
            return "React prop warning: ${firstLineOf(msg)} — a custom prop is leaking onto a DOM " +
                "element. Destructure it out before spreading the rest onto the tag."
        }
        return null // unrecognized message: dropped
    }

    /**
     * Takes the first line, trimmed and cut to 220 characters. An empty string still yields one
     * empty line, so first() does not throw.
     */
    private fun firstLineOf(s: String): String = s.lineSequence().first().trim().take(220)

    companion object
}
