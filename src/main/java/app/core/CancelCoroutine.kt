/*
 * Posts an id to the push cancel endpoint and returns the server's JSON reply unchanged.
 */
package app.core

import android.content.Context
import com.google.gson.JsonObject

suspend fun AppMintPushClient.cancel(ctx: Context, id: String): JsonObject = postJson(ctx, "/push/cancel", JsonObject().apply { addProperty("id", id) })
