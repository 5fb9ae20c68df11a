/*
 * Life-cycle events for SessionLifeCycleEventBus. Only Establish carries data: the account the
 * session is for.
 */
package com.elvivik.socialcloud.sdk.core.session.model

import com.ekoapp.ekosdk.internal.data.model.EkoAccount

sealed class SessionLifeCycle {
    class Establish(val account: EkoAccount) : SessionLifeCycle()
    object Destroy : SessionLifeCycle()
    object HandleTokenExpire : SessionLifeCycle()
}
