/*
 * Runs static text checks over a map from project file paths to file contents and collects
 * readable violation messages. `lint` calls five check methods in a fixed order, and each one
 * appends to the same mutable list, so that order sets the order of the messages. Project-wide
 * rules are gated by `isWebProject` and, for the CSS-variable rule, by a file count or
 * `hasRoutingCode`. Per-file rules apply only to paths that fully match `sourceFilePattern`. The
 * input map is the only state, and nothing is read from disk.
 */
package app.core

/**
 * Project-level design and quality linter. Scans the **whole project** for visual,
 * interaction, and asset defects:
 *
 * - Native `<button>` elements without a className/style
 * - Form controls (`<input>` / `<select>` / `<textarea>`) lacking label/className
 * - `<img>` elements without `alt` text, lorem ipsum, and generic seeded labels
 * - Thin font weights and `useCollection` lists without an empty state
 * - The same Unsplash photo reused across multiple places
 * - Missing `viewport-fit=cover` / `theme-color` in the HTML head
 * - Web projects with no `env(safe-area-inset-*)` usage anywhere
 * - Multi-file web apps missing shared CSS design variables
 *
 * Purely static analysis.
 */
object DesignLinter {

    /**
     * Holds the messages in the order the checks produced them, with exact duplicates removed; an
     * empty list means no rule fired.
     */
    data class Report(val violations: List<String>)

