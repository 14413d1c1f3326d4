/*
 * Builds a fixed, ordered deck of 24 text slides that walk an Android app maker through growing an
 * audience on Threads without breaking the platform's rules. Each slide is a
 * GrowthGuideActivity.Slide made from a category, a title and a body, in that order. The list is
 * built once, when the object is first touched, and the slides appear in the order of the add
 * calls below. Consecutive slides share a category string, and that string, not the divider
 * comments in the source, is what each slide carries as its group label.
 */
package com.dorletec.generator.ui.growth.decks

import com.dorletec.generator.ui.growth.GrowthGuideActivity
import kotlin.text.trimIndent

/**
 * As a Kotlin object, the deck is a single shared instance, so every reader of SLIDES gets the
 * same list without building it again.
 */
object ThreadsDeck {

    /**
     * buildList runs the lambda against a temporary MutableList and then hands back a read-only
     * List, so the slides cannot be added to or removed once SLIDES is set.
     */
    val SLIDES: List<GrowthGuideActivity.Slide> = buildList {

        // This local helper has the same name as the list's own add but takes three Strings. A
        // call with three arguments resolves here, while the single-Slide call inside resolves to
        // the builder list's add. The helper therefore never calls itself, and each call appends
        // exactly one slide.
        fun add(category: String, title: String, body: String) {
            // trimIndent finds the smallest common leading indent, cuts it from every line, and
            // drops a blank first or last line. A body written as a newline, then "            If
            // a stranger…", then an empty line, then "            Core doctrine…", then a final
            // line of spaces becomes "If a stranger…\n\nCore doctrine…". The paragraphs start
            // flush left, and the blank lines between them still separate them.
            add(GrowthGuideActivity.Slide(category, title, body.trimIndent()))
        }

        // ── 0. START HERE ─────────────────────────────────────────────

        add("START HERE", "The one sentence that prevents most bans", """
            If a stranger scrolled your last 20 posts, they should see a person talking about their work — not a billboard repeating one link.

            Core doctrine: be someone people want to talk to, who happens to have built an Android app. Threads is a conversation app. Replies are the currency; links are the receipt.

            Most Threads restrictions on small creators come from the same few things: posting or replying too fast, the same text again and again, buying likes or followers, and fake accounts. This guide keeps you away from all of them.

            This guide is a daily operating system: 5 escalating phases over about 6 months, then a permanent rhythm you keep forever.
        """)

        // Bullet lines beginning with "•" share the common indent like any other line, so they
        // survive trimIndent flush left, with each bullet still on its own line.
        add("START HERE", "How Threads works for an app maker — and the timeline", """
            • Your Threads profile hangs off your Instagram account. Lose the Instagram account and Threads goes with it. Protect both.
            • Posts reach people through the For You feed and through replies. A post that starts real conversation keeps travelling; a post nobody answers stops.
            • Links are allowed in posts and in your bio. Meta has said link posts are not pushed down — but they are not pushed up either. The words around the link do the work.
            • Your Play Store page does the converting. Threads only brings the visitor to it.

            Realistic expectations: weeks 1–4 bring followers, not installs. Months 2–3 bring the first steady trickle from your bio and replies. Months 4–6 are where one honest post that gets shared can bring more installs than everything before it. Judge the system at day 184, not day 20.
        """)

        // ── 1. THE 15 LAWS ────────────────────────────────────────────

        add("THE 15 LAWS", "Law 1–3 · One person, honest accounts", """
            LAW 1 — Never use extra accounts to like, reply to or repost your own posts. Meta allows more than one account, but using accounts to fake an audience or to mislead people is banned as inauthentic behaviour, and Meta links accounts by device, network and behaviour.

            LAW 2 — Never buy or swap engagement. Paying for likes, followers, views, reposts or clicks — or trading them in "like for like" groups — is banned under Meta's spam rules. Bought followers are also dead weight: they never install and they drag your reach down.

            LAW 3 — Never buy, sell or borrow an account. A "ready-made" account with 10K followers is a banned trade, and its old history becomes your problem.
        """)

        // The law slides each hold three laws, and five slides of three give the 15 laws named in
        // the section's category.
        add("THE 15 LAWS", "Law 4–6 · Links and honesty", """
            LAW 4 — Every link goes exactly where it says. Your post says "my budgeting app" → the link opens that app's Play Store page. No shorteners that hide the destination, no redirect chains, no landing pages full of pop-ups. Misleading links and redirects are named in Meta's spam rules.

            LAW 5 — Say it is yours. "I built this", "my app". Pretending to be a happy user of your own app is deception, and people screenshot it.

            LAW 6 — Never gate a reward behind engagement. "Like and repost to get the download link" or "comment APP and I'll send it" is engagement gating, which Meta's spam rules ban. Just share the link.
        """)

        // The rates in this body, such as 3 posts a day, 10 replies an hour and 20 follows a day,
        // are plain text shown to the reader. This object keeps no counters and checks no activity
        // against them.
        add("THE 15 LAWS", "Law 7–9 · Speed limits", """
            LAW 7 — Slow hands. Meta restricts accounts that post, reply, follow or like at very high frequency — whether by hand or by tool. We recommend: no more than 3 posts a day, no more than 10 replies in any one hour, no more than 20 new follows a day in your first month.

            LAW 8 — Never paste the same text twice. Same reply under 30 posts, same post every morning — repetitive content is a spam signal even at low speed. Write each reply for that one person.

            LAW 9 — No cold DMs about your app. Message only people who asked, or who are already talking to you. Mass messages get reported, and reports restrict accounts fast.
        """)

        // Law 11's one-tag rule is the same one the post-format and pre-flight slides later ask
        // the reader to check, so editing it here means editing those slides to match.
        add("THE 15 LAWS", "Law 10–12 · Behave like a guest", """
            LAW 10 — Never drop your link under strangers' posts. A Play link as a reply to a viral post that did not ask for apps is the most reported thing an app maker can do on Threads.

            LAW 11 — Never tag big accounts, celebrities or brands to get attention. Use one topic tag that really fits — Threads allows only one per post anyway.

            LAW 12 — Never argue. A rude reply gets a calm answer or no answer. Fights spread your post to the wrong people and bring reports with them. Mute or restrict, then move on.
        """)

        // Laws 13 to 15 close the law group, so the slide after this one moves to the "DAY-ZERO
        // SETUP" category.
        add("THE 15 LAWS", "Law 13–15 · Look human, be human", """
            LAW 13 — No bots, no auto-reply tools, no follow/unfollow apps. Post by hand. If you use Threads' own schedule feature, schedule at most one post a day and stay around to answer replies.

            LAW 14 — Same phone, same network, steady habits. No VPN hopping and no sudden country changes on a young account — it looks like a stolen or sold account.

            LAW 15 — Never delete and repost a post that did badly to "reset" it, and never post something someone else made as your own. Write a new post next time.
        """)

        // ── 2. DAY-ZERO SETUP ─────────────────────────────────────────

        add("DAY-ZERO SETUP", "Set the account up once, properly", """
            1. Fix the Instagram account first: real name or your studio name, a clear photo, and two-step verification turned on. Threads uses the same login.
            2. Create your Threads profile from that Instagram account. Use a human handle — "ravi.builds", "meera.makes.apps". Never "best_free_app_2026".
            3. Bio, one line: who you are + what you build. "I build small offline Android apps for students."
            4. Profile links (Threads allows several): put your app's full Play Store link FIRST. Others can wait.
            5. Keep the profile public, so people who find a reply can open your profile and your link.
            6. Fediverse sharing is optional. It does not change Meta's rules — leave it off until you are comfortable.
            7. Follow 30–50 accounts you genuinely like: people in your app's topic, other indie makers, Android news. Spread the follows over a few days, not one session.
            8. Do nothing promotional for the first 2 weeks. Just read, reply and post about your work.
        """)

        // In the referrer text, %3D is the percent-encoded "=", which keeps utm_source=threads
        // inside the single referrer query parameter when it is appended to the Play link with
        // "&".
        add("DAY-ZERO SETUP", "Make the Play link worth clicking", """
            Before your first promotional post, check these. A link to a weak page wastes the click.

            • Use the full link: play.google.com/store/apps/details?id=your.package.name — it opens straight in the Play Store on Android phones.
            • Optional, to see Threads installs in Play Console: add &referrer=utm_source%3Dthreads to the end of the link.
            • Your Play listing has a real feature graphic, 4+ screenshots and a first line that says what the app does.
            • The app is live (not in review) and works on a fresh install.
            • You have visuals ready: a short screen-recording, a before/after image, a QR code to the listing. The Promote tools in AppMint make the feature graphic, promo video and QR code.
            • You have 15+ posts on your profile that are not about installing anything.
        """)

        // ── 3. THE 5 PHASES ───────────────────────────────────────────

        add("THE 5 PHASES", "Phase 1 · Warm-Up (days 1–14)", """
            Posts per day: 1–2.  Replies per day: 10–15.  Promo: ZERO.

            Talk about your topic and your life as a maker. No links, no "download". Reply to people in your app's topic with real, useful answers. Goal: 50+ real followers and a profile that looks like a person.

            Miss a day and the plan simply shifts forward. Slow is the strategy.
        """)

        // The phase day ranges chain without gaps or overlaps: 1–14, 15–30, 31–60, 61–120 and
        // 121–184. Changing one boundary needs the neighbouring phase changed too.
        add("THE 5 PHASES", "Phase 2 · Contributor (days 15–30)", """
            Posts per day: 2.  Replies per day: 12–15.  Promo: ZERO links.

            Start building in public: "Fixing a bug in my notes app today — here's what went wrong." You may say you are making an app; you still do not post the link in a post. Your bio link already works for anyone curious.

            Notice which of your posts start conversations. Do more of those.
        """)

        // Phase 3 allows 1 promotional post a week. The reply-to-a-request case in the second
        // paragraph is set outside that quota, so the weekly count covers only the reader's own
        // launch-style posts.
        add("THE 5 PHASES", "Phase 3 · Soft Launch (days 31–60)", """
            Posts per day: 2.  Replies per day: 15–20.  Promo: 1 per week (Tue or Wed).

            One clear launch-style post a week: what the app does, who it is for, a short video or image, the Play link as the last line. Stay to answer every reply.

            Everywhere else, keep helping. If someone asks "is there an app for X?" and yours fits, answer — that does not count as your weekly promo.
        """)

        // The 6:1 ratio can be checked against this phase's own limits. At the low end, 2 posts a
        // day gives 14 posts a week, and 2 of those as promos leaves 12 others, exactly 6:1. At
        // the high end, 3 a day gives 21 posts, so 19 others to 2 promos, or 9.5:1.
        add("THE 5 PHASES", "Phase 4 · Controlled (days 61–120)", """
            Posts per day: 2–3.  Replies per day: 15–20.  Promo: 2 per week (Tue, Sat).

            Mix the promo formats: one demo, one story (a review you got, an update you shipped). Never the same post twice.

            Our ratio rule: at least 6 non-promotional posts for every 1 promotional post, counted over your last 30 days.
        """)

        // Requiring the last 6 posts to be non-promotional before any promo allows at most one
        // promo in any 7 consecutive posts. This matches the "more than 1 in 7" ratio audit on the
        // weekly health-check slide.
        add("THE 5 PHASES", "Phase 5 · Elite Scale (days 121–184 → forever)", """
            Posts per day: 2–3.  Replies per day: 20.  Promo: 3 per week (Mon, Wed, Sat).

            You now have followers who know you, and people who reply to you. Keep the 6:1 ratio — never below it.

            THE HARD RULE ACROSS ALL PHASES: before every promotional post, your last 6 posts must have been non-promotional. If they were not, go earn them first.

            After day 184 nothing changes: this is a permanent rhythm, not a campaign.
        """)

        // ── 4. DAILY ROUTINE ──────────────────────────────────────────

        add("DAILY ROUTINE", "The three time slots (your audience's time)", """
            Post when YOUR audience is awake, not when you are. Spread activity — never one burst.

            SLOT A · 7–9 am — light: 1 post + 4–5 replies. People scroll before work or school.

            SLOT B · 12–2 pm — 5–6 replies to others. Answer anything new on your posts.

            SLOT C · 7–10 pm — PRIME. Your main post of the day, and ALL promotional posts, go here. Then stay 1 hour to answer replies — the first hour decides how far a post travels.

            For a US audience from India: 7–9 pm US Eastern is about 4:30–6:30 am IST (an hour later in US winter). If that is impossible, aim for 8–10 am US Eastern ≈ 5:30–7:30 pm IST.

            Weekdays beat weekends for app posts. Use Sundays for replies only.
        """)

        // The minute ranges 00–05, 05–10, 10–25, 25–35 and 35–40 follow on from each other and add
        // up to the 40 minutes in the title. Retiming one step means shifting the ranges after it.
        add("DAILY ROUTINE", "The 40-minute daily block", """
            00–05  Check today's phase: is promo allowed? Count your last 6 posts.
            05–10  Your replies. Answer every reply on your posts — kind ones and rude ones (calmly).
            10–25  Reply work. Open your topic's tag and search; find questions and fresh posts; write 2–4 sentence replies that actually help, without naming your app.
            25–35  Post work. Today's post — or on a promo day, the ONE promotional post, in Slot C.
            35–40  Note today's numbers: posts, replies, promo yes/no, new followers, any warning.
        """)

        // ── 5. WHAT TO POST ───────────────────────────────────────────

        add("WHAT TO POST", "Formats that bring installs on Threads", """
            • Problem → solution: "I kept losing my bus pass photos, so I built…" Lead with the problem, end with the app.
            • 15–30 second demo: a screen-recording of the one thing the app does best. No music needed; captions help.
            • Before / after: the messy old way vs. your app, side by side.
            • Build in public: today's bug, today's fix, a number ("first 100 installs"), a decision you are stuck on.
            • Tiny tutorial: "3 ways to keep your study notes offline" — one way is your app.
            • Question post: "What annoys you most about expense apps?" Great for replies, and for ideas.
        """)

        // The square-bracket placeholders are literal text, because Kotlin raw strings only
        // substitute "$name" or "${…}". A dollar sign followed by a name anywhere in a body would
        // be replaced by that variable's value instead of being shown.
        add("WHAT TO POST", "Five idea templates to copy the SHAPE of", """
            1. "I'm a solo dev from [city]. My app [name] does one thing: [thing]. Here's 20 seconds of it. What would you add?"

            2. "Month [N] of building [app]: [number] installs, [one lesson]. The mistake that cost me the most: [mistake]."

            3. "Most [topic] apps need [annoying thing]. Mine doesn't. Honest weakness: it doesn't do [X] yet."

            4. "Someone left this review today: [short real quote]. It made my week. Here's the fix they asked for."

            5. "Quick tip for [audience]: [useful tip]. (I built an app around this — link below if you want it.)"

            Fill each with fresh words every time. The shape repeats; the text never does.
        """)

        // The category changes to "WRITING POSTS" here even though the source divider above reads
        // "WHAT TO POST". What the slide carries is the string passed in, not the divider comment.
        add("WRITING POSTS", "The post format that survives", """
            First line — the hook: a problem, a number or an honest fact. It is the only line most people read.
            Lines 2–4 — short sentences: what the app does, who it is for, one thing it does NOT do yet.
            Visual — one short video or 1–4 images. A real screen beats a fancy mock-up.
            Disclosure — "I built this" somewhere obvious.
            Topic tag — one, that truly fits (for example the app's topic, or Android apps).
            The ask — a question, not a demand: "What would make this useful for you?"
            The link — your full Play Store link as the last line. One link only.
            First hour — reply to everyone, within minutes if you can.

            Want more room? Add a reply to your own post with the details — never a chain of 10 replies with the link repeated.
        """)

        // Double quotes need no escaping inside a triple-quoted raw string, which is why each
        // banned phrase can keep its quotes as written. The one sequence that must not appear in a
        // body is three quote marks in a row, because that would end the string.
        add("WRITING POSTS", "Banned vocabulary — never type these", """
            "Download now!!"
            "Follow for follow" / "f4f" / "like for like"
            "Like and repost to get the link"
            "Comment APP and I'll DM you"
            "Please support a small dev, repost!"
            "Rate 5 stars"
            "Best app ever" / "Number 1 app" (unless it is provably true)
            "Guys I found this amazing app" (when it is yours)
            Your Play link pasted under someone else's viral post.
            Any emoji-stuffed headline or pasted store description.

            One of these in one post can undo weeks of trust — and some of them are rule breaks, not just bad style.
        """)

        // This slide puts the Play link in the bio rather than in replies, which lines up with Law
        // 10 and with the "bio link already works" note in Phase 2.
        add("WRITING POSTS", "The reply strategy that actually converts", """
            Most installs from Threads do not come from your own posts. They come from people who saw a good reply, tapped your name, and found the link in your bio.

            Search your topic every day for "app for", "recommend", "how do I". Answer properly: give the real answer first. If an app helps, name two or three, including others — and yours last, with "full disclosure, I made this one."

            Never put the Play link in a reply unless the person asked for a link. Your profile does that job.
        """)

        // ── 6. STAYING SAFE ───────────────────────────────────────────

        add("STAYING SAFE", "Weekly health check (every Sunday)", """
            Account status — on Threads: profile → menu → Settings → Account → Account status (on Instagram: Settings → Account Status). It shows removed content and whether your account or posts can be recommended. Anything listed? Stop promotion and read why.

            Reach check — compare this week's views (Insights) with your normal week. A sudden drop of more than half with no reason = likely limited. Pause links for 7 days.

            Ratio audit — last 30 days of posts: more than 1 in 7 promotional? Freeze promotion for a week.

            Warnings — any "try again later" or "we limit how often you can do certain things" message = you are too fast. Stop that action for 24–48 hours.

            Reports — several people muting, hiding or answering angrily is a signal. Change the approach; do not push harder.
        """)

        // The emergency protocol is the second-to-last slide, followed only by the single
        // "PRE-FLIGHT" checklist. Each line pairs a symptom with one action, using "→" as an
        // ordinary Unicode character in the text.
        add("STAYING SAFE", "Emergency protocol — when something goes wrong", """
            Action blocked ("try again later") → stop that action 24–48 hours. Do not log out, switch accounts or use a VPN to get around it.
            Post removed → read the reason. If you think it is a mistake, tap the option to disagree / request a review — once. Never repost the same thing.
            Not eligible for recommendation (Account status) → no promotion for 30 days. Post normal, helpful content; it usually clears once there are no new problems.
            Account suspended or disabled → use the appeal in the in-app notice or Account status, once, honestly. Threads appeals go through Instagram's systems. Wait — sending many requests does not help.
            Instagram account in trouble → treat it as Threads trouble too; they share one login.

            Never start a new account to get around a restriction — that is enforcement evasion and can make the ban permanent.

            THE PATIENCE PRINCIPLE: every restriction comes from squeezing six months of trust into two weeks.
        """)

        // ── 7. PRE-FLIGHT ─────────────────────────────────────────────

        add("PRE-FLIGHT", "The daily pre-flight checklist", """
            Before touching the Post button:

            ☐ Checked today's phase — is promo allowed today?
            ☐ Were my last 6 posts non-promotional?
            ☐ Account status clear this week?
            ☐ Every word written fresh — nothing pasted from an earlier post?
            ☐ Said clearly that I built this app?
            ☐ One topic tag, and it really fits?
            ☐ Link is the full Play Store link, last line, opens the right app?
            ☐ No "like / repost / comment to get it" anywhere?
            ☐ Named at least one honest weakness or limit?
            ☐ Posting in Slot C, my audience's evening?
            ☐ Free for the next hour to answer every reply?
            ☐ Replied to everything waiting on earlier posts?

            IF ANY BOX IS UNCHECKED — do not post. A skipped promo day costs nothing; a restricted account costs months.
        """)
    }
}
