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

    fun addDisposable(o: Any, disposable: Disposable?) {
        disposable?.let {
            val key = o
            when {
                mCompositeDisposableMap[key] != null -> mCompositeDisposableMap[key]?.add(it)
                else -> {
                    val mCompositeDisposable = CompositeDisposable()
                    mCompositeDisposable.add(it)
                    mCompositeDisposableMap.put(key, mCompositeDisposable)
                }
            }
        }
    }

    fun dispose(o: Any) {
        val key = o
        if (mCompositeDisposableMap.containsKey(key)) {
            if (mCompositeDisposableMap[key] != null)
                mCompositeDisposableMap[key]?.dispose()
            mCompositeDisposableMap.remove(key)
        }
    }

}
