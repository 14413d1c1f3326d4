/*
 * Builds an Android App Bundle from a template packaged in the app's assets, the manifest and
 * template dex files, and an already built APK, then signs it. buildBundle drives everything in
 * order: it resolves the config, wipes the work directory, and streams zip entries one after
 * another into a single ZipOutputStream. writeResources feeds the template resources.pb through a
 * chain of byte patchers before adding the template res files and the regenerated icon PNGs. The
 * companion's rewriteMessage walks the protobuf wire format so that a changed package name gets
 * correct length prefixes at every nesting level.
 */
package com.dorletec.generator

import android.content.Context
import app.core.ApkAssetCopier
import app.core.ApkFeatureChecks
import app.core.ApkSigner
import app.core.AppDirs
import app.core.BannerRenderer
import app.core.DexProvider
import app.core.IconGenerator
import app.core.LauncherIconGenerator
import app.core.SplashColorPatcher
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * AAB 構造ビルダー
 *
 * テンプレート + マニフェスト + dex から bundletool 準拠の .aab を構築し、署名する。
 */
class BundleBuilder(private val context: Context) {

    /** アイコン PNG の出力先フォルダとサイズ */
    data class BundleIconSpec(val densityFolder: String, val size: Int)

    /**
     * Launcher icon sizes per density use 48 as the mdpi baseline scaled by 1.5, 2, 3 and 4, so
     * hdpi gets 72 and xxxhdpi gets 192.
     */
    private val mipmapSpecs = listOf(
        BundleIconSpec("mipmap-mdpi-v4", 48),
        BundleIconSpec("mipmap-hdpi-v4", 72),
        BundleIconSpec("mipmap-xhdpi-v4", 96),
        BundleIconSpec("mipmap-xxhdpi-v4", 144),
        BundleIconSpec("mipmap-xxxhdpi-v4", 192),
    )
    /**
     * Status-bar push icon sizes follow the same density ratios from a 24 px mdpi baseline.
     */
    private val drawableSpecs = listOf(
        BundleIconSpec("drawable-mdpi-v4", 24),
        BundleIconSpec("drawable-hdpi-v4", 36),
        BundleIconSpec("drawable-xhdpi-v4", 48),
        BundleIconSpec("drawable-xxhdpi-v4", 72),
        BundleIconSpec("drawable-xxxhdpi-v4", 96),
    )
    /**
     * Adaptive foreground layers use a 108 px mdpi baseline, so xxxhdpi is 108 × 4 = 432.
     */
    private val foregroundSpecs = listOf(
        BundleIconSpec("mipmap-mdpi-v4", 108),
        BundleIconSpec("mipmap-hdpi-v4", 162),
        BundleIconSpec("mipmap-xhdpi-v4", 216),
        BundleIconSpec("mipmap-xxhdpi-v4", 324),
        BundleIconSpec("mipmap-xxxhdpi-v4", 432),
    )

    // 初回使用時に解決する作業ディレクトリ (filesDir/bundle_builder)
    private val cacheDir: File by lazy {
        /**
         * Wiped and recreated at the start of every buildBundle call, so nothing in it survives
         * between builds.
         */
        AppDirs.subDir(context.filesDir, "bundle_builder")
    }
    /**
     * Never cleared, so earlier bundles stay; the timestamp in each file name keeps repeated
     * builds of the same app and version from overwriting each other.
     */
    private val outputDir: File by lazy {
        File(context.getExternalFilesDir(null), "generated_bundles").also { it.mkdirs() }
    }

