package app.core

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** A QR code: [size] modules a side; the posters and SVG read [isDark] for each module. */
typealias QrCode = QrCodeEncoder.Result

/** Encodes text as a QR code with ZXing's encoder. */
object QrCodeEncoder {

    enum class ErrorCorrection(internal val level: ErrorCorrectionLevel) {
        L(ErrorCorrectionLevel.L), M(ErrorCorrectionLevel.M), Q(ErrorCorrectionLevel.Q), H(ErrorCorrectionLevel.H)
    }

    class Result(val version: Int, val errorCorrection: ErrorCorrection, private val dark: Array<BooleanArray>) {
        /** Modules per side. */
        val size: Int get() = dark.size
        val modules: Int get() = size
        fun isDark(x: Int, y: Int): Boolean = dark[y][x]
    }

    /**
     * Encodes [text] (UTF-8) at [ecl] in the smallest version that holds it. With [boostEcl] the
     * error correction is raised as far as it goes without needing a larger version.
     */
    fun encode(text: String, ecl: ErrorCorrection, boostEcl: Boolean = true): Result {
        var best = encodeAt(text, ecl)
        if (boostEcl) {
            for (higher in ErrorCorrection.values().filter { it.ordinal > ecl.ordinal }) {
                val r = runCatching { encodeAt(text, higher) }.getOrNull() ?: break
                if (r.version != best.version) break
                best = r
            }
        }
        return best
    }

    private fun encodeAt(text: String, ecl: ErrorCorrection): Result {
        val code = try {
            Encoder.encode(text, ecl.level, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        } catch (e: WriterException) {
            throw IllegalArgumentException("Text too long for a QR code", e)
        }
        val m = code.matrix
        val dark = Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y).toInt() == 1 } }
        return Result(code.version.versionNumber, ecl, dark)
    }
}
