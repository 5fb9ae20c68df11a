/*
 * The SDK's single exception type, holding an AmityError code and, for HTTP answers, the status
 * code. It is built only through create. fromThrowable keeps the wrapped throwable as the cause
 * and reuses its message.
 */
package com.elvivik.socialcloud.sdk.model.core.error

class AmityException private constructor(
    message: String?,
    cause: Throwable?,
    val code: Int,
    val httpStatusCode: Int?
) : Exception(message, cause) {

    companion object {
        fun create(message: String?, cause: Throwable?, error: AmityError, httpStatusCode: Int? = null): AmityException {
            return AmityException(message, cause, error.code, httpStatusCode)
        }

        /** An AmityException passes through; anything else becomes UNKNOWN. */
        fun fromThrowable(throwable: Throwable): AmityException {
            return throwable as? AmityException ?: create(throwable.message, throwable, AmityError.UNKNOWN)
        }
    }
}
