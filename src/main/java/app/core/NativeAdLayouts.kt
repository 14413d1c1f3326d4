/*
 * Builds AdMob native ad views in code, with no XML layouts. Each ad builder creates a
 * NativeAdView and a LinearLayout card inside it. It fills the card's children from the NativeAd's
 * assets and registers each child with the matching NativeAdView setter. Then it attaches the card
 * and calls setNativeAd last. The card is styled with Tokens colours and the shared dpToPx and
 * isDarkMode helpers, and createLoadingView supplies a spinner placeholder with the same margins,
 * padding and corner radius as the compact card.
 */
package app.core

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.dorletec.generator.ui.design.Tokens

/**
 * Stateless singleton: every builder call makes a fresh view tree and keeps no reference to it, so
 * callers own the returned views.
 */
object NativeAdLayouts {

    /**
     * Compact AdMob Native Ad — modern card with icon + headline + body + CTA.
     */
    fun createCompactAdView(context: Context, nativeAd: NativeAd): NativeAdView {
        // The NativeAdView is the root the SDK watches for impressions and clicks; every asset
        // view must end up inside it.
        val adView = NativeAdView(context)
        adView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Horizontal card laid out left to right as icon, text column, then the optional CTA.
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = dpToPx(context, 8)
            params.bottomMargin = dpToPx(context, 8)
            layoutParams = params
            background = GradientDrawable().apply {
                // Fill and stroke colours are picked from isDarkMode once, when the view is built,
                // and are not re-read afterwards.
                setColor(if (isDarkMode(context)) Color.parseColor("#332B14") else Color.parseColor("#FFF8E1"))
                cornerRadius = dpToPx(context, 12).toFloat()
                setStroke(dpToPx(context, 1), if (isDarkMode(context)) Color.parseColor("#5C4A1A") else Color.parseColor("#FFE082"))
            }
            setPadding(dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
            gravity = Gravity.CENTER_VERTICAL
        }

        // Icon
        val iconView = ImageView(context).apply {
            // Fixed 48dp square, so the text column's width is whatever remains after the icon,
            // margins and CTA.
            layoutParams = LinearLayout.LayoutParams(dpToPx(context, 48), dpToPx(context, 48))
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(context, 10).toFloat()
                setColor(Tokens.surface(context))
            }
        }
        // An ad without an icon still gets this view and registration, so the row keeps its 48dp
        // slot and shows only the rounded surface-coloured background.
        nativeAd.icon?.drawable?.let { iconView.setImageDrawable(it) }
        container.addView(iconView)
        adView.setIconView(iconView)

