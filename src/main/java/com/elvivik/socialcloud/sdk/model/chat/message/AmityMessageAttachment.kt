/*
 * The two forms of a message attachment: a local file URI to upload, or an existing server file
 * id.
 */
package com.elvivik.socialcloud.sdk.model.chat.message

import java.net.URI

sealed class AmityMessageAttachment {

    /** A local file that is uploaded before the message is sent. */
    class URL(val uri: URI) : AmityMessageAttachment()

    /** A file that is already on the server. */
    class FILE_ID(val fileId: String) : AmityMessageAttachment()
}
