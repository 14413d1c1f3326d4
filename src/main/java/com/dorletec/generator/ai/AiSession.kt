package com.dorletec.generator.ai

import com.google.gson.annotations.SerializedName as JsonName

/**
 * A persisted AI-builder session. Serialized names are given explicitly; the single-letter alternates let older
 * payloads still decode.
 */
data class AiSession(
    @JsonName(value = "id", alternate = ["a"]) val id: String,
    @JsonName(value = "name", alternate = ["b"]) var name: String,
    @JsonName(value = "provider", alternate = ["c"]) val provider: String,
    @JsonName(value = "model", alternate = ["d"]) val model: String?,
    // The generation mode; null when not recorded.
    @JsonName(value = "genMode", alternate = ["m"]) val genMode: String? = null,
    @JsonName(value = "startMode", alternate = ["e"]) val startMode: String,
    @JsonName(value = "isFramework", alternate = ["f"]) val isFramework: Boolean,
    @JsonName(value = "files", alternate = ["g"]) val files: Map<String, String>? = null,
    @JsonName(value = "createdAt", alternate = ["h"]) val createdAt: Long,
    @JsonName(value = "updatedAt", alternate = ["i"]) var updatedAt: Long,
    @JsonName(value = "tokens", alternate = ["j"]) val tokensUsed: Int,
    @JsonName(value = "pinned", alternate = ["k"]) var isPinned: Boolean = false,
    @JsonName(value = "chat", alternate = ["l"]) val chat: List<ChatTurn>? = null,
    @JsonName(value = "packageName", alternate = ["n"]) val packageName: String? = null,
    // The most recent spec this session produced; null until one exists.
    @JsonName("spec") val spec: String? = null,
    // The target the last design was resolved for; null when unknown.
    @JsonName("designTarget") val designTarget: String? = null,
    // The GitHub repo ("owner/repo") the session's app was generated into. Mutable (var): it can be set after the
    // session was created.
    @JsonName("githubRepo") var githubRepo: String? = null,
    // The builder backend the session's app builds on; null when none.
    @JsonName("backend") val backend: String? = null,
)
