/*
 * Reads text from an optional Uri with a 2 MiB cap.
 */
package com.dorletec.generator

import android.net.Uri

/**
 * A null uri returns null without reading; the limit is 2 × 1024 × 1024 = 2,097,152 bytes.
 */
internal fun MainActivity.readUriText(uri: Uri?): String? =
    uri?.let { readLimitedText(this, it, 2L * 1024 * 1024) }
