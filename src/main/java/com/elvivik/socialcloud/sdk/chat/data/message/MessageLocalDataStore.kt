/*
 * Every instance reads and writes the one map in the companion, so a state set through one new
 * MessageLocalDataStore() is read through another. The write happens only when the returned
 * Completable is subscribed, and an unknown id gives null.
 */
package com.elvivik.socialcloud.sdk.chat.data.message

import com.elvivik.socialcloud.sdk.model.chat.message.AmityMessage
import io.reactivex.rxjava3.core.Completable
import java.util.concurrent.ConcurrentHashMap

/**
 * The local state of each message, kept for the whole process.
 */
class MessageLocalDataStore {

    fun updateMessageState(messageId: String, state: AmityMessage.State): Completable {
        return Completable.fromAction { messageStates[messageId] = state }
    }

    fun getMessageState(messageId: String): AmityMessage.State? = messageStates[messageId]

    companion object {
        private val messageStates = ConcurrentHashMap<String, AmityMessage.State>()
    }
}
