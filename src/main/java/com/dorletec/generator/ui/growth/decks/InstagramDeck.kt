/*
 * Holds the fixed, ordered text of an Instagram growth guide as a list of
 * GrowthGuideActivity.Slide values, each with a short section label, a title and a multi-line
 * body. The list is built once, in source order, and exposed through a single read-only property.
 * Nothing here computes or reads state: all the meaning lives in the strings, and many of them
 * refer to numbers set in other slides. The phase day ranges, the install-ask ratio, the posting
 * window and the checklist have to agree with one another, so an edit to one slide often needs a
 * matching edit to others.
 */
package com.dorletec.generator.ui.growth.decks

import com.dorletec.generator.ui.growth.GrowthGuideActivity

/**
 * Being an object, this is a single instance; SLIDES is set up when the object is first used and
 * then reused for every later read.
 */
object InstagramDeck {

    /**
     * buildList gives a read-only List whose order is exactly the order of the add calls below, so
     * moving an add block moves that slide. Labels are not checked or grouped by code, so slides
     * sharing a label only sit together because their add calls are adjacent. The 23 slides fall
     * under nine labels: START HERE (2), THE 12 LAWS (4), DAY-ZERO SETUP (2), THE 5 PHASES (5),
     * DAILY ROUTINE (2), WHAT TO POST (2), MAKING POSTS (3), STAYING SAFE (2) and PRE-FLIGHT (1).
     */
    val SLIDES: List<GrowthGuideActivity.Slide> = buildList {
        // Each body is a raw string passed through trimIndent, which drops the shared leading
        // indentation and the first and last blank lines. The blank lines inside the text are kept
        // as paragraph breaks. Raw strings take backslashes literally, but a dollar sign followed
        // by a name still starts a template, so new text must not contain one. This slide names
        // day 184 as the point to judge results; that number is the end of Phase 5 in the slide at
        // 188.
        add(
            GrowthGuideActivity.Slide(
                label = "START HERE",
                title = "The one sentence that prevents most bans",
                body = """
                    If a stranger scrolling Reels would not stop for it unless they already knew you — it is an ad, and Instagram treats it like one.

                    Core doctrine: be a creator who teaches something useful and happens to have an app, not an app account that shouts "download".

                    Instagram rarely bans for promotion itself. It bans and restricts for HOW you promote: bought followers, fake likes, bots, copy-paste comments, mass DMs, reposted content and misleading links.

                    This guide is a daily operating system: 5 phases over ~6 months, then a permanent rhythm.

                    Realistic expectations: weeks 1–4 bring a few hundred views per Reel and almost no installs — you are teaching the system who your audience is. Months 2–3 bring the first Reel that reaches non-followers. Months 4–6 are where one useful Reel can bring more installs than everything before it. Judge the system at day 184, not day 20.
                """.trimIndent(),
            )
        )
        // The four numbered steps here, Reel reach, profile visit, bio and bio link, are the
        // reason later slides keep stressing the bio link and the pinned posts.
        add(
            GrowthGuideActivity.Slide(
                label = "START HERE",
                title = "How installs actually happen on Instagram",
                body = """
                    Instagram is a discovery machine, not a link machine.

                    1. A Reel reaches people who don't follow you (Reels, Explore, Search).
                    2. A few of them tap your name and look at your profile.
                    3. Your bio and pinned posts tell them in 5 seconds what the app does.
                    4. They tap the Google Play link in your bio — or a link sticker in a Story.

                    Links in captions and comments are NOT clickable. "Link in bio" is the normal path, and your bio is your shop window.

                    So every Reel has one job: be worth watching on its own. Installs are the side effect of people who liked the Reel wanting more.
                """.trimIndent(),
            )
        )
        // The title's "Law 1–3" range has to match the LAW numbers in the body. The four law
        // slides hold three laws each, which makes the twelve the section label promises.
        // Renumbering any law means changing both the title and the body text.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 12 LAWS",
                title = "Law 1–3 · Never fake the numbers",
                body = """
                    LAW 1 — Never buy followers, likes, views, comments or saves. Meta's spam rules ban buying, selling or trading engagement. Bought followers are removed later and drag your real reach down with them.

                    LAW 2 — No engagement pods, "like for like" or "follow for follow" groups — not on WhatsApp, Telegram or anywhere. Trading engagement is the same rule as buying it.

                    LAW 3 — No second accounts to like, comment on or share your own posts. Instagram lets you hold more than one account, but using them to boost yourself is fake engagement. One person, one public voice for your app.
                """.trimIndent(),
            )
        )
        // Laws 4–6; the quoted limit message in Law 5 is the same text the emergency slide at 337
        // treats as its first case.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 12 LAWS",
                title = "Law 4–6 · No robots, no shortcuts",
                body = """
                    LAW 4 — No bots, auto-likers, auto-followers, auto-DM tools or "growth services" that ask for your password. Automated activity at high volume is spam under Meta's rules, and giving your password to a third party is how accounts get stolen.

                    LAW 5 — No follow/unfollow tricks. Following hundreds of accounts to get follow-backs and then unfollowing is the classic trigger for "We limit how often you can do certain things".

                    LAW 6 — Never buy, sell or "rent" an account or a page with followers. Trading accounts is banned by Meta's spam rules, and a bought account carries its old owner's history.
                """.trimIndent(),
            )
        )
        // Law 7 rules out link shorteners, the banned-vocabulary slide at 283 lists the hidden
        // short link again, and the pre-flight checklist asks for the Play link to be tested. All
        // three need to say the same thing.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 12 LAWS",
                title = "Law 7–9 · Honest links, honest content",
                body = """
                    LAW 7 — Your link goes exactly where you said. Bio and sticker link straight to your app's Google Play page. No shorteners that hop through ads, no "verify first" pages, no fake buttons. Misleading links and deceptive redirects are spam.

                    LAW 8 — Post only what you made. Re-uploading someone else's Reel, a TikTok with its watermark, or the same clip with a border or subtitles counts as unoriginal. Accounts that mostly post unoriginal content stop being recommended to new people.

                    LAW 9 — No engagement bait. "Comment YES to get the app", "Tag 5 friends", "Like if you agree" — Instagram's recommendation rules push this kind of content down. Never lock content behind a like, share or follow.
                """.trimIndent(),
            )
        )
        // This is the last law slide, so its title ends the 1–12 range; adding a thirteenth law
        // would make the "THE 12 LAWS" label wrong.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 12 LAWS",
                title = "Law 10–12 · Respect people",
                body = """
                    LAW 10 — Never send unsolicited DMs about your app. Contacting people for commercial purposes without their consent is spam, and a few reports are enough to restrict DMs on your account. Reply to DMs; don't start sales chats.

                    LAW 11 — Never paste the same comment on many posts. "Nice post! Check my profile" on 50 accounts is repetitive content — the most common reason a young account gets limited. Each comment written for that post.

                    LAW 12 — Disclose paid promotion. If you pay or give anything to another creator to show your app, they must use Instagram's "Paid partnership" label. Your own posts about your own app need no label — just never pretend to be a random happy user.
                """.trimIndent(),
            )
        )
        // The eight setup steps are numbered by hand inside the string. Inserting a step means
        // renumbering every step after it.
        add(
            GrowthGuideActivity.Slide(
                label = "DAY-ZERO SETUP",
                title = "Set the account up once, properly",
                body = """
                    1. Handle: your app or your maker name — "ravi.builds", "budgetbuddy.app". Short, no random numbers.
                    2. Switch to a Professional account (Creator or Business). It is free and unlocks insights, Account Status recommendation checks and trial Reels.
                    3. Profile photo = your app icon (or your face if you are the brand). Must read clearly as a tiny circle.
                    4. Name field: "Budget Buddy · Offline expense app". The name field is searchable — put what the app does in it.
                    5. Bio: one line on the problem, one line on who it's for, one line "Free on Google Play ↓".
                    6. Link: add your app's full Google Play link in Edit profile → Links. You can add more than one link — make Play the first.
                    7. Turn on two-factor authentication. A hacked account used for spam can be lost for good.
                    8. Keep the account public. Private accounts are never recommended to new people.
                """.trimIndent(),
            )
        )
        // The gates asked for here, 6–9 teaching posts, 3 pinned posts and a clean Account Status,
        // are meant to be met before Phase 3, the first phase that allows install asks.
        add(
            GrowthGuideActivity.Slide(
                label = "DAY-ZERO SETUP",
                title = "Gates to clear before you promote",
                body = """
                    Before any Reel asks for an install, have on your profile:

                    • 6–9 posts that teach or show something useful — no install request in any of them yet.
                    • 3 pinned posts: what the app does (demo), who it's for, one honest "how I built this".
                    • A Story Highlight called "App" with a short walkthrough.
                    • Account Status checked: no removed content, and "Recommendations" shows your account can be suggested to non-followers.

                    Test your own link: open your profile from a second phone (a friend's is fine — they only look, never like), tap the bio link and confirm the Play page opens and shows Install.

                    Make one vertical promo video, a QR code and a clean feature graphic for your app with the Promote tools in AppMint — you will reuse them all through the phases.
                """.trimIndent(),
            )
        )
        // The five phase slides cover days 1–14, 15–30, 31–60, 61–120 and 121–184. Each range
        // starts the day after the one before it ends, so moving one boundary means moving the
        // next range's start as well. Phases 1 and 2 both allow zero install asks.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 5 PHASES",
                title = "Phase 1 · Warm-Up (days 1–14)",
                body = """
                    Reels: 3 per week.  Stories: 1–3 per day.  Comments on others: 10–15 per day.  Install asks: ZERO.

                    Post Reels about your app's TOPIC, not the app: tips, mistakes, quick how-tos for the people your app is for. Use trial Reels if you have them — they go to non-followers first and teach the system who likes your content.

                    Spend 15 minutes a day writing real comments on posts in your niche. Follow only accounts you actually want to see — a handful a day, not hundreds.

                    The plan counts days you actually work. Miss one and simply continue — slow is the strategy.
                """.trimIndent(),
            )
        )
        // Phase 2 keeps install asks at ZERO. The Sunday Insights review described here is the
        // same weekly slot used for the health check at 320.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 5 PHASES",
                title = "Phase 2 · Contributor (days 15–30)",
                body = """
                    Reels: 3–4 per week.  Carousels: 1 per week.  Stories: 2–4 per day.  Comments: 15–20 per day.  Install asks: ZERO.

                    Now the app may APPEAR in your content — your screen showing how you solve the problem — but you never ask anyone to install. The bio link is already there for the curious.

                    Read your Insights every Sunday: which Reel had the most non-follower reach and the most profile visits? Make more of that.

                    Reply to every comment and DM within a day.
                """.trimIndent(),
            )
        )
        // Phase 3 is the first phase that allows asks: 1 Reel plus 2 link-sticker Stories a week.
        // Its "last 2 seconds" ask matches the "Ask (last 2 s)" line in the Reel format slide at
        // 267.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 5 PHASES",
                title = "Phase 3 · Soft Launch (days 31–60)",
                body = """
                    Reels: 4 per week.  Stories: 3–5 per day.  Comments: 15–20 per day.  Install asks: 1 Reel per week + 2 link-sticker Stories per week.

                    The install-ask Reel still teaches something first; the ask is the last 2 seconds: "It's free on Google Play — link in bio."

                    Link-sticker Stories: a 10-second screen recording of the app + a sticker to your Play page. Put them on different days from the install Reel.

                    Watch Account Status every week from now on.
                """.trimIndent(),
            )
        )
        // Phase 4 raises asks to 2 Reels plus 3 link-sticker Stories a week. The Paid partnership
        // requirement repeats Law 12 from the slide at 83.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 5 PHASES",
                title = "Phase 4 · Controlled (days 61–120)",
                body = """
                    Reels: 4–5 per week.  Carousels: 1–2 per week.  Stories: daily.  Comments: 15–20 per day.  Install asks: 2 Reels per week + 3 link-sticker Stories per week.

                    Start collaborating: a Collab post with a creator in your niche (both accounts show it) is the safest way to reach a new audience. If anyone is paid, the Paid partnership label is required.

                    If your account offers a Broadcast channel, open one for your followers: update notes, new features, early feature votes. It is for people who already chose to follow you — never invite strangers by DM.
                """.trimIndent(),
            )
        )
        // The 1-in-3 rule drives two checks elsewhere. With 5 Reels a week and up to 3 install-ask
        // Reels, a week of 5 posts stays within the rule only if no more than 2 of them, in any
        // run of 3, are asks. The ratio audit at 320 applies the same limit: 3 asks in 9 posts is
        // the most allowed. Day 184 here is the day the first slide names.
        add(
            GrowthGuideActivity.Slide(
                label = "THE 5 PHASES",
                title = "Phase 5 · Elite Scale (days 121–184 → forever)",
                body = """
                    Reels: 5 per week.  Stories: daily.  Comments: 15–20 per day.  Install asks: 2–3 Reels per week + link stickers as needed.

                    Full cadence: your account now has history, a known audience and recommendation trust.

                    THE HARD RULE ACROSS ALL PHASES: at most 1 in every 3 posts asks for an install. The other 2 must be worth watching even for someone who will never install your app. If your last 2 posts were both install asks, the next one teaches — no exceptions.

                    After day 184 the cadence simply continues month after month — this is a habit, not a campaign.
                """.trimIndent(),
            )
        )
        // The 7–9 pm prime window set here is the window the pre-flight checklist at 356 asks the
        // post to be scheduled in. If the window changes, the checklist item needs to change with
        // it.
        add(
            GrowthGuideActivity.Slide(
                label = "DAILY ROUTINE",
                title = "When to post",
                body = """
                    Post for your AUDIENCE's clock, not yours. Check Insights → Total followers → Most active times once you have followers; until then use these:

                    PRIME · 7–9 pm in your audience's time zone — evening scrolling. Your main Reel and every install-ask Reel go here.

                    SECOND · 12–2 pm audience time — lunch break. Good for carousels and Stories.

                    STORIES · spread through the day — morning, lunch, evening. Never 10 in one burst.

                    For a US audience from India: 7–9 pm US Eastern is about 4:30–7:30 am IST the next morning; the US lunch window is about 9:30 pm–12:30 am IST. Use Instagram's own scheduler in the app (Advanced settings → Schedule) — never a third-party bot.

                    Best days are usually Tue–Thu. Your own Insights beat any general list after 30 days.
                """.trimIndent(),
            )
        )
        // The minute ranges run from 00 to 45 with no gaps (5, 10, 15, 10 and 5 minutes), and
        // their total is the 45 in the title. Changing one range means shifting the ranges after
        // it. The first step repeats the last-2-posts check from the slide at 188.
        add(
            GrowthGuideActivity.Slide(
                label = "DAILY ROUTINE",
                title = "The 45-minute daily block",
                body = """
                    00–05  Check today's phase: is an install ask allowed today? Were the last 2 posts both asks?
                    05–15  Inbox and comments. Reply to every comment and DM — including the negative ones, politely.
                    15–30  Comment work. Find 10–15 fresh posts in your niche; write real 1–2 sentence comments that add something. No links, no "check my profile".
                    30–40  Post work. Today's Reel (scheduled for the prime window) or Story set.
                    40–45  Log it: what you posted, reach, profile visits, link taps. The log is your early warning that reach is dropping.

                    On filming days, add 30–60 minutes to shoot 3–4 Reels in one go.
                """.trimIndent(),
            )
        )
        // These five formats are numbered by hand like the setup steps. The 9:16 shape and the
        // first-seconds hook line up with the Reel format slide at 267.
        add(
            GrowthGuideActivity.Slide(
                label = "WHAT TO POST",
                title = "Formats that bring installs",
                body = """
                    1. The 7-second demo — phone screen, one task done start to finish, text on screen saying what's happening. No music-only mystery.
                    2. Before / after — the messy way (notebook, 5 apps, a spreadsheet) vs. the same job in your app.
                    3. Problem → solution — first line names a pain your audience feels; the app appears only as the answer.
                    4. Mini tutorial — "3 ways to…" carousel where your app is one of the tools, not the only one.
                    5. Build in public — "Day 40 of building my app: users asked for X, here it is." People install apps from people they've watched build them.

                    Shoot vertical (9:16), keep the first 1–2 seconds about the viewer's problem, and add captions — most people watch on mute.
                """.trimIndent(),
            )
        )
        // Each bullet is a fill-in template: the bracketed words are placeholders for the reader
        // and are not read or replaced by any code.
        add(
            GrowthGuideActivity.Slide(
                label = "WHAT TO POST",
                title = "5 idea templates to fill in",
                body = """
                    • "Stop doing [common mistake] — do this instead." (tip, app shown in the last 3 seconds)
                    • "I was tired of [problem], so I built a free app that [one result]." (build story)
                    • "[Task] in 10 seconds vs 10 minutes." (before / after split screen)
                    • "You asked: can it [feature]? Yes — here's how." (answer a real comment on video)
                    • "What should I add next: [A] or [B]?" in a Story poll (real question, real update afterwards)

                    Use the vertical promo video and QR code you made with the Promote tools in AppMint for Stories and Highlights — not as your whole Reel strategy. Fresh footage of real use always wins.
                """.trimIndent(),
            )
        )
        // The hook, body and ask timings (0–2 s, 3–20 s, last 2 s) set the structure that the
        // checklist's "first 2 seconds" item tests. The 3–5 hashtag range appears again in the
        // checklist.
        add(
            GrowthGuideActivity.Slide(
                label = "MAKING POSTS",
                title = "The Reel and caption format that survives",
                body = """
                    Hook (0–2 s) — text on screen naming the viewer's problem, not your app's name.
                    Body (3–20 s) — show it working on a real phone. One idea per Reel. Original footage and your own voice or text.
                    Ask (last 2 s) — only on install-ask days: "Free on Google Play — link in bio."

                    Caption — first line repeats the hook in words; 2–3 short lines of context; the honest part ("works offline, no account needed, ads keep it free").
                    Hashtags — Instagram now limits posts to a handful of hashtags. Use 3–5 specific ones that describe the topic (#budgeting, #studytips) — never a pasted block of popular tags.
                    Cover — a clear frame with readable text; it shows on your grid.
                    First hour — stay nearby and reply to every comment.
                """.trimIndent(),
            )
        )
        // Each line is a negative example. Several of them restate a law (engagement bait,
        // like-gating, shortened links, re-uploads) so that the reader sees it in quoted form.
        add(
            GrowthGuideActivity.Slide(
                label = "MAKING POSTS",
                title = "Banned vocabulary — never do this",
                body = """
                    "Comment APP and I'll DM you the link" (engagement bait + DM spam)
                    "Follow + like to get the download link" (like-gating)
                    "Download now!!!" in every caption
                    "Best app ever" pretending to be a user
                    "Rate 5 stars and get a reward" (Google Play bans rewarded reviews too)
                    "Link in comments" (not clickable — it reads as a scam)
                    A shortened link that hides where it goes
                    Reels with a TikTok or CapCut-template watermark
                    The same Reel re-uploaded to "try again"
                    30 pasted hashtags or a block of emojis as the whole caption

                    One of these can undo weeks of reach.
                """.trimIndent(),
            )
        )
        // The reply-only DM rule repeats Law 10. Suggesting yours "last" among 2–3 options keeps
        // these comments away from the repeated-comment case in Law 11.
        add(
            GrowthGuideActivity.Slide(
                label = "MAKING POSTS",
                title = "The comment and reply strategy that converts",
                body = """
                    Most installs come from people who already saw you be useful.

                    Under your own posts: answer every question fully. When someone asks "does it do X?", reply honestly — including "not yet". You can answer with a short video reply to their comment; that becomes your next Reel.

                    On others' posts in your niche: when someone asks for a tool, recommend 2–3 options and mention yours last as "I made one too — it's in my bio". Never link, never push.

                    In DMs: only reply to people who wrote to you. Send the Play link when they ask for it.

                    Pin the best question-and-answer comment on each install Reel — it does the selling for you.
                """.trimIndent(),
            )
        )
        // "Ratio audit" is the 1-in-3 rule applied to the last 9 posts: more than 3 asks breaks
        // it. For example, 4 asks in 9 posts triggers a teach-only week. The two-week reach check
        // and the weekly Account Status check match the Sunday timing given in Phase 2 and Phase
        // 3.
        add(
            GrowthGuideActivity.Slide(
                label = "STAYING SAFE",
                title = "Weekly health check (every Sunday)",
                body = """
                    Account Status — Settings → search "Account Status". Check: removed content, features you can't use, and whether your account can be recommended to non-followers. Anything not green = stop install asks for a week and fix it first.

                    Reach check — Insights: did non-follower reach fall sharply for 2 weeks in a row while your posting stayed the same? Usually a sign of unoriginal or low-quality content. Change content; don't post more.

                    Hashtag test — search one of your hashtags from a friend's phone; your recent post should appear under it.

                    Ratio audit — last 9 posts: more than 3 install asks? Teach-only for a week.

                    Login check — Settings → Accounts Center → Password and security → Where you're logged in. Remove anything you don't recognise.
                """.trimIndent(),
            )
        )
        // Each paragraph pairs one symptom with one response. The two-week pause for restricted
        // DMs or comments is the only fixed waiting period given on this slide.
        add(
            GrowthGuideActivity.Slide(
                label = "STAYING SAFE",
                title = "Emergency protocol — when something goes wrong",
                body = """
                    "We limit how often you can do certain things" → stop that action at once. Don't retry, don't switch phones, don't uninstall. Do only normal browsing until it lifts, then act slower.

                    Post removed → read the reason. If wrong, tap Request review / Disagree with decision ONCE. Never re-upload it.

                    Not eligible for recommendations → Account Status lists the posts behind it. Edit or delete them, or request a review. Keep posting only original content.

                    DMs or comments restricted → no outreach of any kind for 2 weeks.

                    Account disabled or suspended → use the appeal shown when you log in, or the Instagram Help Center. Appeal once, honestly. Never open a new account to get around it — evading enforcement is its own violation. Never pay anyone who DMs offering to "unban" you.

                    THE PATIENCE PRINCIPLE: every ban comes from compressing months of trust into days. Three honest Reels a week for six months beat any shortcut.
                """.trimIndent(),
            )
        )
        // This is the final slide, so it closes the list. Its boxes draw on earlier slides: phase
        // limits (130–188), the last-2-posts rule (188), the hook (267), hashtags (267), the 7–9
        // pm window (203) and Account Status (320). A change to any of those rules should be
        // carried here too.
        add(
            GrowthGuideActivity.Slide(
                label = "PRE-FLIGHT",
                title = "The pre-flight checklist",
                body = """
                    Before tapping Share:

                    ☐ Checked today's phase — is an install ask allowed today?
                    ☐ If this is an install ask — were none of my last 2 posts install asks?
                    ☐ Is this my own footage — no other app's watermark, no re-upload?
                    ☐ Does the first 2 seconds name the viewer's problem?
                    ☐ Would someone who never installs still find it worth watching?
                    ☐ No "comment to get the link", no like-gating, no tag-your-friends?
                    ☐ 3–5 specific hashtags, not a pasted block?
                    ☐ Bio link opens my app's Google Play page (tested this week)?
                    ☐ Scheduled in the 7–9 pm window of my audience's time zone?
                    ☐ Account Status checked this week — nothing restricted?
                    ☐ Free for the next hour to reply to every comment?
                    ☐ Replied to all comments and DMs on previous posts?

                    IF ANY BOX IS UNCHECKED — do not post. A skipped post costs nothing; a restricted account costs months.
                """.trimIndent(),
            )
        )
    }
}
