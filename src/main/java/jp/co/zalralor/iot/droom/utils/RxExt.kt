/*
 * Extensions for RxJava chains: async subscribes on the IO scheduler and delivers results on the
 * Android main thread, while loading reports a busy flag, true on subscribe and false on
 * completion, error or disposal, either into a MutableLiveData or a callback.
 */
package jp.co.zalralor.iot.droom.utils

import androidx.lifecycle.MutableLiveData

import io.reactivex.Completable
import io.reactivex.Single

fun Completable.async(): Completable {
    return this.subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
}

fun <T> Single<T>.async(): Single<T> {
    return this.subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
}

/**
 * LiveData.value must be set on the main thread; doOnSubscribe runs on the subscribing thread and
 * doFinally on the thread of the terminal event, so apply this after async() and subscribe from
 * the main thread.
 */
fun Completable.loading(liveData: MutableLiveData<Boolean>): Completable {
    return this
        .doOnSubscribe { liveData.value = true }
        .doFinally { liveData.value = false }
}

fun <T> Single<T>.loading(liveData: MutableLiveData<Boolean>): Single<T> {
    return this
        .doOnSubscribe { liveData.value = true }
        .doFinally { liveData.value = false }
}

fun Completable.loading(block: (loading: Boolean) -> Unit): Completable {
    return this
        .doOnSubscribe { block.invoke(true) }
        .doFinally { block.invoke(false) }
}
