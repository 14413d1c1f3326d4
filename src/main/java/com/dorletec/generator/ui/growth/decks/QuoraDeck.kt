/*
 * Holds the text of a step-by-step guide to growing an Android app's installs through Quora
 * answers, stored as one fixed, ordered list of Slide values. Each Slide is built from three
 * strings given by position: a section label, a title and a multi-line body. Slides in the same
 * section share one label and sit next to each other, so the list order is the reading order. The
 * bodies are raw strings trimmed with trimIndent, so they keep their blank lines as paragraph
 * breaks while the source indentation is stripped.
 */
package com.dorletec.generator.ui.growth.decks

import com.dorletec.generator.ui.growth.GrowthGuideActivity.Slide

/**
 * As a Kotlin object, QuoraDeck is a single instance created on first access. SLIDES is built once
 * at that moment and then reused on every read. The deck's text refers back to itself in several
 * places, so related numbers must change together. The phase day ranges (1–14, 15–30, 31–60,
 * 61–120, 121–184) feed the "day 184" line on the second slide. The 9-to-1 ratio in Law 8 returns
 * in Phase 5, the daily block and the pre-flight checklist. The setup slide also points ahead to
 * "Phase 4".
 */
object QuoraDeck {
    /**
     * listOf gives a read-only List of 23 slides: 2 start-here slides, 4 law slides (three laws
     * each), 2 setup, 5 phases, 2 daily routine, 2 what-to-post, 3 writing, 2 safety and 1
     * pre-flight. The trailing comma after the last Slide is legal Kotlin, so new slides can be
     * appended without touching it. For each body, trimIndent drops the first and last lines when
     * they are blank, which removes the newline after the opening quotes and the 8-space line
     * before the closing quotes. It ignores blank lines when measuring indentation, finds 12
     * spaces as the smallest indent, and strips 12 spaces from every line. Because these are raw
     * strings, a "$" followed by a name or brace would be read as a template. Any literal dollar
     * sign added to the text would therefore need ${'$'}.
     */
    val SLIDES: List<Slide> = listOf(
        // ── PART 1 · THE FOUNDATION ──────────────────────────────────────────
        Slide(
            "START HERE",
            "The one sentence that prevents most Quora bans",
            """
            Answer the question that was asked — completely, on Quora — and only then, if it truly helps, mention the app you built.

            Core doctrine: be the most useful person in your topic who happens to have an app, not an advertiser who happens to write answers.

            Quora's own rule says it plainly: self-promotion must be part of a direct, helpful answer. An answer that only makes sense after clicking your link is treated as promotion and can be collapsed or removed.

            This guide is a daily operating system: 5 escalating phases over ~6 months, then a permanent rhythm. Every number here is our recommendation for staying safe, not an official Quora limit.
        """.trimIndent()
        ),
        Slide(
            "START HERE",
            "Why Quora — and what to expect",
            """
            Quora is one of the few places where people type "Which app can I use for…?" and wait for an answer. Those questions stay in Google search results for years, so one great answer can send installs long after you wrote it.

            Quora is especially big in India — it is one of its two largest audiences, and it also runs in Hindi and several other Indian languages. If your app serves Indian users, this is home ground.

            Realistic expectations:
            • Months 1–2: almost no installs. You are building a profile people trust.
            • Months 3–4: your first answers start ranking; the first real clicks to Google Play.
            • Months 5–6: a few answers keep pulling views every week without any new work.

            Judge the system at day 184, not day 20.
        """.trimIndent()
        ),

        // ── PART 2 · THE 12 LAWS ─────────────────────────────────────────────
        Slide(
            "THE 12 LAWS",
            "Law 1–3 · One person, one honest profile",
            """
            LAW 1 — One person, one account. Quora's policy allows you only one account, and bans using extra accounts to fake engagement, report others or dodge moderation. Never create a second profile to upvote or "ask" questions for your main.

            LAW 2 — Never fake or buy engagement. No bought upvotes, followers, shares or views; no upvote groups on WhatsApp or Telegram; no "upvote me and I upvote you". Vote manipulation and selling engagement are named as spam in Quora's Platform Policies.

            LAW 3 — Always disclose that it is your app. Quora asks you to disclose any affiliation a reasonable reader would want to know — in the answer or in its credential. Write "I built this app" right next to the mention. When in doubt, disclose.
        """.trimIndent()
        ),
        Slide(
            "THE 12 LAWS",
            "Law 4–6 · Write it fresh, write it here",
            """
            LAW 4 — Never paste the same answer twice. Quora treats posting the same answer to many questions as spam, especially when it is not customised. Every answer is written for that exact question.

            LAW 5 — Never copy. Answers that plagiarise other sites, blogs or other Quora users are deleted. Quote at most a line, with the source named and linked.

            LAW 6 — The answer must stand on its own. Quora collapses answers that cannot be understood without leaving Quora. Never write "Full answer here 👉 link". Put the help in the answer; the link is an extra.
        """.trimIndent()
        ),
        Slide(
            "THE 12 LAWS",
            "Law 7–9 · Links and promotion",
            """
            LAW 7 — No affiliate or referral links, ever. Not your own, not anyone else's. Only a plain Google Play link to your own app, and only inside a helpful answer.

            LAW 8 — Keep the ratio: at least 9 answers with no mention of your app for every 1 that mentions it. We recommend 15:1 in your first months. Quora reads your whole profile, not one day.

            LAW 9 — Never answer a question that is not about your app's job just to slip the link in. An irrelevant answer that drives traffic off Quora is exactly what the Spaces and spam policies forbid.
        """.trimIndent()
        ),
        Slide(
            "THE 12 LAWS",
            "Law 10–12 · Behave like a guest",
            """
            LAW 10 — Never mass-message people. Quora messages are for real conversations. Sending your app link to strangers gets you reported as spam fast.

            LAW 11 — Write every answer yourself, from your own experience. Long, generic, machine-sounding answers get reported and collapsed as unhelpful. Your real story ("I built this because…") is what readers trust.

            LAW 12 — If moderation collapses or deletes an answer, never repost it. Read the reason, fix your approach, and appeal once if you honestly think it was a mistake. Repeat violations lead to warnings, an edit-block, then a ban.
        """.trimIndent()
        ),

        // ── PART 3 · ACCOUNT SETUP ───────────────────────────────────────────
        Slide(
            "DAY-ZERO SETUP",
            "Set the profile up once, properly",
            """
            1. Use a real name or a believable personal name. Quora does not force a real name, but a real-looking person is trusted far more. No "Best Photo App Official".
            2. Real photo of you (or a simple, friendly avatar). No app icon as your face.
            3. Profile credential: who you are, in plain words. "Android app maker · builds simple tools for students."
            4. Add topic credentials (education, work, location) — only true ones. Quora removes misleading credentials.
            5. Bio: 3–4 lines about what you know. One line may mention your app by name.
            6. Verify your email and turn on two-step security in Settings. A hijacked account that spams is banned with you.
            7. Follow 15–25 topics: your app's subject, the problems it solves, and a few you genuinely enjoy.
            8. Do nothing promotional for the first 14 days.
        """.trimIndent()
        ),
        Slide(
            "DAY-ZERO SETUP",
            "Where your Google Play link lives",
            """
            Your Play link has three safe homes:
            • Your profile bio — one line: "I made [App name] — free on Google Play" + the link.
            • An answer that directly asks for an app, after the full answer.
            • Your own Space description (from Phase 4).

            Make the link work:
            • Use the plain play.google.com link to your app. No URL shorteners — they hide the destination and look like spam.
            • Open it once on a phone that does not have your app to check it lands on your store page.
            • Your store page is the real salesperson: clear icon, screenshots, short honest description. Use the Promote tools in AppMint to make the feature graphic and a short promo video.

            A credential line like "Developer of [App name]" also covers your disclosure on every answer.
        """.trimIndent()
        ),

        // ── PART 4 · THE 5-PHASE ROADMAP ─────────────────────────────────────
        Slide(
            "THE 5 PHASES",
            "Phase 1 · Warm-Up (days 1–14)",
            """
            Answers per day: 2–3.  Space posts: ZERO.  App mentions: ZERO.

            Answer questions you genuinely know, in your app's topic and in topics you enjoy. No links at all. Not even your app's name.

            Upvote answers that really helped you — that is normal Quora behaviour. Never trade upvotes.

            Goal: 30–40 good answers and a profile that clearly shows what you know.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 2 · Contributor (days 15–30)",
            """
            Answers per day: 3–4.  Space posts: 1 every 2–3 days (in other people's Spaces).  App mentions: ZERO.

            Follow 3–5 active Spaces in your app's topic and share useful posts there: tips, short guides, honest opinions. Read each Space's rules first — owners decide what is allowed.

            A link to a neutral source (official docs, a news article) is fine when it helps. Still no app link.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 3 · Soft Launch (days 31–60)",
            """
            Answers per day: 3–4.  Space posts: 1 every 2 days.  App mentions: 2 per week.

            Mention your app ONLY on questions that directly ask for an app or tool that does what yours does. Recommend 2–3 options including other apps, put yours last, and disclose: "I built this one."

            Add your Play link to your bio now.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 4 · Controlled (days 61–120)",
            """
            Answers per day: 4–5.  Space posts: 1 per day.  App mentions: 3 per week.

            Start your own Space about the PROBLEM your app solves ("Easy budgeting for students"), not about the app. Post genuine tips there daily. The app link lives in the Space description and in at most 1 post in 10.

            Edit your best old answers when facts change — Quora rewards answers that stay accurate.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 5 · Elite Scale (days 121–184 → forever)",
            """
            Answers per day: 4–6.  Space posts: 1 per day.  App mentions: 4 per week.

            You now have history, followers and answers that rank on Google. Look at your Stats to see which answers bring views, and write more answers on those questions' close relatives.

            THE HARD RULE ACROSS ALL PHASES: before every answer that mentions your app, your last 9 answers must have had no app mention. If they didn't, go earn them first.

            After day 184 keep this cadence month after month — the system is permanent, not a campaign.
        """.trimIndent()
        ),

        // ── PART 5 · THE DAILY ROUTINE ───────────────────────────────────────
        Slide(
            "DAILY ROUTINE",
            "When to answer",
            """
            Quora's biggest audiences are the US and India. Write for whoever your app serves, in THEIR time zone.

            SLOT A · 7–9 am your audience's time — 1–2 answers. People read Quora on the way to work and college.

            SLOT B · 7–10 pm your audience's time — PRIME. Your best answer of the day, and any app mention. Evening is when most people browse and read long answers.

            SLOT C · any time — reply to comments on your answers. Fast, polite replies keep an answer alive.

            For a US East Coast audience from India: their 7–9 am is about 4:30–6:30 pm IST (an hour later from November to March).

            Answers keep getting views for months, so timing matters less here than on fast feeds. Quality matters more.
        """.trimIndent()
        ),
        Slide(
            "DAILY ROUTINE",
            "The 40-minute daily block",
            """
            00–05  Check today's phase: is an app mention allowed today? Count your last 9 answers.
            05–10  Notifications. Reply to every comment, including the negative ones. Check for any message from Quora Moderation.
            10–30  Answer work. Open your topics, sort by new or "Answer" requests, pick questions you can answer better than the existing answers. Write 1–3 full answers.
            30–35  Space work. One useful post or a reply in a Space.
            35–40  Note what you posted and where. Your own log is your early-warning system.
        """.trimIndent()
        ),

        // ── PART 6 · CONTENT THAT CONVERTS ───────────────────────────────────
        Slide(
            "WHAT TO POST",
            "Answer types that bring installs",
            """
            1. The "which app" answer — someone asks for an app that does X. Give a real comparison of 2–3 options, yours last with disclosure.

            2. The problem → solution answer — "How do I track my study hours?" Explain the method fully in the answer. Then: "I built a small free app that does this — [link]."

            3. The step-by-step tutorial — a numbered how-to with 1–2 screenshots from your app. The steps must work even without the app.

            4. The build-in-public story — "How did you make your first app?" Your honest journey, numbers, mistakes. Readers follow the person, then try the app.

            5. The before/after — one image showing the messy way and the clean way, then a plain explanation.
        """.trimIndent()
        ),
        Slide(
            "WHAT TO POST",
            "Ready-to-use idea templates",
            """
            • "I had the same problem with [task]. Here's what worked for me: [3–5 steps]. I liked it enough to turn it into an app — disclosure, I made it: [Play link]."

            • "Honest comparison of [App A], [App B] and mine: A is best for…, B is best for…, mine is simple and works offline but does not yet do…"

            • "I built my first Android app without coding. Here's what I learned in 3 months: [lessons]."

            • Space post: "5 mistakes beginners make with [topic]" — no link, pure help.

            • "What I'd do if I were starting [topic] today" — a full answer; the app is one line at the end, only if it fits.

            Images: use real screenshots or your feature graphic. Never use a picture that promises something the app does not do.
        """.trimIndent()
        ),
        Slide(
            "WRITING POSTS",
            "The answer format that survives",
            """
            Line 1 — answer the question directly. No warm-up.
            Body — 3–6 short paragraphs or a numbered list. Real detail from your own experience.
            One image if it helps (a screenshot or diagram).
            Honesty line — what the app does NOT do yet. Readers trust this most.
            Disclosure — "Full disclosure: I'm the developer of this app." Right next to the mention, every time.
            The link — ONE plain Google Play link, on its own line, at the very end.

            Keep the language simple. Many Quora readers, like you, read English as a second language — short sentences win.

            Your credential line for that answer should say who you are ("Developer of [App name]"). Quora shows it above your answer.
        """.trimIndent()
        ),
        Slide(
            "WRITING POSTS",
            "Banned vocabulary — never type these",
            """
            "Download my app now!"
            "Best app in the world"
            "Click the link for the full answer"
            "Please upvote and follow"
            "Upvote for upvote" / "Follow for follow"
            "I found this amazing app" (when you made it)
            "Message me for the link"
            "Give 5 stars"
            Affiliate or referral codes of any kind.
            A pasted Play Store description.

            One of these can get an answer collapsed — and a pattern of them gets the account edit-blocked.
        """.trimIndent()
        ),
        Slide(
            "WRITING POSTS",
            "The comment strategy that actually converts",
            """
            Most installs from Quora come from answers on "Is there an app for…?" questions — not from posts about your app.

            Search your topic for phrases like "best app for", "how to track", "is there any app". Pick questions where the current answers are weak or old.

            In comments on your own answers: thank people, answer follow-up questions in detail, and fix anything someone points out is wrong. Edit the answer to include good corrections.

            On other people's answers: add useful extra information. Never drop your app link in someone else's comment section.
        """.trimIndent()
        ),

        // ── PART 7 · SAFETY & RECOVERY ───────────────────────────────────────
        Slide(
            "STAYING SAFE",
            "Weekly health check (every Sunday)",
            """
            Moderation messages — check notifications and email for anything from Quora Moderation: warnings, collapsed or deleted answers.

            Collapse check — open your profile answers. A collapsed answer shows a note and an Appeal link. 2+ collapses this week? Stop all app mentions for 7 days.

            Visibility check — open 2–3 recent answers in a logged-out private window. If you can't see them, something is wrong.

            Stats — open your Stats. Views falling sharply week after week means readers or Quora don't find your answers useful. Change your approach; do not post more.

            Ratio audit — count your last 30 answers. More than 3 mention the app? Comment and answer only, no mentions, for a week.
        """.trimIndent()
        ),
        Slide(
            "STAYING SAFE",
            "Emergency protocol — when something goes wrong",
            """
            Answer collapsed → read the reason. Fix how you write. If you truly think it was wrong, tap Appeal once. Never repost it.

            Answer deleted → same: one appeal from the moderation notice, then accept the decision.

            Warning from moderation → stop ALL app mentions for 30 days. Rebuild your ratio to 20:1.

            Edit-blocked (you can't post for a while) → wait it out. Do NOT make a new account — using another account to evade moderation is a ban reason by itself.

            Banned → appeal once, honestly, through Help Center → Contact Us → "I want to appeal a moderation decision". On the phone: profile → More → Help. Then wait.

            THE PATIENCE PRINCIPLE: every ban comes from rushing six months of trust into two weeks.
        """.trimIndent()
        ),
        Slide(
            "PRE-FLIGHT",
            "The pre-flight checklist",
            """
            Before touching the Post button:

            ☐ Checked today's phase — is an app mention allowed today?
            ☐ Were my last 9 answers free of any app mention?
            ☐ Does this question really ask for what my app does?
            ☐ Does my answer fully help even if nobody clicks the link?
            ☐ Written fresh for THIS question — nothing pasted or copied?
            ☐ Disclosed "I built this" next to the mention?
            ☐ Only ONE plain Google Play link, at the end, no shortener?
            ☐ No affiliate links, no "upvote" request?
            ☐ Named at least one thing the app does not do yet?
            ☐ Posting in my audience's evening window?
            ☐ Replied to all comments on my earlier answers?
            ☐ Profile credential and bio true and up to date?

            IF ANY BOX IS UNCHECKED — do not post. A skipped mention costs nothing; a banned account costs six months.
        """.trimIndent()
        ),
    )
}
