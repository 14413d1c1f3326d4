/*
 * Runs a monthly community prompt contest on Firestore for this device, keyed by the device ID
 * obtained at construction. Prompts go into the prompts collection stamped with the current
 * yyyy-MM month, with at most five active posts per local day, and are read back a page at a time
 * for that month only. Votes and copies update a prompt's counters and its author's monthlyScore
 * in user_stats inside transactions. Marker documents named promptId_deviceId in votes and
 * prompt_copies make each device count once per prompt. Deleting or editing a prompt recomputes
 * the author's score from their active prompts, and a vote can soft-remove a prompt that draws too
 * many downvotes. The suspend methods swallow every exception, so callers see failure only as
 * false, null, an empty list, -1 or a default value.
 */
package com.dorletec.generator.data

import android.content.Context
import app.core.DeviceIdentity
import kotlinx.coroutines.tasks.await
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects

/**
 * Stateless apart from the Firestore handle and the device ID, so any number of instances on the
 * same device read and write the same documents.
 */
class PromptsChallengeManager(private val context: Context) {

    /**
     * Collection and document names shared by every query below; renaming one here moves all reads
     * and writes of that collection together.
     */
    companion object {
        private const val TAG = "PromptsChallengeManager"
        private const val COLLECTION_USER_STATS = "user_stats"
        private const val COLLECTION_PROMPTS = "prompts"
        private const val COLLECTION_VOTES = "votes"
        private const val COLLECTION_APP_CONFIG = "app_config"
        private const val DOC_PROMPTS_CHALLENGE = "prompts_challenge"
        /**
         * Auto-removal in checkAutoRemove only applies once a prompt has at least this many up
         * plus down votes in total.
         */
        private const val MIN_VOTES_FOR_AUTO_REMOVE = 10
        /**
         * Page length for fetchPrompts; a returned page shorter than this means the cursor has
         * reached the end.
         */
        private const val PAGE_SIZE = 20L
    }

    private val db = FirebaseFirestore.getInstance()
    /**
     * Computed once per instance and used everywhere: as the user_stats document ID, as the author
     * field on new prompts, and as the suffix of vote and copy marker IDs.
     */
    val deviceId: String = DeviceIdentity.getOrCreateDeviceId(context)

    /**
     * In-memory form of a user_stats document, whose document ID is the device ID; monthlyScore is
     * only meaningful for the month in currentMonth.
     */
    data class UserStat(
        val deviceId: String = "",
        val displayName: String = "",
        val lastPostDate: String = "",
        val monthlyScore: Int = 0,
        val currentMonth: String = ""
    )

    /**
     * In-memory form of a prompts document; vote() keeps netScore equal to upvotes minus
     * downvotes, and status is "active" until deletePrompt or checkAutoRemove sets it to
     * "removed".
     */
    data class Prompt(
        val id: String = "",
        val deviceId: String = "",
        val displayName: String = "",
        val appName: String = "",
        val promptText: String = "",
        val upvotes: Int = 0,
        val downvotes: Int = 0,
        val netScore: Int = 0,
        val useCount: Int = 0,
        val createdAt: Long = 0L,
        val targetMonth: String = "",
        val status: String = "active",
        val category: String = "app",
        val imageUrl: String = "",
        val tags: List<String> = emptyList()
    )

    /**
     * Shape of a votes document, stored under the ID promptId_deviceId; any voteType other than
     * "up" is handled as a downvote by vote().
     */
    data class VoteInfo(
        val promptId: String = "",
        val deviceId: String = "",
        val voteType: String = ""
    )

    // ── Get or create user stats ────────────────────────────────────────

