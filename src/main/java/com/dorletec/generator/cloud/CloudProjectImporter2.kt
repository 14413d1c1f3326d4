package com.dorletec.generator.cloud

import android.content.Context
import app.core.ApiException
import app.core.AppFiles
import app.core.CloudApp
import app.core.CloudAppContent
import app.core.ProjectImporter
import com.dorletec.generator.data.AppProjectIndex
import java.io.File

/**
 * Turns cloud app content into a local project and records its link to the cloud copy.
 */
object CloudProjectImporter {

    /** Downloads every file of [content] into a scratch folder and imports them as a local project. */
    fun downloadContent(ctx: Context, content: CloudAppContent, serverLocalId: String): AppProjectIndex.RecordRef {
        val api = CloudApi(ctx)
        // nanoTime keeps parallel downloads in separate folders. The finally block removes the
        // folder even when a download or import fails.
        val tmpDir = AppFiles.resolve(ctx.filesDir, "cloud_download/" + System.nanoTime())
        try {
            val got = HashMap<String, File>()
            content.files.forEachIndexed { index, file ->
                val dest = File(tmpDir, "%04d".format(index))
                api.downloadFile(file.url, file.sha, dest)
                got[file.path] = dest
            }
            // The import runs before the finally block deletes the scratch files.
            return importFiles(ctx, got, serverLocalId, content.app?.appName)
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    fun downloadApp(ctx: Context, acct: CloudSession.Account, app: CloudApp): AppProjectIndex.RecordRef {
        val content = CloudApi(ctx).fetchAppContent(acct.token, app.id)
        val ref = downloadContent(ctx, content, app.localId)
        // Uses ref.id because the import may have given the project a new id.
        recordDownload(ctx, acct, ref.id, app.id, content)
        // A failed acknowledgement is ignored, since the project is already imported.
        runCatching { CloudApi(ctx).ackDownload(acct.token, app.id) }
        return ref
    }

    fun redownload(ctx: Context, acct: CloudSession.Account, localId: String): AppProjectIndex.RecordRef {
        val state = CloudProjects.getState(ctx, localId)
        val cloudId = state.cloudId
            ?: throw ApiException(404, "not_found", "This app is not in your cloud.")
        val content = CloudApi(ctx).fetchAppContent(acct.token, cloudId, state.cloudScope)
        val ref = downloadContent(ctx, content, state.serverLocalId)
        recordDownload(ctx, acct, localId, cloudId, content, true)
        runCatching { CloudApi(ctx).ackDownload(acct.token, cloudId) }
        return ref
    }

    fun downloadTeamApp(
        ctx: Context,
        acct: CloudSession.Account,
        team: CloudTeams.Team,
        app: CloudTeams.TeamApp,
    ): AppProjectIndex.RecordRef {
        val scope = "/v1/teams/" + team.id
        val content = CloudApi(ctx).fetchAppContent(acct.token, app.id, scope)
        val ref = downloadContent(ctx, content, app.localId)
        recordDownload(ctx, acct, ref.id, app.id, content)
        // Team details are added after recordDownload, which resets the cloud fields.
        CloudProjects.updateState(ctx, ref.id) {
            it.copy(teamId = team.id, teamRole = team.role.key, teamName = team.name)
        }
        runCatching { CloudApi(ctx).ackDownload(acct.token, app.id, scope) }
        return ref
    }

    /** Stores the cloud link and the file signatures of a freshly downloaded project. */
    fun recordDownload(
        ctx: Context,
        acct: CloudSession.Account,
        localId: String,
        cloudId: String,
        content: CloudAppContent,
        keepLocation: Boolean = false,
    ) {
        val sigs = content.files.associate { it.path to FileSig(it.sha, it.size) }
        CloudProjects.updateState(ctx, localId) { state ->
            val location = if (keepLocation && state.location != CloudRules.Location.PHONE) {
                state.location
            } else {
                CloudRules.Location.PHONE_AND_CLOUD
            }
            state.copy(
                location = location,
                ownerUserId = acct.userId,
                cloudId = cloudId,
                syncedAt = content.app?.updatedAt?.takeIf { it > 0L } ?: System.currentTimeMillis(),
                fileSigs = sigs,
                lastError = null,
                lastErrorCode = null,
                hasConflict = false,
                cloudName = content.app?.name ?: state.cloudName,
                conflictName = null,
            )
        }
    }

    fun restoreVersion(
        ctx: Context,
        acct: CloudSession.Account,
        app: CloudApp,
        versionId: Long,
    ): AppProjectIndex.RecordRef {
        val ref = downloadContent(ctx, CloudApi(ctx).fetchVersionContent(acct.token, app.id, versionId), app.localId)
        CloudProjects.updateState(ctx, ref.id) { state ->
            val location = if (state.location == CloudRules.Location.PHONE) {
                CloudRules.Location.PHONE_AND_CLOUD
            } else {
                state.location
            }
            state.copy(
                location = location,
                ownerUserId = acct.userId,
                cloudId = app.id,
                fileSigs = null,
                lastError = null,
                lastErrorCode = null,
                hasConflict = false,
                cloudName = app.name ?: state.cloudName,
                conflictName = null,
            )
        }
        CloudSync.markDirty(ctx, ref.id)
        return ref
    }

    fun importFiles(
        ctx: Context,
        got: Map<String, File>,
        serverLocalId: String,
        cloudName: String?,
    ): AppProjectIndex.RecordRef {
        val ref = if (ProjectImporter.looksLikeProject(got.keys)) {
            // An existing record for serverLocalId lets the import reuse that project's folder.
            val existingDir = CloudProjects.findRecord(ctx, serverLocalId)
                ?.let { AppProjectIndex.RecordRef.parse(it)?.id }
            ProjectImporter.importProject(ctx, got, existingDir)
        } else {
            CloudFileImporter.importFiles(ctx, got, cloudName)
        }
        // The import may have given the project a new id; remember which server id it came from.
        if (ref.id != serverLocalId) {
            CloudProjects.updateState(ctx, ref.id) { it.copy(importedFromId = serverLocalId) }
        }
        return ref
    }
}
