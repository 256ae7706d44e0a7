/*
 * Groups RxJava disposables by an owner key so they can be cancelled together. addDisposable
 * collects them into one CompositeDisposable per key, and dispose cancels that group and forgets
 * the key.
 */
package com.calvonex.smart.guilin.m.util

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Rxjava Disposable 工具类
 */
object DisposableUtil {
    // Disposable容器 Map
    private val mCompositeDisposableMap: MutableMap<Any, CompositeDisposable> by lazy {
        mutableMapOf<Any, CompositeDisposable>()
    }

    /**
     * A null disposable is ignored, and a key seen for the first time gets a new composite.
     */
    fun addDisposable(o: Any, disposable: Disposable?) {
        disposable?.let {
            when {
                mCompositeDisposableMap[o] != null -> mCompositeDisposableMap[o]?.add(it)
                else -> {
                    val mCompositeDisposable = CompositeDisposable()
                    mCompositeDisposable.add(it)
                    mCompositeDisposableMap.put(o, mCompositeDisposable)
                }
            }
        }
    }

    /**
     * The key is removed so that a later add for the same owner starts a fresh composite, because
     * a disposed composite disposes anything added to it at once.
     */
    fun dispose(o: Any) {
        if (mCompositeDisposableMap.containsKey(o)) {
            if (mCompositeDisposableMap[o] != null)
                mCompositeDisposableMap[o]?.dispose()
            mCompositeDisposableMap.remove(o)
        }
    }

}
