package com.dorletec.generator.earn

import com.dorletec.generator.ApkConfig
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 수익 마법사 — 광고 설정/코드 사전 점검.
 *
 * 순수 함수 모음이다. 두 근거 소스는 호출부(UI)가 넣어준다:
 * - 정적: 페이지 파일 텍스트 맵 → [scanPageCalls]
 * - 런타임: check 응답 본문 → [parseCheckResponse]
 */
object AppAdsChecker {

    /** [checkIds]의 판정 결과. */
    sealed class IdFinding {
        /** 광고가 꺼져 있음. */
        object AdsOff : IdFinding()

        /**
         * 형식 오류. why: "format", "unit_as_app"(앱 ID 칸에 단위 ID),
         * "app_as_unit"(단위 ID 칸에 앱 ID).
         */
        data class Malformed(val what: String, val why: String) : IdFinding()

        /** 모든 ID가 정상. */
        object Ok : IdFinding()

        /** 단위 ID의 게시자가 앱 ID의 게시자와 다름. */
        data class PublisherMismatch(val format: String) : IdFinding()

        /** Google 공개 테스트 게시자 ID가 쓰임. */
        object TestId : IdFinding()
    }

    // ── 1) 수익화 식별자 형식·매핑 ─────────────────────────────────────

    private val appIdRegex = Regex("^ca-app-pub-(\\d{16})~(\\d{10})$")
    private val unitIdRegex = Regex("^ca-app-pub-(\\d{16})/(\\d{10})$")

    fun checkIds(c: ApkConfig): List<IdFinding> {
        if (!c.enableAds) {
            return listOf(IdFinding.AdsOff)
        }
        val findings = mutableListOf<IdFinding>()
        val appId = c.admobAppId.trim()
        // Empty slots, including disabled interstitial or rewarded ones, are not checked at all.
        val units = adUnitPairs(c).filter { it.second.isNotEmpty() }

        // Google 공개 테스트 게시자 ID가 앱 ID나 광고 단위 ID 어디에든 쓰였으면 경고.
        val appIsTest = toPubId(appId) == "pub-3940256099942544"
        // Test IDs are found through toPubId, so only well-formed IDs count, and this finding can
        // sit beside Malformed ones.
        if (appIsTest || units.any { toPubId(it.second) == "pub-3940256099942544" }) {
            findings += IdFinding.TestId
        }

        // An empty app ID also fails here, so enabled ads without an app ID always give
        // Malformed("app", "format").
        if (!appIdRegex.matches(appId)) {
            findings += IdFinding.Malformed(
                "app",
                if (unitIdRegex.matches(appId)) "unit_as_app"
                else "format",
            )
        }
        for ((label, unit) in units) {
            if (!unitIdRegex.matches(unit)) {
                findings += IdFinding.Malformed(
                    label,
                    if (appIdRegex.matches(unit)) "app_as_unit"
                    else "format",
                )
                continue
            }
            // Only well-formed units reach here; if the app ID is malformed, appPub is null and no
            // mismatch is reported.
            val appPub = toPubId(appId)
            val unitPub = toPubId(unit)
            if (appPub != null && unitPub != null && appPub != unitPub) {
                findings += IdFinding.PublisherMismatch(label)
            }
        }
        // Ok is returned only when no other finding was added.
        if (findings.isEmpty()) {
            return listOf(IdFinding.Ok)
        }
        return findings
    }

    // 앱 ID 또는 단위 ID에서 "pub-" + 16자리 게시자 번호를 뽑는다.
    private fun toPubId(id: String): String? {
        // Both patterns are anchored, so only a whole well-formed ID yields a publisher;
        // "ca-app-pub-1234567890123456~1234567890" gives "pub-1234567890123456".
        val m = appIdRegex.find(id.trim()) ?: unitIdRegex.find(id.trim()) ?: return null
        return "pub-" + m.groupValues[1]
    }

    // 페이지 호출로 인정하는 광고 슬롯.
    private val adFormats = listOf(
        "banner", "mrec", "interstitial", "rewarded", "rewarded_interstitial", "app_open",
    )

