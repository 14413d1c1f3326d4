/*
 * Posts an id to the in-app delete endpoint and returns the raw JSON reply.
 */
package app.core

import android.content.Context
import com.google.gson.JsonObject

suspend fun AppMintPushClient.deleteInApp(ctx: Context, id: String): JsonObject = postJson(ctx, "/push/inapp/delete", JsonObject().apply { addProperty("id", id) })
