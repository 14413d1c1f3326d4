package com.dorletec.generator.ui

import android.view.View
import android.widget.TextView
import app.core.AiChatClient
import app.core.AiResponse
import app.core.BrandRewriter
import app.core.ChatMessage

// Streams the reply into the bubble as it arrives and keeps the chat scrolled to the bottom.
internal suspend fun AiAppCreationActivity.answerConversationallyResponse(client: AiChatClient, msgs: List<ChatMessage>, model: String?, maxTokens: Int, sb: StringBuilder, bubble: TextView): AiResponse = client.streamChat(messages = msgs, model = model.orEmpty(), maxTokens = minOf(maxTokens, MAX_CHAT_OUTPUT_TOKENS), onChunk = { delta -> sb.append(delta); val shown = BrandRewriter.rewriteIfEnabled(provider, stripApplyLine(sb.toString())); runOnUiThread { if (shown.isNotEmpty()) bubble.text = shown; chatScroll?.post { chatScroll?.fullScroll(View.FOCUS_DOWN) } } })