        // Text column
        val textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the column absorb all leftover horizontal space, so a
            // long headline or body shrinks instead of pushing the CTA off the card.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dpToPx(context, 12)
                marginEnd = dpToPx(context, 8)
            }
        }

        // Headline row with badge
        val headlineRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        // Ad badge
        val adBadge = TextView(context).apply {
            // The badge is a plain TextView and is not registered with the ad view, so it is
            // decoration only.
            text = "Ad"
            textSize = 9f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FF9800"))
                cornerRadius = dpToPx(context, 3).toFloat()
            }
            setPadding(dpToPx(context, 4), dpToPx(context, 1), dpToPx(context, 4), dpToPx(context, 1))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dpToPx(context, 6) }
        }
        headlineRow.addView(adBadge)

        val headlineText = TextView(context).apply {
            // A null headline becomes an empty string, so the headline view is always present and
            // registered.
            text = nativeAd.headline ?: ""
            textSize = 14f
            setTextColor(Tokens.onSurface(context))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            maxLines = 1
            // Weight 1 inside the row keeps the badge at its natural size while the single-line
            // headline takes the rest.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        headlineRow.addView(headlineText)
        adView.setHeadlineView(headlineText)

        // The body is added below this row only when the ad supplies one, so the column holds two
        // or three rows.
        textColumn.addView(headlineRow)

        // Body text
        nativeAd.body?.let { body ->
            val bodyText = TextView(context).apply {
                text = body
                textSize = 12f
                setTextColor(Tokens.onSurfaceVariant(context))
                maxLines = 2
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(context, 2) }
            }
            textColumn.addView(bodyText)
            // Body registration happens only inside the null check; ads without body text have no
            // body asset view.
            adView.setBodyView(bodyText)
        }

        // Sponsored
        val sponsored = TextView(context).apply {
            // A null advertiser is shown as "Sponsored", so this row and its registration exist
            // for every ad.
            text = nativeAd.advertiser ?: "Sponsored"
            textSize = 11f
            setTextColor(Color.parseColor("#FF9800"))
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(context, 2) }
        }
        textColumn.addView(sponsored)
        adView.setAdvertiserView(sponsored)

        // The column is added before any CTA, which keeps the CTA as the last, rightmost child.
        container.addView(textColumn)

        // CTA Button
        nativeAd.callToAction?.let { cta ->
            val ctaButton = TextView(context).apply {
                text = cta
                textSize = 12f
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#FF9800"))
                    cornerRadius = dpToPx(context, 6).toFloat()
                }
                setPadding(dpToPx(context, 12), dpToPx(context, 8), dpToPx(context, 12), dpToPx(context, 8))
                gravity = Gravity.CENTER
            }
            // If callToAction is null, nothing is added here, and the weighted text column
            // stretches to the card's right padding.
            container.addView(ctaButton)
            adView.setCallToActionView(ctaButton)
        }

        adView.addView(container)
        // setNativeAd comes after every asset view is registered and placed in the tree, so the
        // SDK binds the ad to the finished layout.
        adView.setNativeAd(nativeAd)
        return adView
    }

    /**
     * Detailed AdMob Native Ad — modern card with icon, headline, media, body, CTA.
     */
    fun createDetailedAdView(context: Context, nativeAd: NativeAd): NativeAdView {
        // Same root setup as the compact card, but the card stacks its parts vertically.
        val adView = NativeAdView(context)
        adView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Child order before the optional inserts is badge, header, then media, body and CTA as
        // each is present.
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = dpToPx(context, 12)
            params.bottomMargin = dpToPx(context, 12)
            layoutParams = params
            background = GradientDrawable().apply {
                setColor(Tokens.surface(context))
                cornerRadius = dpToPx(context, 12).toFloat()
                setStroke(dpToPx(context, 1), Tokens.outline(context))
            }
            setPadding(dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
            // The elevation shadow follows the rounded GradientDrawable background set just above.
            elevation = dpToPx(context, 2).toFloat()
        }

        // Ad badge at top
        val adBadge = TextView(context).apply {
            text = "Ad"
            textSize = 10f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FF9800"))
                cornerRadius = dpToPx(context, 4).toFloat()
            }
            setPadding(dpToPx(context, 6), dpToPx(context, 2), dpToPx(context, 6), dpToPx(context, 2))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(context, 8) }
        }
        // The badge is always child 0 of the card, which the index-based inserts below rely on.
        container.addView(adBadge)

        // Header row: icon + headline + advertiser
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER_VERTICAL
        }

        val iconView = ImageView(context).apply {
            // A 40dp icon is used here against 48dp in the compact card, to fit beside a two-line
            // headline.
            layoutParams = LinearLayout.LayoutParams(dpToPx(context, 40), dpToPx(context, 40))
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(context, 8).toFloat()
                setColor(Tokens.surfaceVariant(context))
            }
        }
        // As in the compact card, a missing icon leaves an empty but registered view.
        nativeAd.icon?.drawable?.let { iconView.setImageDrawable(it) }
        header.addView(iconView)
        adView.setIconView(iconView)

        val headerText = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginStart = dpToPx(context, 10) }
        }

        val headline = TextView(context).apply {
            text = nativeAd.headline ?: ""
            textSize = 15f
            setTextColor(Tokens.onSurface(context))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // Allows two lines here, against one in the compact card, since the headline has the
            // full header width.
            maxLines = 2
        }
        headerText.addView(headline)
        adView.setHeadlineView(headline)

        val advertiser = TextView(context).apply {
            // The "Sponsored" fallback keeps the second header line present even without an
            // advertiser name.
            text = nativeAd.advertiser ?: "Sponsored"
            textSize = 12f
            setTextColor(Tokens.onSurfaceVariant(context))
            maxLines = 1
        }
        headerText.addView(advertiser)
        adView.setAdvertiserView(advertiser)

        header.addView(headerText)
        // The header is always child 1, which is why the rating insert uses index 2.
        container.addView(header)

        // Media content
        nativeAd.mediaContent?.let { mediaContent ->
            val mediaView = MediaView(context).apply {
                // Media gets a fixed 160dp height at full width, so video or image content is
                // fitted into that box rather than sizing the card.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(context, 160)
                ).apply { topMargin = dpToPx(context, 10) }
                setMediaContent(mediaContent)
            }
            container.addView(mediaView)
            // Registered only when mediaContent exists, so ads without media show no media area.
            adView.setMediaView(mediaView)
        }

        // Body
        nativeAd.body?.let { body ->
            val bodyView = TextView(context).apply {
                text = body
                textSize = 13f
                setTextColor(Tokens.onSurfaceVariant(context))
                maxLines = 3
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(context, 8) }
            }
            // Body text is capped at three lines, against two in the compact card.
            container.addView(bodyView)
            adView.setBodyView(bodyView)
        }

        // CTA Button
        nativeAd.callToAction?.let { cta ->
            val ctaButton = Button(context).apply {
                // A real Button is used here, whereas the compact card's CTA is a TextView;
                // isAllCaps is turned off so the advertiser's text shows in its own case.
                text = cta
                textSize = 14f
                setTextColor(Color.WHITE)
                isAllCaps = false
                background = GradientDrawable().apply {
                    // The CTA fill is one fixed colour and does not follow isDarkMode or Tokens.
                    setColor(Color.parseColor("#4F46E5"))
                    cornerRadius = dpToPx(context, 8).toFloat()
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(context, 42)
                ).apply { topMargin = dpToPx(context, 10) }
                // Vertical padding is zero because the height is fixed at 42dp and the text is
                // centred within it.
                setPadding(dpToPx(context, 16), 0, dpToPx(context, 16), 0)
            }
            container.addView(ctaButton)
            adView.setCallToActionView(ctaButton)
        }

        // Star rating (if available)
        nativeAd.starRating?.let { rating ->
            val ratingContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(context, 6) }
                gravity = Gravity.CENTER_VERTICAL
            }

            // The small built-in rating bar style keeps the stars in line with the 12sp label.
            val ratingBar = RatingBar(context, null, android.R.attr.ratingBarStyleSmall).apply {
                numStars = 5
                // starRating is a Double, so it is narrowed to Float, and numStars 5 sets the
                // scale.
                this.rating = rating.toFloat()
                // Indicator mode makes the bar display-only, so taps go to the ad rather than
                // changing the value.
                setIsIndicator(true)
            }
            ratingContainer.addView(ratingBar)

            val ratingText = TextView(context).apply {
                // Formats with one decimal using the default locale; for example, 4.25 shows as
                // "4.3", and some locales use a comma instead.
                text = "%.1f".format(rating)
                textSize = 12f
                setTextColor(Tokens.onSurfaceVariant(context))
                setPadding(dpToPx(context, 4), 0, 0, 0)
            }
            ratingContainer.addView(ratingText)

            // Added after media, body and CTA but placed by index. With badge and header at 0 and
            // 1, index 2 puts the rating right under the header, ahead of the views that were
            // added earlier.
            container.addView(ratingContainer, 2) // after header
            // Only the bar is registered as the rating asset; the numeric label beside it is
            // decoration.
            adView.setStarRatingView(ratingBar)
        }

        // Price (if available)
        nativeAd.price?.let { price ->
            val priceView = TextView(context).apply {
                text = price
                textSize = 13f
                // The price colour is fixed, like the CTA's, and ignores the theme.
                setTextColor(Color.parseColor("#4CAF50"))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(context, 4) }
            }
            // Insert before the last child (the CTA when present)
            container.addView(priceView, container.childCount - 1)
            // The index is read after the CTA and rating are placed. With badge, header, rating,
            // media, body and CTA, childCount is 6, so the price goes to index 5, just above the
            // button. With no CTA it goes ahead of whichever child is last.
            adView.setPriceView(priceView)
        }

        adView.addView(container)
        // Binding comes last here too, after the optional rating and price views have been
        // inserted and registered.
        adView.setNativeAd(nativeAd)
        return adView
    }

    /**
     * Simple loading indicator for native ad container.
     */
    fun createLoadingView(context: Context): LinearLayout {
        // Returns a plain LinearLayout, not a NativeAdView, so it can hold a slot before an ad is
        // available. Its 8dp margins, 12dp padding and 12dp radius match the compact card.
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = dpToPx(context, 8)
            params.bottomMargin = dpToPx(context, 8)
            layoutParams = params
            background = GradientDrawable().apply {
                setColor(Tokens.surfaceVariant(context))
                cornerRadius = dpToPx(context, 12).toFloat()
            }
            setPadding(dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
            // Centres the spinner and label together in the middle of the full-width row.
            gravity = Gravity.CENTER

            val progress = ProgressBar(context).apply {
                // The spinner is forced to 24dp, smaller than its default, to match the 12sp
                // label.
                layoutParams = LinearLayout.LayoutParams(
                    dpToPx(context, 24),
                    dpToPx(context, 24)
                )
            }
            addView(progress)

            val loadingText = TextView(context).apply {
                // The label is read from resources, unlike the hard-coded "Ad" and "Sponsored"
                // strings in the cards.
                text = context.getString(R.string.native_ad_loading)
                textSize = 12f
                setTextColor(Tokens.onSurfaceVariant(context))
                setPadding(dpToPx(context, 8), 0, 0, 0)
            }
            addView(loadingText)
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    fun dpToPx(context: Context, dp: Int): Int {
        // Multiplies dp by the display density and truncates. At density 2.75, 12dp gives 33px and
        // 1dp gives 2.75, stored as 2px, so thin strokes can round down.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    fun isDarkMode(context: Context): Boolean {
        // Masks uiMode to its night bits and compares with UI_MODE_NIGHT_YES, so both "not night"
        // and "undefined" count as light mode.
        return (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
