/*
 * Each argument becomes one message with a random id in a single channel, sent through a fresh
 * engine whose session is established before any job is added. Every send gets a future, completed
 * by the subscriber with done or the error's message, or with a fallback after 60 seconds. The
 * program waits for all of them before printing. It then reads back the server's message and file
 * lists by GET from the address in socialcloud.server.url, which must be set.
 */
package com.elvivik.socialcloud.sdk.example

import com.ekoapp.ekosdk.internal.EkoMessageEntity
import com.ekoapp.ekosdk.internal.data.model.EkoAccount
import com.elvivik.socialcloud.sdk.chat.data.message.MessageLocalDataStore
import com.elvivik.socialcloud.sdk.core.MessageSyncEngine
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionLifeCycleEventBus
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionStateEventBus
import com.elvivik.socialcloud.sdk.core.session.model.SessionLifeCycle
import com.elvivik.socialcloud.sdk.model.chat.message.AmityMessageAttachment
import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Completable
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Plays the app: sends what its arguments name through MessageSyncEngine and prints each result beside
 * the message's local state, then what the server holds. Arguments: text:WORDS, or TYPE:PATH for a local
 * file and TYPE:@FILE_ID for a file already on the server, TYPE being image, file, audio or video.
 */
fun main(args: Array<String>) {
    val sessionLifeCycleEventBus = SessionLifeCycleEventBus()
    val engine = MessageSyncEngine(sessionLifeCycleEventBus, SessionStateEventBus())
    sessionLifeCycleEventBus.publish(SessionLifeCycle.Establish(EkoAccount("example-user")))

    // Each argument is split at its first colon only, so text:a:b sends a:b. An argument without a
    // colon throws on destructuring.
    val sends = args.map { arg ->
        val (type, value) = arg.split(":", limit = 2)
        val data = if (type == "text") JsonObject().apply { addProperty("text", value) } else null
        val message = EkoMessageEntity(UUID.randomUUID().toString(), "example-channel", type, data)
        val attachment = when {
            type == "text" -> null
            // A value such as @file-1 refers to server file file-1. Any other value is a path,
            // made absolute before use.
            value.startsWith("@") -> AmityMessageAttachment.FILE_ID(value.drop(1))
            else -> AmityMessageAttachment.URL(File(value).absoluteFile.toURI())
        }
        val result = CompletableFuture<String>()
        Completable.create { emitter ->
            if (attachment == null) engine.addTextMessageJob(message, emitter)
            else engine.addAttachmentMessageJob(message, emitter, attachment)
        }.subscribe({ result.complete("done") }, { result.complete("error: ${it.message}") })
        // The timeout keeps a send the engine never answers from blocking the join below.
        Triple(arg, message.messageId, result.completeOnTimeout("no answer within a minute", 60, TimeUnit.SECONDS))
    }
    CompletableFuture.allOf(*sends.map { it.third }.toTypedArray()).join()
    sends.forEach { (arg, messageId, result) ->
        println("$arg -> ${result.get()}, local state ${MessageLocalDataStore().getMessageState(messageId)}")
    }

    val server = System.getProperty("socialcloud.server.url").trimEnd('/')
    // These GET requests go straight to the server, not through the SDK.
    println("The server's messages: " + URL("$server/api/v1/messages").readText())
    println("The server's files: " + URL("$server/api/v1/files").readText())
    exitProcess(0)
}
