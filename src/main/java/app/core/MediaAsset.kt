package app.core

/** What a declared media asset is: a generated picture or a video clip. */
enum class AssetKind { IMAGE, VIDEO }

/** Frame shape asked of the media generator (`aspect` in the request body). */
enum class AspectRatio(private val wire: String) {
    SQUARE("square"), PORTRAIT("portrait"), LANDSCAPE("landscape");

    fun value(): String = wire
}

/**
 * One asset of `appmint_media.json`. Its file is `<id>.webp` (images) or `<id>.mp4` (videos); the
 * export puts it under `public/`, so the built app reaches it by [relativePath].
 */
data class MediaAsset(
    val id: String,
    val kind: AssetKind,
    val prompt: String,
    val aspect: AspectRatio = AspectRatio.SQUARE,
) {
    val name: String get() = id
    val type: AssetKind get() = kind
    val extension: String get() = if (kind == AssetKind.IMAGE) "webp" else "mp4"
    val fileName: String get() = "$name.$extension"
    val relativePath: String get() = fileName
}
