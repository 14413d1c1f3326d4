package com.dorletec.generator.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import android.widget.Toast
import com.dorletec.generator.ApkBuilder
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.R
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.SingleHtmlProject
import com.dorletec.generator.ui.design.Components
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Updates a single-HTML project: the stored HTML projects (newest first, the jsx lane left out),
 * each one's saved page copied to the clipboard or saved to a file the user picks.
 */
class SingleHtmlUpdaterActivity : AppCompatActivity() {

    val localStorageManager by lazy { LocalStorageManager(this) }
    val gson = Gson()
    val scope: CoroutineScope get() = lifecycleScope
    private lateinit var list: LinearLayout
    private var saveProjectId: String? = null

    private val saveDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("text/html")) { uri ->
        val id = saveProjectId ?: return@registerForActivityResult
        if (uri != null) lifecycleScope.launch { SaveHtmlAction(this@SingleHtmlUpdaterActivity, id, uri)() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        saveProjectId = savedInstanceState?.getString(STATE_SAVE_ID)
        list = updaterList(getString(R.string.html_updater_title))
        lifecycleScope.launch {
            val projects = withContext(Dispatchers.IO) { ProjectListLoader(this@SingleHtmlUpdaterActivity)() }
            render(projects)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SAVE_ID, saveProjectId)
    }

    private fun render(projects: List<SingleHtmlProject>) {
        list.removeAllViews()
        if (projects.isEmpty()) {
            list.addView(TextView(this).apply { text = getString(R.string.html_updater_empty) })
            return
        }
        for (project in projects) {
            val row = Components.listRow(this, R.drawable.ic_mode_html, project.appName,
                getString(R.string.html_updater_row, project.packageName, project.appVersion)) {}
            list.addView(row)
            val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            actions.addView(Components.button(this, getString(R.string.html_updater_copy), Components.ButtonStyle.Outline).apply {
                setOnClickListener { lifecycleScope.launch { AddProjectCardExportAction(this@SingleHtmlUpdaterActivity, project)() } }
            })
            actions.addView(Components.button(this, getString(R.string.html_updater_save), Components.ButtonStyle.Outline).apply {
                setOnClickListener {
                    saveProjectId = project.id
                    saveDocument.launch(HtmlPageExport.fileName(project.appName))
                }
            })
            actions.addView(Components.button(this, getString(R.string.updater_rebuild_apk), Components.ButtonStyle.Outline).apply {
                setOnClickListener { rebuild(project) }
            })
            list.addView(actions)
        }
    }

    /** Rebuilds the project's APK from its stored config; a failed build shows the build failure dialog. */
    private fun rebuild(project: SingleHtmlProject) {
        val config = ApkConfig.fromJsonSafe(project.configJson) ?: return Toast.makeText(this, getString(R.string.updater_rebuild_no_config), Toast.LENGTH_LONG).show()
        val premium = localStorageManager.hasPremiumAccess()
        rebuildApk({ FinalApkBuildAction(ApkBuilder(this@SingleHtmlUpdaterActivity), this@SingleHtmlUpdaterActivity, config, premium, premium, project)() })
    }

    /** The page last saved for the project [id], or null when it has none. */
    fun savedPageText(id: String): String? {
        val path = localStorageManager.getSingleHtmlProjectById(id)?.htmlFilePath?.takeIf { it.isNotBlank() } ?: return null
        return runCatching { File(path).readText() }.getOrNull()
    }

    private companion object {
        const val STATE_SAVE_ID = "save_project_id"
    }
}
