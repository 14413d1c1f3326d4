/*
 * Loads the teams page and, optionally, the account profile in one background call.
 */
package com.dorletec.generator.cloud

import app.core.AccountInfo

/** Fetch the team list and the account profile together; the profile adds the cloud apps that can be shared. */
internal fun loadTeamData(
  activity: TeamsActivity,
  account: CloudSession.Account
): Result<Pair<TeamsJsonMapper.TeamsPage, AccountInfo?>> = runCatching {
  val api = CloudApi(activity)
  val page = TeamsJsonMapper.parseTeamsPage(api.teamRequest(account.token, "GET"))
  // A profile failure only leaves the profile null; a page failure fails the whole result.
  val me = runCatching { api.getMe(account.token) }.getOrNull()
  page to me
}
