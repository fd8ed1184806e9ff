package com.yahoo.ads

/**
 * One ad as received from a request, with the adapter that loads its assets.
 */
class AdSession(val adAdapter: AdAdapter?) {
    /**
     * The absolute time in ms after which the ad is no longer valid; 0 means it never expires.
     */
    var expirationTime: Long = 0
}