    /**
     * Holds the protobuf rewriting logic; it takes the builder as a parameter only to reach the
     * private helpers replaceBytes and encodeVarint.
     */
    companion object {
        /**
         * 8 バイト以上で、先頭 4 バイトが 01 00 1C 00 かを判定する。
         */
        private fun hasProtoHeader(data: ByteArray): Boolean =
            data.size >= 8 && (data[0].toInt() and 0xFF) == 0x01 && (data[1].toInt() and 0xFF) == 0x00 &&
                (data[2].toInt() and 0xFF) == 0x1C && (data[3].toInt() and 0xFF) == 0x00

        /**
         * proto バイト列の [start, end) を走査し、length-delimited フィールド内の `oldPkg` を
         * `newPkg` に置換して長さを付け直す再帰書き換え。
         *
         * - field tag 値 0 と未知の wire type は例外を投げる
         * - 入れ子の再帰書き換えに失敗した場合は replaceBytes による単純バイト置換にフォールバック
         */
        private fun rewriteMessage(
            builder: BundleBuilder,
            oldPkg: ByteArray,
            newPkg: ByteArray,
            data: ByteArray,
            start: Int = 0,
            end: Int = data.size
        ): ByteArray {
            // Collects the rewritten pieces of each field in order; they are joined into one array
            // only at the end.
            val result = mutableListOf<ByteArray>()
            var pos = start
            while (pos < end) {
                // varint tag 読込 (マルチバイト対応)
                val tagStart = pos
                // Decodes the tag varint 7 bits per byte, least significant group first, and stops
                // at the first byte whose high bit is clear.
                var tag = 0
                var shift = 0
                while (pos < end) {
                    val b = data[pos].toInt() and 0xFF
                    tag = tag or ((b and 0x7F) shl shift)
                    pos++
                    if (b and 0x80 == 0) break
                    shift += 7
                }
                // tag=0 は invalid (field number は 1 以上)
                if (tag == 0) throw IllegalStateException("Invalid tag 0")
                // Copies the tag bytes unchanged so field numbers keep their original encoding.
                result.add(data.copyOfRange(tagStart, pos))
                // The low three bits give the wire type, for example tag byte 0x0A is field 1 with
                // wire type 2.
                val wireType = tag and 0x07

                when (wireType) {
                    0 -> { // varint
                        // Copies a varint value as is: it skips the continuation bytes and then
                        // steps one past the final byte.
                        val valueStart = pos
                        while (pos < end && (data[pos].toInt() and 0x80) != 0) pos++
                        pos++
                        result.add(data.copyOfRange(valueStart, pos))
                    }
                    2 -> { // length-delimited
                        // Decodes the length prefix the same way as the tag. The old prefix is
                        // dropped here, because a new one is written after any rewrite.
                        var length = 0
                        var ls = 0
                        while (pos < end) {
                            val b = data[pos].toInt() and 0xFF
                            length = length or ((b and 0x7F) shl ls)
                            pos++
                            if (b and 0x80 == 0) break
                            ls += 7
                        }
                        val dataStart = pos
                        val dataEnd = pos + length

                        // Works on a copy so the rewrite can change the size without disturbing
                        // the bytes of the outer buffer.
                        var content = data.copyOfRange(dataStart, dataEnd)

                        // 旧 package を含み、かつ固定ヘッダを持たない場合だけ再帰走査する
                        val containsOld = content.isNotEmpty() &&
                            (0..(content.size - oldPkg.size))
                                .any { content.copyOfRange(it, it + oldPkg.size).contentEquals(oldPkg) }
                        // Content that starts with the fixed header is copied unchanged, even when
                        // it contains the old package. A field holding just the package string
                        // begins with 'c' (0x63), whose low bits give wire type 3, so the
                        // recursive parse throws and replaceBytes does the substitution.
                        if (containsOld && !hasProtoHeader(content)) {
                            try {
                                // Any exception qualifies, including an out-of-range index from a
                                // length that runs past the content.
                                content = rewriteMessage(builder, oldPkg, newPkg, content, 0, content.size)
                            } catch (e: Exception) {
                                // proto 再帰失敗 → byte 置換にフォールバック
                                content = builder.replaceBytes(content, oldPkg, newPkg)
                            }
                        }

                        // Example: a 21-byte "com.dorletec.template" field rewritten to
                        // "com.example.app" becomes 15 bytes, so its length prefix changes from
                        // 0x15 to 0x0F. Every enclosing message gets the same treatment on the way
                        // back up.
                        result.add(builder.encodeVarint(content.size))
                        result.add(content)
                        // Advances by the original length, not by the rewritten size, so scanning
                        // stays aligned with the source bytes.
                        pos = dataEnd
                    }
                    // Fixed-width values of 4 or 8 bytes are copied untouched.
                    5 -> { // 32-bit
                        result.add(data.copyOfRange(pos, pos + 4))
                        pos += 4
                    }
                    1 -> { // 64-bit
                        result.add(data.copyOfRange(pos, pos + 8))
                        pos += 8
                    }
                    else -> throw IllegalStateException("Unknown wire type: $wireType")
                }
            }

            // Joins all pieces into one exactly sized array, which becomes this message's new
            // content.
            val totalLen = result.sumOf { it.size }
            val out = ByteArray(totalLen)
            var off = 0
            for (b in result) { b.copyInto(out, off); off += b.size }
            return out
        }
    }

