/*
 * Error kinds whose code is copied into AmityException.code.
 */
package com.elvivik.socialcloud.sdk.model.core.error

enum class AmityError(val code: Int) {
    UNKNOWN(1),
    CONNECTION_ERROR(2)
}
