/*
 * Message states and data types. enumOf matches names ignoring case, so "Image" gives IMAGE and an
 * unknown name gives null.
 */
package com.elvivik.socialcloud.sdk.model.chat.message

class AmityMessage {

    enum class State {
        UPLOADING,
        SYNCED,
        FAILED
    }

    enum class DataType {
        TEXT,
        IMAGE,
        FILE,
        AUDIO,
        VIDEO;

        companion object {
            fun enumOf(value: String): DataType? = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
        }
    }
}
