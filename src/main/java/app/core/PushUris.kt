package app.core

import android.content.Context
import android.net.Uri
import com.dorletec.generator.ApkBuilder

/**
 * The template a generated app's build starts from. The template snapshot carries no code
 * (`android:hasCode="false"`), so apps with push and apps without it start from the same template
 * APK in the generator's assets.
 */
object PushUris {
    fun uriFor(context: Context, packageName: String, hasPush: Boolean): Uri =
        Uri.parse("file:///android_asset/" + ApkBuilder.TEMPLATE_APK)
}
