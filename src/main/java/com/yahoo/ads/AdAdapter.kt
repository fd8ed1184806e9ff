package com.yahoo.ads

import android.content.Context

/**
 * Loads the assets of an ad.
 */
interface AdAdapter {
    /**
     * Receives the result of [load]: null when the assets loaded, the error otherwise.
     */
    interface LoadListener {
        fun onComplete(errorInfo: ErrorInfo?)
    }

    /**
     * Load the ad's assets, taking at most [timeout] ms, and report to the listener once.
     */
    fun load(
        context: Context,
        timeout: Int,
        listener: LoadListener,
    )
}
