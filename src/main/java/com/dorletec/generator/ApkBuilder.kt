package com.dorletec.generator

import android.content.Context
import android.net.Uri
import app.core.AlternateIcon
import app.core.ApkSigner
import app.core.BuildResult
import app.core.ExportHelper
import app.core.IconGenerator
import app.core.LauncherIconGenerator
import app.core.SplashColorPatcher
import core.ArscTable
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Builds a generated app's APK from its [ApkConfig]: the template app (asset template_app.apk) with
 * the app's own binary manifest, its splash and icon colours and Firebase id patched into
 * resources.arsc, its icons rendered into the template's icon files, its config.json and picked
 * media in assets/, then signed with the app's signing identity.
 */
class ApkBuilder(private val context: Context) {

    /** Progress of a running build (percent, message). */
    var progressListener: ((Int, String) -> Unit)? = null

    /** AI-made pages: the app's config.json is also set as `window.APP_CONFIG` in each page of the site. */
    var injectAppConfig: Boolean = false

    /** The picked project is packed as it is (AI Studio imports, templates). */
    var preferDirectBuild: Boolean = false

    /** Scripts the old-WebView syntax floor checks; its report is [syntaxFloorResult]. */
    var syntaxFloorTracked: Boolean = false

    /** The API base URL the pages of a direct build call (`window.APPMINT_API_BASE`), or "". */
    var htmlPrefix: String = ""

    /** Tags put into the head of every page of the site: [headTags] first, then [scriptTags]. */
    var scriptTags: List<String> = emptyList()
    var headTags: List<String> = emptyList()

    /** Alternate launcher icons (label → image uri) added to the config's own. */
    var iconAliases: Map<String, String> = emptyMap()

    /** What the syntax floor found (null when it did not run: no esbuild binary on this device). */
    internal var syntaxFloorResult: HtmlScriptScanner.Report? = null

    private val outputDir: File by lazy {
        File(context.getExternalFilesDir(null) ?: context.filesDir, "generated_apks").also { it.mkdirs() }
    }

    fun notifyProgress(percent: Int, message: String) {
        progressListener?.invoke(percent, message)
    }

    /**
     * Builds and signs the APK ([exportBoth] asks for the App Bundle as well; see below). [zipUri] is the picked
     * site ZIP of a ZIP app (copied into assets/www/), or null.
     */
    fun build(config: ApkConfig, zipUri: Uri?, exportBoth: Boolean): BuildResult {
        // Firebase Analytics takes its app id from the app's uploaded google-services.json.
        val resolved = FirebaseConfigResolver.applyServicesConfig(context, config, FirebaseConfigResolver.resolveServicesUri(context, config, null))
        val apk = assemble(resolved, zipUri)
        notifyProgress(85, "Signing")
        ApkSigner(context).signAab(apk, config.packageName, config.usePerPackageKey, config.customKeystorePath)
        // [exportBoth] also builds the App Bundle (BundleBuilder, on the proto manifest of ManifestWriter).
        val aab: File? = if (exportBoth) BundleBuilder(context).buildBundle(resolved, apk) else null
        notifyProgress(100, "Done")
        return BuildResult(
            apkFile = apk,
            apkUri = Uri.fromFile(apk),
            shareUri = ExportHelper.toUri(context, apk),
            aabFile = aab,
            aabUri = aab?.let { Uri.fromFile(it) },
            savedPackageName = config.packageName,
            savedAppName = config.appName,
            savedAppMode = config.appMode,
        )
    }