    suspend fun getOrCreateUserStats(): UserStat {
        // The month is read once up front so the reset check and the stored month use the same
        // value, even across a month boundary.
        val month = currentMonth()
        return try {
            val doc = db.collection(COLLECTION_USER_STATS)
                .document(deviceId)
                .get()
                .await()

            // Missing fields fall back field by field, so a partial document still yields a
            // complete UserStat.
            if (doc.exists()) {
                val stat = UserStat(
                    deviceId = deviceId,
                    displayName = doc.getString("displayName") ?: defaultDisplayName(),
                    lastPostDate = doc.getString("lastPostDate") ?: "",
                    monthlyScore = doc.getLong("monthlyScore")?.toInt() ?: 0,
                    currentMonth = doc.getString("currentMonth") ?: month
                )
                // A stored month that differs from today's means a new month has started; the
                // stored score is zeroed both remotely and in the returned copy. A user who never
                // calls this method keeps last month's score and month in Firestore.
                if (stat.currentMonth != month) {
                    // Monthly reset
                    db.collection(COLLECTION_USER_STATS).document(deviceId)
                        .update("monthlyScore", 0, "currentMonth", month).await()
                    stat.copy(monthlyScore = 0, currentMonth = month)
                } else stat
            } else {
                // First visit for this device creates the stats document, so later update() calls
                // on it have a document to change.
                val base = defaultDisplayName()
                db.collection(COLLECTION_USER_STATS).document(deviceId)
                    .set(hashMapOf("displayName" to base, "lastPostDate" to "", "monthlyScore" to 0, "currentMonth" to month)).await()
                UserStat(deviceId, base, "", 0, month)
            }
        } catch (e: Exception) {
            // A read or write failure returns an unsaved default with score 0, and nothing tells
            // the caller that nothing was stored.
            UserStat(deviceId, defaultDisplayName(), "", 0, month)
        }
    }

    /**
     * Gives a stable name derived from the device ID, with no storage needed.
     */
    fun defaultDisplayName(): String {
        // Masking with 0x7fffffff clears the sign bit so the modulo can't go negative. For
        // example, a hash of -5 becomes 2147483643, and % 10000 gives 3643, so the name is
        // "Creator_3643". The result is 0 to 9999 with no zero padding.
        val hash = (deviceId.hashCode() and 0x7fffffff) % 10000
        return "Creator_$hash"
    }

    fun currentMonth(): String {
        // Uses the device's default time zone; Locale.US keeps the digits ASCII, because this
        // string is compared exactly against stored currentMonth and targetMonth values.
        return SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
    }

