/*
 * The outcome of an upload. Because T is covariant, ERROR and CANCELLED, typed with Nothing, fit
 * an AmityUploadResult of any file type.
 */
package com.elvivik.socialcloud.sdk.model.core.file.upload

import com.elvivik.socialcloud.sdk.model.core.error.AmityException
import com.elvivik.socialcloud.sdk.model.core.file.AmityFileInfo

sealed class AmityUploadResult<out T : AmityFileInfo> {

    class COMPLETE<T : AmityFileInfo>(val file: T) : AmityUploadResult<T>()

    class ERROR(val error: AmityException) : AmityUploadResult<Nothing>()

    object CANCELLED : AmityUploadResult<Nothing>()
}
