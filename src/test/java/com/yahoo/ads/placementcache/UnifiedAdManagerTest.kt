/*
 * Tests UnifiedAdManager's placement cache with sideloaded ads. Each test sets a config, loads
 * content, and has fetchAds request through YASAds, which answers with one AdSession and then a
 * final empty call. getNumberOfAds and getAd then read the cache. All calls go through
 * UnifiedAdManager without an instance, so each test uses its own placement ids.
 */
package com.yahoo.ads.placementcache

import com.yahoo.ads.ErrorInfo
import com.yahoo.ads.RequestMetadata
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnifiedAdManagerTest {
    /**
     * The preload timeout is 1000 ms, and the default expirationTime of 0 keeps ads from expiring.
     */
    private fun config(
        placementData: Map<String, Any> = emptyMap(),
        expirationTime: Long = 0,
    ) = YASPlacementConfig(RequestMetadata.Builder(null).setPlacementData(placementData).build(), 1000, expirationTime)

    /** Fetches for the placement and returns what onComplete received. */
    private fun fetch(placementId: String): ErrorInfo? {
        var received: ErrorInfo? = null
        val done = CountDownLatch(1)
        UnifiedAdManager.fetchAds(RuntimeEnvironment.getApplication(), placementId) {
            received = it
            done.countDown()
        }
        // The assertion fails if onComplete has not come within 10 seconds. The latch also makes
        // the callback's write to received visible here.
        assertTrue("onComplete was not called", done.await(10, TimeUnit.SECONDS))
        return received
    }

    private fun sideload(
        placementId: String,
        config: YASPlacementConfig,
        adContent: String = "<p>ad</p>",
    ) {
        // The config has to be set first. loadAdContent leaves a placement without a config
        // unconfigured, as the end of loadAdContentRewritesOnlyAConfiguredPlacement checks.
        UnifiedAdManager.setPlacementConfig(placementId, config)
        UnifiedAdManager.loadAdContent(adContent, placementId)
    }

    @Test
    fun placementConfigsAreKeptByNonBlankId() {
        val config = config()
        assertTrue(UnifiedAdManager.setPlacementConfig("configs", config))
        assertSame(config, UnifiedAdManager.getPlacementConfig("configs"))
        // A blank id returns false and stores nothing.
        assertFalse(UnifiedAdManager.setPlacementConfig(" ", config))
        assertNull(UnifiedAdManager.getPlacementConfig(" "))
    }

    @Test
    fun fetchCachesEachAdReceived() {
        sideload("fetch", config())
        assertEquals(0, UnifiedAdManager.getNumberOfAds("fetch"))
        assertNull(fetch("fetch"))
        assertEquals(1, UnifiedAdManager.getNumberOfAds("fetch"))
        // Each fetch adds one more ad rather than replacing the cached one.
        assertNull(fetch("fetch"))
        assertEquals(2, UnifiedAdManager.getNumberOfAds("fetch"))
    }

    @Test
    fun fetchErrors() {
        // Without a config the fetch fails with code -1.
        assertEquals(-1, fetch("no-config")?.errorCode)

        UnifiedAdManager.setPlacementConfig("no-content", config())
        val requestError = fetch("no-content")
        assertNotNull(requestError)
        // The placement data lacks the sideloading entries, so the request itself gets no fill.
        // The test only requires a code other than -1.
        assertNotEquals(-1, requestError?.errorCode)

        // Blank content gets through the request but fails the adapter's load. fetch still returns
        // null, and no ad is cached.
        sideload("blank-content", config(), adContent = " ")
        assertNull(fetch("blank-content"))
        assertEquals(0, UnifiedAdManager.getNumberOfAds("blank-content"))
    }

    @Test
    fun loadAdContentRewritesOnlyAConfiguredPlacement() {
        // The expected data keeps adSizes, drops other, and adds adContent and the sideloading
        // provider.
        sideload("sideload", config(mapOf("adSizes" to "300x250", "other" to "dropped")), adContent = "<p>sideloaded</p>")
        assertEquals(
            mapOf(
                "adSizes" to "300x250",
                "adContent" to "<p>sideloaded</p>",
                "overrideWaterfallProvider" to "waterfallprovider/sideloading",
            ),
            UnifiedAdManager.getPlacementConfig("sideload")?.requestMetadata?.getPlacementData(),
        )

        UnifiedAdManager.loadAdContent("<p>sideloaded</p>", "sideload-no-config")
        assertNull(UnifiedAdManager.getPlacementConfig("sideload-no-config"))
    }

    @Test
    fun expiredAdsAreNotCountedAndDroppedWhenTaking() {
        // The expiration time is 1 ms in the past, so the fetch succeeds but the ad is not
        // counted.
        sideload("take", config(expirationTime = System.currentTimeMillis() - 1))
        assertNull(fetch("take"))
        assertEquals(0, UnifiedAdManager.getNumberOfAds("take"))

        sideload("take", config())
        fetch("take")
        fetch("take")
        assertEquals(2, UnifiedAdManager.getNumberOfAds("take"))
        // getAd removes the ad it returns, so the count drops from 2 to 1. The two calls give
        // distinct ads, and a third gets null.
        val first = UnifiedAdManager.getAd("take")
        assertNotNull(first)
        assertEquals(1, UnifiedAdManager.getNumberOfAds("take"))
        val second = UnifiedAdManager.getAd("take")
        assertNotNull(second)
        assertNotSame(first, second)
        assertNull(UnifiedAdManager.getAd("take"))
    }
}
