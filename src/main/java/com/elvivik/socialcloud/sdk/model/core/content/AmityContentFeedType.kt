/*
 * Feed types. FileRepository sends the lowercased name with video uploads.
 */
package com.elvivik.socialcloud.sdk.model.core.content

enum class AmityContentFeedType {
    MESSAGE
}
