package com.dorletec.generator.ui.design

import android.graphics.Typeface
import android.os.Build
import android.widget.TextView

/**
 * Typography singleton built on the system sans-serif font families.
 */
object AppType {

    private const val baseFamily = "sans-serif"

    /** Apply [role] to this TextView — sets size, weight, letter-spacing. */
    fun apply(tv: TextView, role: Role, color: Int? = null) {
        // The float setter takes sp, so sizeSp is used unscaled.
        tv.textSize = role.sizeSp
        tv.typeface = typeface(role.weight)
        // Letter spacing is in ems: Display's -0.02 on 30sp is -0.6sp.
        tv.letterSpacing = role.letterSpacing
        // A null color keeps the view's current color.
        if (color != null) tv.setTextColor(color)
    }

    /**
     * Sans-serif `Typeface` for the given weight.
     */
    fun typeface(weight: Int): Typeface {
        return if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 the weight (1 to 1000) is applied to the regular family.
            Typeface.create(Typeface.create(baseFamily, Typeface.NORMAL), weight, false)
        } else {
            // Pre-API-28 there is no weight parameter; weights of 600 and above use "sans-serif-medium".
            if (weight >= 600) {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
            } else {
                Typeface.create(baseFamily, Typeface.NORMAL)
            }
        }
    }

    /** Type ramp roles: size in sp, font weight and letter spacing. */
    enum class Role(val sizeSp: Float, val weight: Int, val letterSpacing: Float) {
        Display(30f, 700, -0.02f),
        TitleL(22f, 700, -0.015f),
        TitleM(18f, 600, -0.01f),
        TitleS(15f, 600, 0f),
        Body(14f, 400, 0f),
        BodyStrong(14f, 600, 0f),
        Label(13f, 500, 0.01f),
        Caption(12f, 400, 0.02f),
    }
}
