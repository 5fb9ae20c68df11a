/*
 * Queues outgoing chat messages and sends them to the server in the order they were added, but
 * only while the session is active and the network is online. Text jobs and attachment jobs sit in
 * two separate concurrent queues. One shared trigger wakes two consumers, and each consumer
 * inspects only the head of its own queue. A second trigger starts uploads for attachment jobs
 * that still point at a local URL. Upload and sync callbacks change a job's status and fire the
 * trigger again, so a head is removed once it reaches SYNCED or FAILED and the next job proceeds.
 * A repeating timer and network reconnect events fire the triggers again so that stalled queues
 * resume.
 */
package com.elvivik.socialcloud.sdk.core

import com.elvivik.socialcloud.sdk.chat.data.message.MessageLocalDataStore
import com.elvivik.socialcloud.sdk.chat.data.message.MessageMentionTargetMapper
import com.elvivik.socialcloud.sdk.chat.data.message.MessageRepository
import com.elvivik.socialcloud.sdk.core.data.file.FileRepository
import com.elvivik.socialcloud.sdk.core.session.component.SessionComponent
import com.elvivik.socialcloud.sdk.core.session.eventbus.NetworkConnectionEventBus
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionLifeCycleEventBus
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionStateEventBus
import com.elvivik.socialcloud.sdk.core.session.model.NetworkConnectionEvent
import com.elvivik.socialcloud.sdk.core.session.model.SessionState
import com.elvivik.socialcloud.sdk.model.chat.message.AmityMessage
import com.elvivik.socialcloud.sdk.model.chat.message.AmityMessageAttachment
import com.elvivik.socialcloud.sdk.model.core.content.AmityContentFeedType
import com.elvivik.socialcloud.sdk.model.core.error.AmityError
import com.elvivik.socialcloud.sdk.model.core.error.AmityException
import com.elvivik.socialcloud.sdk.model.core.file.AmityFileInfo
import com.elvivik.socialcloud.sdk.model.core.file.upload.AmityUploadResult
import com.ekoapp.ekosdk.internal.EkoMessageEntity
import com.ekoapp.ekosdk.internal.data.model.EkoAccount
import com.google.gson.JsonObject

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SessionComponent overrides at the end of the class only toggle isActive. Jobs already queued
 * stay in their queues while the engine is inactive, and they resume once a later trigger arrives.
 */
