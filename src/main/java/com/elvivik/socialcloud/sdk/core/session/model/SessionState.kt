/*
 * Session states published on SessionStateEventBus to every SessionComponent.
 */
package com.elvivik.socialcloud.sdk.core.session.model

enum class SessionState {
    NotLoggedIn,
    Established
}
