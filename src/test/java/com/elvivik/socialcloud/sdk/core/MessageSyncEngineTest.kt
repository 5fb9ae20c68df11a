/*
 * Runs MessageSyncEngine end to end against a MockWebServer whose dispatcher plays the chat
 * server. A test can queue special answers in answers, and the next requests take those first.
 * Otherwise an upload is answered with a fileId built from the file's content and logged with the
 * message's local state at that moment, and any other request is parsed into accepted. send hands
 * a message to the engine through a CompletableEmitter, and the returned TestObserver shows
 * whether the engine completed or failed it. MessageLocalDataStore and NetworkConnectionEventBus
 * are process-wide, so each test uses its own message ids.
 */
package com.elvivik.socialcloud.sdk.core

import com.ekoapp.ekosdk.internal.EkoMessageEntity
import com.ekoapp.ekosdk.internal.data.model.EkoAccount
import com.elvivik.socialcloud.sdk.chat.data.message.MessageLocalDataStore
import com.elvivik.socialcloud.sdk.core.data.file.FileRepository
import com.elvivik.socialcloud.sdk.core.session.eventbus.NetworkConnectionEventBus
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionLifeCycleEventBus
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionStateEventBus
import com.elvivik.socialcloud.sdk.core.session.model.NetworkConnectionEvent
import com.elvivik.socialcloud.sdk.core.session.model.SessionLifeCycle
import com.elvivik.socialcloud.sdk.core.session.model.SessionState
import com.elvivik.socialcloud.sdk.model.chat.message.AmityMessage
import com.elvivik.socialcloud.sdk.model.chat.message.AmityMessageAttachment
import com.elvivik.socialcloud.sdk.model.core.error.AmityException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.observers.TestObserver
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

class MessageSyncEngineTest {

    private val server = MockWebServer()
    /** Answers given, in order, to the next requests instead of the server's own. */
    private val answers = ConcurrentLinkedQueue<MockResponse>()
    /**
     * Every message body the server accepted, in arrival order; nextAccepted waits on it.
     */
    private val accepted = LinkedBlockingQueue<JsonObject>()
    /** Each upload's path and its message's local state meanwhile, by the file's content. */
    private val uploads = ConcurrentHashMap<String, Pair<String, AmityMessage.State?>>()
    private val lifeCycleBus = SessionLifeCycleEventBus()
    private val sessionStateBus = SessionStateEventBus()
    /**
     * Built anew for each test on this test's own buses.
     */
    private lateinit var engine: MessageSyncEngine

    @TempDir
    lateinit var dir: File

