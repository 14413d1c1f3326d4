/*
 * Fetches the user's stats through the manager's getOrCreateUserStats as a suspend call.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.PromptsChallengeManager

internal class StatsDeferred(
    private val activity: PromptsChallengeActivity
) {

    public suspend fun fetch(): PromptsChallengeManager.UserStat =
 activity.manager.getOrCreateUserStats()
}
