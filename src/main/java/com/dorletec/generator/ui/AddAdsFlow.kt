package com.dorletec.generator.ui

import android.net.Uri
import android.widget.Toast
import app.core.ResourceIds
import java.io.File

/**
 * "Add Ads" handler. Imports the project file at [path], applies the given
 * name and package, writes `.appmint/add_ads.json` + `.appmint/sell.json`
 * into the project files, then saves the session and runs [instruction]
 * as a generation prompt if it is not blank.
 */
internal class AddAdsFlow(
    private val path: String,
    private val activity: AiAppCreationActivity,
    private val name: String,
    private val pkg: String,
    private val instruction: String,
    private val adsJson: String,
    private val sellJson: String,
) {
    suspend fun run() {
        val zipFile = File(path)
        // A missing file ends the flow with a toast before anything is imported.
        if (!zipFile.exists()) {
            Toast.makeText(
                activity,
                activity.getString(ResourceIds.ai_add_ads_failed),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val zipUri = Uri.fromFile(zipFile)
        activity.importProject(zipUri)

        // Apply name, package and the ad/sell JSON blocks to the imported project.
        val current = activity.latestProject ?: return
        if (name.isNotBlank()) {
            activity.projectName = name
            activity.projectNameLabel?.text = name
        }
        if (pkg.isNotBlank()) {
            activity.projectPackageName = pkg
        }
        // Blank JSON blocks are left out; entries replace existing files at the same paths.
        val extraFiles = buildMap {
            if (adsJson.isNotBlank()) put(".appmint/add_ads.json", adsJson)
            if (sellJson.isNotBlank()) put(".appmint/sell.json", sellJson)
        }
        if (extraFiles.isNotEmpty()) {
            activity.genRepo.writeBundle(
                current.copy(files = current.files + extraFiles)
            )
        }
        // The session is saved whether or not an instruction follows.
        activity.saveCurrentSession(null)
        if (instruction.isNotBlank()) {
            activity.addChatBubble(instruction, isUser = true)
            // The user bubble was added just above, so the generation must not add a second one.
            activity.runGeneration(instruction = instruction, addBubble = false)
        }
    }
}
