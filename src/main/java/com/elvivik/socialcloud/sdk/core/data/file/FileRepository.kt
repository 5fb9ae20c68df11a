/*
 * Reads a local file whole into memory, posts it to a per-type upload path, and turns the server's
 * fileId answer into an AmityFileInfo. Each running upload's Call is kept in a process-wide map
 * under its uploadId, so cancelUpload called on any instance can cancel it. The returned Single
 * runs the blocking work on an io thread, and only once it is subscribed.
 */
package com.elvivik.socialcloud.sdk.core.data.file

import com.elvivik.socialcloud.sdk.core.data.ChatServerClient
import com.elvivik.socialcloud.sdk.model.core.content.AmityContentFeedType
import com.elvivik.socialcloud.sdk.model.core.error.AmityException
import com.elvivik.socialcloud.sdk.model.core.file.AmityFileInfo
import com.elvivik.socialcloud.sdk.model.core.file.upload.AmityUploadResult
import com.google.gson.JsonParser
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Call
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Uploads local files to the chat server. Every outcome is emitted as a result, a failure as
 * AmityUploadResult.ERROR, never as an error signal.
 */
class FileRepository {

    fun uploadImage(uploadId: String, uri: URI) = upload(uploadId, uri, "files/image")

    fun uploadFile(uploadId: String, uri: URI) = upload(uploadId, uri, "files/file")

    fun uploadAudio(uploadId: String, uri: URI) = upload(uploadId, uri, "files/audio")

    /**
     * The feed type goes into the query, so MESSAGE gives files/video?feedType=message.
     */
    fun uploadVideo(uploadId: String, uri: URI, feedType: AmityContentFeedType) =
        upload(uploadId, uri, "files/video?feedType=${feedType.name.lowercase()}")

    /** The upload in progress under this id ends in AmityUploadResult.CANCELLED. */
    fun cancelUpload(uploadId: String) {
        // Does nothing if no call is registered under the id, either not yet, such as while the
        // file is still being read, or no longer.
        uploads[uploadId]?.cancel()
    }

    private fun upload(uploadId: String, uri: URI, path: String): Single<AmityUploadResult<AmityFileInfo>> {
        return Single.fromCallable<AmityUploadResult<AmityFileInfo>> {
            var call: Call? = null
            try {
                call = ChatServerClient.newCall(path, File(uri).readBytes().toRequestBody())
                // The call is registered before execute, so a cancel during the transfer reaches
                // it.
                uploads[uploadId] = call
                val answer = JsonParser.parseString(ChatServerClient.execute(call)).asJsonObject
                AmityUploadResult.COMPLETE(AmityFileInfo(answer.get("fileId").asString))
            } catch (e: Exception) {
                // A cancelled call fails inside execute, which reports it as a connection error;
                // checking isCanceled first turns that into CANCELLED. A missing file fails before
                // any call exists and gives ERROR, as does an answer without a fileId.
                if (call?.isCanceled() == true) {
                    AmityUploadResult.CANCELLED
                } else {
                    AmityUploadResult.ERROR(AmityException.fromThrowable(e))
                }
            } finally {
                // This runs on every outcome, so a finished upload can no longer be cancelled by
                // its id.
                uploads.remove(uploadId)
            }
        }.subscribeOn(Schedulers.io())
    }

    companion object {
        private val uploads = ConcurrentHashMap<String, Call>()
    }
}
