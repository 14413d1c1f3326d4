/*
 * Shows the signed-in account's pending team invites, each team with its members, invites and
 * shared apps, and a footer for creating a team, all rebuilt from scratch on every load. onResume
 * loads once with a spinner and then quietly every 20 seconds until onPause cancels the loop.
 * loadTeams fetches on the IO dispatcher through loadTeamData and hands the result to
 * renderTeamPage, which clears content and calls the build methods. Every action ends in
 * sendApiRequest, which runs the call behind a progress dialog, runs its success callback and then
 * reloads the page. Text typed into the create and invite fields is kept in drafts, so a redraw
 * does not wipe it.
 */
package com.dorletec.generator.cloud

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.core.AccountInfo
import app.core.CloudApp

import com.dorletec.generator.R
import com.dorletec.generator.cloud.TeamsJsonMapper.Invite
import com.dorletec.generator.cloud.TeamsJsonMapper.Person
import com.dorletec.generator.cloud.TeamsJsonMapper.Team
import com.dorletec.generator.cloud.TeamsJsonMapper.TeamApp
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.PushWizardUi
import com.dorletec.generator.ui.UpdateAppActivity
import com.dorletec.generator.ui.hasLiveWindow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.google.gson.JsonObject

/**
 * Teams screen: pending invites, team members with their online state, and the apps shared into
 * each team.
 */
class TeamsActivity : AppCompatActivity() {

  companion object {
    /**
     * Draft key for the create-team name field; createTeamFromInput clears the same key by its
     * literal value "new-team".
     */
    private const val TASK_NEW_TEAM = "new-team"
    /**
     * Prefixed to a team id to form that team's invite-email draft key, so each team card keeps
     * its own unsent address.
     */
    private const val TASK_INVITE_PREFIX = "invite-"
  }

  private lateinit var ui: PushWizardUi
  /**
   * Holds everything below the toolbar; renderTeamPage empties it and fills it again on each load,
   * and the error card replaces its children too.
   */
  private lateinit var content: LinearLayout
  /**
   * The 20-second reload loop; at most one runs, because onResume cancels the previous job before
   * starting a new one and onPause cancels it.
   */
  private var refreshJob: Job? = null

  // Draft text for the new team name and per-team invite emails survives the 20-second redraw.
  private val drafts = HashMap<String, String>()