    /**
     * The same build for callers that name the template to start from ([templateUri], from
     * `PushUris.uriFor`; the one template here is the asset [TEMPLATE_APK]): the site ZIP is the
     * config's own `selectedZipUri`.
     */
    fun buildBothAndExport(config: ApkConfig, templateUri: Uri?, exportBoth: Boolean): BuildResult =
        build(config, config.selectedZipUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }, exportBoth)

    /** Writes the unsigned APK for [config] into the output folder and returns it. */
    fun assemble(config: ApkConfig, zipUri: Uri?): File {
        if (iconAliases.isNotEmpty()) {
            return assembleWith(config.copy(alternateIcons = config.alternateIcons.orEmpty() + iconAliases.map { AlternateIcon(it.key, it.value) }), zipUri)
        }
        return assembleWith(config, zipUri)
    }

    private fun assembleWith(config: ApkConfig, zipUri: Uri?): File {
        notifyProgress(5, "Preparing template")
        val ids = TemplateResourceIds.load(context)
        val template = context.assets.open(TEMPLATE_APK).use { it.readBytes() }
        val entries = readZip(template)
        val arscTemplate = entries[RESOURCES_ARSC] ?: error("$TEMPLATE_APK has no $RESOURCES_ARSC")

        notifyProgress(15, "Writing manifest")
        val manifest = BinaryManifestWriter(config, ids).build()

        notifyProgress(25, "Patching resources")
        val arsc = patchResources(config, arscTemplate.copyOf())

        notifyProgress(40, "Rendering icons")
        val icons = buildIcons(config, ArscTable(arscTemplate))

        notifyProgress(55, "Packaging assets")
        val assets = LinkedHashMap<String, ByteArray>()
        assets["assets/config.json"] = ApkConfigSerializer(context).buildJson(config).toByteArray(Charsets.UTF_8)
        assets.putAll(mediaAssets(config))
        zipUri?.let { assets.putAll(siteAssets(it).mapValues { (name, bytes) -> if (isPage(name)) injectHead(config, assets["assets/config.json"]!!, bytes) else bytes }) }

        val apk = File(outputDir, "${config.appName.replace(Regex("[^a-zA-Z0-9]"), "_")}_v${config.appVersion}.apk")
        ZipOutputStream(FileOutputStream(apk)).use { zos ->
            writeEntry(zos, MANIFEST, manifest, stored = false)
            writeEntry(zos, RESOURCES_ARSC, arsc, stored = true)
            for ((name, bytes) in entries) {
                if (name == MANIFEST || name == RESOURCES_ARSC || name.startsWith("META-INF/")) continue
                if (name in assets) continue
                writeEntry(zos, name, icons[name] ?: bytes, stored = name.endsWith(".png"))
            }
            for ((name, bytes) in assets) writeEntry(zos, name, bytes, stored = false)
        }
        notifyProgress(80, "APK assembled")
        return apk
    }

    /** Splash colours (day and night), the adaptive-icon background, alternate-icon backgrounds and the Firebase app id. */
    private fun patchResources(config: ApkConfig, arsc: ByteArray): ByteArray {
        val posterColor = config.splashVideoToPackage?.let {
            runCatching { SplashVideoTools.averageColorOf(SplashVideoTools.extractFrameJpeg(context, it)) }.getOrNull()
        }
        var out = SplashColorPatcher.patchArscColor(arsc, SplashColorPatcher.resolveSplashArgb(config, posterColor, false), night = false)
        out = SplashColorPatcher.patchArscColor(out, SplashColorPatcher.resolveSplashArgb(config, posterColor, true), night = true)
        val accent = IconGenerator().averageBorderColor(context, config.customIconUri, config.appName, config.accentColor)
        out = SplashColorPatcher.patchArscColor(out, accent, "ic_launcher_bg")
        out = LauncherIconGenerator.patchResourceTable(context, config, out)
        return GoogleAppIdPatcher.patchResourcesArsc(out, GoogleAppIdPatcher.resolveFirebaseAppId(config))
    }

    /** The app's icons rendered over the template's icon files, keyed by APK entry name. */
    private fun buildIcons(config: ApkConfig, table: ArscTable): Map<String, ByteArray> {
        val gen = IconGenerator()
        val icons = LinkedHashMap<String, ByteArray>()
        val iconUri = config.customIconUri
        for (path in table.listEntries("mipmap/ic_launcher")) {
            icons[path] = gen.buildIconPng(context, iconUri, config.appName, sizeFor(path, 48), config.accentColor)
        }
        for (path in table.listEntries("mipmap/ic_launcher_round")) {
            icons[path] = gen.buildCircleIconPng(context, iconUri, config.appName, sizeFor(path, 48), config.accentColor)
        }
        for (path in table.listEntries("mipmap/ic_launcher_fg")) {
            icons[path] = gen.renderScaledIcon(context, iconUri, config.appName, sizeFor(path, 108), config.accentColor)
        }
        for (path in table.listEntries("drawable/ic_stat_push")) {
            icons[path] = gen.buildThemedIcon(context, iconUri, config.appName, sizeFor(path, 24))
        }
        return icons
    }

    /** Pixel size of a [base]-dp icon in the density folder of [path] (mdpi 1×, hdpi 1.5×, … xxxhdpi 4×). */
    private fun sizeFor(path: String, base: Int): Int {
        val folder = path.substringBeforeLast('/')
        val scale = when {
            "xxxhdpi" in folder -> 4f
            "xxhdpi" in folder -> 3f
            "xhdpi" in folder -> 2f
            "hdpi" in folder -> 1.5f
            else -> 1f
        }
        return (base * scale).toInt()
    }

    /** The picked files the app ships, under the asset names its config.json uses. */
    private fun mediaAssets(config: ApkConfig): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        val serializer = ApkConfigSerializer(context)
        config.splashImageToPackage?.let { out["assets/splash_image.png"] = read(it) }
        config.splashVideoToPackage?.let {
            out["assets/splash_video.mp4"] = read(it)
            runCatching { SplashVideoTools.extractFrameJpeg(context, it) }.getOrNull()
                ?.let { poster -> out["assets/splash_video_poster.jpg"] = poster }
        }
        config.backgroundMusicToPackage?.let { out["assets/background_music.mp3"] = read(it) }
        config.pushSoundToPackage?.let { out["assets/${PushSoundLoader.soundFileName(it)}"] = read(it) }
        when (config.appMode) {
            "document" -> config.selectedDocumentUris.forEach {
                out["assets/${serializer.resolveFileName(Uri.parse(it))}"] = read(it)
            }
            "gallery" -> config.selectedGalleryImageUris.forEachIndexed { i, it ->
                out["assets/" + String.format("image_%03d.%s", i + 1, serializer.resolveFileExtension(Uri.parse(it)))] = read(it)
            }
            "audio" -> config.selectedAudioUris.forEachIndexed { i, item ->
                out["assets/" + String.format("track_%03d.%s", i + 1, serializer.resolveFileExtension(Uri.parse(item.uri)))] = read(item.uri)
            }
            "video" -> config.selectedVideoUris.forEachIndexed { i, item ->
                out["assets/" + String.format("clip_%03d.%s", i + 1, serializer.resolveFileExtension(Uri.parse(item.uri)))] = read(item.uri)
            }
        }
        return out
    }

    private fun isPage(name: String) = name.endsWith(".html", ignoreCase = true) || name.endsWith(".htm", ignoreCase = true)

    /** The page with the builder's head additions (tags, API base, app config) before its `</head>`. */
    private fun injectHead(config: ApkConfig, configJson: ByteArray, page: ByteArray): ByteArray {
        val extra = buildString {
            headTags.forEach { append(it).append('\n') }
            if (htmlPrefix.isNotBlank()) append("<script>window.APPMINT_API_BASE=").append(org.json.JSONObject.quote(htmlPrefix)).append(";</script>\n")
            if (injectAppConfig) append("<script>window.APP_CONFIG=").append(String(configJson, Charsets.UTF_8)).append(";</script>\n")
            scriptTags.forEach { append(it).append('\n') }
        }
        if (extra.isEmpty()) return page
        val html = String(page, Charsets.UTF_8)
        val at = html.indexOf("</head>", ignoreCase = true)
        return (if (at >= 0) html.substring(0, at) + extra + html.substring(at) else extra + html).toByteArray(Charsets.UTF_8)
    }

    /** The files of a picked site ZIP under assets/www/. */
    private fun siteAssets(zipUri: Uri): Map<String, ByteArray> =
        readZip(read(zipUri.toString()))
            .filterKeys { !it.endsWith("/") && !it.contains("..") }
            .mapKeys { "assets/www/${it.key}" }

    private fun read(uri: String): ByteArray =
        context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
            ?: throw java.io.IOException("Could not read $uri")

    private fun readZip(bytes: ByteArray): LinkedHashMap<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                if (!entry.isDirectory) out[entry.name] = zin.readBytes()
            }
        }
        return out
    }

    private fun writeEntry(zos: ZipOutputStream, name: String, data: ByteArray, stored: Boolean) {
        val entry = ZipEntry(name)
        if (stored) {
            entry.method = ZipEntry.STORED
            entry.size = data.size.toLong()
            entry.compressedSize = data.size.toLong()
            entry.crc = CRC32().apply { update(data) }.value
        }
        zos.putNextEntry(entry)
        zos.write(data)
        zos.closeEntry()
    }

    companion object {
        /** The template app, built from template/src/main by tools/template-snapshot.sh. */
        const val TEMPLATE_APK = "template_app.apk"
        private const val MANIFEST = "AndroidManifest.xml"
        private const val RESOURCES_ARSC = "resources.arsc"

        /** Folder the built APKs are written to. */
        fun outputDir(context: Context): File =
            File(context.getExternalFilesDir(null) ?: context.filesDir, "generated_apks")
    }
}

