/*
 * Runs a one-round agent self-test that checks whether the model answers a forced list_files
 * prompt with a tool call. The model call runs on the IO dispatcher. The outcome is written into a
 * text report, and UI updates switch back to the main thread. A failure adds an error line to the
 * report, and the report is still shown in a dialog and as a chat bubble.
 */
package com.dorletec.generator.ui

import android.view.View
import app.core.AiAgentClient
import app.core.AiAgentClient.TurnMessage
import app.core.ChatPanel
import app.core.ToolRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AiAppCreationActivity.runAgentSelfTestBody(key: String, model: String, panel: ChatPanel) {
    val results = StringBuilder()
    try {
        // The client uses the activity's current provider, which is passed again to oneRound.
        val ac = AiAgentClient(key, provider)
        // Self-test prompt that asks the model to call the list_files tool
        // instead of replying with text.
        val tools = ToolRegistry.toolSpecs(false)
        val messages = listOf(
            TurnMessage(role = "system", content = "You are a test harness. You MUST call the list_files tool now. Do not reply with text."),
            TurnMessage(role = "user", content = "List the files in the project.")
        )
        // Makes a single request round with the tool specs attached.
        val result = withContext(Dispatchers.IO) { ac.oneRound(provider, model, messages, tools) }
        // A non-empty toolCalls list counts as a pass and decides which details follow in the
        // report.
        val hasToolCall = result.toolCalls.isNotEmpty()
        results.append(getString(if (hasToolCall) app.core.ResourceIds.selfTestToolCallOk else app.core.ResourceIds.selfTestNoToolCall))
        results.append(getString(app.core.ResourceIds.selfTestProvider, provider.displayName()))
        results.append(getString(app.core.ResourceIds.selfTestModel, model.ifBlank { getString(app.core.ResourceIds.defaultModelLabel) }))
        results.append(getString(app.core.ResourceIds.selfTestToolCallCount, result.toolCalls.size))
        if (hasToolCall) {
            // Lists each tool call by name, with its arguments JSON cut to 60 characters.
            result.toolCalls.forEach { results.append("  • ${it.name} ${it.argumentsJson.take(60)}\n") }
        } else {
            results.append(getString(app.core.ResourceIds.selfTestReplyText, result.text.take(200)))
            results.append(getString(app.core.ResourceIds.selfTestNoToolHint))
        }
        withContext(Dispatchers.Main) { showSelfTestResult(hasToolCall, panel, result) }
    } catch (e: Exception) {
        // The exception message is cut to 300 characters.
        results.append(getString(app.core.ResourceIds.selfTestError, e.message?.take(300)))
        withContext(Dispatchers.Main) { panel.showMessage(e.message ?: "error") }
    }
    // Runs after both the success and failure paths, so the report is always shown.
    withContext(Dispatchers.Main) {
        // Show the full results in a dialog
        android.app.AlertDialog.Builder(this@runAgentSelfTestBody)
            .setTitle(getString(app.core.ResourceIds.selfTestTitle))
            .setMessage(results.toString())
            .setPositiveButton("OK", null)
            .show()
        // Also add the results to the chat
        addChatBubble(results.toString(), false)
        // The scroll is posted so it runs after the new bubble has been laid out.
        chatScroll?.post { chatScroll?.fullScroll(View.FOCUS_DOWN) }
    }
}
