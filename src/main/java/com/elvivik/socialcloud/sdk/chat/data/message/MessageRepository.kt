/*
 * Builds a message request as JSON, posts it to the messages path through ChatServerClient, and
 * only when the post succeeds records SYNCED through MessageLocalDataStore. The request body is
 * built as soon as syncMessage is called, but nothing is sent until the returned Completable is
 * subscribed, and then on an io thread.
 */
package com.elvivik.socialcloud.sdk.chat.data.message

import com.elvivik.socialcloud.sdk.core.data.ChatServerClient
import com.elvivik.socialcloud.sdk.model.chat.message.AmityMessage
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class MessageRepository {

    /**
     * Sends the message to the chat server; once the server accepts it the local message is SYNCED.
     */
    fun syncMessage(
        messageId: String,
        subChannelId: String,
        parentId: String?,
        messageType: String,
        messageData: JsonObject,
        messageTags: List<String>,
        fileId: String?,
        messageMetadata: JsonObject?,
        messageMentionees: JsonArray
    ): Completable {
        val request = JsonObject().apply {
            addProperty("messageId", messageId)
            addProperty("subChannelId", subChannelId)
            // A null parentId, fileId or metadata is put in as JSON null rather than left out.
            addProperty("parentId", parentId)
            addProperty("dataType", messageType)
            add("data", messageData)
            add("tags", JsonArray().apply { messageTags.forEach { add(it) } })
            addProperty("fileId", fileId)
            add("metadata", messageMetadata)
            add("mentionees", messageMentionees)
        }
        val body = request.toString().toRequestBody("application/json".toMediaType())
        // A failed post ends the Completable with the AmityException from ChatServerClient and
        // skips the SYNCED write, so the local state stays as it was.
        return Completable.fromAction { ChatServerClient.execute(ChatServerClient.newCall("messages", body)) }
            .andThen(MessageLocalDataStore().updateMessageState(messageId, AmityMessage.State.SYNCED))
            .subscribeOn(Schedulers.io())
    }
}
