/*
 * Adapts an RxJava Observer to one two-argument callback; the Disposable is not kept and
 * completion calls nothing, so a stream that ends with no items never reaches the callback.
 */
package com.xd.intl.common.base

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** Hands each item to [callback] as (item, null), and an error as (null, error). */
open class AbstractSubscriber<T>(private val callback: (T?, Throwable?) -> Unit) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T & Any) {
        callback(t, null)
    }

    override fun onError(e: Throwable) {
        callback(null, e)
    }

    override fun onComplete() {
    }
}
