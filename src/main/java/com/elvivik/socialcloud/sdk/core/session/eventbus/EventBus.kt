/*
 * A typed publish/subscribe channel over an RxJava PublishProcessor, where toSerialized lets
 * publish be called from several threads at once. The session buses are plain classes, so each
 * owner builds its own pair. The network bus is a single process-wide object.
 */
package com.elvivik.socialcloud.sdk.core.session.eventbus

import com.elvivik.socialcloud.sdk.core.session.model.NetworkConnectionEvent
import com.elvivik.socialcloud.sdk.core.session.model.SessionLifeCycle
import com.elvivik.socialcloud.sdk.core.session.model.SessionState
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.processors.PublishProcessor

/**
 * Hands each published event to those observing at that moment; a past event is not replayed.
 */
open class EventBus<T : Any> {

    private val processor = PublishProcessor.create<T>().toSerialized()

    fun publish(event: T) {
        processor.onNext(event)
    }

    fun observe(): Flowable<T> = processor
}

class SessionLifeCycleEventBus : EventBus<SessionLifeCycle>()

class SessionStateEventBus : EventBus<SessionState>()

object NetworkConnectionEventBus : EventBus<NetworkConnectionEvent>()
