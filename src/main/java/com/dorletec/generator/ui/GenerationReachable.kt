package com.dorletec.generator.ui

import app.core.AiChatClient

/**
 * Generation reachability gate: reachable iff [AiChatClient.isReachable].
 */
fun isGenerationReachable(): Boolean = AiChatClient.isReachable()
