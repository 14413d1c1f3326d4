// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.nativead.MediaView. A plain FrameLayout; media content is accepted
// and not rendered.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class MediaView(context: Context) : FrameLayout(context) {
    fun setMediaContent(mediaContent: MediaContent?) {}
}
