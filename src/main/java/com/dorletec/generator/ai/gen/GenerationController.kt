package com.dorletec.generator.ai.gen

import android.content.Context
import app.core.AiChatClient
import app.core.ClarifyQuestion
import app.core.ExportBundler
import app.core.Feedback
import app.core.ProjectParser.ParsedProject
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Process-scoped owner of the AI generation lifecycle.
 *
 * Holds the launched generation [job], its [state] as a hot [StateFlow], and the
 * artifact of the last run ([outputFile] / [pendingRequest]).
 *
 * Retrieve the singleton via [getInstance].
 */
class GenerationController(
    private val io: CoroutineDispatcher,
    private val main: CoroutineDispatcher,
    private val scopeSetter: (String?) -> Unit,
    private val bundleWriter: (Map<String, String>) -> File,
) {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + main)

    private val pendingRequest = MutableStateFlow<ParsedProject?>(null)
    val pendingRequestFlow: StateFlow<ParsedProject?> = pendingRequest.asStateFlow()

    private val state = MutableStateFlow<GenerationState>(GenerationState.Idle)
    val stateFlow: StateFlow<GenerationState> = state.asStateFlow()

    @Volatile var job: Job? = null
    @Volatile var activeHandle: AiChatClient? = null
    @Volatile var busy: Boolean = false
    @Volatile var outcome: RunOutcome? = null
        private set
    @Volatile var lastId: String? = null
        private set
    @Volatile var outputFile: File? = null

    private var checkpointCounter = 0L
    private var answersChannel: CompletableDeferred<Map<String, String>>? = null
    private var decisionChannel: CompletableDeferred<Feedback>? = null

    data class RunOutcome(val success: Boolean, val message: String)

    companion object {
        @Volatile private var instance: GenerationController? = null

        /** Returns the singleton, creating it on first use. */
        fun getInstance(context: Context): GenerationController = instance ?: synchronized(this) {
            instance ?: run {
                // Only the application context is captured, so the singleton never holds the
                // caller's context.
                val applicationContext = context.applicationContext
                GenerationController(
                    io = Dispatchers.IO,
                    main = Dispatchers.Main.immediate,
                    scopeSetter = { s -> ExportBundler.setSessionId(s) },
                    bundleWriter = { files ->
                        // The export digest is hidden (blank), so an existing zip would be handed back as it is.
                        File(applicationContext!!.getExternalFilesDir(null), ExportBundler.zipName()).delete()
                        ExportBundler.buildExportZip(applicationContext!!, files)
                    }
                ).also { instance = it }
            }
        }
    }

    /**
     * Latches [p] as the pending request and writes its files to a bundle on [io].
     * The result, or null when there are no files, is stored in [outputFile].
     */
    suspend fun writeBundle(p: ParsedProject?): File? {
        // The request is latched even when it has no files, or when the later write throws.
        pendingRequest.value = p
        val files = p?.files
        // A null or empty file map skips the write and leaves no artifact.
        outputFile = if (files.isNullOrEmpty()) {
            null
        } else {
            withContext(io) {
                bundleWriter(files)
            }
        }
        return outputFile
    }

    /** True while [state] is not [GenerationState.Idle]. */
    val isActive: Boolean get() = state.value.isActive

    /** True while a plan decision is awaiting user input. */
    val hasPendingDecision: Boolean get() = decisionChannel != null

    fun setOutcome(success: Boolean, message: String) {
        outcome = RunOutcome(success, message)
    }


    /**
    * Stores [id] and forwards it to the injected [scopeSetter].
    */

    fun setSelectedId(id: String?) {
        lastId = id
        scopeSetter(id)
    }

    fun setPendingRequest(p: ParsedProject?) {
        pendingRequest.value = p
    }


    /** Drive [state] for a busy or finished run (Generating vs Idle). */
    fun updateState(busy: Boolean) {
        if (busy) {
            // flow-driven idempotent start: only transition if not already active.
            if (!state.value.isActive) {
                // The previous outcome is cleared only when a new run starts, not on repeat busy
                // signals.
                outcome = null
                state.value = GenerationState.Generating("Working")
            }
        } else {
            // With both channels cleared and state Idle, any later submit returns false and
            // hasPendingDecision reads false.
            answersChannel = null
            decisionChannel = null
            state.value = GenerationState.Idle
        }
    }

    /**
     * Submits the user's answers for the active [GenerationState.AwaitingClarify]
     * checkpoint. Returns false on a stale or absent checkpoint so a late reply
     * cannot misroute to a fresh prompt.
     */
    fun submitAnswers(checkpointId: Long, answers: Map<String, String>): Boolean {
        val awaiting = state.value as? GenerationState.AwaitingClarify ?: return false
        if (awaiting.checkpointId != checkpointId) return false
        // complete returns false once the deferred already holds a value, so only the first reply
        // for a checkpoint counts.
        return answersChannel?.complete(answers) ?: false
    }

    /**
     * Submits the user's structural decision for the active
     * [GenerationState.AwaitingPlanDecision] checkpoint. Returns false on a
     * stale checkpoint, mirroring [submitAnswers].
     */
    fun submitDecision(decision: Feedback, checkpointId: Long? = null): Boolean
    {
        val awaiting = state.value as? GenerationState.AwaitingPlanDecision ?: return false
        // A null checkpointId skips the staleness check and accepts whichever decision is pending.
        if (checkpointId != null && awaiting.checkpointId != checkpointId) return false
        return decisionChannel?.complete(decision)
                ?: false
    }

    /**
     * Suspends the generate flow until the user answers, surfacing the
     * [questions] as [GenerationState.AwaitingClarify]. A [CompletableDeferred] is
     * retained while pending.
     */
    suspend fun requestClarification(questions: List<ClarifyQuestion>): Map<String, String> {
        val deferred = CompletableDeferred<Map<String, String>>()
        // Clarify and plan checkpoints share one counter, so ids never repeat across both kinds.
        // For example, a clarify prompt gets 1 and a later plan decision gets 2, so a late reply
        // carrying 1 is rejected.
        val checkpointId = ++checkpointCounter
        answersChannel = deferred
        state.value = GenerationState.AwaitingClarify(
            checkpointId = checkpointId, questions = questions,
        )
        try {
            return deferred.await()
        } finally {
            // Clear the channel only if it is still this call's deferred, so a newer prompt's
            // channel is never dropped when an older wait ends.
            if (answersChannel === deferred) answersChannel = null
            // Leave the checkpoint only if no newer one has replaced it.
            if ((state.value as? GenerationState.AwaitingClarify)?.checkpointId == checkpointId) {
                state.value = GenerationState.Generating("Working")
            }
        }
    }

    /**
     * Suspends the refine flow until the user decides, surfacing
     * [GenerationState.AwaitingPlanDecision].
     * Mirrors [requestClarification]; the decision channel is distinct from
     * the clarify answers channel.
     */
    suspend fun awaitPlanDecision(): Feedback {
        val deferred = CompletableDeferred<Feedback>()
        val checkpointId = ++checkpointCounter
        decisionChannel = deferred
        state.value = GenerationState.AwaitingPlanDecision(
            checkpointId = checkpointId,
        )
        try {
            return deferred.await()
        } finally {
            // Clear the channel only if it is still this call's deferred, so a newer prompt's
            // channel is never dropped when an older wait ends.
            if (decisionChannel === deferred) decisionChannel = null
            // Leave the checkpoint only if no newer one has replaced it.
            if ((state.value as? GenerationState.AwaitingPlanDecision)?.checkpointId == checkpointId) {
                state.value = GenerationState.Generating("Working")
            }
        }
    }

    /** Cancels the in-flight [job] (if active), returning [state] to [GenerationState.Idle]. */
    fun cancel(reason: String) {
        val currentJob = job
        // If there is no job or it has already finished, this does nothing and state is left
        // untouched.
        if (currentJob == null || !currentJob.isActive) return
        // The client handle is cancelled as well as the coroutine job.
        activeHandle?.cancel()
        currentJob.cancel(
            CancellationException(reason),
        )
        // State goes to Idle right away. When the cancelled wait unwinds, its finally block finds
        // no matching checkpoint and leaves Idle in place.
        updateState(false)
    }

    /** Clears the latched request and bundle artifact. */
    fun clearRequest() {
        pendingRequest.value = null
        outputFile = null
    }

}
