package com.dorletec.generator.ui

import app.core.BundleSizeFormat

/** 번들 바이트를 zip 바이트로 변환 */
class BundleZipper(private val bytes: ByteArray) {
    /**
     * Works fully in memory, so input and zipped output are held together.
     */
    operator fun invoke(): ByteArray = BundleSizeFormat.zip(bytes)
}
