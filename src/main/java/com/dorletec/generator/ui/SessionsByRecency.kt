package com.dorletec.generator.ui

/** Sorts sessions by their update time, latest first. */
fun sortSessionsByRecency(sessions: List<com.dorletec.generator.ai.AiSession>): List<com.dorletec.generator.ai.AiSession> = sessions.sortedByDescending { it.updatedAt }