    /**
     * DorleTec 生成 APK → AAB 構築
     * originalConfig: アプリ設定
     * builtApk: DorleTec 生成 APK
     */
    fun buildBundle(originalConfig: ApkConfig, builtApk: File): File {
        // 署名証明書の SHA-256 fingerprint を取得 (失敗時は null)
        val signerCheck = ApkSigner(context)
        // A failed fingerprint lookup leaves signingCertHash null, and the build still continues.
        val certSha256 = try {
            // The fingerprint comes from the same key choice (per-package key or custom keystore)
            // that signBundle later signs with.
            signerCheck.getCertSha256Fingerprint(
                originalConfig.packageName, originalConfig.usePerPackageKey, originalConfig.customKeystorePath
            )
        } catch (e: Exception) { null }

        // targetSdk を底上げした設定に fingerprint を載せる
        val config = ApkConfig.floorTargetSdk(originalConfig).copy(signingCertHash = certSha256)

        // 作業ディレクトリをクリーン
        cacheDir.deleteRecursively()
        // Has to come after deleteRecursively, which also removes the directory itself.
        cacheDir.mkdirs()

        // 1. AAPT2形式のマニフェストを構築
        val manifestBytes = ManifestWriter.buildManifest(config, TemplateResourceIds.load(context))

        // 2. テンプレートの classes*.dex
        val dexMap = DexProvider.loadTemplateDex(context, config.templateDexVariant())

        // 3. ZIP 構築
        val aabFile = File(outputDir, "${sanitizeAppName(config.appName)}_v${config.appVersion}_${System.currentTimeMillis()}.aab")

        // Entries are written in a fixed order: bundle config, manifest, dex, copied APK assets,
        // then resources. use closes the stream, and with it the file, before signing reads it.
        ZipOutputStream(FileOutputStream(aabFile)).use { zos ->
            // BundleConfig.pb (bundletool バージョン情報)
            val bundleConfig = buildBundleConfig()
            // Stored uncompressed with a precomputed CRC by writeStoredEntry.
            writeStoredEntry(zos, "BundleConfig.pb", bundleConfig)

            // base/manifest/AndroidManifest.xml
            writeStoredEntry(zos, "base/manifest/AndroidManifest.xml", manifestBytes)

            // base/dex/*.dex
            for ((name, bytes) in dexMap) {
                // Entry names come straight from the dex map keys, so those keys must already be
                // file names such as classes.dex.
                writeStoredEntry(zos, "base/dex/$name", bytes)
            }

            // ビルド済み APK からのコピー
            ApkAssetCopier.verifyCopiedAssets(builtApk, ApkAssetCopier.copyAssets(builtApk, zos))

            // splash video poster があればその色を splash 色の解決に使う
            val posterBytes = ApkAssetCopier.readAsset(builtApk, "splash_video_poster.jpg")

            // base/resources.pb と base/res/
            writeResources(zos, config, posterBytes?.let { SplashVideoTools.averageColorOf(it) })
        }

        // 4. 署名
        return signBundle(aabFile, config)
    }

