/*
 * Reports whether the shared chat client's session is ready.
 */
package com.dorletec.generator.ui

import app.core.AiChatClient

fun isServerReady(): Boolean = AiChatClient.session.isReady()
