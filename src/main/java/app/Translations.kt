package app

import android.content.Context
import com.dorletec.generator.AssetRewriter
import com.dorletec.generator.R

/** Shows fixed English progress texts of the build engine in the app's language. */
object Translations {

    private val known = mapOf(
        AssetRewriter.STATUS_READING to R.string.preview_status_reading,
        AssetRewriter.STATUS_BUILDING to R.string.preview_status_building_site,
        AssetRewriter.STATUS_DONE to R.string.preview_status_built,
    )

    /** The app's string for [text] when it is a known message; any other text as it is. */
    fun translate(ctx: Context, text: String): String = known[text]?.let(ctx::getString) ?: text
}
