/*
 * An uploaded file, identified by the fileId the server returned.
 */
package com.elvivik.socialcloud.sdk.model.core.file

open class AmityFileInfo(val fileId: String)