    // ── 2) 코드 ↔ 매핑 대조 (show/setEnabled 콜사이트 스캔) ──────────

    data class PageCalls(val usesAppMintAds: Boolean, val types: Set<String>)

    private val showCallRegex =
        Regex("""AppMintAds\s*\.\s*(?:show|load|isReady)\s*\(\s*['"]([a-z_]+)['"]""")
    private val bannerAttachRegex = Regex("""AppMintAds\s*\.\s*banner\s*\.\s*attach\s*\(""")
    /**
     * The size 'mrec' option is only seen before the first ')' inside the attach call, so a nested
     * call earlier in the arguments hides it.
     */
    private val mrecAttachRegex =
        Regex("""AppMintAds\s*\.\s*banner\s*\.\s*attach\s*\([^)]*size\s*:\s*['"]mrec['"]""")
    private val appOpenEnableRegex =
        Regex("""AppMintAds\s*\.\s*appOpen\s*\.\s*setEnabled\s*\(\s*true""")
    private val appMintRegex = Regex("""AppMintAds\b""")

    // 이 확장자만 스캔한다.
    private val scriptExtensions =
        setOf("html", "htm", "js", "mjs", "cjs", "ts", "tsx", "jsx", "vue", "svelte")

    /**
     * 페이지 파일(경로 → 내용)에서 AppMintAds 광고 콜사이트를 스캔한다.
     * AppMintAds를 언급하는 스크립트 파일이 하나라도 있으면 usesAppMintAds가 참이다.
     */
    fun scanPageCalls(files: Map<String, String>): PageCalls {
        // Insertion order is kept, and types found in several files appear once.
        val types = linkedSetOf<String>()
        var usesAppMintAds = false
        for ((path, content) in files) {
            // A path without a dot gives "" and is skipped; lowercasing lets ".JS" count.
            val ext = path.substringAfterLast('.', "").lowercase()
            if (ext !in scriptExtensions) continue
            if (!appMintRegex.containsMatchIn(content)) continue
            usesAppMintAds = true
            for (m in showCallRegex.findAll(content)) {
                val type = m.groupValues[1]
                // Names outside adFormats are dropped, and the pattern only captures lowercase
                // letters and underscores.
                if (type in adFormats) types += type
            }
            // banner.attach() = 배너, 같은 파일에 {size:'mrec'} attach가 있으면 mrec으로 센다.
            if (bannerAttachRegex.findAll(content).count() > mrecAttachRegex.findAll(content).count()) {
                // Attach calls beyond those passing size 'mrec' count as banner.
                types += "banner"
            }
            if (mrecAttachRegex.containsMatchIn(content)) types += "mrec"
            if (appOpenEnableRegex.containsMatchIn(content)) types += "app_open"
        }
        return PageCalls(usesAppMintAds, types)
    }

    /**
     * 슬롯별로 설정된 광고 단위 ID. 전면·보상 광고는 꺼져 있으면 빈 값이다.
     */
    private fun adUnitPairs(c: ApkConfig): List<Pair<String, String>> = listOf(
        "banner" to c.admobBannerId.trim(),
        "mrec" to c.mrecAdId.trim(),
        "interstitial" to if (c.enableInterstitial) c.interstitialAdId.trim() else "",
        "rewarded" to if (c.enableRewardAd) c.rewardAdId.trim() else "",
        "rewarded_interstitial" to c.rewardedInterstitialAdId.trim(),
        "app_open" to c.appOpenAdId.trim(),
    )

    // kind: auto, none, unused, nounit, ok.
    data class CodeFinding(val kind: String, val format: String = "")

