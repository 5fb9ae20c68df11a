/*
 * Subscribes to both buses in the constructor and forwards each state to onSessionStateChange and
 * each life-cycle event to its matching abstract method, so a subclass only implements the four
 * handlers. Handlers run on whichever thread publishes the event.
 */
package com.elvivik.socialcloud.sdk.core.session.component

import com.ekoapp.ekosdk.internal.data.model.EkoAccount
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionLifeCycleEventBus
import com.elvivik.socialcloud.sdk.core.session.eventbus.SessionStateEventBus
import com.elvivik.socialcloud.sdk.core.session.model.SessionLifeCycle
import com.elvivik.socialcloud.sdk.core.session.model.SessionState

/**
 * A part of the SDK that follows the session. The buses replay no past event, so nothing reaches the
 * subclass while it is being constructed.
 */
abstract class SessionComponent(
    sessionLifeCycleEventBus: SessionLifeCycleEventBus,
    sessionStateEventBus: SessionStateEventBus
) {

    init {
        sessionStateEventBus.observe().subscribe { onSessionStateChange(it) }
        sessionLifeCycleEventBus.observe().subscribe { event ->
            when (event) {
                is SessionLifeCycle.Establish -> establish(event.account)
                // Destroy and HandleTokenExpire are objects, so they are matched by equality
                // rather than by type.
                SessionLifeCycle.Destroy -> destroy()
                SessionLifeCycle.HandleTokenExpire -> handleTokenExpire()
            }
        }
    }

    abstract fun onSessionStateChange(sessionState: SessionState)

    abstract fun establish(account: EkoAccount)

    abstract fun destroy()

    abstract fun handleTokenExpire()
}