    @BeforeEach
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                // A queued answer goes to whichever request comes next, upload or message, and
                // that request is neither logged as an upload nor accepted.
                answers.poll()?.let { return it }
                if (request.path!!.startsWith("/api/v1/files/")) {
                    // A local file's content is its message id, so the body serves both as the map
                    // key and as the id whose state is read.
                    uploads[body] = request.path!! to MessageLocalDataStore().getMessageState(body)
                    // The content c-image gives the fileId fid-c-image, which the message sent
                    // afterwards must carry.
                    return MockResponse().setBody("""{"fileId":"fid-$body"}""")
                }
                accepted.add(JsonParser.parseString(body).asJsonObject)
                return MockResponse()
            }
        }
        server.start()
        // ChatServerClient reads this property at every call, so from here on it points at this
        // test's server.
        System.setProperty("socialcloud.server.url", server.url("/").toString())
        engine = MessageSyncEngine(lifeCycleBus, sessionStateBus)
        // The engine subscribes to its triggers and to the network on other threads.
        Thread.sleep(300)
    }

    @AfterEach
    fun tearDown() = server.shutdown()

    private fun establish() = lifeCycleBus.publish(SessionLifeCycle.Establish(EkoAccount("user-1")))

    private fun message(id: String, type: String = "text", mentionees: List<String> = emptyList()) =
        EkoMessageEntity(id, "channel-1", type, JsonObject().apply { addProperty("text", id) }, mentionees = mentionees)

    /**
     * test() subscribes at once, so the job is added to the engine before send returns. The
     * observer finishes when the engine signals the emitter.
     */
    private fun send(message: EkoMessageEntity, attachment: AmityMessageAttachment? = null): TestObserver<Void> =
        Completable.create { emitter ->
            if (attachment == null) engine.addTextMessageJob(message, emitter)
            else engine.addAttachmentMessageJob(message, emitter, attachment)
        }.test()

    /** A local file whose content is its message's id, so the server can tell whose upload it is. */
    private fun localFile(messageId: String) =
        AmityMessageAttachment.URL(File(dir, messageId).apply { writeText(messageId) }.toURI())

    /**
     * Returns null after the timeout, so assertNull(nextAccepted(1)) means nothing reached the
     * server within a second.
     */
    private fun nextAccepted(seconds: Long = 12) = accepted.poll(seconds, SECONDS)

    private fun state(messageId: String) = MessageLocalDataStore().getMessageState(messageId)

    /**
     * Polls every 50 ms for up to 30 seconds, so the check holds whether the state is written
     * before or after the observer sees the error.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.nanoTime() + SECONDS.toNanos(30)
        while (!condition()) {
            assertTrue(System.nanoTime() < end, "timed out")
            Thread.sleep(50)
        }
    }

    @Test
    fun `texts go out in the order added and complete once the server accepted them`() {
        establish()
        val ids = listOf("a1", "a2", "a3")
        // All three are queued before the first is accepted, so the order checked below is the
        // engine's own.
        val observers = ids.map { send(message(it, mentionees = listOf("user-2"))) }
        val sent = ids.map { nextAccepted()!! }
        assertEquals(ids, sent.map { it["messageId"].asString })
        // The mentionee list reaches the server in the form MessageMentionTargetMapper builds.
        assertEquals("""[{"type":"user","userIds":["user-2"]}]""", sent[0]["mentionees"].toString())
        observers.forEach { it.awaitDone(5, SECONDS).assertComplete() }
        ids.forEach { assertEquals(AmityMessage.State.SYNCED, state(it)) }
    }

    @Test
    fun `texts added from several threads at once are all sent`() {
        establish()
        val observers = ConcurrentLinkedQueue<TestObserver<Void>>()
        // Eight threads adding 250 each queue 2000 jobs concurrently. Only completion is checked,
        // not order.
        val threads = (1..8).map { t -> Thread { repeat(250) { observers.add(send(message("a-$t-$it"))) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        observers.forEach { it.awaitDone(20, SECONDS).assertComplete() }
    }

    @Test
    fun `an attachment with a file id is sent with it`() {
        establish()
        val observer = send(message("b1", "image"), AmityMessageAttachment.FILE_ID("file-9"))
        assertEquals("file-9", nextAccepted()!!["fileId"].asString)
        observer.awaitDone(5, SECONDS).assertComplete()
    }

    @Test
    fun `a local file of each type is uploaded while UPLOADING, then sent with the server's file id`() {
        establish()
        val types = listOf("image", "file", "audio", "video")
        val observers = types.map { send(message("c-$it", it), localFile("c-$it")) }
        // The messages are expected in the order added, each after its own upload.
        types.forEach { type ->
            val sent = nextAccepted()!!
            assertEquals("c-$type", sent["messageId"].asString)
            assertEquals("fid-c-$type", sent["fileId"].asString)
            val (path, stateWhileUploading) = uploads.getValue("c-$type")
            // This uses startsWith rather than equals because the video path carries the query
            // ?feedType=message.
            assertTrue(path.startsWith("/api/v1/files/$type"), path)
            // The state recorded while the server was handling the upload.
            assertEquals(AmityMessage.State.UPLOADING, stateWhileUploading)
        }
        observers.forEach { it.awaitDone(5, SECONDS).assertComplete() }
        // No further message arrives, so none was sent twice.
        assertNull(nextAccepted(1))
    }

    @Test
    fun `a cancelled upload fails its message and the next attachment still goes out`() {
        establish()
        // The first request, d1's upload, gets no answer, so the upload stays in progress until it
        // is cancelled.
        answers.add(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val cancelled = send(message("d1", "image"), localFile("d1"))
        // Waits until the upload has reached the server. By then FileRepository has registered its
        // call, so the cancel below is not a no-op.
        server.takeRequest(5, SECONDS)
        // A new FileRepository can cancel the call because the calls live in its companion. The
        // engine is expected to use the message id as the upload id.
        FileRepository().cancelUpload("d1")
        // The CANCELLED upload result is expected to reach the sender as an AmityException.
        cancelled.awaitDone(5, SECONDS).assertError(AmityException::class.java)
        assertEquals(AmityMessage.State.FAILED, state("d1"))
        val next = send(message("d2", "file"), localFile("d2"))
        assertEquals("d2", nextAccepted()!!["messageId"].asString)
        next.awaitDone(5, SECONDS).assertComplete()
    }

    @Test
    fun `jobs wait for an established session and are held, not dropped, while it is not`() {
        // Added before any session is established.
        send(message("e1"))
        assertNull(nextAccepted(1))
        establish()
        assertEquals("e1", nextAccepted()!!["messageId"].asString)
        // Each pair is an event that should hold new jobs and the event that should release them.
        val holds = listOf(
            { sessionStateBus.publish(SessionState.NotLoggedIn) } to { sessionStateBus.publish(SessionState.Established) },
            { lifeCycleBus.publish(SessionLifeCycle.Destroy) } to ::establish,
            { lifeCycleBus.publish(SessionLifeCycle.HandleTokenExpire) } to ::establish
        )
        holds.forEachIndexed { i, (hold, resume) ->
            hold()
            send(message("e-held-$i"))
            assertNull(nextAccepted(1))
            resume()
            assertEquals("e-held-$i", nextAccepted()!!["messageId"].asString)
        }
    }

    @Test
    fun `jobs are held while the network is down and sent once it is back`() {
        establish()
        NetworkConnectionEventBus.publish(NetworkConnectionEvent.Disconnected)
        val observer = send(message("f1"))
        assertNull(nextAccepted(1))
        NetworkConnectionEventBus.publish(NetworkConnectionEvent.Connected)
        assertEquals("f1", nextAccepted(3)!!["messageId"].asString)
        observer.awaitDone(5, SECONDS).assertComplete()
    }

    @Test
    fun `a final server error fails the message and the next one still goes out`() {
        establish()
        // Only g1's request gets the 400, which ChatServerClient turns into an AmityException with
        // httpStatusCode 400.
        answers.add(MockResponse().setResponseCode(400))
        val failed = send(message("g1"))
        val next = send(message("g2"))
        failed.awaitDone(10, SECONDS).assertError { it is AmityException && it.httpStatusCode == 400 }
        assertEquals("g2", nextAccepted()!!["messageId"].asString)
        assertEquals(AmityMessage.State.FAILED, state("g1"))
        next.awaitDone(5, SECONDS).assertComplete()
    }

    @Test
    fun `a 502 or 503 is retried and the message fails after four attempts, an attachment too`() {
        establish()
        // Eight answers alternating 502 and 503 give four attempts to each of the two messages. A
        // fifth attempt at either would get the default answer and complete. Fewer attempts would
        // leave answers unused, which the isEmpty check below catches.
        repeat(4) {
            answers.add(MockResponse().setResponseCode(502))
            answers.add(MockResponse().setResponseCode(503))
        }
        val observers = listOf(send(message("g3")), send(message("g3-file", "file"), AmityMessageAttachment.FILE_ID("file-3")))
        observers.forEach { it.awaitDone(40, SECONDS).assertError(AmityException::class.java) }
        assertTrue(answers.isEmpty())
        listOf("g3", "g3-file").forEach { assertEquals(AmityMessage.State.FAILED, state(it)) }
    }

    @Test
    fun `a dropped connection is retried until the message is sent, a file id attachment too`() {
        establish()
        // The server reads the request and drops the connection without answering, so the
        // dispatcher does not accept it. execute throws an IOException that ChatServerClient
        // reports as CONNECTION_ERROR, and OkHttp does not resend it because
        // retryOnConnectionFailure is off.
        answers.add(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        val text = send(message("g4"))
        assertEquals("g4", nextAccepted()!!["messageId"].asString)
        text.awaitDone(5, SECONDS).assertComplete()
        answers.add(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        val attachment = send(message("g5", "file"), AmityMessageAttachment.FILE_ID("file-5"))
        // The wait is longer than usual, leaving room for the retry.
        assertEquals("file-5", nextAccepted(20)!!["fileId"].asString)
        attachment.awaitDone(5, SECONDS).assertComplete()
    }

    @Test
    fun `a local file that does not exist fails the message`() {
        establish()
        // No file is written under this name, so reading it fails before any upload request is
        // made.
        val observer = send(message("h1", "image"), AmityMessageAttachment.URL(File(dir, "missing.png").toURI()))
        observer.awaitDone(10, SECONDS).assertError(AmityException::class.java)
        eventually { state("h1") == AmityMessage.State.FAILED }
    }
}
