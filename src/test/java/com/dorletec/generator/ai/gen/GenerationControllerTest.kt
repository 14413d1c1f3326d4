/*
 * Robolectric tests for GenerationController. The first test covers writeBundle, which packs
 * parsed project files into a zip named after the selected session. The second covers the
 * checkpoint handshake: requestClarification and awaitPlanDecision suspend until a matching
 * submitAnswers or submitDecision arrives. That test builds its own controller on
 * Dispatchers.Unconfined, and each yield lets an async reach its suspension point before stateFlow
 * is read.
 */
package com.dorletec.generator.ai.gen

import app.core.ClarifyQuestion
import app.core.Feedback
import app.core.ProjectParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GenerationControllerTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun aRunsFilesAreWrittenToTheSessionsExportBundle() = runBlocking {
        // getInstance returns a shared controller, so the selected id set here would persist; it
        // is cleared to null at the end.
        val c = GenerationController.getInstance(ctx)
        c.setSelectedId("sess-9")
        val zip = c.writeBundle(ProjectParser.ParsedProject(mapOf("index.html" to "<h1>Hi</h1>"), false))!!
        assertEquals("ai_app_bundle_sess-9.zip", zip.name)
        assertEquals(listOf("index.html"), ZipFile(zip).use { z -> z.entries().asSequence().map { it.name }.toList() })
        // A project with no files yields null rather than an empty zip.
        assertNull(c.writeBundle(ProjectParser.ParsedProject(emptyMap(), false)))
        c.setSelectedId(null)
    }

    @Test
    fun onlyTheCurrentCheckpointTakesTheUsersReply() = runBlocking {
        // Both dispatchers are Unconfined, so a suspended call resumes inside the submit that
        // answers it; the last lambda raises an error if a bundle is ever requested.
        val c = GenerationController(Dispatchers.Unconfined, Dispatchers.Unconfined, {}, { error("no bundle") })
        // updateState(true) makes the controller active, which updateState(false) undoes at the
        // end.
        c.updateState(true)
        val answers = async { c.requestClarification(listOf(ClarifyQuestion("color", "Which colour?"))) }
        yield()
        val asking = c.stateFlow.value as GenerationState.AwaitingClarify
        // A reply to any other checkpoint id, here one past the current one, is refused with false
        // and leaves the question open.
        assertFalse(c.submitAnswers(asking.checkpointId + 1, mapOf("color" to "red")))
        assertTrue(c.submitAnswers(asking.checkpointId, mapOf("color" to "blue")))
        assertEquals(mapOf("color" to "blue"), answers.await())
        // After the matching reply, the state returns to Generating with the Working label.
        assertEquals(GenerationState.Generating("Working"), c.stateFlow.value)
        // A plan decision waits on its own channel; a clarify reply can't answer it.
        val decision = async { c.awaitPlanDecision() }
        yield()
        // While a plan decision is pending, the old clarify checkpoint id matches nothing, so
        // submitting to it returns false.
        assertFalse(c.submitAnswers(asking.checkpointId, emptyMap()))
        assertTrue(c.submitDecision(Feedback.Revise("bigger buttons")))
        assertEquals(Feedback.Revise("bigger buttons"), decision.await())
        c.updateState(false)
        assertFalse(c.isActive)
    }
}
