package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.dorletec.generator.ApkConfig
import java.io.ByteArrayOutputStream

/**
 * The Android TV launcher banner of a generated app (drawable-xhdpi, 320×180): the app's icon on
 * the left and its name on the right, over the colour sampled from the icon's border.
 */
object BannerRenderer {
    private const val WIDTH = 320
    private const val HEIGHT = 180
    private const val ICON = 112

    fun render(context: Context, config: ApkConfig): ByteArray {
        val icons = IconGenerator()
        val background = icons.averageBorderColor(context, config.customIconUri, config.appName, config.accentColor)
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(background or 0xFF000000.toInt())
        val iconPng = icons.buildIconPng(context, config.customIconUri, config.appName, ICON, config.accentColor)
        BitmapFactory.decodeByteArray(iconPng, 0, iconPng.size)?.let { icon ->
            val top = (HEIGHT - ICON) / 2
            canvas.drawBitmap(icon, null, Rect(24, top, 24 + ICON, top + ICON), null)
        }
        // Light text on a dark background and dark text on a light one.
        val luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (luminance < 140) Color.WHITE else Color.BLACK
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
        }
        val textLeft = 24f + ICON + 16f
        val name = config.appName.take(paint.breakText(config.appName, true, WIDTH - textLeft - 12f, null))
        canvas.drawText(name, textLeft, HEIGHT / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