  /**
   * Restores any saved draft before the watcher is attached, so that setText does not write
   * straight back into drafts; after that, every edit overwrites the entry for key, and an emptied
   * field stores an empty string rather than removing it.
   */
  private fun bindDraft(key: String, field: EditText): EditText {
    drafts[key]?.let { field.setText(it) }
    field.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        drafts[key] = s?.toString().orEmpty()
      }
    })
    return field
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ui = PushWizardUi(this)

    // Vertical column holding the toolbar at the top and the scrolling content below it; the
    // toolbar's back action just finishes the activity.
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(ContextCompat.getColor(this@TeamsActivity, R.color.screen_background))
      addView(
        CloudActivity.buildToolbar(this@TeamsActivity, ui, getString(R.string.cloud_title)) { finish() }
      )
    }
    content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // Bottom padding is larger than the top so the last card is not pressed against the screen
      // edge when scrolled to the end.
      setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(28))
    }
    val scroll = ScrollView(this).apply {
      isFillViewport = true
      addView(content)
    }
    // Height 0 with weight 1 makes the scroll view take all space left under the toolbar instead
    // of wrapping its content.
    root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    // Lets text direction follow the locale, so right-to-left languages lay out the cards and
    // action rows mirrored.
    root.textDirection = View.TEXT_DIRECTION_LOCALE
    setContentView(root)
  }

  override fun onResume() {
    super.onResume()
    // The first load of each resume shows a spinner, but only when the page is still empty; the
    // timed reloads below never show one.
    loadTeams(spinner = true)
    // Cancels a loop left over from an earlier resume so two reload loops never run at once.
    refreshJob?.cancel()
    refreshJob = lifecycleScope.launch {
      while (isActive) {
        // delay suspends cancellably, so cancelling the job in onPause stops the loop during the
        // wait rather than after another load.
        delay(20_000)
        loadTeams(spinner = false)
      }
    }
  }

  override fun onPause() {
    super.onPause()
    refreshJob?.cancel()
  }

  private fun loadTeams(spinner: Boolean) {
    // With no stored account there is nothing to show, so the screen closes instead of loading.
    val account = CloudSession.loadAccount(this) ?: run {
      finish()
      return
    }
    // A spinner is added only for a visible load onto an empty page; a reload over an existing
    // page keeps the old cards until the new data arrives.
    if (spinner && content.childCount == 0) {
      val spin = ProgressBar(this).apply { isIndeterminate = true }
      content.addView(
        spin,
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
          .apply { gravity = Gravity.CENTER_HORIZONTAL }
      )
    }
    lifecycleScope.launch {
      // Network and parsing run on the IO dispatcher; the result arrives as a Result, so a failure
      // does not escape the coroutine.
      val result = withContext(Dispatchers.IO) { loadTeamData(this@TeamsActivity, account) }
      // The activity may have been finished or lost its window during the fetch, and touching the
      // views then would be pointless.
      if (!hasLiveWindow()) return@launch
      result.onSuccess { (page, me) -> renderTeamPage(account, page, me) }
      // Failures are shown only for spinner loads; a failed background reload leaves the last good
      // page on screen with no message.
      result.onFailure { error ->
        if (spinner) {
          content.removeAllViews()
          val card = ui.card()
          card.addView(ui.note(CloudDialogs.describeError(this@TeamsActivity, error)).also { it.setTextColor(ui.cWarning) })
          // The retry button calls loadTeams with the spinner again; content is cleared first so
          // the spinner can appear.
          card.addView(ui.textAction(getString(R.string.cloud_action_try_again)) { loadTeams(spinner = true) })
          content.addView(card)
        }
      }
    }
  }

  /**
   * Rebuilds the page in a fixed order: intro note, one card per pending invite, one card per
   * team, then the create footer. The "none yet" note comes after the footer and appears only when
   * both lists are empty. Input fields are new views each time; bindDraft puts their unsent text
   * back.
   */
  private fun renderTeamPage(account: CloudSession.Account, page: TeamsJsonMapper.TeamsPage, me: AccountInfo?) {
    content.removeAllViews()
    content.addView(ui.note(getString(R.string.teams_section_intro)))
    for (invite in page.invites) content.addView(buildInviteCard(account, invite))
    for (team in page.teams) content.addView(buildTeamCard(account, team, me))
    content.addView(buildPageFooter(account, page))
    if (page.teams.isEmpty() && page.invites.isEmpty()) {
      content.addView(ui.note(getString(R.string.teams_none_yet)))
    }
    // The team status refresh runs only when the account belongs to at least one team.
    if (page.teams.isNotEmpty()) TeamPresenceTracker.startTracking()
  }

  // ── Pending invites ──────────────────────────────────────────────────────────────────────

  private fun buildInviteCard(account: CloudSession.Account, invite: TeamsJsonMapper.MyInvite): LinearLayout {
    // Card for an invite sent to this account: the sender shows by name when it is non-blank,
    // otherwise by email, followed by the team, the role description and a role caption.
    val card = ui.card()
    val mapper = TeamsJsonMapper
    card.addView(
      createBodyText(
        getString(R.string.teams_invited_you,
          invite.fromName?.takeIf { it.isNotBlank() } ?: invite.fromEmail,
          invite.teamName,
          mapper.getRoleDescription(this, invite.role)),
        16f
      )
    )
    card.addView(buildCaption(mapper.getRoleLabel(this, invite.role)))
    // Decline and accept both go through sendApiRequest, so either one reloads the page and the
    // card disappears once the server no longer lists the invite.
    val decline = ui.textAction(getString(R.string.teams_decline)) { declineInvite(this, account, invite) }
    val accept = ui.textAction(getString(R.string.teams_accept)) { acceptInvite(this, account, invite) }
    accept.setTextColor(ui.cPrimary)
    card.addView(buildActionRow(decline, accept))
    return card
  }

  /**
   * On success it toasts the joined team's name and refreshes team status; sendApiRequest then
   * reloads the page.
   */
  private fun acceptInvite(activity: TeamsActivity, account: CloudSession.Account, invite: TeamsJsonMapper.MyInvite) {
    activity.sendApiRequest(account, "POST", "/invites/${invite.id}/accept", null) {
      activity.toast(activity.getString(R.string.teams_joined_toast, invite.teamName))
      TeamPresenceTracker.startTracking()
    }
  }

  private fun declineInvite(activity: TeamsActivity, account: CloudSession.Account, invite: TeamsJsonMapper.MyInvite) {
    // The empty callback means a successful decline only triggers the reload.
    activity.sendApiRequest(account, "POST", "/invites/${invite.id}/decline", null) { _ -> }
  }

  // ── Team card ─────────────────────────────────────────────────────────────────────────────

  private fun buildTeamCard(account: CloudSession.Account, team: Team, me: AccountInfo?): LinearLayout {
    // Builds one team's card; which sections and buttons appear depends on team.role,
    // team.canManage and team.active, as traced at each step below.
    val card = ui.card()
    val onlineCount = team.allMembers.count { it.online }
    card.addView(createBodyText(team.name, 18f))

    // Example: an admin viewing a team with 2 members online gets "your role: <admin description>
    // · <online summary for 2>"; the owner sees the owner label in the first part instead.
    val stateLine = listOf(
      if (team.role == "owner") getString(R.string.teams_role_owner)
      else getString(R.string.teams_your_role,
        TeamsJsonMapper.getRoleDescription(this@TeamsActivity, team.role)),
      getString(R.string.teams_online_summary, onlineCount)
    ).joinToString(separator = " · ")
    card.addView(buildCaption(stateLine, ui.cPrimary))

    // A team that is not active still lists its content, but the invite form and the share-app
    // action below are hidden for it.
    if (!team.active) card.addView(buildCaption(getString(R.string.teams_plan_dormant_note), ui.cWarning))

    // Ownership actions: rename and delete.
    if (team.role == "owner") {
      val rename = ui.textAction(getString(R.string.cloud_action_rename)) {
        changeTeamIdentity(this, account, team)
      }
      // This is the delete button; it opens a confirmation before any request is sent.
      val designate = ui.textAction(getString(R.string.teams_delete_action)) {
        confirmDeleteTeam(this, team, account)
      }
      designate.setTextColor(ui.cError)
      card.addView(buildActionRow(rename, designate))
    }

    // Members, with online state and account emails.
    card.addView(buildSectionHeader(getString(R.string.teams_members_header, team.allMembers.size)))
    for (member in team.allMembers) card.addView(buildMemberRow(account, team, member))

    // Pending invites managed by the team's managers.
    if (team.canManage) {
      // Pending invites are listed only for members who can manage the team, and each can be
      // revoked on its own.
      for (invite in team.invites) {
        val line = LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          addView(buildCaption(getString(R.string.teams_invite_pending,
            invite.email, TeamsJsonMapper.getRoleDescription(this@TeamsActivity, invite.role))))
          addView(buildActionRow(
            ui.textAction(getString(R.string.teams_revoke)) { revokeInvite(this@TeamsActivity, account, team, invite) }
          ))
        }
        card.addView(line)
      }
      // New invites can be sent only when the team is active, even by managers.
      if (team.active) card.addView(buildInviteForm(account, team))
    }

    // Shared apps.
    card.addView(buildSectionHeader(getString(R.string.teams_apps_header, team.apps.size)))
    for (app in team.apps) card.addView(buildAppRow(account, team, app))

    // Let the owner share another owned app into the team.
    if (team.role == "owner" && team.active) {
      // Only the owner's cloud apps that belong to no team are offered. If the profile failed to
      // load, me is null, the list is empty and no share button appears.
      val mine = me?.apps?.filter { it.teamId == null }.orEmpty()
      if (mine.isNotEmpty()) {
        val share = ui.textAction(getString(R.string.teams_share_app_action)) {
          chooseShareTarget(this, mine, account, team)
        }
        card.addView(buildActionRow(share))
      }
    }
    return card
  }

  /**
   * Row for one member: presence dot, name column and, when allowed, an options button. The
   * options button opens the role menu with both the change-role and the leave or remove options.
   */
  private fun buildMemberRow(account: CloudSession.Account, team: Team, member: Person): LinearLayout {
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, ui.dp(8), 0, ui.dp(8))
    }
    // Online dot, filled for presence and colored semantically.
    row.addView(
      buildDivider(member.online), LinearLayout.LayoutParams(ui.dp(10), ui.dp(10)).apply { marginEnd = ui.dp(12) }
    )

    // Self is found by comparing user ids, so the row is labelled as "you" and the self-only leave
    // option is allowed.
    val isSelf = member.userId == account.userId
    val nameColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    nameColumn.addView(TextView(this).apply {
      text = if (isSelf) getString(R.string.teams_member_you, member.displayName) else member.displayName
      setTextSize(14f)
      setTextColor(ui.cInk)
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    })
    // The email gets its own caption only when the member has a non-blank name.
    if (!member.name.isNullOrBlank()) nameColumn.addView(buildCaption(member.email))
    // While describeScreen reports a current screen, the caption shows it with a phone or computer
    // mark chosen by platform; otherwise it falls back to the last-seen text.
    val activityLine = TeamsJsonMapper.describeScreen(this@TeamsActivity, member)?.let { screen ->
      (if (member.platform == "android") "📱 " else "💻 ") + screen
    } ?: TeamsJsonMapper.formatLastSeen(this@TeamsActivity, member)
    nameColumn.addView(buildCaption(activityLine, if (member.online) ui.cInk else ui.cMuted))
    nameColumn.addView(buildCaption(
      TeamsJsonMapper.getRoleDescription(this@TeamsActivity, member.role), ui.cPrimary))
    row.addView(nameColumn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

    // The owner can change any non-owner's role; admins change editor and viewer roles.
    val canChange = member.role != "owner" && !isSelf && team.active &&
      (team.role == "owner" || (team.role == "admin" && member.role != "admin"))
    // Example: an admin viewing a non-self editor in an active team gets canChange true; viewing
    // another admin gives false. A non-owner viewing their own row still gets the button, but its
    // menu holds only the leave option, because canChange is always false for self.
    if (canChange || (isSelf && member.role != "owner")) {
      val more = ui.textAction("⋯") {
        changeMemberPermissions(this, account, team, member, isSelf, canChange)
      }
      more.contentDescription = getString(R.string.teams_member_options, member.displayName)
      more.minWidth = ui.dp(48)
      more.gravity = Gravity.CENTER
      row.addView(more)
    }
    return row
  }

  /**
   * The role list excludes the member's current role and, for admins, admin itself; the remove or
   * leave entry is always last. Example: the owner on an editor gets [admin, viewer] and then
   * remove, so choice 2 means remove.
   */
  private fun showMemberRoleMenu(
    account: CloudSession.Account,
    team: Team,
    member: Person,
    isSelf: Boolean,
    canChange: Boolean
  ) {
    val roleChoices = if (canChange) {
      val options = if (team.role == "owner") listOf("admin", "editor", "viewer") else listOf("editor", "viewer")
      options.filter { it != member.role }
    } else {
      emptyList()
    }
    // The items list is roleChoices followed by one extra entry, which is why onRoleChosen can
    // treat any index past roleChoices as leave or remove.
    val options = roleChoices.map { role ->
      getString(R.string.teams_change_role_to, TeamsJsonMapper.getRoleDescription(this, role))
    } + getString(if (isSelf) R.string.teams_leave_team else R.string.teams_remove_member)

    CloudDialogs.newDialogBuilder(this)
      .setTitle(member.displayName)
      .setItems(options.toTypedArray()) { dialog, choice ->
        onRoleChosen(roleChoices, this, account, team, member, isSelf, dialog, choice)
      }
      .setNegativeButton(getString(R.string.cloud_action_cancel), null)
      .show()
  }

  /**
   * Indexes below roleChoices.size change the role at once; the last index asks for confirmation
   * before removing.
   */
  private fun onRoleChosen(
    roleChoices: List<String>,
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    member: Person,
    isSelf: Boolean,
    dialog: android.content.DialogInterface,
    which: Int
  ) {
    if (which < roleChoices.size) {
      val newRole = roleChoices[which]
      val body = JsonObject().apply { addProperty("role", newRole) }
      // The same members path serves both a role change (POST with the role) and a removal (DELETE
      // in removeMember).
      activity.sendApiRequest(account, "POST", "/${team.id}/members/${member.userId}", body) {
        activity.toast(activity.getString(
          R.string.teams_role_changed_toast,
          member.displayName,
          TeamsJsonMapper.getRoleDescription(activity, newRole)
        ))
      }
      return
    }
    // Leaving shows only the team name; removing someone else adds the removal-effect warning
    // after a blank line.
    val message = if (isSelf) {
      activity.getString(R.string.teams_leave_confirm_body, team.name)
    } else {
      activity.getString(R.string.teams_remove_confirm_body, member.displayName, team.name) + "\n\n" +
        activity.getString(R.string.teams_removal_effect_warning)
    }

    CloudDialogs.newDialogBuilder(activity)
      .setMessage(message)
      .setPositiveButton(getString(if (isSelf) R.string.teams_leave_team else R.string.teams_remove_member)) {
        innerDialog, innerWhich ->
        removeMember(activity, account, team, member, innerDialog, innerWhich)
      }
      .setNegativeButton(getString(R.string.cloud_action_cancel), null)
      .show()
  }

  /**
   * Opens the member menu on the given activity; canChange decides whether role entries appear.
   */
  private fun changeMemberPermissions(
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    member: Person,
    isSelf: Boolean,
    canChange: Boolean
  ) {
    activity.showMemberRoleMenu(account, team, member, isSelf, canChange)
  }

  /**
   * Sends the DELETE for the member; when the member is the current user this is how they leave
   * the team.
   */
  private fun removeMember(
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    member: Person,
    dialog: android.content.DialogInterface,
    which: Int
  ) {
    activity.sendApiRequest(account, "DELETE", "/${team.id}/members/${member.userId}", null) { _ -> }
  }

  /**
   * Invite form: email field, role spinner and a caption describing the selected role. The email
   * text is kept as a per-team draft.
   */
  private fun buildInviteForm(account: CloudSession.Account, team: Team): LinearLayout {
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, ui.dp(10), 0, 0)
    }
    column.addView(buildCaption(getString(R.string.teams_invite_header), ui.cInk))
    val taskKey = "$TASK_INVITE_PREFIX${team.id}"
    val email = bindDraft(taskKey, ui.field(getString(R.string.teams_invite_hint)).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    })
    column.addView(email)
    // Owners may also invite admins. Editor comes first, so it is the default selection and the
    // starting caption.
    val roleOptions = if (team.role == "owner") listOf("editor", "viewer", "admin") else listOf("editor", "viewer")
    val caption = buildCaption(TeamsJsonMapper.getRoleLabel(this, roleOptions.first()))
    val spinner = Spinner(this).apply {
      adapter = ArrayAdapter(
        this@TeamsActivity, android.R.layout.simple_spinner_dropdown_item,
        roleOptions.map { role -> TeamsJsonMapper.getRoleDescription(this@TeamsActivity, role) }
      )
      contentDescription = getString(R.string.teams_role_access)
      // The listener indexes roleOptions by spinner position, which works because the adapter
      // lists descriptions in the same order.
      onItemSelectedListener = RoleSpinnerListener(caption, this@TeamsActivity, roleOptions)
    }
    column.addView(
      spinner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(48))
    )
    column.addView(caption)
    val invite = ui.textAction(getString(R.string.teams_send_invite)) {
      sendInvite(email, this, account, team, roleOptions, spinner)
    }
    invite.setTextColor(ui.cPrimary)
    column.addView(buildActionRow(invite))
    return column
  }

  private fun sendInvite(
    email: EditText,
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    roleOptions: List<String>,
    spinner: Spinner
  ) {
    // A blank address sends nothing and shows no message.
    val address = email.text.toString().trim()
    if (address.isEmpty()) return
    // The spinner position maps straight to roleOptions, since the adapter was built from that
    // list in order.
    val role = roleOptions[spinner.selectedItemPosition]
    val body = JsonObject().apply {
      addProperty("email", address)
      addProperty("role", role)
    }
    activity.sendApiRequest(account, "POST", "/${team.id}/invites", body) { result ->
      val taskKey = "$TASK_INVITE_PREFIX${team.id}"
      // The draft is cleared only after a successful send, and before sendApiRequest starts the
      // reload, so the rebuilt field comes up empty; after a failed send the typed address stays.
      activity.drafts.remove(taskKey)
      // A null anywhere in this chain counts as not emailed, so the toast then uses the no-mail
      // text.
      val emailed = result.get("emailed")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
      val message = activity.getString(
        if (emailed) R.string.teams_invited_emailed else R.string.teams_invited_no_mail, address
      )
      activity.toast(message)
    }
  }

  /**
   * Revokes a pending invite with a DELETE; success just reloads the page.
   */
  private fun revokeInvite(activity: TeamsActivity, account: CloudSession.Account, team: Team, invite: Invite) {
    activity.sendApiRequest(account, "DELETE", "/${team.id}/invites/${invite.id}", null) { _ -> }
  }

  // ── Team apps ────────────────────────────────────────────────────────────────────────────────

  private fun buildAppRow(account: CloudSession.Account, team: Team, app: TeamApp): LinearLayout {
    // Row for one shared app: name, size and update caption, who is using it now, and the actions
    // the viewer is allowed.
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, ui.dp(8), 0, ui.dp(8))
    }
    row.addView(createBodyText(app.name, 15f))
    // Example caption: "<size> · updated by <name> <time>"; without an updater name it becomes
    // "<size> · updated <time>".
    val detail = mutableListOf(CloudRules.formatBytes(app.sizeBytes))
    val time = CloudDialogs.formatRelativeTime(app.updatedAt)
    detail += app.updatedByName?.let { getString(R.string.teams_app_updated_by, it, time) }
      ?: getString(R.string.teams_app_updated_at, time)
    row.addView(buildCaption(detail.joinToString(separator = " · ")))

    // Members using this app during their current sessions.
    val usingNow = team.allMembers.filter { it.online && it.appId == app.id }.map { it.displayName }
    // Only online members whose current appId matches this app are listed, joined by commas.
    if (usingNow.isNotEmpty()) {
      row.addView(buildCaption(getString(R.string.teams_used_now, usingNow.joinToString(separator = ", ")), ui.cInk))
    }
    if (app.kind == "studio") {
      row.addView(buildCaption(getString(R.string.teams_shared_studio_note), ui.cPrimary))
    }

    val actions = mutableListOf<View>()
    // Apps of kind "studio" get a note instead of an open action; read-only apps open as a copy.
    if (app.kind != "studio") {
      actions += ui.textAction(getString(if (app.readOnly) R.string.teams_open_as_copy else R.string.teams_open_app)) {
        publishAppFromTeam(this@TeamsActivity, account, team, app)
      }.also { it.setTextColor(ui.cPrimary) }
    }
    if (team.role == "owner") {
      actions += ui.textAction(getString(R.string.teams_unshare_action)) {
        unshareApp(this@TeamsActivity, account, team, app)
      }
    }
    if (team.canManage) {
      actions += ui.textAction(getString(R.string.cloud_action_remove)) {
        confirmRemoveApp(this@TeamsActivity, app, account, team)
      }.also { it.setTextColor(ui.cError) }
    }
    // The row gets no action bar when the viewer has no allowed actions.
    if (actions.isNotEmpty()) row.addView(buildActionRow(*actions.toTypedArray()))
    return row
  }

  private fun confirmRemoveApp(
    activity: TeamsActivity,
    app: TeamApp,
    account: CloudSession.Account,
    team: Team
  ) {
    // Asks before removing; only the positive button sends the DELETE.
    CloudDialogs.newDialogBuilder(activity)
      .setMessage(activity.getString(R.string.teams_remove_app_confirm, app.name))
      .setPositiveButton(activity.getString(R.string.cloud_action_remove)) { dialog, which ->
        removeAppFromTeam(activity, account, team, app, dialog, which)
      }
      .setNegativeButton(activity.getString(R.string.cloud_action_cancel), null)
      .show()
  }

  private fun removeAppFromTeam(
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    app: TeamApp,
    dialog: android.content.DialogInterface,
    which: Int
  ) {
    activity.sendApiRequest(account, "DELETE", "/${team.id}/apps/${app.id}", null) { _ -> }
  }

  /** Imports the team app into the local projects, then offers to open it in the editor. */
  private fun publishAppFromTeam(
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    app: TeamApp
  ) {
    // Stops early when CloudDialogs reports a connection problem, before the progress dialog
    // appears.
    if (CloudDialogs.hasConnectionError(activity)) return
    val progress = activity.getString(R.string.teams_fetch_progress, app.name)

    // The import runs behind a progress dialog; on success the user may open the project in the
    // editor, on failure a message names the app and the error.
    CloudDialogs.runWithProgress(
      activity,
      progress,
      { CloudProjectImporter.downloadTeamApp(activity, account, team, app) }
    ) { result ->
      result.onSuccess { reference ->
        CloudDialogs.newDialogBuilder(activity)
          .setMessage(activity.getString(
            if (app.readOnly) R.string.teams_open_confirm_copy else R.string.teams_open_confirm, app.name, team.name))
          .setPositiveButton(activity.getString(R.string.cloud_action_open)) { dialog, which ->
            openProjectInEditor(activity, reference, dialog, which)
          }
          .setNegativeButton(activity.getString(R.string.cloud_action_no), null)
          .show()
      }
      result.exceptionOrNull()?.let { error ->
        CloudDialogs.showMessage(
          activity,
          null,
          activity.getString(R.string.teams_fetch_failed, app.name, CloudDialogs.describeError(activity, error))
        )
      }
    }
  }

  /**
   * Finds the package id by matching the imported record against a snapshot of all local projects.
   * If no project matches, the editor still opens, just without the open_package extra.
   */
  private fun openProjectInEditor(
    activity: TeamsActivity,
    reference: com.dorletec.generator.data.AppProjectIndex.RecordRef,
    dialog: android.content.DialogInterface,
    which: Int
  ) {
    val local = LocalStorageManager(activity)
    val packageId = AppProjectIndex.buildEntries(local.snapshotAllProjects(), emptySet())
      .firstOrNull { it.recordRef == reference }?.packageName
    val intent = Intent(activity, UpdateAppActivity::class.java)
    if (packageId != null) intent.putExtra("open_package", packageId)
    activity.startActivity(intent)
  }

  private fun confirmDeleteTeam(
    activity: TeamsActivity,
    team: Team,
    account: CloudSession.Account
  ) {
    // Deleting the team always goes through this confirmation first.
    CloudDialogs.newDialogBuilder(activity)
      .setMessage(activity.getString(R.string.teams_delete_confirm, team.name))
      .setPositiveButton(activity.getString(R.string.teams_delete_action)) { dialog, which ->
        deleteTeam(activity, account, team, dialog, which)
      }
      .setNegativeButton(activity.getString(R.string.cloud_action_cancel), null)
      .show()
  }

  private fun deleteTeam(
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    dialog: android.content.DialogInterface,
    which: Int
  ) {
    // DELETE on the team path itself; the following reload drops the card.
    activity.sendApiRequest(account, "DELETE", "/${team.id}", null) { _ -> }
  }

  private fun changeTeamIdentity(
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team
  ) {
    // Opens the rename dialog on the given activity.
    activity.showRenameDialog(account, team)
  }

  private fun showRenameDialog(account: CloudSession.Account, team: Team) {
    // The field starts with the current team name, so saving unchanged text still sends a request.
    val nameField = ui.field(getString(R.string.teams_name_hint)).apply { setText(team.name) }
    val column = LinearLayout(this).apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0) }
    column.addView(
      nameField,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    )
    CloudDialogs.newDialogBuilder(this)
      .setTitle(getString(R.string.cloud_action_rename))
      .setView(column)
      .setPositiveButton(getString(R.string.cloud_action_save)) { dialog, which ->
        renameTeam(nameField, this, account, team, dialog, which)
      }
      .setNegativeButton(getString(R.string.cloud_action_cancel), null)
      .show()
  }

  private fun renameTeam(
    nameField: EditText,
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    dialog: android.content.DialogInterface,
    which: Int
  ) {
    val name = nameField.text.toString().trim()
    // A blank name sends no request.
    if (name.isEmpty()) return
    val body = JsonObject().apply { addProperty("name", name) }
    activity.sendApiRequest(account, "POST", "/${team.id}", body) { _ -> }
  }

  private fun unshareApp(activity: TeamsActivity, account: CloudSession.Account, team: Team, app: TeamApp) {
    // Unsharing uses the share path with DELETE, while removeAppFromTeam uses the apps path.
    activity.sendApiRequest(account, "DELETE", "/${team.id}/share/${app.id}", null) { _ -> }
  }

  private fun chooseShareTarget(
    activity: TeamsActivity,
    apps: List<CloudApp>,
    account: CloudSession.Account,
    team: Team
  ) {
    // Items are the app names in list order, so shareAppWith can look the chosen app up by index.
    CloudDialogs.newDialogBuilder(activity)
      .setTitle(activity.getString(R.string.teams_share_app_action))
      .setItems(apps.map { it.name }.toTypedArray()) { dialog, which ->
        shareAppWith(activity, account, team, apps, dialog, which)
      }
      .setNegativeButton(activity.getString(R.string.cloud_action_cancel), null)
      .show()
  }

  private fun shareAppWith(
    activity: TeamsActivity,
    account: CloudSession.Account,
    team: Team,
    apps: List<CloudApp>,
    dialog: android.content.DialogInterface,
    which: Int
  ) {
    // Uses the chosen index to pick the app out of the same list the dialog was built from.
    val body = JsonObject().apply { addProperty("appId", apps[which].id) }
    activity.sendApiRequest(account, "POST", "/${team.id}/share", body) { _ ->
      activity.toast(activity.getString(R.string.teams_shared_toast))
    }
  }

  // ── View plumbing ─────────────────────────────────────────────────────────────────────────────

  private fun buildActionRow(vararg actions: View): LinearLayout =
    LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      // END gravity puts the buttons on the trailing side, which becomes the left side in
      // right-to-left locales.
      gravity = Gravity.END or Gravity.CENTER_VERTICAL
      actions.forEach { addView(it) }
    }

  private fun buildSectionHeader(text: String): TextView =
    TextView(this).apply {
      this.text = text
      setTextSize(12f)
      setTextColor(ui.cMuted)
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
      setPadding(0, ui.dp(14), 0, ui.dp(4))
      // All caps makes the section headers stand out from the 12.5 sp captions.
      isAllCaps = true
    }

  /**
   * Captions default to the muted color; callers pass ui.cPrimary, cWarning or cInk to stress a
   * line.
   */
  private fun buildCaption(text: String, color: Int = ui.cMuted): TextView =
    TextView(this).apply {
      this.text = text
      setTextSize(12.5f)
      setTextColor(color)
      setPadding(0, ui.dp(2), 0, 0)
    }

  private fun createBodyText(text: String, size: Float = 16f): TextView =
    TextView(this).apply {
      this.text = text
      setTextSize(size)
      setTextColor(ui.cInk)
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }

  /**
   * Builds the round presence dot rather than a line. It uses a fixed color when online and the
   * outline color otherwise, and its content description reads the online or offline status aloud.
   */
  private fun buildDivider(isOnline: Boolean): View {
    return View(this).apply {
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(if (isOnline) 0xFF3DDC97.toInt() else ui.cOutline)
      }
      contentDescription = getString(if (isOnline) R.string.teams_status_online else R.string.teams_status_offline)
    }
  }

  /**
   * Long duration, because most of these toasts confirm a finished server change.
   */
  private fun toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
  }

  /**
   * Footer card: a create form when page.canCreate is true, a plan note with a renew action when
   * teamLimit is zero or below, and otherwise nothing.
   */
  private fun buildPageFooter(account: CloudSession.Account, page: TeamsJsonMapper.TeamsPage): LinearLayout {
    val footer = ui.card()
    if (page.canCreate) {
      footer.addView(createBodyText(getString(R.string.teams_create_title)))
      val name = bindDraft(TASK_NEW_TEAM, ui.field(getString(R.string.teams_name_hint)).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
      })
      footer.addView(name)
      val create = ui.textAction(getString(R.string.cloud_action_create)) { createTeamFromInput(name, this, account) }
      create.setTextColor(ui.cPrimary)
      footer.addView(buildActionRow(create))
    } else if (page.limits.teams <= 0) {
      footer.addView(createBodyText(getString(R.string.teams_create_title)))
      footer.addView(buildCaption(getString(R.string.teams_plan_details_note)))
      footer.addView(buildActionRow(ui.textAction(getString(R.string.cloud_action_renew)) { CloudDialogs.openPlansActivity(this@TeamsActivity) }))
    }
    // When neither branch added a view (cannot create, but the limit is above zero), the empty
    // card is hidden instead of shown blank.
    if (footer.childCount == 0) footer.visibility = View.GONE
    return footer
  }

  private fun createTeamFromInput(
    name: EditText,
    activity: TeamsActivity,
    account: CloudSession.Account
  ) {
    val teamName = name.text.toString().trim()
    // A blank team name sends nothing.
    if (teamName.isEmpty()) return
    val body = JsonObject().apply { addProperty("name", teamName) }
    // The empty path posts to the base team endpoint, which creates the team from the name in the
    // body.
    activity.sendApiRequest(account, "POST", "", body) { _ ->
      activity.drafts.remove("new-team")
      // The toast reuses the trimmed name that was sent, not the field's current text.
      activity.toast(activity.getString(R.string.teams_created_toast, teamName))
      TeamPresenceTracker.startTracking()
    }
  }

  // ── Network calls ──────────────────────────────────────────────────────────────────────────────

  /** Runs a team API call behind a progress dialog and reloads the page once it succeeds. */
  private fun sendApiRequest(
    account: CloudSession.Account,
    method: String,
    path: String,
    body: JsonObject?,
    onSuccess: (JsonObject) -> Unit
  ) {
    // With a connection problem the call is skipped, so no progress dialog, callback or reload
    // happens.
    if (CloudDialogs.hasConnectionError(this)) return
    CloudDialogs.runWithProgress(
      this,
      getString(R.string.teams_working),
      { CloudApi(this).teamRequest(account.token, method, path, body) }
    ) { result ->
      result.onSuccess { response ->
        onSuccess(response)
        // The callback runs first, so draft cleanup and toasts happen before the quiet reload that
        // rebuilds the page from the server.
        loadTeams(spinner = false)
      }
      // On failure the page is not reloaded; only the described error is shown.
      result.exceptionOrNull()?.let { error ->
        CloudDialogs.showMessage(this, null, CloudDialogs.describeError(this, error))
      }
    }
  }
}
