/*
 * Builds a fixed, ordered deck of 23 guide slides for promoting an Android app on TikTok, held in
 * the single read-only value SLIDES. Each slide goes through the private extension s, which trims
 * the indentation of a multi-line body, wraps it with a category and a title in a
 * GrowthGuideActivity.Slide, and appends it to the list being built. The order of the s calls is
 * therefore the order of the slides. Nothing in the object changes the list after it is built.
 */
package com.dorletec.generator.ui.growth.decks

import com.dorletec.generator.ui.growth.GrowthGuideActivity

/**
 * TikTok -- the Android App promotion playbook.
 *
 * It runs as five escalating phases over the first ~6 months, then settles
 * into a permanent maintenance rhythm. Doctrine: be a creator who shows a real
 * thing they built, rather than an advertiser renting the For You feed.
 */
object TiktokDeck {

    /**
     * buildList hands the lambda a MutableList receiver and returns the finished list as a
     * read-only List. Because s extends that receiver type, the bare s(...) calls below resolve
     * against the list under construction. The value is computed once, when the TiktokDeck object
     * is first initialised, so the slide text costs nothing per access.
     */
    val SLIDES: List<GrowthGuideActivity.Slide> = buildList {

        // The body says to judge the system at day 184, which matches the end of the Phase 5 day
        // range further down; if the phase schedule is stretched or shortened, this number has to
        // move with it.
        s("START HERE", "The one sentence that prevents most bans", """
            If a stranger scrolling past would call it an ad, a trick or a copy — do not post it.

            Core doctrine: be a creator who shows a real thing they built, not an advertiser renting the For You feed. TikTok rewards videos people watch to the end. It quietly buries — or removes — anything that fakes attention.

            This guide is a daily operating system: 5 escalating phases over ~6 months, then a permanent maintenance rhythm. Every step points at one goal: real people installing your Android app from Google Play.

            Realistic expectations: weeks 1–4 bring a few hundred views per video while TikTok learns who your audience is. Months 2–3 bring the first video that travels and the first installs. Months 4–6 are where one honest demo can bring more installs than everything before it. Judge the system at day 184, not day 20.
        """)

        // This slide carries region and platform statements as plain text. The "say Android app
        // plainly" point here is repeated in the video-format slide, the ending line and the
        // pre-flight checklist, so a change in wording belongs in all four places.
        s("START HERE", "Where TikTok works — and where it does not", """
            INDIA: TikTok has been blocked in India since June 2020 and the block still stands. You cannot reach Indian users on it, and you must not use VPNs or tricks to get around the law. If your audience is in India, use YouTube Shorts and Instagram Reels instead — the video ideas in this guide work there too.

            Creators outside India, or Indian creators whose audience is abroad, may use it only where TikTok is legal for them and only in line with their local law.

            UNITED STATES: TikTok is available. Since January 2026 the US app is run by a new US joint venture; US users moved to new terms dated 22 January 2026. Nothing changes in this playbook.

            ANDROID ONLY: your app is on Google Play. Many TikTok viewers use iPhones. Say "Android app" plainly in every video so iPhone viewers are not disappointed.
        """)

        // The twelve laws are split three per slide across four consecutive calls, and each title
        // carries its own range ("Law 1–3", "Law 4–6" and so on). Adding or removing a law means
        // renumbering every later title and the count inside the shared category string "THE 12
        // LAWS" on all four calls.
        s("THE 12 LAWS", "Law 1–3 · Real accounts, real numbers", """
            LAW 1 — One person, one account per app. Never make extra accounts to like, comment on or share your own videos. Never open a new account to escape a ban — TikTok treats that as ban evasion and removes the new account too.

            LAW 2 — Never buy followers, likes, views, comments or shares. TikTok's rules forbid fake engagement and the services that sell it. Bought numbers are removed, and the account that bought them can lose For You reach or be banned.

            LAW 3 — No engagement groups or "like for like / follow for follow" deals — not in WhatsApp, Telegram or Discord. Swapping engagement is still fake engagement, and it teaches the algorithm the wrong audience.
        """)

        // The scheduler exception in Law 4 is the only tool this deck allows; the daily block and
        // checklist slides assume every other action is done by hand.
        s("THE 12 LAWS", "Law 4–6 · No machines, no spam", """
            LAW 4 — No bots or growth tools. Nothing that auto-follows, auto-likes, auto-comments, auto-DMs or "boosts views". Scheduling a post with TikTok's own scheduler is fine; anything that acts like a person is not.

            LAW 5 — Never paste promo comments on other people's videos. "Try my app!" under a popular video, copied 30 times, is the textbook spam signature. Comments get removed, the account gets comment restrictions.

            LAW 6 — Never mass-DM people about your app. Unwanted messages get reported, and DM restrictions follow quickly. Only reply when someone writes to you first.
        """)

        // Law 7's "Your brand" disclosure setting is named again in Phase 3, the daily block, the
        // format slide and the checklist, so all of them share the exact label.
        s("THE 12 LAWS", "Law 7–9 · Honest and original", """
            LAW 7 — Turn on the content disclosure setting on every video that promotes your app. Choose "Your brand". Undisclosed promotion breaks TikTok's rules and can keep the video out of the For You feed.

            LAW 8 — Post only what you made. No reposted clips of other creators, no movie or TV clips, no videos with another app's watermark. Unoriginal content is not recommended, however good it is.

            LAW 9 — Never promise what the app does not do. No "earn money daily", no fake prizes, no "free premium if you download". Misleading claims fall under TikTok's scam and deception rules — and also break Google Play's rules for your listing.
        """)

        // This closes the law sequence at 12; the next call starts a new category, so the laws
        // stay contiguous only as long as no slide is inserted between these four calls.
        s("THE 12 LAWS", "Law 10–12 · Behave like a creator", """
            LAW 10 — Hashtags and covers must match the video. Trending tags that have nothing to do with your app, or a cover image showing something the video never shows, count as misleading.

            LAW 11 — Do not upload the same video again and again, and do not delete-and-repost a flop to "reset" it. Make a NEW video with a better first 2 seconds instead.

            LAW 12 — Label AI-made realistic content. If a person, voice or scene in your video was generated or heavily edited to look real, turn on TikTok's AI-generated content label. Never use someone's face, voice or brand without permission.
        """)

        // The numbered steps are part of the string, not generated. After trimIndent they stay
        // flush left and keep their "1." to "8." text, so inserting a step means renumbering the
        // rest by hand.
        s("DAY-ZERO SETUP", "Set the account up once, properly", """
            1. Pick a human handle — "ravi.builds", "meena.makes.apps". Never "BestFitnessApp2026".
            2. Profile photo = your face or your app's icon. Name field = "Ravi · I build Android apps".
            3. Bio, one line: what the app does + who it is for. "Offline budget app for students. Android only."
            4. Turn on 2-step verification (Settings → Security). A hacked account used for spam is lost.
            5. Account type: a Business account can add contact details and see more analytics, but it can only use commercial-cleared music. A personal (Creator) account keeps the full sound library. Pick one and keep it.
            6. Use ONE phone, ONE network. No VPN. Sudden country jumps look like a bought account.
            7. Before posting anything: spend 2–3 days just watching and liking videos in your app's topic, so TikTok learns what your account is about.
            8. Open Settings → Account → Account status once. Bookmark it — you will check it every week.
        """)

        // The two endings taught later ("link in my bio", or "search it on Google Play" before the
        // link exists) both come from the eligibility rule described here.
        s("DAY-ZERO SETUP", "The link gate — getting people to Google Play", """
            Links in captions and comments are NOT clickable on TikTok. The only tappable link is the Website field in your bio.

            The Website field appears in Edit profile only when your account qualifies — most personal accounts get it at 1,000 followers; eligibility for Business accounts varies by country. If you do not see the field, you are not eligible yet. Do not try to get around it.

            Until then:
            • Say the app's exact name in the video and on screen: "Search 'PocketBudget' on Google Play."
            • Make the app's name unique enough to find in Play search.
            • Show your Play listing in the video for 2 seconds.

            Once the field appears: put your direct Google Play link there — no shortener, no link page with ten buttons. Use the QR code, feature graphic and promo video from the Promote tools in AppMint in your videos.
        """)

        // Each phase slide opens with the same cadence header: videos, comments, promo. The day
        // ranges run 1–14, 15–30, 31–60, 61–120 and 121–184 with no gaps or overlaps. Promo rises
        // 0, 0, 2, 3, 4 per week, so any edit should keep the ranges contiguous and the promo
        // count non-decreasing.
        s("THE 5 PHASES", "Phase 1 · Warm-Up (days 1–14)", """
            Videos per day: 1 (from day 3).  Comments per day: 10–15.  Promo: ZERO.

            Days 1–2: watch and comment only. From day 3: one short video a day about your app's TOPIC — a tip, a mistake people make, a quick how-to. No app name, no app screen, no "link in bio".

            Comments: genuine, specific, on videos in your topic. Never mention your app.

            Goal: TikTok learns who your videos are for. Views will be low. That is normal, not a ban.
        """)

        // Promo stays at ZERO, as in Phase 1. The first download ask is kept for Phase 3, which
        // begins on day 31, right after this range ends on day 30.
        s("THE 5 PHASES", "Phase 2 · Contributor (days 15–30)", """
            Videos per day: 1.  Comments per day: 10–15.  Promo: ZERO.

            Start "building in public": show yourself making the app — the idea, a screen you designed, a bug you fixed. You may say "I'm building an app for this". Still no download ask, no store screen.

            Reply to every comment on your own videos. Note the questions people ask — they are your future video ideas.
        """)

        // The spacing rule here (at least 2 non-promo videos between promo videos) is the same
        // test that the Phase 5 hard rule, the daily block and the checklist all check.
        s("THE 5 PHASES", "Phase 3 · Soft Launch (days 31–60)", """
            Videos per day: 1.  Comments per day: 10–15.  Promo: 2 per week.

            Promo = a video that shows the app and says where to get it, with content disclosure ON ("Your brand"). Every other video stays pure value or build story.

            Keep at least 2 non-promo videos between promo videos. Never two promo videos on the same day.
        """)

        // This is the only phase whose day range (61–120) spans sixty days. The 1–2 videos per day
        // cadence set here carries unchanged into Phase 5.
        s("THE 5 PHASES", "Phase 4 · Controlled (days 61–120)", """
            Videos per day: 1–2.  Comments per day: 15.  Promo: 3 per week.

            Now try the formats that worked best for you as promo: demo, problem→solution, reply-to-comment videos. Use "Reply with video" on real questions about the app.

            If one video gets far more views than usual, make 2–3 NEW videos on the same idea — never re-upload the same file.
        """)

        // The "HARD RULE ACROSS ALL PHASES" paragraph lives inside this last phase slide rather
        // than on its own slide. Moving it means copying the text into a separate s call in the
        // same category.
        s("THE 5 PHASES", "Phase 5 · Elite Scale (days 121–184 → forever)", """
            Videos per day: 1–2.  Comments per day: 15.  Promo: 4 per week.

            Full cadence: you now have an audience, a working Website link and a history of good standing. The ratio still applies — most of your videos are value, not ads.

            THE HARD RULE ACROSS ALL PHASES: before every promo video, your last 2 videos must have been non-promotional, and your Account status must show no new violations. If not, earn it first.

            After day 184 this rhythm continues month after month — the system is permanent, not a campaign.
        """)

        // The "at least 4 hours between" rule fits the listed windows. For example, a 7 am tip
        // followed by a 12 pm demo leaves 5 hours, while two posts inside the 7–10 pm window can
        // break it.
        s("DAILY ROUTINE", "When to post", """
            Post for your AUDIENCE's clock, not yours. Check TikTok Studio → Analytics → Followers for when your followers are most active, once you have them.

            Until then, these windows in your audience's local time work for most topics:
            • 7–9 am — commute scroll. Good for quick tips.
            • 12–2 pm — lunch break. Good for demos.
            • 7–10 pm — PRIME. Your main video and every promo video go here.

            One video per window, never a burst of three in one hour. If you post twice a day, leave at least 4 hours between them.

            Stay free for the first 1–2 hours after posting to reply to comments — early replies keep a video moving.
        """)

        // The timetable is aligned with runs of spaces. trimIndent only strips the indent common
        // to all lines, so the double spaces after each time range survive. The five blocks add up
        // to 5 + 5 + 10 + 20 + 5 = 45 minutes, matching the title; changing a block means
        // rebalancing the others.
        s("DAILY ROUTINE", "The 45-minute daily block", """
            00–05  Check today's phase: is promo allowed today? Were the last 2 videos non-promo?
            05–10  Reply to every comment on your recent videos — including the negative ones.
            10–20  Comment work: 10–15 real comments on fresh videos in your topic. No app mentions.
            20–40  Make today's video: script, film, edit, caption. Content disclosure ON if it shows the app.
            40–45  Post in your window. Note views, watch time and Play installs for yesterday's video.

            Watch your Google Play Console the day after a promo video. A jump in installs from one video tells you what to make next.
        """)

        // The six formats are numbered in the text, and the Phase 4 slide refers to three of them
        // by name: demo, problem→solution and reply-to-comment.
        s("WHAT TO POST", "Formats that bring installs", """
            1. THE 15-SECOND DEMO — screen-record the app solving one problem, start to finish. No intro. First frame = the result.

            2. PROBLEM → SOLUTION — "I kept forgetting to drink water…" → show the app's reminder. Real problem first, app second.

            3. BEFORE / AFTER — the messy way (paper, notes, five apps) next to your app doing it in one tap.

            4. BUILD IN PUBLIC — "Day 40 of building my app": a feature, a bug, a user's request you shipped. People install apps whose maker they have watched.

            5. REPLY-TO-COMMENT — someone asks "does it work offline?" → reply with a video showing exactly that.

            6. TUTORIAL — "3 ways to plan your week", where your app is way 3 and the other two are honest alternatives.
        """)

        // The bracketed parts are placeholders the reader fills in. They are not formatted by the
        // code, so a template engine must not be run over this body.
        s("WHAT TO POST", "Five fill-in-the-blank video ideas", """
            "Stop doing [old way]. Here's how I [result] in [time] on my phone." → demo.

            "I'm a [job/student] and I built an app because [frustration]. Here's what it does." → build story + demo.

            "[Number] things my app does that I wish I'd had when [situation]." → fast cuts of 3 features.

            "You asked: [real comment]. Here's the answer." → reply-to-comment video.

            "Day [N] of building an Android app with no coding background." → build in public; show what you made in AppMint and what changed today.

            Keep each one 15–40 seconds. One idea per video.
        """)

        // Each line is a "label — instruction" pair in plain text. The hashtag count of 3–5 and
        // the first-2-seconds rule repeat figures from Law 10 and Law 11.
        s("MAKING POSTS", "The video format that survives", """
            First 2 seconds — show the RESULT or say the problem. No logo, no "hey guys", no slow intro.
            Text on screen — one short line that says what the video is about; many people watch muted.
            Middle — show the real app on a real phone screen. Never fake screens or features you have not built.
            Honesty line — "It's Android only for now" or "it doesn't sync yet". Admitting a limit builds trust.
            Ending — one calm sentence: "It's called PocketBudget, Android only — link in my bio" (or "search it on Google Play" before you have the link).
            Caption — 1–2 lines + 3–5 hashtags that truly match: your topic, "androidapp", your niche.
            Settings — content disclosure ON for promo ("Your brand"). AI label ON if anything realistic was generated.
            Sound — original voice, or a sound your account type is allowed to use.
        """)

        // The quoted phrases are shown to the reader as examples to avoid. The straight double
        // quotes are safe inside the raw string because only a triple quote would end it.
        s("MAKING POSTS", "Banned vocabulary — never say or type these", """
            "Download now or you'll regret it"
            "Earn money with this app" (unless it truly pays, and it is allowed on Play)
            "100% free forever, no ads" (when it has ads)
            "Like and follow for part 2" on a video with no part 2
            "Comment APP and I'll DM you the link"
            "Everyone is using this app" (when they are not)
            "Rate 5 stars"
            "I found this amazing app" (pretending to be a user)
            Trending hashtags that have nothing to do with the video.

            One of these can push a video out of the For You feed — or get it reported as a scam.
        """)

        // The pinned-comment wording ties back to the link-gate slide: it only makes sense once
        // the Website field exists.
        s("MAKING POSTS", "The comment strategy that actually converts", """
            Most installs come from people who trust you, and trust is built in the comments.

            On your own videos: reply to every real question within the first hour. Turn the best questions into reply-with-video posts — they show the exact feature that person needs.

            On other videos in your topic: leave helpful, specific comments ("the trick at 0:12 saved me, thank you") with no app name. People click on profiles of commenters who sound smart.

            Pin one comment on promo videos: "It's an Android app — the link is in my bio." Nothing else.

            When someone is rude: "Fair point — I'll look into it." Never argue.
        """)

        // The thresholds here work together. One removal means fix the cause; two or more pause
        // promo for 14 days. More than 4 promo videos in the last 10 triggers 3 value-only videos.
        // Against Phase 5's 4 promo per week at 1–2 videos per day, that ratio can be reached.
        s("STAYING SAFE", "Weekly health check (every Sunday)", """
            Account status — Settings → Account → Account status. It lists warnings, strikes, removed videos, videos kept off the For You feed and any feature limits (comments, messages, LIVE). Anything new? Stop promo for a week and read why.

            For You check — TikTok Studio → Analytics → open your last 3 videos → traffic source. "For You" near zero on all three while the account status is clean = the content is not landing. Change the idea, not the volume.

            Removal count — 1 video removed this week? Fix the cause. 2 or more? Pause all promo for 14 days.

            Ratio audit — of your last 10 videos, more than 4 promo? Next 3 videos are value only.

            Installs — Play Console: did promo videos bring installs? If not, change the hook, not the frequency.
        """)

        // The pauses grow with severity: a warning halves promo for 2 weeks, and a strike freezes
        // it for 30 days. The 90-day strike expiry is stated as text only; nothing in the code
        // tracks time.
        s("STAYING SAFE", "Emergency protocol — when something goes wrong", """
            Video removed or kept off For You → the notice says which rule. If it is a mistake, tap Appeal ONCE with a short, polite reason. If it is fair, accept it and never post that again.
            Warning (first violation) → it does not count as a strike, but it is your one free lesson. Re-read the rule; halve promo for 2 weeks.
            Strike → strikes expire after 90 days, but too many in one policy area lead to a permanent ban. Freeze ALL promo for 30 days.
            Account not recommended in For You → TikTok tells you in Account status; appeal there if it is wrong. Post only value videos until it lifts.
            Feature limits (comments, DMs) → wait them out. Do not try to work around them.
            Account banned → appeal from the notice in the app, once, honestly. Never open a new account to replace it.

            THE PATIENCE PRINCIPLE: every ban comes from rushing six months of trust into two weeks.
        """)

        // The twelve ☐ boxes restate rules from earlier slides, including region, phase promo, the
        // last-2 rule, disclosure, originality, honesty, Android only, hashtags, the AI label,
        // timing and reply time. When one of those rules changes, the matching box should change
        // with it.
        s("PRE-FLIGHT", "The daily pre-flight checklist", """
            Before you tap Post:

            ☐ Is TikTok legal where I live, and is my audience where TikTok works?
            ☐ Is promo allowed today in my phase?
            ☐ Were my last 2 videos non-promotional?
            ☐ Account status clean — no new warnings this week?
            ☐ Content disclosure ON ("Your brand") if the app appears?
            ☐ Everything filmed by me — no reposts, no other watermarks?
            ☐ Every claim true — nothing the app does not do?
            ☐ Said "Android only" and how to find it on Google Play?
            ☐ Hashtags and cover match the video?
            ☐ AI label ON if anything realistic was generated?
            ☐ Posting in the prime window of my audience's time zone?
            ☐ Free for the next hour to reply to comments?

            IF ANY BOX IS UNCHECKED — do not post. A skipped promo day costs nothing; a banned account costs six months.
        """)
    }

    /**
     * Uses an expression body, so the function returns the Boolean from add; the calls above
     * ignore it. trimIndent drops the blank first and last lines that the triple-quoted layout
     * creates and removes the smallest shared indent. For example, body lines indented by 12
     * spaces come out flush left, and blank lines inside the body are left empty.
     */
    private fun MutableList<GrowthGuideActivity.Slide>.s(category: String, title: String, body: String) =
        add(GrowthGuideActivity.Slide(category, title, body.trimIndent()))
}
