package com.ekoapp.ekosdk.internal

import com.google.gson.JsonObject

/**
 * A message as it is kept locally. type is the message's data type, such as "text", "image", "file",
 * "audio" or "video"; mentionees are the ids of the users the message mentions.
 */
data class EkoMessageEntity(
    val messageId: String,
    val subChannelId: String,
    val type: String,
    val data: JsonObject? = null,
    val parentId: String? = null,
    val tags: List<String> = emptyList(),
    val metadata: JsonObject? = null,
    val mentionees: List<String> = emptyList()
)