    /**
     * Each patch step takes the previous step's output, so the colours, icons and app id are
     * applied to bytes that already carry the new package name. A null poster colour is passed
     * through to the splash colour resolver.
     */
    fun writeResources(zos: ZipOutputStream, config: ApkConfig, splashVideoPosterColor: Int?) {
        val iconPngMap = buildIconEntries(config)
        val arscOriginal = context.assets.open("template_bundle/base/resources.pb").use { it.readBytes() }
        // Lengths are re-encoded during the rename because the new name can be shorter or longer
        // than the template's.
        val arscBytes = rewritePackageName(arscOriginal, config.packageName)
        // splash 色 (通常 / ナイト) と ic_launcher_bg の色を resources.pb に反映
        val resolvedSplashColor  = SplashColorPatcher.resolveSplashArgb(config, splashVideoPosterColor, false)
        // Resolves the colours for normal and night mode separately, and they are patched in that
        // order onto the same buffer.
        val resolvedNightColor   = SplashColorPatcher.resolveSplashArgb(config, splashVideoPosterColor, true)
        val colorPatched       = SplashColorPatcher.patchPbColor(arscBytes, resolvedSplashColor, night = false)
        val nightColorPatched  = SplashColorPatcher.patchPbColor(colorPatched, resolvedNightColor, night = true)
        // The average border colour of the icon becomes the ic_launcher_bg value.
        val accent = IconGenerator().averageBorderColor(context, config.customIconUri, config.appName, config.accentColor)
        val accentPatched = SplashColorPatcher.patchPbColor(nightColorPatched, accent, "ic_launcher_bg")
        val squareIconPatched = LauncherIconGenerator.patchProtoResources(context, config, accentPatched)
        val googlePatched = GoogleAppIdPatcher.patchResourcesPb(
            squareIconPatched,
            GoogleAppIdPatcher.resolveFirebaseAppId(config),
        )
        // Only resources.pb is forced to STORED; the res files and icons below use the stream's
        // default method, which is DEFLATED.
        writeStoredEntry(zos, "base/resources.pb", googlePatched)

        // テンプレの base/res/ をコピー (再生成するアイコン PNG は除く)
        addAssetsToZip("template_bundle/base/res", "base/res", zos, skipPaths = iconPngMap.keys)

        // アイコン PNG (AAB 形式 resources.pb が想定する名前)
        for ((entryName, bytes) in iconPngMap) {
            // The template copy above skips these same names, which matters because
            // ZipOutputStream throws ZipException on a duplicate entry name.
            zos.putNextEntry(ZipEntry(entryName))
            zos.write(bytes)
            zos.closeEntry()
        }
    }

    /**
     * Hand-encodes the bundle config message. Every length is written as a single byte, which is
     * valid only while each value stays under 128 bytes.
     */
    private fun buildBundleConfig(): ByteArray {
        val out = java.io.ByteArrayOutputStream()

        // version: 1.18.1
        val ver = "1.18.1".toByteArray()
        // The version string becomes a nested length-delimited field, and that field is wrapped
        // again in the next two writes.
        val version = byteArrayOf(0x12.toByte(), ver.size.toByte()) + ver
        out.write(byteArrayOf(0x0A.toByte(), version.size.toByte()))
        out.write(version)

        // 固定フィールド (field 2)
        val bt = byteArrayOf(0x12.toByte(), 0x04, 0x12.toByte(), 0x02, 0x10.toByte(), 0x02)
        out.write(bt)

        // compression: uncompressed glob
        val glob1 = "res/raw/**".toByteArray()
        val glob2 = "assets/**".toByteArray()
        // Each glob is a length-delimited entry. Both are concatenated, and the result is wrapped
        // in one outer field.
        val compression = byteArrayOf(0x0A.toByte(), glob1.size.toByte()) + glob1 +
                          byteArrayOf(0x0A.toByte(), glob2.size.toByte()) + glob2
        out.write(byteArrayOf(0x1A.toByte(), compression.size.toByte()))
        out.write(compression)

        return out.toByteArray()
    }

