/*
 * Wraps the standard RxJava2 call adapter so that Retrofit calls returning Single, Observable,
 * Completable or Maybe report any error as an ApiException around the original throwable. The
 * factory hands adapter lookup to RxJava2CallAdapterFactory. RxCallAdapterWrapper then keeps the
 * delegate's response type and replaces only the error path of the adapted stream.
 */
package jp.co.zalralor.iot.droom.data.source.remote.middleware

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

import java.lang.reflect.Type

import jp.co.zalralor.iot.droom.data.source.remote.errors.ApiException

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class RxErrorHandlingCallAdapterFactory private constructor() : CallAdapter.Factory() {

    /**
     * Delegate that does the real adaptation; it is created once per factory instance.
     */
    private val mInstance: RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit:
    Retrofit): CallAdapter<*, *> {
        // The unchecked cast lets the wrapper treat every delegate adapter the same way.
        return RxCallAdapterWrapper(mInstance.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>)
    }

    class RxCallAdapterWrapper(private val wrapped: CallAdapter<Any, Any>) : CallAdapter<Any, Any> {

        override fun responseType(): Type {
            return wrapped.responseType()
        }

        override fun adapt(call: Call<Any>): Any {
            val result: Any = wrapped.adapt(call)

            if (result is Single<*>) {
                return (result as Single<Any>).onErrorResumeNext { throwable -> Single.error(ApiException(throwable)) }
            } else if (result is Observable<*>) {
                return (result as Observable<Any>).onErrorResumeNext { throwable: Throwable ->
                    Observable.error<Any>(ApiException(throwable))
                }
            } else if (result is Completable) {
                return result.onErrorResumeNext { throwable -> Completable.error(ApiException(throwable)) }
            } else if (result is Maybe<*>) {
                return (result as Maybe<Any>).onErrorResumeNext { throwable: Throwable -> Maybe.error(ApiException(throwable)) }
            } else {
                // Any other adapted type, such as Flowable, is returned without error mapping.
                return result
            }

        }
    }

    companion object {

        /**
         * The constructor is private, so this is the only way to obtain the factory.
         */
        fun create(): CallAdapter.Factory {
            return RxErrorHandlingCallAdapterFactory()
        }
    }
}
