/*
 * Base screen for promotion tools that loads a stored profile chosen by the package name in the
 * launching intent, then offers helpers for picking images, exporting, sharing and copying. The
 * final onCreate builds the store and profile before calling the subclass's onReady, and decodes
 * the icon in the background before calling onIconLoaded. Both document pickers hand their results
 * to one pending callback slot, so only one pick can wait at a time. An export runs the
 * storage-permission check, then a cancellable progress dialog, then the work off the main thread,
 * then a result dialog that may show an interstitial ad when it closes.
 */
package com.dorletec.generator.ui.promote

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.core.AdManager
import kotlinx.coroutines.Dispatchers
import app.core.BitmapLoader
import kotlinx.coroutines.Job
import androidx.activity.result.contract.ActivityResultContracts
import app.core.ExportHelper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.core.PromoteProfile
import app.core.PromoteStore
import app.core.R
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorletec.generator.ui.canShowWindowNow
import com.dorletec.generator.ui.design.DsToast
import com.dorletec.generator.ui.hasLiveWindow
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

@Suppress("DEPRECATION")
abstract class PromoteBaseActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before onReady runs, so subclasses can use both from onReady onward; if
     * no profile is found the activity finishes and onReady is never called.
     */
    lateinit var store: PromoteStore
    lateinit var profile: PromoteProfile
    /**
     * Stays null until the background decode finishes, and remains null if the loader returns
     * nothing.
     */
    var icon: Bitmap? = null

    /**
     * Holds the running export so a second runExport call is ignored while it is active, and so
     * the progress dialog's cancel action can stop it.
     */
    private var exportJob: Job? = null
    /**
     * Shared by both launchers; starting a new pick replaces any callback still waiting.
     */
    private var pickedImages: ((List<Uri>) -> Unit)? = null
    private var pendingWrite: ((Boolean) -> Unit)? = null

    /**
     * The slot is cleared before the callback runs, so a callback that starts another pick keeps
     * its new callback; an empty result (user cancelled) drops the callback without calling it.
     */
    private val pickImagesLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val callback = pickedImages
        pickedImages = null
        if (uris.isNotEmpty()) callback?.invoke(uris)
    }

    /**
     * Serves both pickImages with multiple false and pickFile; a null result means the user
     * cancelled.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val callback = pickedImages
        pickedImages = null
        if (uri != null) callback?.invoke(listOf(uri))
    }

    /**
     * Hands the grant result to the continuation stored by withStoragePermission and consumes it
     * so it runs at most once.
     */
    private val writePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val next = pendingWrite
        pendingWrite = null
        next?.invoke(granted)
    }

    /**
     * Final so every subclass gets the same order: store, profile lookup, ad preload, onReady,
     * then the icon load.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = PromoteStore(this)
        // A missing extra or an unknown package both yield null and end the screen with a toast.
        val loaded = intent.getStringExtra(EXTRA_PACKAGE)?.let(store::getProfile)
        if (loaded == null) {
            DsToast.show(this, getString(R.string.promo_toast_no_source), Toast.LENGTH_LONG)
            finish()
            return
        }
        profile = loaded
        AdManager.loadInterstitialAd(this)
        onReady(savedInstanceState)
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the load is cancelled with the activity; onIconLoaded is
            // called on the main thread after onReady has already run.
            icon = withContext(Dispatchers.IO) { BitmapLoader.loadFromUriOrPath(this@PromoteBaseActivity, profile.iconUri, 1024) }
            onIconLoaded()
        }
    }

    open fun onIconLoaded() = Unit

    abstract fun onReady(savedInstanceState: Bundle?)

    /**
     * Result of an export: saved is listed in the result dialog, share files and mime feed the
     * share button, and notes are appended to the message.
     */
    data class ExportOutcome(
        val saved: List<ExportHelper.SavedItem>,
        val share: List<File>,
        val mime: String,
        val notes: List<String> = emptyList(),
    )

    /**
     * The picker always filters to images; if launching fails the callback is cleared and a toast
     * is shown instead.
     */
    fun pickImages(multiple: Boolean, onPicked: (List<Uri>) -> Unit) {
        pickedImages = onPicked
        try {
            if (multiple) pickImagesLauncher.launch(arrayOf("image/*"))
            else pickFileLauncher.launch(arrayOf("image/*"))
        } catch (_: Throwable) {
            pickedImages = null
            toast(getString(R.string.promo_toast_picker))
        }
    }

    fun pickFile(mime: Array<String>, onPicked: (Uri) -> Unit) {
        // first() is safe here because the single-document launcher only calls back with a
        // one-element list.
        pickedImages = { onPicked(it.first()) }
        try {
            pickFileLauncher.launch(mime)
        } catch (_: Throwable) {
            pickedImages = null
            toast(getString(R.string.promo_toast_picker))
        }
    }

    /**
     * work runs on Dispatchers.Default and receives a reporter taking a text and a number; each
     * report is posted to the UI thread to update the progress dialog.
     */
    fun runExport(progressText: String, work: suspend ((String, Int) -> Unit) -> ExportOutcome) {
        if (exportJob?.isActive == true) return
        withStoragePermission {
            val progress = PromoUi.progress(this, progressText) { exportJob?.cancel() }
            exportJob = lifecycleScope.launch {
                try {
                    val result = withContext(Dispatchers.Default) {
                        work { text, done -> runOnUiThread { progress.update(text, done) } }
                    }
                    progress.dismiss()
                    showSaved(result)
                } catch (cancelled: CancellationException) {
                    progress.dismiss()
                    throw cancelled
                } catch (error: Throwable) {
                    progress.dismiss()
                    showError(errorText(error))
                }
            }
        }
    }

    /**
     * Expects at least one saved item, since the folder shown is taken from the first item's path,
     * e.g. a/b/c.png gives a/b.
     */
    private fun showSaved(outcome: ExportOutcome, afterClose: () -> Unit = {}) {
        if (isFinishing || isDestroyed) return
        val message = buildString {
            append(getString(R.string.promo_saved_body, outcome.saved.size))
            append("\n\n")
            append(outcome.saved.first().path.substringBeforeLast('/'))
            if (outcome.notes.isNotEmpty()) {
                append("\n\n")
                append(outcome.notes.joinToString("\n"))
            }
        }
        // Set when the user chose to share, so the ad is skipped on close.
        var shared = false
        val builder = PromoUi.dialog(this)
            .setTitle(R.string.promo_saved_title)
            .setView(PromoUi.dialogBody(this, message))
            .setPositiveButton(R.string.dialog_button_close, null)
        // Runs afterClose, then shows the interstitial only if the user did not share and the
        // activity is still alive.
        builder.setOnDismissListener {
            afterClose()
            if (!shared && !isFinishing && !isDestroyed) {
                AdManager.showInterstitialAd(this) {}
            }
        }
        // The share button is added only when there are files to share.
        if (outcome.share.isNotEmpty()) {
            builder.setNeutralButton(R.string.share_action) { _, _ ->
                shared = true
                share(outcome.share, outcome.mime)
            }
        }
        builder.show()
    }

    fun showError(message: String) {
        if (isFinishing || isDestroyed) return
        PromoUi.dialog(this)
            .setTitle(R.string.error_dialog_title)
            .setView(PromoUi.dialogBody(this, message))
            .setPositiveButton(R.string.dialog_button_ok, null)
            .show()
    }

    // Runs the block now if a window can be shown, otherwise once the activity is started.
    private fun startWhenVisible(block: () -> Unit) {
        if (canShowWindowNow(this)) {
            block()
            return
        }
        if (!hasLiveWindow(this)) {
            Toast.makeText(applicationContext, R.string.promo_toast_error, Toast.LENGTH_LONG).show()
            return
        }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                block()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                Toast.makeText(applicationContext, R.string.promo_toast_error, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Runs block at once when ExportHelper reports no permission is needed or it is already
     * granted; otherwise block runs later from the permission result, and a denial shows an
     * explanation dialog instead.
     */
    fun withStoragePermission(block: () -> Unit) {
        if (!ExportHelper.needsStoragePermission() || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            block()
            return
        }
        pendingWrite = { granted ->
            if (granted) {
                block()
            } else {
                PromoUi.dialog(this)
                    .setTitle(R.string.permission_needed_title)
                    .setView(PromoUi.dialogBody(this, getString(R.string.promo_permission_body)))
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .show()
            }
        }
        writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun share(files: List<File>, mime: String, text: String? = null) {
        try {
            // Each file is turned into a content Uri; FLAG_GRANT_READ_URI_PERMISSION below lets
            // the receiving app read them.
            val uris = ArrayList(files.map { ExportHelper.toUri(this, it) })
            // One file uses ACTION_SEND with a single stream, and two or more use
            // ACTION_SEND_MULTIPLE with a list; any failure, including no app to handle it, ends
            // in a toast.
            val send = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            send.type = mime
            text?.let { send.putExtra(Intent.EXTRA_TEXT, it) }
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, getString(R.string.share_action)))
        } catch (_: Throwable) {
            toast(getString(R.string.share_file_error))
        }
    }

    fun shareText(text: String) {
        try {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(send, getString(R.string.share_action)))
        } catch (_: Throwable) {
            toast(getString(R.string.share_file_error))
        }
    }

    fun copy(text: String) {
        val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is the profile's app name.
        manager.setPrimaryClip(ClipData.newPlainText(profile.appName, text))
        toast(getString(R.string.promo_toast_copied))
    }

    fun toast(msg: String, long: Boolean = false) {
        DsToast.show(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
    }

    /**
     * Known storage message codes are checked first, then OutOfMemoryError, and anything else gets
     * the generic error text.
     */
    fun errorText(t: Throwable): String = when (t.message) {
        "storage_open_failed", "storage_insert_failed", "storage_mkdir_failed", "storage_empty_write" -> getString(R.string.promo_toast_storage)
        else -> when (t) {
            is OutOfMemoryError -> getString(R.string.promo_toast_memory)
            else -> getString(R.string.promo_toast_error)
        }
    }

    /**
     * Sizes from 1,048,576 bytes up are shown in MB to one decimal, e.g. 1,048,576 gives "1.0 MB";
     * smaller sizes round up to whole KB, e.g. 1500 gives (1500+1023)/1024 = 2 KB and 0 gives 0
     * KB.
     */
    fun kb(bytes: Long): String {
        if (bytes >= 1_048_576) {
            return String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        }
        return "${(bytes + 1023) / 1024} KB"
    }

    val pkg: String get() = profile.packageName

    /**
     * Read from profile each time, so it is only valid after onCreate has set the profile.
     */
    val folder: String get() = ExportHelper.folder("DemoStudio", profile.appName)

    companion object {
        const val EXTRA_PACKAGE = "promote_package"

        // Builds the launch intent carrying the package name that onCreate looks up.
        fun intent(ctx: Context, cls: Class<out PromoteBaseActivity>, pkg: String): Intent {
            return Intent(ctx, cls).putExtra(EXTRA_PACKAGE, pkg)
        }
    }
}
