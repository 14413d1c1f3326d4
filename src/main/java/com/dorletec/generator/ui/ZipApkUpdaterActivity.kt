package com.dorletec.generator.ui

import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.ApkBuildHelper
import com.dorletec.generator.ApkBuilder
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.R
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ZipProject
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Space
import com.google.gson.Gson
import android.widget.Toast
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

/**
 * Updates a ZIP project: the stored ZIP projects, each one's archive replaced by a ZIP downloaded
 * from a URL (its config re-synced with the new archive's `.appmint/project.json`).
 */
class ZipApkUpdaterActivity : AppCompatActivity() {

    val localStorageManager by lazy { LocalStorageManager(this) }
    private val gson = Gson()
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = updaterList(getString(R.string.zip_updater_title))
        loadProjects()
    }

    /** Shows the stored ZIP projects, each with its "Update from URL" button. */
    fun loadProjects() {
        list.removeAllViews()
        val projects = loadZipProjects()
        if (projects.isEmpty()) {
            list.addView(TextView(this).apply { text = getString(R.string.zip_updater_empty) })
            return
        }
        for (project in projects) {
            val size = File(project.zipFilePath).takeIf { it.isFile }?.length()
            val subtitle = getString(R.string.zip_updater_row, project.packageName, project.appVersion,
                size?.let { formatFileSize(it) } ?: getString(R.string.zip_updater_no_zip))
            list.addView(Components.listRow(this, R.drawable.ic_mode_zip, project.appName, subtitle) { askUrl(project) })
            list.addView(Components.button(this, getString(R.string.updater_rebuild_apk), Components.ButtonStyle.Outline).apply { setOnClickListener { rebuild(project) } })
        }
    }

    private fun askUrl(project: ZipProject) {
        val field = EditText(this).apply { hint = getString(R.string.zip_updater_url_hint) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.zip_updater_update_title, project.appName))
            .setView(field)
            .setPositiveButton(R.string.zip_updater_download) { _, _ ->
                val url = field.text.toString().trim()
                if (url.isNotEmpty()) startDownload(project, url)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun startDownload(project: ZipProject, url: String) {
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val text = TextView(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, Space.lg, Space.lg, Space.lg)
            addView(bar)
            addView(text)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.zip_updater_downloading)
            .setView(box)
            .setCancelable(false)
            .show()
        lifecycleScope.launch { downloadZipFromUrl(dialog, project, url, bar, text) }
    }

    /** Rebuilds the project's APK from its stored config and ZIP; a failed build shows the build failure dialog. */
    private fun rebuild(project: ZipProject) {
        val config = deserializeConfig(project) ?: return Toast.makeText(this, getString(R.string.updater_rebuild_no_config), Toast.LENGTH_LONG).show()
        val premium = localStorageManager.hasPremiumAccess()
        rebuildApk({ buildFinalApk(ApkBuilder(this@ZipApkUpdaterActivity).also { ApkBuildHelper.applySettings(this@ZipApkUpdaterActivity, it, project.builder) }, this@ZipApkUpdaterActivity, config, premium, premium, project) }) { loadProjects() }
    }

    fun formatFileSize(size: Long): String = Formatter.formatFileSize(this, size)

    /** The project's stored config, or null when it has none that reads. */
    fun deserializeConfig(project: ZipProject): ApkConfig? = ApkConfig.fromJsonSafe(project.configJson)

    /**
     * The config pointed at [file], with the version the archive's `.appmint/project.json` names
     * (build.versionName / build.versionCode) where it has one.
     */
    fun mergeConfigWithZipMetadata(config: ApkConfig, file: File): ApkConfig? {
        val pointed = config.copy(selectedZipUri = Uri.fromFile(file).toString())
        val meta = runCatching {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry(".appmint/project.json") ?: zip.getEntry("appmint/project.json")
                entry?.let { e -> zip.getInputStream(e).use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) } }
            }
        }.getOrNull()?.optJSONObject("build") ?: return pointed
        val versionName = meta.optString("versionName").trim().takeIf { it.isNotEmpty() }
        val versionCode = meta.optInt("versionCode", 0).takeIf { it > 0 }
        return pointed.copy(
            appVersion = versionName ?: pointed.appVersion,
            versionCode = versionCode ?: pointed.versionCode,
        )
    }

    /**
     * The project with [config] written into it. With [buildCount] [absolutePath] is the built
     * APK; without it, the project's new ZIP.
     */
    fun syncProjectWithConfig(project: ZipProject, config: ApkConfig?, absolutePath: String, buildCount: Int? = null): ZipProject {
        val synced = (config?.let {
            project.copy(
                appName = it.appName.ifBlank { project.appName },
                packageName = it.packageName.ifBlank { project.packageName },
                appVersion = it.appVersion,
                configJson = gson.toJson(it),
            )
        } ?: project).copy(updatedAt = System.currentTimeMillis())
        return if (buildCount == null) synced.copy(zipFilePath = absolutePath)
        else synced.copy(lastApkPath = absolutePath, buildCount = buildCount)
    }
}