    /**
     * assets 配下を再帰的に zip へコピーする (skipPaths に含まれるエントリは除く)。
     */
    private fun addAssetsToZip(assetsDir: String, zipDir: String, zos: ZipOutputStream, skipPaths: Set<String>) {
        // A null listing means there is nothing to copy, and the call returns without writing.
        val entries = context.assets.list(assetsDir) ?: return
        for (entry in entries) {
            val assetPath = "$assetsDir/$entry"
            val zipPath = "$zipDir/$entry"
            val subEntries = context.assets.list(assetPath)
            // Treats an asset path with a non-empty listing as a directory; anything else is
            // opened as a file.
            if (subEntries != null && subEntries.isNotEmpty()) {
                addAssetsToZip(assetPath, zipPath, zos, skipPaths)
            } else {
                // Compared against the zip path, which is why icon map keys use the "base/res/..."
                // form.
                if (zipPath in skipPaths) continue
                val bytes = context.assets.open(assetPath).use { it.readBytes() }
                zos.putNextEntry(ZipEntry(zipPath))
                zos.write(bytes)
                zos.closeEntry()
            }
        }
    }

    /**
     * base/res 用のアイコン PNG を bundletool 準拠のエントリ名でマップ構築する。
     * パターン: res/mipmap-<density>-v4/{ic_launcher, ic_launcher_round, ic_launcher_fg}.png
     *           res/drawable-<density>-v4/ic_stat_push.png
     * Android TV 有効時は res/drawable-xhdpi-v4/appmint_tv_banner.png も生成する。
     */
    private fun buildIconEntries(config: ApkConfig): Map<String, ByteArray> {
        val gen = IconGenerator()
        // Insertion order is kept, so icon entries go into the zip in a predictable order.
        val result = LinkedHashMap<String, ByteArray>()

        for (spec in mipmapSpecs) {
            val main = gen.buildIconPng(context, config.customIconUri, config.appName, spec.size, config.accentColor)
            result["base/res/${spec.densityFolder}/ic_launcher.png"] = main
            val round = gen.buildCircleIconPng(context, config.customIconUri, config.appName, spec.size, config.accentColor)
            // Each mipmap density gets both a square and a round launcher PNG.
            result["base/res/${spec.densityFolder}/ic_launcher_round.png"] = round
        }
        for (spec in foregroundSpecs) {
            val fg = gen.renderScaledIcon(context, config.customIconUri, config.appName, spec.size, config.accentColor)
            result["base/res/${spec.densityFolder}/ic_launcher_fg.png"] = fg
        }

        // Any key it shares with the entries added above replaces them.
        result.putAll(LauncherIconGenerator.buildIconFiles(context, config))

        for (spec in drawableSpecs) {
            val push = gen.buildThemedIcon(context, config.customIconUri, config.appName, spec.size)
            result["base/res/${spec.densityFolder}/ic_stat_push.png"] = push
        }

        // Android TV 有効時はテンプレの TV バナーを上書きする (テンプレに存在しなければエラー)
        if (ApkFeatureChecks.isAndroidTvEnabled(config)) {
            val tvBannerEntry = "base/res/drawable-xhdpi-v4/appmint_tv_banner.png"
            // For this entry this gives "res/drawable-xhdpi-v4" as the folder and
            // "appmint_tv_banner.png" as the leaf, and the template folder listing is checked for
            // that leaf.
            val tvBannerSegments = tvBannerEntry.removePrefix("base/").substringBeforeLast('/')
            val tvBannerLeaf     = tvBannerEntry.substringAfterLast('/')
            val tvBannerExists = context.assets.list("template_bundle/base/$tvBannerSegments")
                ?.contains(tvBannerLeaf) == true
            // Fails the build with IllegalStateException rather than adding a banner the template
            // resources.pb may not declare.
            check(tvBannerExists) {
                "template_bundle has no $tvBannerEntry; regenerate the snapshot (gradlew :app:stampTemplateSnapshot)"
            }
            result[tvBannerEntry] = BannerRenderer.render(context, config)
        }

        return result
    }

