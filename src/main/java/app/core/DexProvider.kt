package app.core

import android.content.Context
import java.util.Locale

/**
 * The template's pre-compiled code for an App Bundle: the `classes*.dex` files of one
 * [TemplateDexVariant], read from the assets folder `template_dex/<variant>/` (full, lean or
 * noads). A variant that ships no dex gives an empty map, and the bundle then carries no code.
 */
object DexProvider {
    private val DEX_NAME = Regex("classes\\d*\\.dex")

    fun loadTemplateDex(context: Context, variant: TemplateDexVariant): Map<String, ByteArray> {
        val dir = "template_dex/" + variant.name.lowercase(Locale.ROOT)
        val names = context.assets.list(dir).orEmpty().map { it.substringAfterLast('/') }.filter { DEX_NAME.matches(it) }.sorted()
        return names.associateWithTo(LinkedHashMap()) { name -> context.assets.open("$dir/$name").use { it.readBytes() } }
    }
}
