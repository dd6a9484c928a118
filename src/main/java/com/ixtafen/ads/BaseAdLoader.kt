package com.ixtafen.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Base of the SDKX ad loaders: keeps the result callback of the current show (delivered once) and
 * gives the threads and retry bounds the loaders use.
 */
open class BaseAdLoader(protected val host: Activity, protected val adUnitId: String, protected val adListener: AdListener) {
    private var resultCallback: ((AdResult) -> Unit)? = null

    /** Loaders that cannot show report FAIL. */
    open fun show(callback: ((AdResult) -> Unit)? = null) {
        callback?.invoke(AdResult.FAIL)
    }

    protected fun setResultCallback(callback: ((AdResult) -> Unit)?) {
        resultCallback = callback
    }

    protected fun deliverResult(result: AdResult) {
        val callback = resultCallback
        resultCallback = null
        callback?.invoke(result)
    }

    protected fun mainHandler(): Handler = MAIN

    protected fun backgroundExecutor(): Executor = BACKGROUND

    protected fun initialRetryCount(): Int = 0

    /** Backoff stops growing at 2^6 s. */
    protected fun maxRetryExponent(): Int = 6

    protected fun retryDelayMillis(retry: Int): Long = 1000L shl minOf(maxRetryExponent(), retry)

    private companion object {
        val MAIN = Handler(Looper.getMainLooper())
        val BACKGROUND: Executor = Executors.newSingleThreadExecutor()
    }
}