    /**
     * エントリを STORED (無圧縮) で zip に書き込む。
     */
    private fun writeStoredEntry(zos: ZipOutputStream, name: String, data: ByteArray) {
        val crc = CRC32().apply { update(data) }
        ZipEntry(name).apply {
            // STORED entries need the size, compressed size and CRC set before putNextEntry, or
            // ZipOutputStream throws ZipException.
            method = ZipEntry.STORED
            size = data.size.toLong()
            compressedSize = data.size.toLong()
            this.crc = crc.value
        }.also { entry ->
            zos.putNextEntry(entry)
            zos.write(data)
            zos.closeEntry()
        }
    }

    /**
     * data 内の oldPkg をすべて newPkg に単純バイト置換する。
     */
    private fun replaceBytes(data: ByteArray, oldPkg: ByteArray, newPkg: ByteArray): ByteArray {
        val result = mutableListOf<ByteArray>()
        var i = 0
        // Replaces matches left to right without overlap. For example, data [1,2,3,2,3] with old
        // [2,3] and new [9]: the first match at 1 adds [1] and [9] and jumps to 3, the next match
        // adds [9], giving [1,9,9].
        while (i < data.size) {
            var idx = -1
            for (j in i until data.size) {
                if (j + oldPkg.size <= data.size && data.copyOfRange(j, j + oldPkg.size).contentEquals(oldPkg)) {
                    idx = j; break
                }
            }
            // With no further match, the rest of the data is copied as is and the loop ends.
            if (idx < 0) { result.add(data.copyOfRange(i, data.size)); break }
            if (idx > i) result.add(data.copyOfRange(i, idx))
            result.add(newPkg)
            i = idx + oldPkg.size
        }
        val totalLen = result.sumOf { it.size }
        val out = ByteArray(totalLen)
        var off = 0
        for (b in result) { b.copyInto(out, off); off += b.size }
        return out
    }

    /**
     * resources.pb 内のテンプレートパッケージ名を新パッケージ名に置換する。
     * proto 構造を再帰的に走査し、置換で変わった長さを付け直す。
     */
    private fun rewritePackageName(data: ByteArray, newPackageName: String): ByteArray {
        // The fixed template package name that rewriteMessage searches for in every
        // length-delimited field.
        val oldPkg = "com.dorletec.template".toByteArray()
        val newPkg = newPackageName.toByteArray()
        return rewriteMessage(this, oldPkg, newPkg, data)
    }

    /**
     * Writes 7 bits per byte, low group first, and sets the high bit while more remain. For
     * example, 300 becomes 0xAC 0x02: 300 & 0x7F = 0x2C, plus the continuation bit gives 0xAC, and
     * the remaining 2 gives 0x02.
     */
    private fun encodeVarint(value: Int): ByteArray {
        if (value == 0) return byteArrayOf(0)
        val bytes = mutableListOf<Byte>()
        var v = value
        while (v > 0) {
            var b = v and 0x7F
            v = v ushr 7
            if (v > 0) b = b or 0x80
            bytes.add(b.toByte())
        }
        return bytes.toByteArray()
    }

    /**
     * Replaces each character outside ASCII letters and digits with "_", so "My App!" becomes
     * "My_App_". Non-ASCII letters are replaced too.
     */
    private fun sanitizeAppName(name: String) = name.replace(Regex("[^a-zA-Z0-9]"), "_")

    /**
     * 組み立て済みの .aab ファイルに署名する。
     */
    private fun signBundle(unsignedAab: File, config: ApkConfig): File = ApkSigner(context).signAab(
        unsignedAab, config.packageName, config.usePerPackageKey, config.customKeystorePath
    )

}
