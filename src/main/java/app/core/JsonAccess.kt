package app.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The member under [key] when it is an array, else null. */
fun JsonObject.getArray(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

/** The member under [key] when it is an object, else null. */
fun JsonObject.getObject(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
