/*
 * Builds one target for all users: ["user-2","user-3"] becomes
 * [{"type":"user","userIds":["user-2","user-3"]}]. An empty list gives an empty array, not a
 * target with no ids.
 */
package com.elvivik.socialcloud.sdk.chat.data.message

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Maps the ids of the mentioned users into the mention targets that a message request carries.
 */
class MessageMentionTargetMapper {

    fun map(mentionees: List<String>): JsonArray {
        val targets = JsonArray()
        if (mentionees.isNotEmpty()) {
            targets.add(JsonObject().apply {
                addProperty("type", "user")
                add("userIds", JsonArray().apply { mentionees.forEach { add(it) } })
            })
        }
        return targets
    }
}
