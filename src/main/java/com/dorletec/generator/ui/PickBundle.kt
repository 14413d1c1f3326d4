package com.dorletec.generator.ui

import android.net.Uri
import com.dorletec.generator.R
import app.core.BundleSizeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stage a freshly picked pack for the next Publish. The declared size is
 * checked before reading, and the read itself is given the same cap, with a
 * flag for packs that turn out to be over it. Anything over the cap is
 * rejected here rather than being staged.
 *
 * The pack is zipped at this point, not at publish.
 */
internal suspend fun RemoteUpdateEditorActivity.pickBundle(uri: Uri) {
    // 45 MiB is 45 × 1024 × 1024 = 47185920 bytes.
    val max = 47185920L // 45 MiB
    // A null declared size lets the pick through to the read, where the same cap still applies.
    val declared = withContext(Dispatchers.IO) { declaredSize(uri) }
    if (declared != null && declared > max) {
        toast(BundleSizeFormat.tooLarge(declared))
        return
    }
    var tooLarge = false
    val bytes = withContext(Dispatchers.IO) {
        readBundleBytes(uri, max) { tooLarge = true }
    }
    // Checked before the null test, so an oversize pack shows the size message rather than the
    // generic pick failure.
    if (tooLarge) {
        toast(BundleSizeFormat.tooLarge(null))
        return
    }
    if (bytes == null) {
        toast(getString(R.string.remote_bundle_pick_failed))
        return
    }
    val zipped = withContext(Dispatchers.IO) { zipBundle(bytes) }
    if (zipped == null) {
        toast(getString(R.string.remote_bundle_zip_failed))
        return
    }
    // Nothing is staged until zipping succeeds, so any earlier return keeps the previous staged
    // pack.
    stagedBundle = zipped
    stagedName = displayName(uri)
    showStaged()
    toast(getString(R.string.remote_bundle_picked))
}
