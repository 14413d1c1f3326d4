/*
 * Posts an ad event with the device id to the ad event path; any failure, a null context included,
 * is swallowed.
 */
package app.core

import android.content.Context
import org.json.JSONObject

suspend fun logAdEvent(
  context: Context?,
  event: String,
  detail: String?,
) {
  runCatching {
    DiamondCounter.transport().send(
      path = "/diamonds/adevent", body = JSONObject().put("deviceId", DiamondCounter.deviceId(context!!))
        .put("event", event).apply {
          // Blank details are left out, and long ones are cut to 600 characters.
          if (!detail.isNullOrBlank()) put("detail", detail.take(600))
        }, method = "POST"
    )
  }.onFailure {
    it.message
  }
}
