/*
 * Runs one sideloaded placement through UnifiedAdManager: it configures the placement, loads
 * content, fetches twice, counts the ads, takes one and counts again. Last, it fetches for a
 * placement that has no config.
 */
package com.yahoo.ads.placementcache

import com.yahoo.ads.ErrorInfo
import com.yahoo.ads.RequestMetadata
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library at work on its Android host here, Robolectric: `mvn -q test -Dtest=UnifiedAdManagerExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnifiedAdManagerExample {
    @Test
    fun run() {
        val placementId = "example-placement"
        // The preload timeout is 5000 ms, and an expiration time of 0 means cached ads never
        // expire.
        UnifiedAdManager.setPlacementConfig(placementId, YASPlacementConfig(RequestMetadata.Builder(null).build(), 5000, 0))
        UnifiedAdManager.loadAdContent("<html><body>An example ad</body></html>", placementId)
        // A fetch that succeeds returns null, which prints as done.
        repeat(2) { println("fetch: ${fetch(placementId) ?: "done"}") }
        println("ads: ${UnifiedAdManager.getNumberOfAds(placementId)}")
        println("took: ${UnifiedAdManager.getAd(placementId)}")
        println("ads left: ${UnifiedAdManager.getNumberOfAds(placementId)}")
        println("fetch without a config: ${fetch("placement-without-config")}")
    }

    private fun fetch(placementId: String): ErrorInfo? {
        var result: ErrorInfo? = null
        val done = CountDownLatch(1)
        UnifiedAdManager.fetchAds(RuntimeEnvironment.getApplication(), placementId) {
            result = it
            done.countDown()
        }
        // The latch makes fetch wait up to 10 seconds for the callback. check throws
        // IllegalStateException if it never comes.
        check(done.await(10, TimeUnit.SECONDS)) { "fetch timed out" }
        return result
    }
}