    /**
     * developer 모드가 아니면 "auto", 페이지가 AppMintAds를 쓰지 않으면 "none".
     * 그 밖에는 설정된 슬롯과 페이지 호출을 대조한다: 단위 ID만 있고 호출이 없으면
     * "unused", 호출만 있고 단위 ID가 없으면 "nounit", 어긋남이 없으면 "ok".
     */
    fun findCodeMismatches(
        c: ApkConfig,
        calls: PageCalls,
    ): List<CodeFinding> {
        if (c.adControl != "developer") {
            return listOf(CodeFinding("auto"))
        }
        if (!calls.usesAppMintAds) {
            return listOf(CodeFinding("none"))
        }
        val units = adUnitPairs(c).filter { it.second.isNotEmpty() }
        val configured = units.map { it.first }.toSet()
        val findings = mutableListOf<CodeFinding>()
        // All "unused" findings come before all "nounit" ones.
        for (t in configured - calls.types) {
            findings += CodeFinding("unused", t)
        }
        for (t in calls.types - configured) {
            findings += CodeFinding("nounit", t)
        }
        if (findings.isEmpty()) {
            findings += CodeFinding("ok")
        }
        return findings
    }

    // ── 3) 서버 답과 실제 app-ads.txt 본 문 ────────────────────────────

    // app-ads.txt에 붙여넣어야 할 google.com DIRECT 한 줄.
    fun directSellerLine(pub: String): String = "google.com, $pub, DIRECT, f08c47fec0942fa0"

    // 입력한 사이트 주소에서 app-ads.txt 주소를 만든다. 스킴을 떼고 경로·쿼리를 버린 뒤
    // https 기준으로 붙인다. 호스트로 볼 수 없으면 null.
    fun appAdsTxtUrl(site: String): String? {
        val h = site.trim().removePrefix("http://").removePrefix("https://")
            .substringBefore('/').substringBefore('?')
        // A host without a dot, such as "localhost", gives null.
        if (h.isEmpty() || h.contains(' ') || !h.contains('.')) return null
        return "https://$h/app-ads.txt"
    }

    // 줄마다 # 이후 주석 제거 → 쉼표로 분리해 trim·소문자 → 첫 필드 google.com,
    // 둘째 필드 내 pub-ID, 셋째 필드 DIRECT가 정확히 일치하는 줄이 있는지 본다.
    fun containsDirectSeller(text: String, pub: String): Boolean {
        for (line in text.lineSequence()) {
            val cleaned = line.substringBefore('#')
            // Both sides are lowercased, so "Google.com, PUB-1, direct" matches "pub-1"; fields
            // after the third are not compared.
            val fields = cleaned.split(',').map { it.trim().lowercase() }
            if (fields.size < 3) continue
            if (fields[0] == "google.com" &&
                fields[1] == pub.lowercase() &&
                fields[2] == "direct"
            ) return true
        }
        return false
    }

    data class CheckAnswer(
        val status: String,
        val testDevice: Boolean,
        val formats: List<FormatResult>,
    ) {
        // 완료 상태이고, ok가 하나 이상이며 나머지는 모두 ok 또는 skipped.
        val allFormatsOk: Boolean
            get() = status == "done" && formats.any {
                // An empty formats list is never all ok, because at least one result must be "ok".
                it.result == "ok"
            } && formats.all { it.result == "ok" || it.result == "skipped" }
    }

    data class FormatResult(
        val type: String,
        val unit: String,
        val result: String,
        val code: Int,
        val message: String,
        val ms: Long,
    )

    // 응답 본문을 읽지 못하면 null. 빠지거나 null인 필드는 기본값으로 채운다.
    fun parseCheckResponse(body: String): CheckAnswer? = try {
        val root = JsonParser.parseString(body).asJsonObject
        val str = { e: JsonObject, k: String -> e.get(k)?.takeIf { !it.isJsonNull }?.asString ?: "" }
        /**
         * A missing "formats" field gives an empty list, so allFormatsOk is false.
         */
        val list: Iterable<JsonElement> = root.getAsJsonArray("formats") ?: JsonArray()
        val formats = list.map { el ->
            val o = el.asJsonObject
            FormatResult(
                type = str(o, "type"),
                unit = str(o, "unit"),
                result = str(o, "result"),
                code = o.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: -1,
                message = str(o, "message"),
                ms = o.get("ms")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
            )
        }
        CheckAnswer(
            status = str(root, "status"),
            testDevice = root.get("testDevice")?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
            formats = formats,
        )
    } catch (e: Exception) {
        // Any exception while parsing gives null rather than a partial answer.
        null
    }
}