/** Exports a built APK (by file name) for sharing, reporting progress (percent, message). */
interface ApkExporter {
    fun build(apkName: String, onProgress: (Int, String) -> Unit): File
}

/** Re-exports a built APK (by file name) as it was signed by the build, for sharing. */
class UnsignedApkBuilder(private val context: Context) : ApkExporter {
    override fun build(apkName: String, onProgress: (Int, String) -> Unit): File {
        val source = File(ApkBuilder.outputDir(context), apkName)
        if (!source.isFile) throw java.io.FileNotFoundException("No built APK named $apkName")
        onProgress(50, "Copying $apkName")
        val out = File(File(context.cacheDir, "shared_apks").apply { mkdirs() }, apkName)
        source.copyTo(out, overwrite = true)
        onProgress(100, "Ready")
        return out
    }
}

/**
 * Re-signs a built APK (by file name) with the developer's own keystore: the key is imported into
 * the key library ([SigningKeyManager]) and the copy is signed with it.
 */
class SignedApkBuilder(private val context: Context, private val key: SignKey) : ApkExporter {
    /** A PKCS12 keystore on the device with the alias and password that unlock its key. */
    data class SignKey(val keystorePath: String, val alias: String, val password: String)

    override fun build(apkName: String, onProgress: (Int, String) -> Unit): File {
        val copy = UnsignedApkBuilder(context).build(apkName) { p, m -> onProgress(p / 2, m) }
        onProgress(60, "Importing signing key")
        val imported = File(key.keystorePath).inputStream().use {
            SigningKeyManager.importKeystore(context, it, key.password.toCharArray(), key.alias)
        }
        onProgress(80, "Signing")
        val signed = ApkSigner(context).signAab(copy, "", false, imported.path)
        onProgress(100, "Ready")
        return signed
    }
}