    fun currentDate(): String {
        // Stored as lastPostDate; the daily limit doesn't read it and counts prompts by createdAt
        // instead.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    // ── Count today's posts and check the daily limit ───────────────────

    suspend fun getTodayPostsCount(): Int {
        return try {
            // Midnight at the start of today in the device's time zone, compared with createdAt
            // values that come from the device clock in postPrompt.
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val startOfDay = cal.timeInMillis
            // Only active prompts count, so a deleted or auto-removed prompt frees a slot for the
            // same day.
            val result = db.collection(COLLECTION_PROMPTS)
                .whereEqualTo("deviceId", deviceId)
                .whereGreaterThanOrEqualTo("createdAt", startOfDay)
                .whereEqualTo("status", "active")
                .get()
                .await()
            result.size()
        } catch (e: Exception) {
            // On failure the count reads as unlimited, so canPostToday returns false and
            // postPrompt refuses to post instead of allowing an uncounted post.
            Int.MAX_VALUE
        }
    }

    suspend fun canPostToday(): Boolean {
        // Same limit of 5 that postPrompt checks again itself.
        return getTodayPostsCount() < 5
    }

    // ── Post a new prompt ───────────────────────────────────────────────

    suspend fun postPrompt(appName: String, promptText: String, category: String, imageUrl: String = ""): Boolean {
        return try {
            // Loaded first so the new prompt carries the stored display name and the stats
            // document exists for the lastPostDate update below.
            val stat = getOrCreateUserStats()
            // Re-checked here rather than relying on the caller having asked canPostToday.
            if (getTodayPostsCount() >= 5) {
                return false
            }

            // targetMonth ties the prompt to this month's feed; fetchPrompts and the score
            // recalculations only look at prompts whose month matches.
            val month = currentMonth()
            // All counters start at 0, matching the increments vote() and incrementUseCount apply
            // later.
            val data = hashMapOf<String, Any>(
                "deviceId" to deviceId,
                "displayName" to stat.displayName,
                "appName" to appName,
                "promptText" to promptText,
                "upvotes" to 0,
                "downvotes" to 0,
                "netScore" to 0,
                "useCount" to 0,
                "createdAt" to System.currentTimeMillis(),
                "targetMonth" to month,
                "status" to "active",
                "category" to category,
                "imageUrl" to imageUrl,
                "tags" to extractTags(promptText, category)
            )
            db.collection(COLLECTION_PROMPTS).add(data).await()
            // If this update fails, the method returns false even though the prompt was already
            // added above.
            db.collection(COLLECTION_USER_STATS).document(deviceId)
                .update("lastPostDate", currentDate()).await()
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── Delete own prompt ───────────────────────────────────────────────

    suspend fun deletePrompt(promptId: String): Boolean {
        return try {
            // A soft delete: the document and its votes stay, but status filters hide the prompt
            // from feeds, daily counts and per-user scoring.
            db.collection(COLLECTION_PROMPTS).document(promptId).update("status", "removed").await()
            // Rebuilds this device's score from its remaining active prompts, which drops the
            // removed prompt's netScore and useCount.
            recalculateUserMonthlyScore(deviceId)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── Edit prompt text and/or imageUrl, reset votes to 0 ─────────────

    suspend fun editPrompt(promptId: String, newText: String, newImageUrl: String): Boolean {
        return try {
            // The category is read only to rebuild tags from the new text.
            val promptDoc = db.collection(COLLECTION_PROMPTS).document(promptId).get().await()
            val category = promptDoc.getString("category") ?: "app"
            // Counters go back to 0 while useCount is kept, so the prompt now contributes only its
            // uses to the author's score.
            db.collection(COLLECTION_PROMPTS).document(promptId).update(
                "promptText", newText,
                "imageUrl", newImageUrl,
                "tags", extractTags(newText, category),
                "upvotes", 0,
                "downvotes", 0,
                "netScore", 0
            ).await()
            // Delete all votes for this prompt
            val votes = db.collection(COLLECTION_VOTES)
                .whereEqualTo("promptId", promptId)
                .get().await()
            // The vote markers are deleted so that vote() sees every device as a first-time voter;
            // without this, a later vote by a device that had voted before would be undone as a
            // toggle.
            for (vote in votes.documents) {
                vote.reference.delete().await()
            }
            // Recomputes the caller's score from the reset netScore values.
            recalculateUserMonthlyScore(deviceId)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── Extract tags from prompt text + category ────────────────────────

    fun extractTags(promptText: String, category: String): List<String> {
        // A set drops duplicates; the category is always the first tag, and insertion order is
        // kept in the returned list.
        val tags = mutableSetOf<String>()
        tags.add(category.lowercase())
        // \w matches letters, digits and underscore, so "#Chess_2" yields the tag "chess_2" and
        // the match stops at punctuation.
        Regex("""#(\w+)""").findAll(promptText).forEach {
            val hashTag = it.groupValues[1].lowercase()
            if (hashTag.isNotEmpty()) tags.add(hashTag)
        }
        val lower = promptText.lowercase()
        // Matching is by plain substring, so a keyword also matches inside longer words.
        val keywordMap = mapOf(
            "game" to listOf("game", "play", "puzzle", "arcade", "chess", "tetris", "board", "adventure"),
            "tool" to listOf("tool", "calculator", "generator", "converter", "helper", "editor"),
            "social" to listOf("chat", "social", "message", "friend", "profile", "network", "community"),
            "utility" to listOf("utility", "clock", "weather", "notes", "calendar", "task", "todo"),
            "education" to listOf("quiz", "learn", "study", "flashcard", "trivia", "math", "history"),
            "health" to listOf("fitness", "health", "workout", "calorie", "tracker", "run", "meditation"),
            "business" to listOf("portfolio", "shop", "ecommerce", "business", "store", "sale", "finance")
        )
        // Example: the text "Build a #Chess trainer app to learn openings" with category "App"
        // gives [app, chess, game, education]: "chess" maps to game and "learn" maps to education.
        for ((tag, keywords) in keywordMap) {
            if (keywords.any { lower.contains(it) }) tags.add(tag)
        }
        return tags.toList()
    }

    // ── Vote on a prompt (toggle logic) ─────────────────────────────────

    suspend fun vote(promptId: String, authorDeviceId: String, voteType: String): Boolean {
        return try {
            // One marker per device and prompt makes the vote a three-state toggle of none, up or
            // down.
            val voteId = "${promptId}_$deviceId"
            val voteRef = db.collection(COLLECTION_VOTES).document(voteId)
            val promptRef = db.collection(COLLECTION_PROMPTS).document(promptId)
            // The author comes from the caller, not from the prompt document, and that author's
            // score moves in step with the prompt's netScore.
            val authorRef = db.collection(COLLECTION_USER_STATS).document(authorDeviceId)
            // The marker is read before any write, as Firestore transactions require; the block
            // may run more than once under contention, so it only touches tx.
            db.runTransaction { tx ->
                val existingVote = tx.get(voteRef)

                // The undo and switch branches below reverse exactly what the new-vote branch
                // applied.
                if (existingVote.exists()) {
                    val currentVote = existingVote.getString("voteType")
                    if (currentVote == voteType) {
                        // Same vote — toggle off (undo)
                        tx.delete(voteRef)
                        // Undoing an up vote takes 1 off upvotes, netScore and the author's score;
                        // undoing a down vote takes 1 off downvotes and adds 1 back to netScore
                        // and the score.
                        val delta = if (voteType == "up") -1L else 1L
                        tx.update(promptRef, if (voteType == "up") "upvotes" else "downvotes", FieldValue.increment(-1),
                            "netScore", FieldValue.increment(delta))
                        tx.update(authorRef, "monthlyScore", FieldValue.increment(delta))
                    } else {
                        // Different vote — switch
                        tx.update(voteRef, "voteType", voteType)
                        // Switching is worth 2 because one vote is taken back and the opposite one
                        // is cast. For example, up 5, down 3, net 2 becomes up 6, down 2, net 4,
                        // and the author gains 2.
                        if (voteType == "up") {
                            // down → up: remove down, add up = +2 net
                            tx.update(promptRef, "downvotes", FieldValue.increment(-1),
                                "upvotes", FieldValue.increment(1),
                                "netScore", FieldValue.increment(2))
                            tx.update(authorRef, "monthlyScore", FieldValue.increment(2))
                        } else {
                            // up → down: remove up, add down = -2 net
                            tx.update(promptRef, "upvotes", FieldValue.increment(-1),
                                "downvotes", FieldValue.increment(1),
                                "netScore", FieldValue.increment(-2))
                            tx.update(authorRef, "monthlyScore", FieldValue.increment(-2))
                        }
                    }
                } else {
                    // New vote
                    tx.set(voteRef,
                        hashMapOf("promptId" to promptId, "deviceId" to deviceId, "voteType" to voteType)
                    )
                    // A new up vote adds 1 to upvotes, netScore and the author's score; any other
                    // voteType adds 1 to downvotes and subtracts 1 from the other two.
                    val delta = if (voteType == "up") 1L else -1L
                    tx.update(promptRef, if (voteType == "up") "upvotes" else "downvotes", FieldValue.increment(1),
                        "netScore", FieldValue.increment(delta))
                    tx.update(authorRef, "monthlyScore", FieldValue.increment(delta))
                }
                // The transaction's result value isn't used; only success or failure matters.
                null
            }.await()

            // Runs after the commit, against the freshly updated counts, so the vote that tips the
            // balance is the one that removes the prompt.
            checkAutoRemove(promptId)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── Get user's vote for a prompt ────────────────────────────────────

    suspend fun getUserVote(promptId: String): String? {
        return try {
            val voteId = "${promptId}_$deviceId"
            val doc = db.collection(COLLECTION_VOTES).document(voteId).get().await()
            // Returns the stored voteType, or null both when the device hasn't voted and when the
            // read fails.
            if (doc.exists()) doc.getString("voteType") else null
        } catch (e: Exception) {
            null
        }
    }

    // ── Record a copy of a prompt and credit its author once per device ─

    suspend fun incrementUseCount(promptId: String) {
        try {
            // Check if already copied
            val copyKey = "${promptId}_$deviceId"
            val copyRef = db.collection("prompt_copies").document(copyKey)
            val promptRef = db.collection(COLLECTION_PROMPTS).document(promptId)
            db.runTransaction { tx ->
                val existingCopy = tx.get(copyRef)
                // A repeat copy ends the transaction with no writes.
                if (existingCopy.exists()) return@runTransaction null

                // Both reads happen before any write, as Firestore transactions require.
                val promptDoc = tx.get(promptRef)
                // A missing deviceId field gives "", which never equals this device's ID.
                val authorDeviceId = promptDoc.getString("deviceId") ?: ""

                // Mark as copied
                tx.set(copyRef,
                    hashMapOf("promptId" to promptId, "deviceId" to deviceId, "createdAt" to System.currentTimeMillis())
                )

                // If copying own prompt, only mark as copied (no useCount or score change)
                if (deviceId == authorDeviceId) return@runTransaction null

                // Increment useCount
                tx.update(promptRef, "useCount", FieldValue.increment(1))
                // Credit the author's monthly score
                if (authorDeviceId.isNotEmpty()) {
                    // The +1 here matches the useCount term in the recalculation formulas, keeping
                    // incremental and recomputed scores in line.
                    tx.update(db.collection(COLLECTION_USER_STATS).document(authorDeviceId),
                        "monthlyScore", FieldValue.increment(1))
                }
                null
            }.await()
        } catch (e: Exception) {
        }
    }

    // ── Report a prompt ─────────────────────────────────────────────────

    suspend fun reportPrompt(promptId: String, reason: String): Boolean {
        return try {
            val data = hashMapOf<String, Any>(
                "promptId" to promptId,
                "reporterDeviceId" to deviceId,
                "reason" to reason,
                "timestamp" to System.currentTimeMillis()
            )
            // Each call adds a new auto-ID document, so repeated reports from one device are all
            // stored.
            db.collection("reports").add(data).await()
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── Fetch leaderboard (top 50) ──────────────────────────────────────

    suspend fun fetchLeaderboard(): List<UserStat> {
        return try {
            val month = currentMonth()
            // Only users whose stored month is the current one are listed, so someone not yet
            // reset for the new month is left out instead of showing last month's score.
            val docs = db.collection(COLLECTION_USER_STATS)
                .whereEqualTo("currentMonth", month)
                .orderBy("monthlyScore", Query.Direction.DESCENDING)
                .limit(50)
                .get()
                .await()

            // The document ID is the device ID, which is why deviceId comes from doc.id and not
            // from a field.
            docs.documents.map { doc ->
                UserStat(
                    deviceId = doc.id,
                    displayName = doc.getString("displayName") ?: "Unknown",
                    lastPostDate = doc.getString("lastPostDate") ?: "",
                    monthlyScore = doc.getLong("monthlyScore")?.toInt() ?: 0,
                    currentMonth = doc.getString("currentMonth") ?: ""
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ── Fetch user's rank ───────────────────────────────────────────────

    suspend fun getUserRank(): Int {
        return try {
            val month = currentMonth()
            val myDoc = db.collection(COLLECTION_USER_STATS).document(deviceId).get().await()
            // A missing stats document counts as a score of 0.
            val myScore = myDoc.getLong("monthlyScore")?.toInt() ?: 0
            val higherDocs = db.collection(COLLECTION_USER_STATS)
                .whereEqualTo("currentMonth", month)
                .whereGreaterThan("monthlyScore", myScore)
                .get()
                .await()
            // Counts users this month with a strictly higher score, so ties share a rank. For
            // example, with scores 12, 9 and 9 and your own 9, one user is higher and you rank 2.
            // A failure returns -1.
            higherDocs.size() + 1
        } catch (e: Exception) {
            -1
        }
    }

    // ── Fetch prompts with sorting and filtering ────────────────────────

    suspend fun fetchPrompts(
        sortBy: String = "netScore",
        categoryFilter: String = "all",
        lastDoc: DocumentSnapshot? = null
    ): Pair<List<Prompt>, DocumentSnapshot?> {
        return try {
            val month = currentMonth()
            // Only active prompts from the current month are listed, so the feed starts empty each
            // month.
            var query = db.collection(COLLECTION_PROMPTS)
                .whereEqualTo("status", "active")
                .whereEqualTo("targetMonth", month)

            if (categoryFilter != "all") {
                query = query.whereEqualTo("category", categoryFilter)
            }

            // sortBy is used directly as a field name, such as "netScore", "createdAt" or
            // "useCount", and is always sorted descending.
            query = query.orderBy(sortBy, Query.Direction.DESCENDING).limit(PAGE_SIZE)

            // Pass back the snapshot returned by the previous call to get the next page; the same
            // sortBy and categoryFilter are needed for the cursor to line up.
            if (lastDoc != null) {
                query = query.startAfter(lastDoc)
            }

            val snapshot = query.get().await()
            val prompts = snapshot.documents.map { doc ->
                Prompt(
                    id = doc.id,
                    deviceId = doc.getString("deviceId") ?: "",
                    displayName = doc.getString("displayName") ?: "Unknown",
                    appName = doc.getString("appName") ?: "",
                    promptText = doc.getString("promptText") ?: "",
                    upvotes = doc.getLong("upvotes")?.toInt() ?: 0,
                    downvotes = doc.getLong("downvotes")?.toInt() ?: 0,
                    netScore = doc.getLong("netScore")?.toInt() ?: 0,
                    useCount = doc.getLong("useCount")?.toInt() ?: 0,
                    createdAt = doc.getLong("createdAt") ?: 0L,
                    targetMonth = doc.getString("targetMonth") ?: "",
                    status = doc.getString("status") ?: "active",
                    category = doc.getString("category") ?: "app",
                    imageUrl = doc.getString("imageUrl") ?: "",
                    tags = (doc.get("tags") as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
                )
            }
            // The cursor is null when the page is empty or on error, which the caller can read as
            // no more pages.
            Pair(prompts, snapshot.documents.lastOrNull())
        } catch (e: Exception) {
            Pair(emptyList(), null)
        }
    }

    // ── Fetch single prompt by ID ───────────────────────────────────

    suspend fun fetchPrompt(promptId: String): Prompt? {
        return try {
            val doc = db.collection(COLLECTION_PROMPTS).document(promptId).get().await()
            // No status filter here, so a removed prompt is still returned when asked for by ID.
            if (!doc.exists()) return null
            Prompt(
                id = doc.id,
                deviceId = doc.getString("deviceId") ?: "",
                displayName = doc.getString("displayName") ?: "Unknown",
                appName = doc.getString("appName") ?: "",
                promptText = doc.getString("promptText") ?: "",
                upvotes = doc.getLong("upvotes")?.toInt() ?: 0,
                downvotes = doc.getLong("downvotes")?.toInt() ?: 0,
                netScore = doc.getLong("netScore")?.toInt() ?: 0,
                useCount = doc.getLong("useCount")?.toInt() ?: 0,
                createdAt = doc.getLong("createdAt") ?: 0L,
                targetMonth = doc.getString("targetMonth") ?: "",
                status = doc.getString("status") ?: "active",
                category = doc.getString("category") ?: "app",
                imageUrl = doc.getString("imageUrl") ?: "",
                tags = (doc.get("tags") as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
            )
        } catch (e: Exception) {
            null
        }
    }

    // ── Auto-remove when downvotes > 50% of total votes ────────────────

    private suspend fun checkAutoRemove(promptId: String) {
        try {
            val doc = db.collection(COLLECTION_PROMPTS).document(promptId).get().await()
            val up = doc.getLong("upvotes")?.toInt() ?: 0
            val down = doc.getLong("downvotes")?.toInt() ?: 0
            val total = up + down
            // Integer division makes this a strict majority: with 10 votes, 6 downvotes remove the
            // prompt and 5 don't; with 11 votes, total / 2 is 5, so 6 downvotes are enough.
            if (total >= MIN_VOTES_FOR_AUTO_REMOVE && down > total / 2) {
                // The author's score isn't recomputed here; that happens only on a later delete,
                // edit or full recalculation.
                db.collection(COLLECTION_PROMPTS).document(promptId)
                    .update("status", "removed").await()
            }
        } catch (e: Exception) {
        }
    }

    // ── Recalculate monthly scores for all users ────────────────────────

    suspend fun recalculateScores() {
        try {
            val month = currentMonth()
            // Takes every prompt of the month whatever its status, unlike
            // recalculateUserMonthlyScore, which counts only active ones.
            val allPrompts = db.collection(COLLECTION_PROMPTS)
                .whereEqualTo("targetMonth", month)
                .get()
                .await()

            val scoreMap = mutableMapOf<String, Int>()
            val nameMap = mutableMapOf<String, String>()
            for (doc in allPrompts.documents) {
                val authorId = doc.getString("deviceId") ?: ""
                val up = doc.getLong("upvotes")?.toInt() ?: 0
                val down = doc.getLong("downvotes")?.toInt() ?: 0
                val useCount = doc.getLong("useCount")?.toInt() ?: 0
                // Score = upvotes - downvotes + useCount. For example, 7 up, 2 down and 3 uses
                // give 8.
                val score = (up - down) + useCount
                if (authorId.isNotEmpty()) {
                    scoreMap[authorId] = (scoreMap[authorId] ?: 0) + score
                    val name = doc.getString("displayName") ?: "Unknown"
                    // When an author has several prompts, the display name from the last document
                    // read wins.
                    nameMap[authorId] = name
                }
            }

            // Users with no prompts this month are not written, so their stored scores stay as
            // they are.
            for ((uid, score) in scoreMap) {
                // Merge keeps other fields such as lastPostDate and creates the document when it's
                // missing; writes go one at a time, so a failure partway through leaves earlier
                // authors updated.
                db.collection(COLLECTION_USER_STATS).document(uid)
                    .set(hashMapOf("monthlyScore" to score, "currentMonth" to month, "displayName" to (nameMap[uid] ?: "Unknown")), SetOptions.merge())
                    .await()
            }
        } catch (e: Exception) {
        }
    }

    // ── Recalculate score for a single user (delete/edit) ───────────

    suspend fun recalculateUserMonthlyScore(userDeviceId: String) {
        try {
            val month = currentMonth()
            val prompts = db.collection(COLLECTION_PROMPTS)
                .whereEqualTo("deviceId", userDeviceId)
                .whereEqualTo("targetMonth", month)
                .whereEqualTo("status", "active")
                .get().await()

            var totalScore = 0
            for (doc in prompts.documents) {
                // Uses the stored netScore plus useCount for each prompt.
                totalScore += (doc.getLong("netScore")?.toInt() ?: 0) + (doc.getLong("useCount")?.toInt() ?: 0)
            }

            // update() fails if the user has no stats document; the error is swallowed and the
            // score is left unchanged.
            db.collection(COLLECTION_USER_STATS).document(userDeviceId)
                .update("monthlyScore", totalScore, "currentMonth", month)
                .await()
        } catch (e: Exception) {
        }
    }

    // ── Get prize text from Firestore config ────────────────────────────

    suspend fun getPrizeText(): String {
        return try {
            val doc = db.collection(COLLECTION_APP_CONFIG)
                .document(DOC_PROMPTS_CHALLENGE)
                .get()
                .await()
            // The same "$100" default is used when the field is missing or the read fails.
            doc.getString("currentPrizeText") ?: "$100"
        } catch (e: Exception) {
            "$100"
        }
    }

    // ── Get rules text from Firestore config ────────────────────────────

    suspend fun getRulesText(): String {
        return try {
            val doc = db.collection(COLLECTION_APP_CONFIG)
                .document(DOC_PROMPTS_CHALLENGE)
                .get()
                .await()
            val rules = doc.getString("rulesText")
            // A stored non-empty rulesText is returned as is; otherwise the built-in text is
            // returned with the configured prize inserted.
            if (!rules.isNullOrEmpty()) {
                rules
            } else {
                // Default rules with the configured prize text
                val prize = doc.getString("currentPrizeText") ?: "$100"
                "1\ufe0f\u20e3  1 Prompt Per Day \u2014 Post one high-quality prompt every 24 hours.\n\n\ud83d\udcdd  10 Word Minimum \u2014 Prompts must be at least 10 words. Quality matters!\n\n\ud83d\udeab  No Plagiarism or Links \u2014 Do not copy prompts or promote websites/apps.\n\n\ud83d\uddf3\ufe0f  Community Moderation \u2014 Prompts with >50% downvotes (after 10+ votes) are auto-removed.\n\n\u270f\ufe0f  Editing \u2014 You may edit your prompt but votes will reset to 0.\n\n\ud83c\udfc6  Prize \u2014 Ranked #1 at month end wins " +
                    prize + "! Claim within 7 days."
            }
        } catch (e: Exception) {
            "1\ufe0f\u20e3  1 Prompt Per Day \u2014 Post one high-quality prompt every 24 hours.\n\n\ud83d\udcdd  10 Word Minimum \u2014 Prompts must be at least 10 words. Quality matters!\n\n\ud83d\udeab  No Plagiarism or Links \u2014 Do not copy prompts or promote websites/apps.\n\n\ud83d\uddf3\ufe0f  Community Moderation \u2014 Prompts with >50% downvotes (after 10+ votes) are auto-removed.\n\n\u270f\ufe0f  Editing \u2014 You may edit your prompt but votes will reset to 0.\n\n\ud83c\udfc6  Prize \u2014 Ranked #1 at month end wins $100! Claim within 7 days."
        }
    }

    // ── Initialize config document ──────────────────────────────────────

    suspend fun initializeConfig() {
        try {
            val data = hashMapOf<String, Any>(
                "rulesText" to "1\ufe0f\u20e3  5 Prompts Per Day \u2014 Post up to five high-quality prompts every 24 hours.\n\n\ud83d\udcdd  10 Word Minimum \u2014 Prompts must be at least 10 words. Quality matters!\n\n\ud83d\udeab  No Plagiarism or Links \u2014 Do not copy prompts or promote websites/apps.\n\n\ud83d\uddf3\ufe0f  Community Moderation \u2014 Prompts with >50% downvotes (after 10+ votes) are auto-removed.\n\n\u270f\ufe0f  Editing \u2014 You may edit your prompt but votes will reset to 0.\n\n\ud83c\udfc6  Prize \u2014 Ranked #1 at month end wins $100! Claim within 7 days.",
                "bannerMessage" to "🏆  $50 Worth Prize for Top Leader This Month!",
                "cloudflareWorkerUrl" to ""
            )
            // set() without merge replaces the whole config document, so fields not listed here,
            // such as currentPrizeText, are dropped and readers fall back to their defaults.
            db.collection(COLLECTION_APP_CONFIG)
                .document(DOC_PROMPTS_CHALLENGE)
                .set(data)
                .await()
        } catch (e: Exception) {
        }
    }

    // ── Observe config changes ──────────────────────────────────────────

    fun observeConfig(onUpdate: (DocumentSnapshot?) -> Unit): ListenerRegistration {
        // The callback fires with the current document and again on each change, until the caller
        // removes the returned registration.
        return db.collection(COLLECTION_APP_CONFIG)
            .document(DOC_PROMPTS_CHALLENGE)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // Listener errors are dropped without calling onUpdate, so the caller only hears
                // about successful snapshots.
                onUpdate(snapshot)
            }
    }

    // ── Debug: read all user stats and prompts ──────────────────────────

    suspend fun debugReadData() {
        try {
            val users = db.collection(COLLECTION_USER_STATS).get().await()
            for (doc in users.documents) {
                doc.id
                Objects.toString(doc.data)
            }

            val prompts = db.collection(COLLECTION_PROMPTS).get().await()
            for (doc in prompts.documents) {
                doc.id
                Objects.toString(doc.data)
            }
        } catch (e: Exception) {
        }
    }
}
