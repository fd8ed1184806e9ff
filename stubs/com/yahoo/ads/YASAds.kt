/*
 * Stand-in: this file stands in for the ad SDK's request pipeline and the ad server behind it,
 * which this library does not hold and which are not rebuilt here. It serves only sideloaded
 * content: a request whose placement data names the sideloading waterfall provider and carries
 * adContent gets a new AdSession whose adapter loads that content, as a waterfall does: the ad
 * comes with complete = false, then a last call with neither session nor error ends the request.
 * Any other request gets one answer: no session, a no-fill ErrorInfo and complete = true.
 */
package com.yahoo.ads

import android.content.Context

object YASAds {
    private const val WHO = "YASAds"
    private const val SIDELOADING_PROVIDER = "waterfallprovider/sideloading"
    private const val ERROR_NO_FILL = -3
    private const val ERROR_LOAD_FAILED = -4

    interface AdRequestListener {
        fun onAdReceived(
            adSession: AdSession?,
            errorInfo: ErrorInfo?,
            complete: Boolean,
        )
    }

    @JvmStatic
    fun requestAds(
        context: Context,
        requestorClass: Class<*>,
        requestMetadata: RequestMetadata,
        timeout: Int,
        listener: AdRequestListener,
    ) {
        val placementData = requestMetadata.getPlacementData()
        val adContent = placementData["adContent"] as? String
        if (placementData["overrideWaterfallProvider"] == SIDELOADING_PROVIDER && adContent != null) {
            listener.onAdReceived(AdSession(SideloadingAdAdapter(adContent)), null, false)
            listener.onAdReceived(null, null, true)
        } else {
            listener.onAdReceived(null, ErrorInfo(WHO, "No fill for ${requestorClass.simpleName}", ERROR_NO_FILL), true)
        }
    }

    /**
     * Loads sideloaded ad content: blank content fails to load.
     */
    private class SideloadingAdAdapter(private val adContent: String) : AdAdapter {
        override fun load(
            context: Context,
            timeout: Int,
            listener: AdAdapter.LoadListener,
        ) {
            listener.onComplete(if (adContent.isBlank()) ErrorInfo(WHO, "Ad content is blank", ERROR_LOAD_FAILED) else null)
        }
    }
}
