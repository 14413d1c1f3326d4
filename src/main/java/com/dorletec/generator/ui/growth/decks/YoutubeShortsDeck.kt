/*
 * Holds a fixed, ordered set of slides as static data, with no logic of its own beyond building a
 * list. Each entry is a Slide built from three positional strings: a section label that repeats
 * across consecutive slides, a heading, and a multi-line body. The body text is written as an
 * indented raw string and normalised with trimIndent before it reaches Slide, so the Kotlin source
 * indentation does not appear in the text. Whatever reads the list depends only on its order and
 * on the three strings in each entry.
 */
package com.dorletec.generator.ui.growth.decks

import com.dorletec.generator.ui.growth.GrowthGuideActivity.Slide
import kotlin.text.trimIndent

/**
 * As a Kotlin object this is a single shared instance, so the list below is built once, on first
 * access, and every caller sees the same list. There is nothing to create or reset.
 */
object YoutubeShortsDeck {
    /**
     * The list has 22 Slide entries, and list order is the order they are declared below.
     * Consecutive entries share a section label, for example four in a row under "THE 12 LAWS" and
     * five under "THE 5 PHASES", so keep slides of the same section next to each other when adding
     * or reordering. listOf returns a read-only List, so callers cannot add or remove slides
     * through this reference. Each body goes through trimIndent, which drops the blank first line
     * after the opening quotes and the whitespace-only line before the closing quotes. It then
     * removes the smallest indent shared by the non-blank lines, which is twelve spaces here, so "
     * LAW 1 — Never buy…" becomes "LAW 1 — Never buy…". Empty lines inside the body become empty
     * strings, so paragraph breaks are kept. A new body line with less leading space than the
     * others lowers that shared indent and leaves extra spaces on every other line.
     */
    val SLIDES = listOf(
        Slide(
            "START HERE",
            "The one sentence that prevents most channel strikes",
            """
            If a stranger would swipe past your Short feeling tricked, bored or sold to — do not upload it.

            Core doctrine: run a small channel that is genuinely useful about your app's topic, where the app shows up as the natural answer. Not an ad account that happens to upload videos.

            This guide is a daily operating system: 5 escalating phases over ~6 months, then a permanent rhythm. It works with one channel, your own face or screen, and honest videos.

            Realistic expectations: months 1–2 bring few installs — you are teaching YouTube who your viewers are. Months 3–4 bring the first Shorts that travel. Months 5–6 are where one Short that hits can bring more installs than everything before it. Judge the system at day 184, not day 20.
        """.trimIndent()
        ),
        Slide(
            "THE 12 LAWS",
            "Law 1–3 · Real views only",
            """
            LAW 1 — Never buy views, likes, subscribers or comments. No "growth" panels, no view-exchange apps, no bots. YouTube's fake engagement policy removes the content, can strike the channel, and you are responsible even if someone you hired did it.

            LAW 2 — No sub4sub, no "like for like" groups. Offering to subscribe back only if someone subscribes to you is named in the policy. Asking viewers to like or subscribe is fine — trading for it is not.

            LAW 3 — Never pay or reward people for engagement. "Comment and win", "subscribe to get the premium version free" — videos that exist to reward engagement break the fake engagement policy.
        """.trimIndent()
        ),
        Slide(
            "THE 12 LAWS",
            "Law 4–6 · One channel, honest packaging",
            """
            LAW 4 — One creator, one channel. Never run a network of channels that re-upload the same app videos, and never comment on your own Shorts from another account. Coordinated channels are covered by the spam policy.

            LAW 5 — Title, thumbnail and first second must match what the video shows. "Earn 5,000 rupees a day with this app" over a to-do list app is misleading metadata — removed, and the start of a strike history.

            LAW 6 — Never make promises your app cannot keep. No "guaranteed income", no fake "hack", no "unlimited free" anything. Get-rich-quick claims fall under the scams policy and can end a channel fast.
        """.trimIndent()
        ),
        Slide(
            "THE 12 LAWS",
            "Law 7–9 · No spam, no copies",
            """
            LAW 7 — Never paste the same promo comment under other people's videos. High-volume, repetitive comments that drive traffic are textbook comment spam — and other creators can hide or report you.

            LAW 8 — Never re-upload other people's clips, trending videos or app reviews. Scraped content without your own commentary or real editing breaks the spam policy, and a reused-content channel is refused for monetisation.

            LAW 9 — Never flood the channel with near-identical Shorts. Mass-produced or auto-generated videos with tiny changes are named in the policy. Mirroring, speeding up or re-colouring a video to dodge detection is a separate violation.
        """.trimIndent()
        ),
        Slide(
            "THE 12 LAWS",
            "Law 10–12 · Clean links, honest labels",
            """
            LAW 10 — Every link you share must lead to your real Google Play listing. Never a mirror APK, a "mod" version, a download page full of ads, or anything that asks for a login. Links to malware or phishing break the external links policy even when written as "playstore dot com".

            LAW 11 — Set "made for kids" truthfully on every Short. If your app or video is aimed at children, say so — the law (COPPA in the US and others) makes it your job, not YouTube's. Getting it wrong has consequences on YouTube and legally.

            LAW 12 — Label what is not real. If a Short uses realistic AI-generated voice, people or footage, switch on the altered or synthetic content disclosure in Studio. Tick "paid promotion" whenever someone pays you or gives you something to feature their product.
        """.trimIndent()
        ),
        Slide(
            "DAY-ZERO SETUP",
            "Set the channel up once, properly",
            """
            1. Create the channel on a Google account you will keep forever, with 2-Step Verification ON. A hijacked channel used for crypto scams is lost for good.
            2. Name + handle: your app's topic or your builder name — "@ravi.builds", "@studyhelper.app". Never "@BestAppDownloadFree".
            3. Profile photo = your app icon or your face. Banner = your feature graphic (make it with the Promote tools in AppMint).
            4. Description: 2–3 plain lines — who you are, what the channel helps with, "I build Android apps".
            5. Verify your phone in Studio → Settings → Channel → Feature eligibility. That unlocks intermediate features (custom thumbnails, longer videos).
            6. Add your Google Play link under Customisation → Links. It shows as a clickable link on your channel page.
            7. Set the channel audience (made for kids or not) once, honestly.
            8. Upload nothing in the first 48 hours. Watch 30–40 Shorts in your topic and subscribe to channels you actually like.
        """.trimIndent()
        ),
        Slide(
            "DAY-ZERO SETUP",
            "The link reality on Shorts — know it before promoting",
            """
            Links typed into a Short's description or comments are NOT clickable. YouTube switched them off in 2023 because of spam. Do not fight it with link-in-every-comment tricks.

            What does work:
            • Channel links — clickable on your channel page, next to Subscribe. Put the Play link FIRST.
            • Related video — in Studio, link each Short to one of your own videos. A clickable bar appears under your handle in the Shorts player.
            • A long-form demo video — its description link IS clickable. Point your Shorts' related video at it.
            • On screen — your app name + "on Google Play" + its QR code for the last 2 seconds.

            Clickable channel links, related video, pinned comments and long-form description links need ADVANCED features. They unlock with channel history or ID verification (Feature eligibility page). Do not promote hard until they show as enabled.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 1 · Warm-Up (days 1–14)",
            """
            Shorts per day: 1.  App shown: ZERO.  Comments you write elsewhere: 5–10.

            Post topic Shorts only — tips, mistakes, how-tos in your app's subject. No app name, no Play mention. Goal: YouTube learns which viewers like your videos.

            Reply to every comment on your own Shorts. Leave thoughtful comments on others' videos in your niche — no links, no "check my channel".

            Miss a day? The plan shifts forward. Slow is the strategy.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 2 · Contributor (days 15–30)",
            """
            Shorts per day: 1.  App shown: in the background only, 1 in 5 Shorts.  Comments elsewhere: 8–10.

            Keep making useful topic Shorts. Your app may appear on screen as the tool you use, without asking anyone to install it.

            Upload one long-form (2–5 minute) demo of the app. This is the video your Shorts will link to later. Watch the Shorts feed numbers in Analytics: which topics people keep watching?
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 3 · Soft Launch (days 31–60)",
            """
            Shorts per day: 1.  App-focused Shorts: 2 per week (Tue, Fri).  Comments elsewhere: 8–10.

            App Shorts are demos that solve one problem, ending with the app name and "on Google Play". Set the related video to your long-form demo. The other 5 days stay pure value.

            Only begin once channel links and related video show as enabled on Feature eligibility.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 4 · Controlled (days 61–120)",
            """
            Shorts per day: 1–2.  App-focused Shorts: 3 per week (Mon, Wed, Sat).  Comments elsewhere: 10.

            Start series: "Day 3 of building…", "Feature of the week". Remake your best value Short with a new angle — never re-upload the same file.

            Post a community/channel post once a week (poll or screenshot) — one, not ten.
        """.trimIndent()
        ),
        Slide(
            "THE 5 PHASES",
            "Phase 5 · Elite Scale (days 121–184 → forever)",
            """
            Shorts per day: 1–2.  App-focused Shorts: 4 per week max.  Comments elsewhere: 10.

            You now have history, viewers and a clear idea of what works. Turn your top 3 performing Shorts into fresh versions each month.

            THE HARD RULE ACROSS ALL PHASES: at least 1 of every 3 Shorts must have no app call-to-action at all. A channel that only sells stops being shown.

            After day 184 keep the same rhythm month after month — the system is permanent, not a campaign.
        """.trimIndent()
        ),
        Slide(
            "DAILY ROUTINE",
            "When to post (your audience's time)",
            """
            Post when YOUR VIEWERS are free — think in their local time, not yours. Shorts keep travelling for days, but the first hours decide the start.

            SLOT A · 12–2 pm (their time) — lunch scrolling. Good for quick tips.
            SLOT B · 7–9 pm (their time) — PRIME. Your main Short, especially app-focused ones.
            SLOT C · within 1 hour after posting — reply to every comment.

            For a US audience from India, 7–9 pm US East is about 4:30–6:30 am IST — schedule the upload in Studio the night before.

            Check Analytics → Audience → "When your viewers are on YouTube" after 30 days and move to your real peak.
        """.trimIndent()
        ),
        Slide(
            "DAILY ROUTINE",
            "The 45-minute daily block",
            """
            00–05  Open Studio. Check notifications, warnings and Feature eligibility.
            05–15  Reply to every comment from the last 24 hours — the negative ones too, politely.
            15–30  Record and edit today's Short (batching 3 on a weekend is fine; upload one per day).
            30–35  Title, description, related video, audience setting, schedule.
            35–45  Watch your niche, leave 5–10 real comments. No links, no self-plugs.
        """.trimIndent()
        ),
        Slide(
            "WHAT TO POST",
            "Formats that bring installs",
            """
            1. The 3-second demo — screen recording of the ONE thing your app does best, no intro.
            2. Problem → solution — "Still doing X by hand?" then the app does it in 5 seconds.
            3. Before / after — the messy way vs. your app's result, side by side.
            4. Tutorial — a useful topic tip where your app is just the tool you use.
            5. Build in public — "I made an app from my website in one evening — day 1." Real progress, real numbers.
            6. Answer a comment — use YouTube's reply-with-a-Short to answer a viewer's question.

            Use your app's promo video and QR code from the Promote tools in AppMint as the last 2 seconds.
        """.trimIndent()
        ),
        Slide(
            "WHAT TO POST",
            "Idea templates you can film today",
            """
            • "3 things my [topic] app does that [big app] makes you pay for" — honest, no insults.
            • "I tried to [task] in 10 seconds" — timer on screen, app in hand.
            • "A [topic] mistake 90% of beginners make" — pure value, app shown only in the last frame.
            • "You asked: does it work offline?" — a real comment pinned on screen, then the proof.
            • "Day 14 of building my app: [one feature] is done" — what broke, what you fixed.

            Keep each Short 20–45 seconds (our recommendation). The first 2 seconds must show the problem or the result — not your logo.
        """.trimIndent()
        ),
        Slide(
            "MAKING SHORTS",
            "The Short format that survives",
            """
            Vertical 9:16, sharp, your own recording. Real phone screen beats stock footage.

            Second 0–2 — the hook: the problem or the result on screen.
            Second 2–30 — show it working, one feature only. Big captions — many people watch muted.
            Last 2–3 seconds — app icon, app name, "Free on Google Play", QR code. Said once, calmly.
            Title — what the viewer gets: "Track study hours without an account". Under 60 characters. No ALL CAPS.
            Description — 1–2 lines + "I built this app" + "Search [app name] on Google Play". The raw link may be there but will not be clickable.
            Related video — your long-form demo, every time.
            Audience — "made for kids" set honestly.
        """.trimIndent()
        ),
        Slide(
            "MAKING SHORTS",
            "Banned vocabulary — never do these",
            """
            "Download now or miss out!"
            "Earn money daily with this app" (unless it truly pays — and even then, no amounts)
            "Subscribe and I'll subscribe back"
            "Comment DONE to get the app free"
            "Best app ever, 100% working" in a fake review voice
            "Link in comments" spammed under other creators' videos
            A thumbnail or first frame showing something the app does not do
            A mod / cracked / "pro unlocked" link
            Someone else's clip with your app logo on it
            The same Short re-uploaded with a new title

            One of these can turn a growing channel into a strike email.
        """.trimIndent()
        ),
        Slide(
            "MAKING SHORTS",
            "The comment strategy that actually converts",
            """
            Most installs come from the comment section, not the video. People ask: "What's the app name?", "Is it free?", "Does it work on my phone?"

            Answer every one, fast and in plain words: "It's called [app name] — search it on Google Play. Free, works offline. I made it, so tell me what's missing."

            Once pinning is unlocked, pin one honest comment on your long-form demo with the Play link (clickable there).

            Answer critics kindly: "Fair point — adding that next week." Then make a Short showing you did it. That is the strongest trust you can build.
        """.trimIndent()
        ),
        Slide(
            "STAYING SAFE",
            "Weekly health check (every Sunday)",
            """
            Account status — Studio → Settings → Channel → Feature eligibility. Any feature lost? Check your email and Studio for a warning or strike first.

            Strikes and warnings — they arrive by email and in Studio. A first warning can expire after 90 days if you finish the policy training — do it the same day.

            Reach check — Analytics → Content → Shorts: views from the Shorts feed and "viewed vs. swiped away". A sudden drop to near zero with no warning usually means people are swiping — change the hook, do not post more.

            Promo ratio — last 9 Shorts: more than 4 app-focused? Next week, value only.

            Comments — "spam" or "scam" accusations under your videos? Read them; fix what triggered them.
        """.trimIndent()
        ),
        Slide(
            "STAYING SAFE",
            "Emergency protocol — when something goes wrong",
            """
            A Short removed + warning → finish the policy training right away. Do not upload anything similar for 90 days.
            A strike → 1 week with no uploads. Read exactly which policy. Appeal from Studio ONLY if you truly believe it was a mistake. Deleting the video does NOT remove the strike.
            Second strike within 90 days → 2 weeks with no uploads. Stop all app promotion; post value only for a month.
            Third strike within 90 days → the channel may be removed.
            Channel terminated → appeal once, honestly, from Studio. NEVER open a new channel: a terminated creator may not use or create any channel, and every new one is removed too.
            Channel hacked → recover the Google account first, then contact YouTube help.

            THE PATIENCE PRINCIPLE: one honest Short a day for six months beats one hundred spammy Shorts that end in a terminated channel.
        """.trimIndent()
        ),
        Slide(
            "PRE-FLIGHT",
            "The pre-upload checklist",
            """
            Before pressing Upload:

            ☐ Recorded by me — no one else's clips?
            ☐ Title, thumbnail and first second match what the video shows?
            ☐ No promise of money, prizes or "free premium" for engagement?
            ☐ Every link and QR code goes to my real Google Play listing?
            ☐ "Made for kids" set honestly?
            ☐ AI-made realistic voice or people? Disclosure switched on.
            ☐ Related video set to my long-form demo?
            ☐ At least 1 of my last 3 Shorts had no app call-to-action?
            ☐ Not a re-upload of an older Short with a new title?
            ☐ No warning or strike waiting in Studio?
            ☐ Free for the next hour to reply to comments?

            IF ANY BOX IS UNCHECKED — do not post. A skipped day costs nothing; a terminated channel costs everything.
        """.trimIndent()
        ),
    )
}
