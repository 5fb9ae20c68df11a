/*
 * Network up and down events carried by NetworkConnectionEventBus.
 */
package com.elvivik.socialcloud.sdk.core.session.model

sealed class NetworkConnectionEvent {
    object Connected : NetworkConnectionEvent()
    object Disconnected : NetworkConnectionEvent()
}
