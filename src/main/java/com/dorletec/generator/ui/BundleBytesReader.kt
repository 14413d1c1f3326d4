package com.dorletec.generator.ui

import android.net.Uri

import com.dorletec.generator.StreamUtils

import kotlin.jvm.internal.Ref

/** content uri → 최대 [limit] 바이트까지 읽은 bytes, 용량 초과 시 [tooLarge] 를 세우고 null, 읽기 실패 시 null. */
class BundleBytesReader(
    private val activity: RemoteUpdateEditorActivity,
    private val uri: Uri,
    private val tooLarge: Ref.BooleanRef,
    private val limit: Long,
) {
    operator fun invoke(): ByteArray? = try {
        // Null also when the resolver returns no stream.
        activity.contentResolver.openInputStream(uri)?.use { StreamUtils.readLimited(it, limit) }
    } catch (e: StreamUtils.SizeLimitException) {
        tooLarge.element = true
        null
    } catch (e: Exception) {
        null
    }
}
