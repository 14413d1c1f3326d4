/*
 * Publishing passes two guards and then runs one asynchronous push. Without a GitHub token the
 * user is offered the token dialog, and an empty file map just shows a toast. Otherwise a
 * non-cancelable progress dialog appears, and a coroutine on the activity's lifecycleScope hands
 * the files and commit message to GitHubSyncer.pushProject. On success the callback gets the repo
 * name before a dialog offers to open its web page; on failure the progress dialog gives way to an
 * error dialog.
 */
package app.core

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

/**
 * Sends a project's in-memory files to a GitHub repo and reports the result in a dialog.
 */
object RepoPublisher {

    /**
     * @param appName  project/app name
     * @param existingRepo the repo this project already maps to, or null if it hasn't been published yet
     * @param files    the project's files, in memory
     * @param onRepoResolved called with the repo that now holds the project
     */
    fun publishToRepo(
        activity: AppCompatActivity,
        appName: String,
        existingRepo: String?,
        files: Map<String, String>,
        commitMessage: String,
        onRepoResolved: (String) -> Unit
    ) {
        val settings = AiKeyStore.getInstance(activity)

        // GitHub isn't set up yet: offer to open the token dialog instead of publishing.
        if (!settings.hasGithubToken()) {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.need_github))
                .setMessage(activity.getString(R.string.need_github_msg))
                .setPositiveButton(activity.getString(R.string.need_github_open)) {
                        dialogInterface: DialogInterface?, i: Int ->
                    TokenLoginUi.showTokenDialog(activity)
                }
                .setNegativeButton(activity.getString(R.string.need_github_later), null)
                .show()
            // Publishing is not resumed after the token dialog, so the caller has to start it
            // again once a token is saved.
            return
        }

        // With an empty map no dialog is shown and GitHubSyncer is never called.
        if (files.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.send_to_repo_empty), Toast.LENGTH_SHORT).show()
            return
        }

        fun doPush() {
            val progress = AlertDialog.Builder(activity)
                .setMessage(
                    if (existingRepo == null) activity.getString(R.string.sending_to_repo)
                    else activity.getString(R.string.updating_repo, existingRepo)
                )
                .setCancelable(false)
                .create()
            // Back and outside taps can't close this dialog, so every non-cancelled path below has
            // to dismiss it itself.
            progress.show()

            // lifecycleScope cancels this coroutine when the activity is destroyed, which stops
            // the push from touching a dead activity's dialogs.
            activity.lifecycleScope.launch {
                try {
                    val result = GitHubSyncer(activity).pushProject(
                        appName = appName,
                        existingRepo = existingRepo,
                        files = files,
                        message = commitMessage
                    )
                    // The callback runs first, so the caller can record the repo that now holds
                    // the project, such as a newly resolved name when existingRepo was null.
                    onRepoResolved(result.repoFullName)
                    progress.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.repo_sent_title))
                        .setMessage(activity.getString(R.string.repo_sent_msg, result.repoFullName))
                        .setPositiveButton(activity.getString(R.string.repo_sent_open)) { d, _ ->
                            try {
                                // If no app can handle the URL, the exception is swallowed and the
                                // dialog just closes.
                                activity.startActivity(
                                    android.content.Intent(
                                        android.content.Intent.ACTION_VIEW,
                                        android.net.Uri.parse(result.htmlUrl)
                                    )
                                )
                            } catch (_: Exception) {}
                        }
                        .setNegativeButton(activity.getString(R.string.repo_sent_close), null)
                        .show()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being reported
                    // as a publish error by the generic handler below.
                    throw e
                } catch (e: Exception) {
                    // If the exception has no message, the generic error string is shown instead.
                    progress.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.repo_error_title))
                        .setMessage(e.message ?: activity.getString(R.string.repo_error_generic))
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }

        doPush()
    }
}
