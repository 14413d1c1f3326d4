package com.dorletec.generator.ai

import com.google.gson.annotations.SerializedName

/**
 * A persisted AI-builder session. Serialized names are given explicitly; the single-letter alternates let older
 * payloads still decode.
 */
data class AiSession(
    @SerializedName(value = "id", alternate = ["a"]) val id: String,
    @SerializedName(value = "name", alternate = ["b"]) var name: String,
    @SerializedName(value = "provider", alternate = ["c"]) val provider: String,
    @SerializedName(value = "model", alternate = ["d"]) val model: String?,
    // The generation mode; null when not recorded.
    @SerializedName(value = "genMode", alternate = ["m"]) val genMode: String? = null,
    @SerializedName(value = "startMode", alternate = ["e"]) val startMode: String,
    @SerializedName(value = "isFramework", alternate = ["f"]) val isFramework: Boolean,
    @SerializedName(value = "files", alternate = ["g"]) val files: Map<String, String>? = null,
    @SerializedName(value = "createdAt", alternate = ["h"]) val createdAt: Long,
    @SerializedName(value = "updatedAt", alternate = ["i"]) var updatedAt: Long,
    @SerializedName(value = "tokens", alternate = ["j"]) val tokensUsed: Int,
    @SerializedName(value = "pinned", alternate = ["k"]) var isPinned: Boolean = false,
    @SerializedName(value = "chat", alternate = ["l"]) val chat: List<ChatTurn>? = null,
    @SerializedName(value = "packageName", alternate = ["n"]) val packageName: String? = null,
    // The most recent spec this session produced; null until one exists.
    @SerializedName("spec") val spec: String? = null,
    // The target the last design was resolved for; null when unknown.
    @SerializedName("designTarget") val designTarget: String? = null,
    // The GitHub repo ("owner/repo") the session's app was generated into. Mutable (var): it can be set after the
    // session was created.
    @SerializedName("githubRepo") var githubRepo: String? = null,
    // The builder backend the session's app builds on; null when none.
    @SerializedName("backend") val backend: String? = null,
)
