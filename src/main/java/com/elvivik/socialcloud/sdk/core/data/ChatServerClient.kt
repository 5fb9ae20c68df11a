/*
 * Builds and runs blocking POST calls to the chat server. Callers create a Call with newCall and
 * pass it to execute, and can keep it in between so it can be cancelled. One shared OkHttpClient
 * serves every call.
 */
package com.elvivik.socialcloud.sdk.core.data

import com.elvivik.socialcloud.sdk.model.core.error.AmityError
import com.elvivik.socialcloud.sdk.model.core.error.AmityException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

/**
 * The HTTP calls to the chat server, whose address is the system property [SERVER_URL_PROPERTY].
 * A failed connection is CONNECTION_ERROR and an answer outside 2xx is UNKNOWN with its status code.
 */
internal object ChatServerClient {

    const val SERVER_URL_PROPERTY = "socialcloud.server.url"

    // The message sync engine retries failed connections itself.
    private val client = OkHttpClient.Builder().retryOnConnectionFailure(false).build()

    fun newCall(path: String, body: RequestBody): Call {
        // The address is read at every call, so it can be set after startup. If it is unset this
        // throws IllegalStateException. A trailing slash is dropped, so the path messages becomes
        // the address followed by /api/v1/messages.
        val serverUrl = System.getProperty(SERVER_URL_PROPERTY) ?: error("$SERVER_URL_PROPERTY is not set")
        return client.newCall(Request.Builder().url("${serverUrl.trimEnd('/')}/api/v1/$path").post(body).build())
    }

    /** Returns the body of the server's answer. */
    fun execute(call: Call): String {
        val response = try {
            call.execute()
        } catch (e: IOException) {
            throw AmityException.create(e.message, e, AmityError.CONNECTION_ERROR)
        }
        // use closes the response on both the failing path and the successful one.
        return response.use {
            if (!it.isSuccessful) {
                throw AmityException.create("The server answered ${it.code}", null, AmityError.UNKNOWN, it.code)
            }
            it.body!!.string()
        }
    }
}
