/*
 * Adapts a SingleObserver to optional, reassignable Consumer callbacks. Each event goes to its
 * consumer when one is set and is silently dropped when it is null. Callers set only the handlers
 * they need before subscribing.
 */
package jp.co.zalralor.iot.droom.utils

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class EmptySingleObserver : SingleObserver<Any?> {
    var onSubscribeConsumer: Consumer<Disposable>? = null
    var onErrorConsumer: Consumer<Throwable>? = null
    var onSuccessConsumer: Consumer<Any?>? = null
    override fun onSuccess(data: Any?) {
        onSuccessConsumer?.accept(data)
    }

    override fun onSubscribe(d: Disposable) {
        onSubscribeConsumer?.accept(d)
    }

    override fun onError(e: Throwable) {
        onErrorConsumer?.accept(e)
    }

}