    /**
     * Callers use `matches`, so the whole path must fit: `src/App.TSX` passes, but
     * `src/App.tsx.bak` does not.
     */
    private val sourceFilePattern = Regex(""".*\.(tsx?|jsx?)$""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 holds the tag's attribute text, up to the first `>` after the tag name that is not
     * an arrow's `=>`.
     */
    private val buttonTagPattern = Regex("""<button\b((?:=>|[^>])*)>""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is the tag name and group 2 is the attribute text, so `checkElements` reads
     * `groupValues[2]` here but `groupValues[1]` for buttons and images.
     */
    private val formControlTagPattern = Regex("""<(input|select|textarea)\b((?:=>|[^>])*)>""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is the attribute text, which is later searched for an `alt=` attribute.
     */
    private val imgTagPattern = Regex("""<img\b((?:=>|[^>])*)>""", RegexOption.IGNORE_CASE)
    /**
     * Either the HTML `class` or the JSX `className` counts as styling, provided `=` follows.
     */
    private val classAttrPattern = Regex("""\b(className|class)\s*=""")
    /**
     * Only an object-literal `style={...}` counts, so a string `style="..."` does not match.
     */
    private val styleAttrPattern = Regex("""\bstyle\s*=\s*\{""")
    private val labelTagPattern = Regex("""<label\b""", RegexOption.IGNORE_CASE)
    private val loremIpsumPattern = Regex("""\blorem\s+ipsum\b""", RegexOption.IGNORE_CASE)
    /**
     * Case-sensitive and limited to a single digit from 1 to 9: `Product 3` matches, while
     * `Product 12` and `item 1` do not.
     */
    private val seededLabelPattern = Regex("""\b(Item|Product|Task)\s+[1-9]\b""")
    /**
     * The URL runs until a quote, whitespace or `)`, so query parameters are part of it: the same
     * photo with `?w=400` and `?w=800` counts as two different URLs.
     */
    private val unsplashUrlPattern = Regex("""https://images\.unsplash\.com/[^"'\s)]+""")
    private val designDnaPattern = Regex("""/\*\s*DESIGN DNA\b""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 captures the name without its dashes, for the set difference in
     * `checkDesignDnaVariables`; `--bg:` matches, but `--bg-color:` does not.
     */
    private val cssVariablePattern = Regex("""--(bg|surface|ink|accent)\s*:""")
    /**
     * Case-sensitive navigation signals: `<Route`/`<Routes`, router APIs, hash navigation, or
     * state names such as `activeTab` or `setCurrentScreen`.
     */
    private val routingPattern = Regex(
        """(<Routes?\b|createBrowserRouter|useNavigate|window\.location\.hash|\b(active|current)(Tab|Screen|View|Page)\b|\bset(Active|Current)(Tab|Screen|View|Page)\b)""",
    )
    /**
     * A plain substring, so any mention counts, including one inside a comment.
     */
    private val safeAreaPattern = Regex("""safe-area-inset""", RegexOption.IGNORE_CASE)
    /**
     * `font-weight: 300` and the class `font-light` match; `font-weight: 400` and `font-lightest`
     * do not.
     */
    private val thinFontWeightPattern = Regex(
        """\bfont-(thin|extralight|light)\b|font-weight\s*:\s*[23]00\b""",
    )
    /**
     * Allows an optional type argument, so both `useCollection("tasks")` and
     * `useCollection<Task>("tasks")` match.
     */
    private val useCollectionPattern = Regex("""useCollection\s*(?:<[^>]*>)?\s*\(""")
    private val mapCallPattern = Regex("""\.map\s*\(""")
    /**
     * Any `.length` or the word `empty` anywhere in the file is taken as empty-state handling.
     */
    private val emptyStatePattern = Regex("""\.length\b|\bempty\b""", RegexOption.IGNORE_CASE)

    /**
     * With an empty map, every check finds nothing and the report is empty. Per-file messages
     * embed the path, so `distinct` keeps one message per file.
     */
    fun lint(files: Map<String, String>): Report {
        val violations = mutableListOf<String>()

        checkViewportMeta(files, violations)
        checkDesignDnaVariables(files, violations)
        checkElements(files, violations)
        checkUnsplashReuse(files, violations)
        checkMobileCss(files, violations)

        return Report(violations = violations.distinct())
    }

    /**
     * Mobile-correctness rules for web targets:
     *  - `safe-area-inset` must appear somewhere. Without it the layout slides
     *    under the notch and behind the home indicator on real Android devices.
     *  - Global stylesheets should set `-webkit-tap-highlight-color: transparent`
     *    so the Android WebView doesn't flash the gray selection box on every tap.
     */
    private fun checkMobileCss(files: Map<String, String>, violations: MutableList<String>) {
        if (!isWebProject(files)) return
        // Only the contents are used afterwards; the keys just keep the values grouped.
        val cssAndSourceContent = files.entries
            .filter { it.key.matches(sourceFilePattern) || it.key.endsWith(".css", ignoreCase = true) || it.key.endsWith(".html", ignoreCase = true) }
            .associate { it.key to it.value }
        // A web project that has only non-source files, such as a lone `package.json`, gets no
        // mobile CSS rules.
        if (cssAndSourceContent.isEmpty()) return

        // A single match in any one file satisfies the rule for the whole project.
        val hasSafeAreaInset = cssAndSourceContent.values.any { safeAreaPattern.containsMatchIn(it) }
        if (!hasSafeAreaInset) {
            violations.add(
                "No file uses `env(safe-area-inset-*)`. On real devices content slides under the notch and home indicator. " +
                    "Wrap the top-level layout (and every page root / bottom nav) in safe-area padding, " +
                    "e.g. `pt-[env(safe-area-inset-top)] pb-[env(safe-area-inset-bottom)]`.",
            )
        }

        // Tap-highlight rule: check only CSS files (where a global rule would live).
        val cssContents = files.filterKeys { it.endsWith(".css", ignoreCase = true) }.values
        // Projects with no `.css` file skip the tap-highlight rule entirely, even if they set
        // styles elsewhere.
        if (cssContents.isNotEmpty()) {
            // Only the property name is searched, so any value for it satisfies the rule, not just
            // `transparent`.
            val hasTransparentTapHighlight = cssContents.any { css ->
                css.contains("-webkit-tap-highlight-color", ignoreCase = true)
            }
            if (!hasTransparentTapHighlight) {
                violations.add(
                    "No CSS sets `-webkit-tap-highlight-color: transparent`. " +
                        "Android WebView flashes a gray highlight on every tap without it. " +
                        "Add it once in the global stylesheet for buttons, inputs, and tappable rows " +
                        "(e.g. `button, input, a, [role=\"button\"] { -webkit-tap-highlight-color: transparent; }`).",
                )
            }
        }
    }

    private fun checkViewportMeta(files: Map<String, String>, violations: MutableList<String>) {
        // Only these two exact keys are checked, and the root file wins when both exist; with
        // neither, the method adds nothing.
        val indexKey = when {
            files.containsKey("index.html") -> "index.html"
            files.containsKey("public/index.html") -> "public/index.html"
            else -> null
        } ?: return

        // The key is known to be present, so `orEmpty` only turns the nullable lookup into a
        // `String`.
        val html = files[indexKey].orEmpty()
        val lowerHtml = html.lowercase()
        // The substring may appear anywhere in the lowercased file, not only inside the viewport
        // meta tag.
        if (!lowerHtml.contains("viewport-fit=cover")) {
            violations.add(
                "`$indexKey` viewport meta is missing `viewport-fit=cover`. " +
                    "Add `content=\"width=device-width, initial-scale=1, viewport-fit=cover\"` " +
                    "so safe-area layout works correctly on Android devices.",
            )
        }
        // `name` must be the first attribute after `<meta`, so `<meta content="#fff"
        // name="theme-color">` does not count.
        val hasThemeColor = Regex(
            """<meta\s+name=["']theme-color["']""",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(html)
        if (!hasThemeColor) {
            violations.add(
                "`$indexKey` is missing `<meta name=\"theme-color\" content=\"#...\">`. " +
                    "Add a theme color matching the app palette so the Android WebView chrome feels integrated.",
            )
        }
    }

    private fun checkUnsplashReuse(files: Map<String, String>, violations: MutableList<String>) {
        // Maps each URL to one path entry per occurrence, so a URL used twice in one file gives a
        // list of size 2.
        val urlUsage = mutableMapOf<String, MutableList<String>>()
        files.forEach { (path, content) ->
            if (!path.matches(sourceFilePattern)) return@forEach
            unsplashUrlPattern.findAll(content).forEach { match ->
                val url = match.value
                urlUsage.getOrPut(url) { mutableListOf() }.add(path)
            }
        }
        // A URL repeated within a single file therefore also counts as reused. Only the first such
        // URL, in insertion order, is reported, so this method adds at most one message.
        val reusedUrl = urlUsage.entries.firstOrNull { it.value.size >= 2 } ?: return
        // Example: one URL appearing twice in `A` and once in `B` yields "A, B".
        val files = reusedUrl.value.distinct().joinToString(", ")
        violations.add(
            "The same Unsplash image URL is reused in multiple places ($files). " +
                "Use distinct relevant images per item, or replace repeated remote images with styled local placeholders.",
        )
    }

    private fun checkDesignDnaVariables(files: Map<String, String>, violations: MutableList<String>) {
        if (!isWebProject(files)) return
        // Only source files under `src/` count toward the multi-screen decision.
        val sourceKeys = files.keys.filter { it.matches(sourceFilePattern) && it.startsWith("src/") }
        // Two or more such files are enough; a single file qualifies only if it contains routing
        // signals.
        val multiScreenProjectDetected = sourceKeys.size >= 2 || hasRoutingCode(files)
        if (!multiScreenProjectDetected) return

        // All CSS files are joined, so the DNA block and the variables may be spread across
        // several stylesheets.
        val styleContent = files.entries
            .filter { it.key.endsWith(".css", ignoreCase = true) }
            .joinToString("\n") { it.value }
        val hasDnaBlock = designDnaPattern.containsMatchIn(styleContent)
        val variableNames = cssVariablePattern.findAll(styleContent).map { it.groupValues[1] }.toSet()
        if (!hasDnaBlock) {
            violations.add(
                "This multi-screen project is missing the `/* DESIGN DNA */` block in its shared CSS. " +
                    "Add one shared visual contract before styling pages so secondary screens keep the same polish as the first screen.",
            )
        }
        // Example: if the CSS defines only `--bg` and `--ink`, the missing set is {surface,
        // accent}, reported as "--surface, --accent" in `setOf` order.
        val missingVariables = setOf("bg", "surface", "ink", "accent") - variableNames
        if (missingVariables.isNotEmpty()) {
            violations.add(
                "This multi-screen project is missing shared CSS design variables: " +
                    missingVariables.joinToString { "--$it" } + ". " +
                    "Define them once and use them across every page instead of styling pages independently.",
            )
        }
    }

    private fun checkElements(files: Map<String, String>, violations: MutableList<String>) {
        files.forEach { (path, content) ->
            if (!path.matches(sourceFilePattern)) return@forEach

            // `take(3)` stops scanning early, and only emptiness is used, so one bare button or
            // many produce the same single message.
            val bareNativeButtons = buttonTagPattern.findAll(content)
                .filter { match -> hasNoClassOrStyle(match.groupValues[1]) }
                .take(3)
                .toList()
            if (bareNativeButtons.isNotEmpty()) {
                violations.add(
                    "`$path` contains native `<button>` elements without a className/style. " +
                        "Style every button with the app's design primitives, visible focus state, and at least a 44px tap target.",
                )
            }

            val bareControls = formControlTagPattern.findAll(content)
                .filter { match -> hasNoClassOrStyle(match.groupValues[2]) }
                .take(3)
                .toList()
            if (bareControls.isNotEmpty()) {
                violations.add(
                    "`$path` contains form controls without a className/style. " +
                        "Give every input/select/textarea a visible label, rounded field styling, focus ring, and at least a 44px height.",
                )
            }

            // The label rule fires only when unstyled controls exist, so a file whose controls all
            // carry a className is never checked for labels.
            if (bareControls.isNotEmpty() && !labelTagPattern.containsMatchIn(content)) {
                violations.add(
                    "`$path` has form controls but no `<label>` elements. " +
                        "Add labels above fields; placeholders must not be the only label.",
                )
            }

            val imagesWithoutAlt = imgTagPattern.findAll(content)
                .filter { match -> !Regex("""\balt\s*=""", RegexOption.IGNORE_CASE).containsMatchIn(match.groupValues[1]) }
                .take(3)
                .toList()
            if (imagesWithoutAlt.isNotEmpty()) {
                violations.add(
                    "`$path` contains `<img>` elements without descriptive `alt` text. " +
                        "Add subject-specific alt text for every image.",
                )
            }

            // This rule and the next three search the whole file text, including comments and
            // string literals.
            if (loremIpsumPattern.containsMatchIn(content)) {
                violations.add(
                    "`$path` contains lorem ipsum placeholder text. " +
                        "Replace it with realistic, domain-specific copy.",
                )
            }

            if (seededLabelPattern.containsMatchIn(content)) {
                violations.add(
                    "`$path` contains generic seeded labels like `Item 1` / `Product 1` / `Task 1`. " +
                        "Replace them with realistic names that match the user's app.",
                )
            }

            if (thinFontWeightPattern.containsMatchIn(content)) {
                violations.add(
                    "`$path` uses font weight 200/300 (font-thin/font-extralight/font-light). " +
                        "Thin weights are anemic on phone screens — use weight 400-500 for body text and 600-800 for headings.",
                )
            }

            // The three conditions are checked independently over the file, not on the same list.
            // A `.length` used anywhere else in the file still satisfies the empty-state
            // condition.
            if (useCollectionPattern.containsMatchIn(content)
                && mapCallPattern.containsMatchIn(content)
                && !emptyStatePattern.containsMatchIn(content)
            ) {
                violations.add(
                    "`$path` renders a `useCollection` list with `.map(...)` but has no empty-state branch. " +
                        "On first run the list is empty and the screen looks broken — render a friendly empty state " +
                        "(heading + one-line explanation + a CTA) when `items.length === 0 && !loading`.",
                )
            }
        }
    }

    /**
     * Scans the same `src/` source set as the file count in `checkDesignDnaVariables`.
     */
    private fun hasRoutingCode(files: Map<String, String>): Boolean {
        val routingSources = files.entries
            .filter { it.key.matches(sourceFilePattern) && it.key.startsWith("src/") }
            .map { it.value }
        return routingSources.any { routingPattern.containsMatchIn(it) }
    }

    /**
     * `<button onClick={f}>` gives true, while `<button className="btn">` and `<button style={s}>`
     * give false.
     */
    private fun hasNoClassOrStyle(attrs: String): Boolean {
        return !classAttrPattern.containsMatchIn(attrs) && !styleAttrPattern.containsMatchIn(attrs)
    }

    /**
     * A root `package.json` or any path under `src/` is enough to treat the project as web.
     */
    private fun isWebProject(files: Map<String, String>): Boolean {
        return files.containsKey("package.json") || files.keys.any { it.startsWith("src/") }
    }
}