internal class MessageSyncEngine(
    sessionLifeCycleEventBus: SessionLifeCycleEventBus,
    sessionStateEventBus: SessionStateEventBus
) : SessionComponent(
    sessionLifeCycleEventBus,
    sessionStateEventBus
) {

    companion object {
        /**
         * This value serves as both the timer period and the blocking delay before a retry after a
         * connection error or a 502/503 response.
         */
        private const val SYNC_INSURER_INTERVAL_MS = 5000L
        /**
         * The limit is checked with '>', so a job is failed only when retryCount reaches 4. Only
         * 502/503 responses increment retryCount, so the limit is hit after four such failures.
         */
        private const val MAX_RETRY_SYNC = 3
    }

    /**
     * Starts false and becomes true only through establish or an Established session state. Both
     * sync consumers and the timer do nothing while it is false.
     */
    private val isActive: AtomicBoolean = AtomicBoolean()
    /**
     * Assumed online at start so that jobs can proceed before any network event arrives. Any event
     * other than Connected sets it to false.
     */
    private val isOnline: AtomicBoolean = AtomicBoolean()
    /**
     * Serialized because onNext is called from caller threads, io threads and the sleeping retry
     * callables. Both the text consumer and the attachment consumer subscribe to this one
     * processor, so a single onNext wakes both.
     */
    private val messageSyncTrigger = PublishProcessor.create<Unit>().toSerialized()
    private val attachmentUploadTrigger = PublishProcessor.create<Unit>().toSerialized()
    /**
     * Jobs are appended by the add methods and removed by the consumers, which run on different
     * threads, so a concurrent queue is used.
     */
    private val textMessageQueue: Queue<MessageSyncJob> = ConcurrentLinkedQueue()
    private val attachmentMessageQueue: Queue<MessageSyncJob> = ConcurrentLinkedQueue()
    private val singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    /**
     * skipWhile skips only the first run of ticks that see both queues empty. After the first tick
     * that finds a job, every later tick reaches the callable, which checks emptiness again. An
     * error from the callable ends the timer, because onErrorComplete completes the stream.
     */
    private val insurerSyncTimer = Flowable
        .interval(SYNC_INSURER_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .skipWhile {
            textMessageQueue.isEmpty() && attachmentMessageQueue.isEmpty()
        }.flatMapCompletable {
            Completable.fromCallable {
                if (isActive.get() && isOnline.get()) {
                    if (textMessageQueue.isNotEmpty() || attachmentMessageQueue.isNotEmpty()) {
                        syncMessageJob()
                        uploadAttachmentJobs()
                    }
                }
            }

        }.onErrorComplete()
        .subscribeOn(Schedulers.io())

    init {
        isActive.set(false)
        isOnline.set(true)

        // A Connected event marks the engine online and fires both triggers so that queued work
        // resumes immediately instead of waiting for the timer tick.
        NetworkConnectionEventBus.observe().doOnNext { networkConnectionEvent ->

            if (networkConnectionEvent is NetworkConnectionEvent.Connected) {
                isOnline.set(true)
                syncMessageJob()
                uploadAttachmentJobs()
            } else {
                isOnline.set(false)
            }

        }.subscribeOn(Schedulers.io())
            .subscribe()

        // starts timer for insurer sync
        insurerSyncTimer.subscribe()

        // handle text message sync queue
        messageSyncTrigger.flatMapCompletable {
            // Text consumer: on each trigger only the queue head is examined. A head in SYNCING
            // gets Completable.complete and waits until its own completion fires the trigger
            // again, which keeps text messages strictly ordered.
            if (isActive.get() && isOnline.get()) {
                val job = getTextMessageSyncJob()
                if (job != null) {
                    when (job.status) {
                        MessageSyncJob.Status.CREATED -> {
                            // The state is set to FAILED locally and the caller is told, then the
                            // job is dropped so the next one can proceed.
                            if (job.retryCount > MAX_RETRY_SYNC) {
                                MessageLocalDataStore().updateMessageState(
                                    job.message.messageId,
                                    AmityMessage.State.FAILED
                                )
                                    .andThen(
                                        Completable.fromCallable {
                                            job.emitter.onError(
                                                AmityException.create("Message sync retry limit exceeded", null, AmityError.UNKNOWN)
                                            )
                                            textMessageQueue.remove(job)
                                            syncMessageJob()
                                        }
                                    )
                            } else {
                                // syncMessage sets SYNCING on subscribe, so triggers that arrive
                                // while the request is in flight fall into the else branch.
                                syncMessage(job)
                            }
                        }

                        // Removal happens here rather than in syncMessage. Completion sets SYNCED
                        // and fires the trigger, then this branch drops the head and fires again
                        // so the next job is picked up.
                        MessageSyncJob.Status.SYNCED, MessageSyncJob.Status.FAILED -> {
                            Completable.fromCallable {
                                textMessageQueue.remove(job)
                                syncMessageJob()
                            }
                        }

                        else -> {
                            Completable.complete()
                        }
                    }
                } else {
                    Completable.complete()
                }

            } else {
                Completable.complete()
            }

        }.onErrorComplete()
            .subscribeOn(singleThreadScheduler)
            .subscribe()

        // handle attachment message sync queue
        messageSyncTrigger.flatMapCompletable {
            // Attachment consumer: like the text consumer it handles only the head, but it syncs a
            // job only after the job reaches UPLOADED. A CREATED head is left to the upload
            // consumer, unless that head has exceeded the retry limit.
            if (isActive.get() && isOnline.get()) {
                val job = getAttachmentMessageSyncJob()
                if (job != null) {
                    when (job.status) {
                        // SYNCED and FAILED heads are dropped here, and the trigger is fired again
                        // so the next attachment job is examined.
                        MessageSyncJob.Status.SYNCED, MessageSyncJob.Status.FAILED -> {
                            Completable.fromCallable {
                                attachmentMessageQueue.remove(job)
                                syncMessageJob()
                            }
                        }

                        MessageSyncJob.Status.UPLOADED, MessageSyncJob.Status.CREATED -> {
                            if (job.retryCount > MAX_RETRY_SYNC) {
                                MessageLocalDataStore().updateMessageState(
                                    job.message.messageId,
                                    AmityMessage.State.FAILED
                                )
                                    .andThen(
                                        Completable.fromCallable {
                                            job.emitter.onError(
                                                AmityException.create("Message sync retry limit exceeded", null, AmityError.UNKNOWN)
                                            )
                                            attachmentMessageQueue.remove(job)
                                            syncMessageJob()
                                        }
                                    )
                            } else if (job.status == MessageSyncJob.Status.UPLOADED) {
                                // At this point the attachment has been replaced by FILE_ID,
                                // either by handleUploadResult or by the caller, so syncMessage
                                // sends that file id.
                                syncMessage(job)
                            } else {
                                // A CREATED head within the retry limit is still waiting for its
                                // upload, so the sync consumer does nothing until
                                // handleUploadResult marks it UPLOADED.
                                Completable.complete()
                            }
                        }

                        else -> {
                            Completable.complete()
                        }
                    }
                } else {
                    Completable.complete()
                }

            } else {
                Completable.complete()
            }

        }.onErrorComplete()
            .subscribeOn(singleThreadScheduler)
            .subscribe()


        // handle attachment message upload queue
        attachmentUploadTrigger.flatMapCompletable {
            // Every job still needing upload is started, not just the head, so uploads can run in
            // parallel while sync stays ordered. Jobs already UPLOADING are skipped by the status
            // filter, and jobs past the retry limit are left for the sync consumer to fail.
            val jobs = attachmentMessageQueue.filter { job -> job.status == MessageSyncJob.Status.CREATED && job.retryCount <= MAX_RETRY_SYNC }
            // Each upload error is passed to that job's emitter and then swallowed, so one failed
            // upload does not stop the uploads of the other filtered jobs.
            Flowable.fromIterable(jobs)
            .flatMapCompletable { job ->
                handleMessageAttachmentUpload(job)
                    .doOnError { job.emitter.onError(it) }
                    .onErrorComplete()
            }
            .onErrorComplete()
        }.onErrorComplete()
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Both sync consumers receive this signal. The timer, the network observer and the upload path
     * trigger attachment uploads separately, through uploadAttachmentJobs.
     */
    private fun syncMessageJob() {
        messageSyncTrigger.onNext(Unit)
    }

    /**
     * The job is appended at the tail, so the trigger processes it at once only when the queue was
     * empty. Otherwise it waits until every earlier job has been removed.
     */
    fun addTextMessageJob(
        message: EkoMessageEntity,
        emitter: CompletableEmitter
    ) {
        val job = MessageSyncJob(
            message = message,
            emitter = emitter,
            status = MessageSyncJob.Status.CREATED
        )
        textMessageQueue.add(job)
        syncMessageJob()
    }

    /**
     * A null message data value is sent as an empty JsonObject. fileId is set only when the
     * attachment is FILE_ID, so text jobs and jobs with other attachment types send null.
     */
    private fun syncMessage(
        job: MessageSyncJob
    ): Completable {
        return MessageRepository().syncMessage(
            messageId = job.message.messageId,
            subChannelId = job.message.subChannelId,
            parentId = job.message.parentId,
            messageType = job.message.type,
            messageData = job.message.data ?: JsonObject(),
            messageTags = job.message.tags,
            fileId = (job.attachment as? AmityMessageAttachment.FILE_ID)?.fileId,
            messageMetadata = job.message.metadata,
            messageMentionees = MessageMentionTargetMapper().map(job.message.mentionees)
        )
            .doOnSubscribe {
                // Marking SYNCING on subscribe keeps repeated triggers from starting a second
                // request for the same head.
                job.status = MessageSyncJob.Status.SYNCING
            }
            .doOnComplete {
                // The caller's emitter completes only after the server sync succeeds. The
                // following trigger lets the consumer remove this job.
                job.status = MessageSyncJob.Status.SYNCED
                job.emitter.onComplete()
                syncMessageJob()
            }
            .onErrorResumeNext { throwable ->
                handleException(throwable, job)
            }
    }

    private fun getTextMessageSyncJob(): MessageSyncJob? {
        return textMessageQueue.peek()
    }

    private fun getAttachmentMessageSyncJob(): MessageSyncJob? {
        return attachmentMessageQueue.peek()
    }

    private fun uploadAttachmentJobs() {
        attachmentUploadTrigger.onNext(Unit)
    }

    /**
     * A URL attachment must be uploaded first, so its job starts as CREATED. Any other attachment
     * type starts as UPLOADED and goes straight to sync. Both triggers are fired so that either
     * path can begin.
     */
    fun addAttachmentMessageJob(
        message: EkoMessageEntity,
        emitter: CompletableEmitter,
        attachment: AmityMessageAttachment
    ) {
        val job = MessageSyncJob(
            message = message,
            attachment = attachment,
            emitter = emitter,
            status = if (attachment is AmityMessageAttachment.URL) MessageSyncJob.Status.CREATED else MessageSyncJob.Status.UPLOADED
        )
        attachmentMessageQueue.add(job)
        uploadAttachmentJobs()
        syncMessageJob()
    }

    /**
     * Marks the message UPLOADING in local storage, uploads through FileRepository according to
     * the message data type, and maps each upload result through handleUploadResult. A job whose
     * attachment is not a URL only fires the sync trigger.
     */
    fun handleMessageAttachmentUpload(
        job: MessageSyncJob
    ): Completable {
        val messageId = job.message.messageId
        // The stored type string is converted so that the upload call can be chosen below. For
        // example, an IMAGE type leads to FileRepository().uploadImage.
        val messageDataType = AmityMessage.DataType.enumOf(job.message.type)
        val attachment = job.attachment
        return if (attachment is AmityMessageAttachment.URL) {
            val updateStateCompletable = MessageLocalDataStore().updateMessageState(
                messageId,
                AmityMessage.State.UPLOADING
            )
            val uploadCompletable = when (messageDataType) {
                AmityMessage.DataType.IMAGE -> {
                    FileRepository().uploadImage(messageId, attachment.uri)
                        .flatMapCompletable { handleUploadResult(job, it) }
                }

                AmityMessage.DataType.FILE -> {
                    FileRepository().uploadFile(messageId, attachment.uri)
                        .flatMapCompletable { handleUploadResult(job, it) }
                }

                AmityMessage.DataType.AUDIO -> {
                    FileRepository().uploadAudio(messageId, attachment.uri)
                        .flatMapCompletable { handleUploadResult(job, it) }
                }

                AmityMessage.DataType.VIDEO -> {
                    FileRepository().uploadVideo(messageId, attachment.uri, AmityContentFeedType.MESSAGE)
                        .flatMapCompletable { handleUploadResult(job, it) }
                }

                else -> Completable.complete()

            }
            // doOnSubscribe runs before the local state update. The status becomes UPLOADING right
            // away, so the upload consumer's CREATED filter skips this job on later triggers.
            updateStateCompletable.andThen(uploadCompletable)
                .doOnSubscribe {
                    job.status = MessageSyncJob.Status.UPLOADING
                }
        } else {
            syncMessageJob()
            Completable.complete()
        }

    }

    /**
     * COMPLETE replaces the URL attachment with the returned file id and marks the job UPLOADED,
     * so the attachment consumer will sync it. ERROR goes to the shared retry logic. Any other
     * result type completes without changing the job.
     */
    private fun <T : AmityFileInfo> handleUploadResult(
        job: MessageSyncJob,
        uploadResult: AmityUploadResult<T>
    ): Completable {
        return when (uploadResult) {
            is AmityUploadResult.COMPLETE -> {
                val uploadedFileId = uploadResult.file.fileId
                job.attachment = AmityMessageAttachment.FILE_ID(
                    uploadedFileId
                )
                job.status = MessageSyncJob.Status.UPLOADED
                syncMessageJob()
                Completable.complete()
            }

            is AmityUploadResult.ERROR -> {
                handleException(uploadResult.error, job)
            }

            is AmityUploadResult.CANCELLED -> {
                // A cancelled upload is final and is not retried. The message is stored as FAILED,
                // and the resulting error reaches the job's emitter through the upload consumer's
                // doOnError. For example, type "image" produces "Image upload cancelled".
                job.status = MessageSyncJob.Status.FAILED
                MessageLocalDataStore().updateMessageState(
                    job.message.messageId,
                    AmityMessage.State.FAILED
                )
                    .andThen (
                        Completable.error(
                            AmityException.create(
                                "${job.message.type.capitalize()} upload cancelled",
                                null,
                                AmityError.UNKNOWN
                            )
                        )
                    )
            }

            else -> {
                Completable.complete()
            }
        }
    }

    /**
     * Converts the throwable to an AmityException and chooses among three outcomes by error code:
     * an unlimited retry, a counted retry for 502/503, or a permanent failure.
     */
    private fun handleException(
        throwable: Throwable,
        job: MessageSyncJob
    ): Completable {
        val amityException =
            AmityException.fromThrowable(throwable)
        return when (amityException.code) {
            AmityError.CONNECTION_ERROR.code -> {
                // add back to pool; a FILE_ID attachment is only picked up again as UPLOADED
                job.status = if (job.attachment is AmityMessageAttachment.FILE_ID) MessageSyncJob.Status.UPLOADED else MessageSyncJob.Status.CREATED
                // Connection errors do not increment retryCount, so these retries have no limit.
                // Thread.sleep blocks the subscribing thread for 5000 ms before the trigger is
                // fired again.
                Completable.fromCallable {
                    Thread.sleep(SYNC_INSURER_INTERVAL_MS)
                    syncMessageJob()
                }
            }

            AmityError.UNKNOWN.code -> {
                // Only 502 and 503 count toward MAX_RETRY_SYNC. For example, a job that fails with
                // 503 four times reaches retryCount 4, which is greater than 3, and the consumer
                // then fails it with "Message sync retry limit exceeded".
                val httpStatusCode = amityException.httpStatusCode
                if (httpStatusCode == 502 || httpStatusCode == 503) {
                    // bad gateway / service unavailable are retriable
                    if (job.attachment is AmityMessageAttachment.FILE_ID) {
                        job.status = MessageSyncJob.Status.UPLOADED
                    } else {
                        job.status = MessageSyncJob.Status.CREATED
                    }
                    job.retryCount++
                    Completable.fromCallable {
                        Thread.sleep(SYNC_INSURER_INTERVAL_MS)
                        syncMessageJob()
                    }
                } else {
                    // Any other unknown error is final. The emitter receives the error before the
                    // local FAILED state is written, and the trigger then lets the consumer remove
                    // the job.
                    job.status = MessageSyncJob.Status.FAILED
                    job.emitter.onError(amityException)
                    MessageLocalDataStore().updateMessageState(
                        job.message.messageId,
                        AmityMessage.State.FAILED
                    ).andThen(
                        Completable.fromCallable {
                            syncMessageJob()
                        }
                    )
                }
            }

            else -> {
                // non-retriable error, mark the job as failed
                job.status = MessageSyncJob.Status.FAILED
                // The caller is given the error right away. The queued job stays in place until
                // the consumer sees its FAILED status and removes it.
                job.emitter.onError(amityException)
                MessageLocalDataStore().updateMessageState(
                    job.message.messageId,
                    AmityMessage.State.FAILED
                ).andThen(
                    Completable.fromCallable {
                        syncMessageJob()
                    }
                )
            }
        }
    }

    override fun onSessionStateChange(sessionState: SessionState) {
        // Any state other than Established stops processing, but the queues are kept, so syncing
        // resumes after the session becomes Established again.
        if (sessionState == SessionState.Established) {
            isActive.set(true)
        } else {
            isActive.set(false)
        }
    }

    override fun establish(account: EkoAccount) {
        isActive.set(true)
    }

    /**
     * Only clears the active flag. The queues, the timer and the subscriptions remain in place.
     */
    override fun destroy() {
        isActive.set(false)
    }

    override fun handleTokenExpire() {
        isActive.set(false)
    }

    /**
     * A mutable job record that the consumers and callbacks update in place. A text job normally
     * moves CREATED → SYNCING → SYNCED. A URL attachment job moves CREATED → UPLOADING → UPLOADED
     * → SYNCING → SYNCED. Failures set FAILED, and retries reset the status to CREATED or
     * UPLOADED.
     */
    class MessageSyncJob(
        val message: EkoMessageEntity,
        var attachment: AmityMessageAttachment? = null,
        val emitter: CompletableEmitter,
        var status: Status,
        var retryCount: Int = 0
    ) {
        enum class Status {
            CREATED,
            UPLOADING,
            UPLOADED,
            SYNCING,
            SYNCED,
            FAILED
        }
    }
}
