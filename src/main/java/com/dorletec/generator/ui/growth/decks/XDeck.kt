/*
 * Builds the ordered list of slides for a guide on growing an Android app's audience on X, and
 * exposes it through SLIDES as GrowthGuideActivity.Slide values. A helper that exists only inside
 * the buildList block turns a title, a subtitle and a raw multi-line body into one Slide. It
 * strips the body's source indentation so the text starts flush left. Slides sit in the list in
 * the same order as the helper calls, so moving a call moves that slide in the guide. Consecutive
 * slides share a title, which works as a section label, while the subtitle names the single slide.
 */
package com.dorletec.generator.ui.growth.decks

import com.dorletec.generator.ui.growth.GrowthGuideActivity

/**
 * As a Kotlin object, XDeck has one instance that is created on first access, and SLIDES is built
 * at that moment rather than on each read. The object holds no other state, so the content below
 * is fixed for the life of the process.
 */
object XDeck {
    /**
     * buildList hands back a read-only List once the block ends, so slides can be added only from
     * inside this block. It makes twenty-two calls to s, so index 0 is the START HERE slide and
     * index 21 is the pre-flight checklist. Any caller that picks slides by position depends on
     * this order. The value add returns is discarded by s.
     */
    val SLIDES: List<GrowthGuideActivity.Slide> = buildList {

        // Adds a slide whose body has its common indentation removed.
        fun s(title: String, subtitle: String, body: String) =
            add(GrowthGuideActivity.Slide(title, subtitle, body.trimIndent()))

        // ────────── Start here ──────────

        s(
            "START HERE",
            "The one sentence that prevents most bans",
            """
            If a stranger saw what you just did — the follow, the reply, the post — would they think "a real person who builds an app" or "a bot pushing a link"? If the answer is the bot, do not do it.

            Core doctrine: be a builder people enjoy following, not an account that drops a Play link under other people's posts.

            X's spam rules target "bulk, aggressive or deceptive" activity. Almost every ban in app marketing comes from one of three things: fake engagement, automated or copy-paste replies, and extra accounts.

            This guide is a daily operating system: 5 phases over ~6 months, then a permanent rhythm.

            Realistic expectations: months 1–2 bring followers, not installs — you are building trust and a small audience. Months 3–4 bring the first steady clicks to your Play listing. Months 5–6 are where one good demo video or thread can bring more installs than everything before it. Judge the system at day 184, not day 20.
        """
        )

        // ────────── The 12 laws ──────────

        s(
            "THE 12 LAWS",
            "Law 1–3 · Real account, real engagement",
            """
            LAW 1 — One human, one promoting account. X allows a few accounts for genuinely different purposes, but never use a second account to like, repost, reply to or defend your main one. Coordinated accounts are platform manipulation, and a new account after a suspension is ban evasion — permanent.

            LAW 2 — Never buy followers, likes, reposts, views or bookmarks. Paying for metric inflation is named in X's authenticity policy. Bought accounts get wiped and can take your account down with them.

            LAW 3 — No engagement pods. "Like for like", "follow for follow", "repost my post, I'll repost yours" groups on WhatsApp, Telegram or Discord are coordinated engagement exchange — banned by the same policy, even if every member is a real person.
        """
        )

        // This is the second of four law slides that number laws 1 to 12 in blocks of three. The
        // subtitle ranges and the LAW numbers in the bodies are plain text, so adding or moving a
        // law means renumbering both by hand. The 10–20 follows a day given here is the same range
        // the Phase 1 slide sets.
        s(
            "THE 12 LAWS",
            "Law 4–6 · No machines doing the talking",
            """
            LAW 4 — No follow churn. Following hundreds of people and unfollowing those who don't follow back is named as a violation. X's technical cap is 400 follows a day, but aggressive following is banned well below it. We recommend 10–20 follows a day, only accounts you actually want to read.

            LAW 5 — Never automate replies, mentions, likes or follows. X's automation rules ban automatic replies triggered by keywords and automatic following. Scheduling your OWN posts with X's built-in scheduler is fine; bots and "growth tools" that act for you are not.

            LAW 6 — Never drop your link in strangers' replies. Repeating the same unsolicited reply to many accounts is the textbook spam pattern. A reply must answer that specific post — no link unless someone asked for one.
        """
        )

        // The closing quotes of each body sit four spaces left of the text. trimIndent drops a
        // blank last line and ignores whitespace-only lines when it finds the common indent, so
        // the body loses twelve leading spaces, not eight. Empty lines between paragraphs stay in
        // place as paragraph breaks. The 0–2 hashtag figure repeats in the pre-flight checklist.
        s(
            "THE 12 LAWS",
            "Law 7–9 · No spam signatures",
            """
            LAW 7 — Never send unsolicited DMs promoting the app. Even below X's 500-a-day technical cap, cold DMs get reported, and reports are what trigger limits.

            LAW 8 — Never hijack hashtags or trends. Adding a trending tag that has nothing to do with your post, or stuffing 6 tags under every post, is trend manipulation. We recommend 0–2 hashtags, only ones your post is truly about.

            LAW 9 — Never post the same text or link again and again. Identical or near-identical posts are one of the easiest spam signals to detect. Every post written fresh; a repeat of your launch post only after weeks, rewritten, with something new to say.
        """
        )

        s(
            "THE 12 LAWS",
            "Law 10–12 · Honest links, honest claims",
            """
            LAW 10 — The link goes where it says. Your Play link goes to your Play listing — no redirect chains, no landing page that forces another tap, no "free" when the app is paid. Misleading links get posts restricted and reported.

            LAW 11 — Disclose. Say "I built this" in every promo post. If you pay a creator to post about your app, or someone pays you, the post must carry X's "Paid partnership" label (Content Disclosures in the composer). An undisclosed paid post can be removed.

            LAW 12 — Never fake a fan. No fake reviews, fake screenshots of downloads, or posts pretending to be a happy user who "found this amazing app". It is deceptive, and one screenshot of it ends your reputation on X.
        """
        )

        // ────────── Day-zero setup ──────────

        s(
            "DAY-ZERO SETUP",
            "Set the account up once, properly",
            """
            1. Use a personal-style account: your name or "Ravi · builds Android apps". People follow people, not logos. Keep the app's own account for later, if ever.
            2. Handle: short and human — "ravibuilds", not "BestFitnessApp2026Free".
            3. Real profile photo (your face or a clean avatar) and a header that shows your app's screens.
            4. Bio: who you are + what you're building, no hype. "Building a calm offline budget app for Android. Sharing the journey."
            5. Website field: your full Google Play link (play.google.com/store/apps/details?id=…). This is the one link that is always on.
            6. Confirm email AND phone, turn on 2-factor authentication. A confirmed phone is often what X asks for to lift a lock; a hijacked account used for spam is suspended.
            7. No third-party growth or auto-follow apps connected. Check Settings → Security and account access → Apps and sessions.
            8. Wait 2–3 days before your first post. Use them to follow 30–50 people in your app's topic and in Android/indie-dev circles.
        """
        )

        // The gates line up with the phases. Phase 3, the first phase with any promo, begins on
        // day 31, which meets the 30+ day gate. The reply gate is also met in time: days 1–14 at
        // 10–15 replies and days 15–30 at 15–20 replies give 140–210 plus 240–320, so 380–530
        // replies, well past 150. The bullet characters are ordinary text that trimIndent leaves
        // untouched.
        s(
            "DAY-ZERO SETUP",
            "Gates — clear these before your first link",
            """
            X has no karma gate, which makes it easy to post a link on day one — and easy to look like a spam account. Set your own gate.

            Do not post your Play link (except in the profile Website field) until you hold:
            • 30+ days of daily, human activity
            • 150+ genuine replies written by hand
            • 10+ original posts with no link
            • 1 pinned "who I am + what I'm building" post

            Official ceiling to know: unverified accounts can post 50 original posts and 200 replies a day. That is a hard limit, not a target — our cadence stays far below it.

            Communities: join 3–5 that fit (Android devs, indie makers, build in public, your app's topic). Read each Community's rules first; many only allow promotion in a set weekly post or not at all.
        """
        )

        // ────────── The five phases ──────────

        s(
            "THE 5 PHASES",
            "Phase 1 · Warm-Up (days 1–14)",
            """
            Replies per day: 10–15.  Original posts: 1 per day.  Promo: ZERO.  New follows: 10–20 per day.

            Reply to people in your app's topic and in Android/indie-dev circles. Real answers, real opinions, no app name. Your own posts are small and human: what you worked on today, a lesson, a question.

            Goal: be recognised by 20–30 accounts as the person who leaves useful replies. Slow is the strategy.
        """
        )

        // Each phase slide opens with a cadence line whose fields are separated by two spaces.
        // trimIndent removes only leading indentation, so that inner spacing reaches the screen
        // unchanged. The day ranges of the five phases run on without gaps: 1–14, 15–30, 31–60,
        // 61–120 and 121–184.
        s(
            "THE 5 PHASES",
            "Phase 2 · Contributor (days 15–30)",
            """
            Replies per day: 15–20.  Original posts: 1–2 per day.  Build-in-public update: 1 every 2–3 days.  Promo: ZERO.

            Start showing the work without the link: a screenshot of a new screen, a bug you fixed, a "which icon is better, A or B?" poll. Name your app now — people should know what you're building before you ever ask them to install it.

            Post your pinned intro post at the end of this phase.
        """
        )

        // With two promo posts a week, about three and a half days pass between promos. At two
        // posts and 15–20 replies a day, that leaves roughly 60 or more non-promotional items
        // between promos, far above the nine-item rule stated on the Phase 5 slide for all phases.
        s(
            "THE 5 PHASES",
            "Phase 3 · Soft Launch (days 31–60)",
            """
            Replies per day: 15–20.  Original posts: 2 per day.  Promo: 2 per week (Tue, Fri).  Threads: 1 per week.

            A promo post = a post that carries the Play link. Make it a demo video or a short thread that is worth reading even for someone who never installs. Inside Communities, promote only where the rules allow it.

            Answer every reply on a promo post. Those replies are the reach.
        """
        )

        // Promo days Mon, Wed and Sat leave gaps of two, three and two days. Even the two-day gap,
        // at 20–25 replies plus 2–3 posts a day, holds about 44 or more non-promotional items
        // before the next promo.
        s(
            "THE 5 PHASES",
            "Phase 4 · Controlled (days 61–120)",
            """
            Replies per day: 20–25.  Original posts: 2–3 per day.  Promo: 3 per week (Mon, Wed, Sat).  Threads: 1 per week.

            Start quote-posting relevant posts with your own take, and say yes to "share what you're building" posts from bigger accounts — reply with one honest line and your demo, not a sales pitch.

            Update the pinned post whenever you ship something big: your best demo video with the Play link.
        """
        )

        // The range ends at day 184, the day the START HERE slide tells the reader to judge the
        // system. The 9:1 ratio is the same "last 9 posts and replies" test used in the daily
        // block and the checklist. Monday and Tuesday are back-to-back promo days here, yet one
        // day of 20–30 replies plus 2–3 posts still gives 22–33 non-promotional items, which
        // clears nine.
        s(
            "THE 5 PHASES",
            "Phase 5 · Elite Scale (days 121–184 → forever)",
            """
            Replies per day: 20–30.  Original posts: 2–3 per day.  Promo: 4 per week (Mon, Tue, Thu, Sat).  Threads: 1–2 per week.

            Full cadence: you now have history, followers who know you, and people who reply to you first. Ratio discipline still applies — never below 9:1.

            THE HARD RULE ACROSS ALL PHASES: before every promo post, your last 9 posts and replies must have been non-promotional. If they weren't, go earn them first.

            After day 184 keep this rhythm month after month — the system is permanent, not a campaign.
        """
        )

        // ────────── Daily routine ──────────

        s(
            "DAILY ROUTINE",
            "When to post",
            """
            Post for your AUDIENCE's clock, not yours. Find where your users live (X Analytics and your Play Console country list tell you), then use their local time.

            SLOT A · 8–10 am (audience time) — people check X with breakfast and on the commute. Your main post of the day goes here. ALL promo posts go here or in Slot B.

            SLOT B · 6–9 pm (audience time) — second peak. Your second post, or a thread.

            In between — replies, in 2–3 short sessions. Never 30 replies in one burst.

            For a US East Coast audience from India: their 8–10 am is about 5:30–7:30 pm IST (6:30–8:30 pm IST in their winter). Their evening falls in your early morning — schedule that post with X's own scheduler, then reply when you wake up.

            Best days: Tue, Wed, Thu. Weakest: Fri night and Sat — use them for replies only.
        """
        )

        // The five time ranges run without gaps from 00 to 40, matching the 40 minutes in the
        // subtitle. Making one step longer means shifting every later range by the same amount.
        // Each step sits on its own line, and the line breaks survive trimIndent.
        s(
            "DAILY ROUTINE",
            "The 40-minute daily block",
            """
            00–05  Check today's phase: is a promo post allowed? Were your last 9 items non-promotional?
            05–10  Notifications. Reply to every reply and mention — politely, including the critical ones.
            10–25  Reply work. Open your topic searches and your Communities, find posts under 2 hours old, write replies that add something: an answer, a number, an experience. No link.
            25–35  Post work. Today's post — or on a promo day, the ONE promo post, in Slot A or B.
            35–40  Write down today's numbers: posts, replies, promo yes/no, profile visits, Play link clicks. The log is your early warning.
        """
        )

        // ────────── What to post ──────────

        s(
            "WHAT TO POST",
            "Formats that bring installs on X",
            """
            1. The 15-second demo video. Screen-record the one thing your app does best, no intro, the result in the first 2 seconds. Native video on X beats a link with no picture.
            2. Before → after. "This used to take me 6 taps. Now it's one." Two screenshots side by side.
            3. Problem → solution. One short paragraph about a real annoyance, then how your app fixes it.
            4. Build in public. Weekly numbers (installs, a rating, a crash you fixed), honest wins and losses. X loves this format, and it is how strangers become early users.
            5. Mini-tutorial thread. "How to [do the task] on Android in 3 steps" — your app is step 2, one of the ways, not the only one.

            Use the Promote tools in AppMint to make the feature graphic, promo video and QR code for these posts.
        """
        )

        // The square brackets are blanks for the reader to fill in. s passes the body through
        // trimIndent only, so nothing replaces them. Bodies are raw strings, so quotes and emoji
        // need no escaping. A dollar sign followed by a letter would still be read as a Kotlin
        // string template and replaced.
        s(
            "WHAT TO POST",
            "Idea templates — fill in the blanks",
            """
            • "I got tired of [annoying thing]. So I built a small Android app that [does one thing]. Here's 15 seconds of it 👇" + video
            • "Week [N] of building [app] in public: [installs], [rating], biggest mistake: [mistake]. What I'm fixing next: [fix]."
            • "Which looks better for [app]'s home screen — A or B?" + 2 screenshots (poll)
            • "3 things I learned shipping my first Android app on Google Play: 1… 2… 3…" (thread, link only in the last post)
            • "A user asked for [feature]. Shipped it today. Before / after:" + 2 screenshots

            One idea per post. One link per promo post. Never two promo posts in a row.
        """
        )

        // ────────── Writing posts ──────────

        s(
            "WRITING POSTS",
            "The promo post format that survives",
            """
            Line 1 — the hook: the problem or the result, in plain words. No "Introducing…", no "🚀🚀🚀".
            Line 2 — disclose: "I built this" / "my app".
            Body — 2–3 short lines: what it does, who it's for, one honest limit ("Android only for now", "English only").
            Media — the demo video or 1–4 screenshots. A post with a picture or video is what stops the scroll.
            Link — your full Google Play link, once, at the end. X says link posts are not punished, but they get fewer likes and replies because people tap away — so the post must be worth replying to on its own. If you prefer, put the link in your first reply under the post instead; never both, never in replies to strangers.
            The ask — a question, not a demand: "What would you add?"
            First 2 hours — stay and answer every reply.
        """
        )

        // The ten banned phrases are each on their own line with no bullet, so the line breaks
        // alone keep them apart once displayed. A blank line then sets off the closing sentence.
        // The hashtag lines repeat Law 8 from the laws section.
        s(
            "WRITING POSTS",
            "Banned vocabulary — never type these",
            """
            "Follow for follow" / "F4F" / "Follow back"
            "Like and RT to support"
            "Repost if you want the link"
            "DM me for the link"
            "Download now 🔥🔥🔥"
            "Check my bio" as a reply to a stranger
            "Rate 5 stars please"
            "Guys, I found this amazing app" (pretending to be a user)
            "#app #android #free #trending #viral" tag stacks
            Any trending hashtag that has nothing to do with your post.

            One of these, repeated, is enough for X to read your account as spam.
        """
        )

        // The point that profile visits turn into installs relies on other slides. The Website
        // field holding the Play link comes from the day-zero setup slide, and the pinned post
        // comes from Phases 2 and 4. If those slides change, this reasoning no longer matches
        // them. The four steps are numbered by hand in the text.
        s(
            "WRITING POSTS",
            "The reply strategy that actually converts",
            """
            Most installs on X do not come from your posts. They come from replies that made someone tap your profile — and your profile has the Play link.

            1. Search your app's topic plus words like "is there an app", "any app for", "recommend" — sorted by Latest.
            2. Answer the question PROPERLY. Name 2–3 options, including competitors. Mention yours last, with "full disclosure, I made this one". Link only because they asked.
            3. Reply early to bigger accounts in your niche with a real point, not "Great post!" — a good reply under a big post is seen by thousands.
            4. One reply per conversation unless they answer you.

            Profile visits are the number to watch. Pinned post + Website field turn them into installs.
        """
        )

        // ────────── Staying safe ──────────

        s(
            "STAYING SAFE",
            "Weekly health check (every Sunday)",
            """
            Visibility test — open a private / logged-out browser window, search your exact handle and a phrase from your latest post. Missing? Your account may be limited in search: stop promo, replies only, for 7 days.

            Reply test — look at your replies on other people's posts from a friend's phone. Hidden under "show more replies" or "probable spam"? Your replies look like spam: fewer, longer, no links.

            Notices — read every notice from X in the app, notifications and email. A "temporarily limited" notice or a label on a post is a warning — never ignore it.

            Ratio audit — last 30 posts and replies: more than 3 with your link? Freeze promo for a week.

            Trend — profile visits and Play link clicks flat or falling for 2 weeks means the content is not landing. Change the content; do not push harder.
        """
        )

        // Each line pairs a condition with an action, joined by an arrow, and the last two lines
        // stand apart as general rules. The 7-day pause here matches the 7 days of replies-only in
        // the weekly visibility test. The ban-evasion warning repeats Law 1.
        s(
            "STAYING SAFE",
            "Emergency protocol — when something goes wrong",
            """
            Post labelled or reach limited → delete nothing in panic. Read the reason, fix the pattern, post nothing promotional for 7 days.
            "Some features temporarily limited" (countdown) → stop all promo. Do whatever X asks (confirm email/phone, remove the named posts). Never work around it with another account.
            Locked ("verify your account") → complete the email/phone check. It clears when you pass it.
            Rate-limit error → you hit a technical limit. Stop for the day; it resets.
            Suspended → appeal ONCE through X's Help Center appeal form for locked or suspended accounts, while logged in. Honest, short, no anger. Then wait.
            Never open a new account to get around a suspension — that is ban evasion, and it makes the ban permanent.

            THE PATIENCE PRINCIPLE: every ban comes from squeezing six months of trust into two weeks. One honest demo a week beats a hundred link replies.
        """
        )

        // ────────── Pre-flight ──────────

        s(
            "PRE-FLIGHT",
            "The daily pre-flight checklist",
            """
            Before you press Post on anything with your link:

            ☐ Is a promo post allowed in today's phase?
            ☐ Were my last 9 posts and replies non-promotional?
            ☐ My only promo post on X today?
            ☐ Said "I built this" in the post?
            ☐ Demo video or screenshots attached?
            ☐ Every word written fresh — nothing copied from an older post?
            ☐ 0–2 hashtags, all truly about this post?
            ☐ The link is my real Google Play listing, nothing in between?
            ☐ Posting in Slot A or B of my audience's time?
            ☐ Paid partnership label on, if anyone was paid?
            ☐ No extra accounts, pods or bots involved — anywhere?
            ☐ Free for the next 2 hours to reply to everyone?

            IF ANY BOX IS UNCHECKED — do not post. A skipped promo day costs nothing; a suspended account costs six months.
        """
        )
    }
}
