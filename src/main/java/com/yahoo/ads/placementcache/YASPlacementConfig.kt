package com.yahoo.ads.placementcache

import com.yahoo.ads.RequestMetadata

/**
 * How ads are fetched and cached for a placement.
 *
 * @param requestMetadata sent with each ad request for the placement.
 * @param preLoadTimeout the time in ms that preloading an ad's assets may take.
 * @param expirationTime the absolute time in ms at which cached ads expire; 0 means never.
 */
class YASPlacementConfig(
    var requestMetadata: RequestMetadata,
    val preLoadTimeout: Int,
    val expirationTime: Long,
)
