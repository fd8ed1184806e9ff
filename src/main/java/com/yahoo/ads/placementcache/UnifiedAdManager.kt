package com.yahoo.ads.placementcache

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.yahoo.ads.AdAdapter
import com.yahoo.ads.AdSession
import com.yahoo.ads.ErrorInfo
import com.yahoo.ads.Logger
import com.yahoo.ads.RequestMetadata
import com.yahoo.ads.YASAds
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Manage fetching and caching of ads for placements.
 */
@Suppress("TooManyFunctions")
object UnifiedAdManager {
    @VisibleForTesting
    private val adCache = ConcurrentHashMap<String, CopyOnWriteArrayList<CachedAd>>()

    @VisibleForTesting
    private val executor = Executors.newSingleThreadExecutor()

    @VisibleForTesting private val singleThreadedDispatcher: ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()

    @VisibleForTesting
    private val logger = Logger.getInstance(UnifiedAdManager::class.java)

    @VisibleForTesting
    private val WHO = "UnifiedAdManager"

    class CachedAd(val adSession: AdSession) {
        /**
         * The expiration is written onto the session itself, which is what isValid reads.
         */
        constructor(adSession: AdSession, expirationTime: Long) : this(adSession) {
            adSession.expirationTime = expirationTime
        }
    }

    @VisibleForTesting
    class AdRequestJob(
        val placementId: String,
        val onComplete: (error: ErrorInfo?) -> Unit,
    ) {
        val adSessionsReceived = CopyOnWriteArraySet<AdSession>()

        val id: UUID = UUID.randomUUID()

        var numberOfAdsReceived = 0

        var complete = false
    }

    /**
     * Only the single-thread dispatcher reads or writes this map (job registration, result
     * handling and completion), which keeps access to a plain HashMap on one thread.
     */
    @VisibleForTesting
    private val activeAdRequestJobs = HashMap<UUID, AdRequestJob>()

    private val placementConfigs = ConcurrentHashMap<String, YASPlacementConfig>()

    /**
     * Fetch ads in the context, for the given placement, asynchronously.
     *
     * @param context for fetching ads.
     * @param placementId for the placement.
     * @param onComplete callback for when all fetching is finished. Will pass non-null error info if there was a
     *                     problem and no ads were fetched.
     */
    @JvmStatic
    fun fetchAds(
        context: Context,
        placementId: String,
        onComplete: (error: ErrorInfo?) -> Unit,
    ) {
        // The job is created and registered on the single thread before any IO work, so later
        // completeRequest calls can find it by id.
        CoroutineScope(singleThreadedDispatcher).launch {
            val adRequest = AdRequestJob(placementId, onComplete)
            activeAdRequestJobs[adRequest.id] = adRequest
            fetchAds(context, adRequest)
        }
    }

    /**
     * Fetch, and preload all ads in the context, for the given placement. Runs on the IO dispatcher.
     */
    @VisibleForTesting
    @WorkerThread
    suspend fun fetchAds(context: Context, adRequestJob: AdRequestJob) {
        withContext(Dispatchers.IO) {
            fetchAdsWork(adRequestJob, context)
        }
    }

    /**
     * Set the ad content to be sideloaded for the given placement.
     */
    @JvmStatic
    fun loadAdContent(
        adContent: String,
        placementId: String,
    ) {
        val placementConfig = getPlacementConfig(placementId)
        if (placementConfig == null) {
            logger.e("No placement configuration found for id = $placementId")
            return
        }

        val requestMetadataBuilder = RequestMetadata.Builder(placementConfig.requestMetadata)
        // The new placement data carries only the content, the sideloading provider and, when set,
        // the existing adSizes.
        val placementData = HashMap<String, Any>()
        placementData["adContent"] = adContent
        placementData["overrideWaterfallProvider"] = "waterfallprovider/sideloading"

        if (placementConfig.requestMetadata.getPlacementData()["adSizes"] != null) {
            placementData["adSizes"] = placementConfig.requestMetadata.getPlacementData()["adSizes"]!!
        }

        requestMetadataBuilder.setPlacementData(placementData)
        val requestMetadata = requestMetadataBuilder.build()
        // The stored config is changed in place, so later fetches for this placement use the
        // sideloaded content.
        placementConfig.requestMetadata = requestMetadata
    }

    /**
     * Return the number of valid ads in the cache for the given placement.
     */
    @JvmStatic
    fun getNumberOfAds(placementId: String): Int {
        var count = 0
        // Expired entries are only counted out here. They stay cached until getAd discards them.
        adCache[placementId]?.forEach { cachedAd ->
            if (isValid(cachedAd)) {
                count++
            }
        }
        return count
    }

    /**
     * Get an ad for the placement. May return null if no ad is available.
     * Null is also returned for a placementId that is expired, not defined or never cached.
     *
     * @param placementId for the placement id to request ad.
     */
    @JvmStatic
    fun getAd(placementId: String): AdSession? {
        var adSession: AdSession? = null

        adCache[placementId]?.let { cachedAds ->
            while (cachedAds.isNotEmpty() && adSession == null) {
                // Entries are taken from the head and never put back, so each ad is handed out
                // once. Expired ones are discarded on the way. With [expired, valid, valid], the
                // second entry is returned and one entry stays.
                cachedAds.removeAt(0)?.let { cachedAd ->
                    if (isValid(cachedAd)) {
                        adSession = cachedAd.adSession
                    } else {
                        logger.d("Ad in cache expired for placementId: $placementId")
                    }
                }
            }

            // An emptied list is removed so the map keeps no placements without ads. The removal is
            // atomic with addToCache, so a list that an ad was just added to stays.
            if (cachedAds.isEmpty()) {
                adCache.computeIfPresent(placementId) { _, adSessions -> adSessions.takeIf { it.isNotEmpty() } }
            }
        }

        if (adSession == null) {
            logger.i("No ads in cache for placementId: $placementId")
        }

        return adSession
    }

    /**
     * An expirationTime of 0 means the ad never expires. Otherwise it must still be in the future;
     * with a time of 1000, a check at 999 passes and one at 1000 fails.
     */
    private fun isValid(cachedAd: CachedAd) =
        cachedAd.adSession.expirationTime == 0L ||
            System.currentTimeMillis() < cachedAd.adSession.expirationTime

    /**
     * Set the placement config
     *
     * @param placementId to be used as the key
     * @param placementConfig the config for the placement id
     * @return true if the config saved, false otherwise
     */
    @JvmStatic
    fun setPlacementConfig(
        placementId: String,
        placementConfig: YASPlacementConfig,
    ): Boolean =
        if (placementId.isBlank()) {
            false
        } else {
            placementConfigs[placementId] = placementConfig
            true
        }

    /**
     * Get the placement config from a placement id
     *
     * @param placementId to be used as the key
     * @return the placement config, if any
     */
    @JvmStatic
    fun getPlacementConfig(placementId: String): YASPlacementConfig? =
        if (placementId.isBlank()) {
            null
        } else {
            placementConfigs[placementId]
        }

    @VisibleForTesting
    @WorkerThread
    private suspend fun fetchAdsWork(
        adRequestJob: AdRequestJob,
        context: Context,
    ) {
        val placementConfig = getPlacementConfig(adRequestJob.placementId)
        if (placementConfig == null) {
            logger.e("No placement configuration found for id = ${adRequestJob.placementId}")
            // Marking the job complete lets completeRequest fire onComplete with this error right
            // away, since no sessions were received.
            adRequestJob.complete = true
            completeRequest(adRequestJob.id, null, ErrorInfo(WHO, "Missing placement configuration", ERROR_NO_PLACEMENT_CONFIG))
        } else {
            // Each later response waits until the one before it is handled, so the job sees a
            // waterfall's responses in the order they were sent.
            val previousResponseHandled = Mutex(locked = true)
            val adResponse =
                requestAds(
                    context,
                    UnifiedAdManager::class.java,
                    placementConfig.requestMetadata,
                ) { laterResponse ->
                    CoroutineScope(singleThreadedDispatcher).launch {
                        previousResponseHandled.withLock { handleAdRequestResult(context, laterResponse, placementConfig, adRequestJob.id) }
                    }
                }

            if (adResponse.errorInfo == null) {
                // handleAdRequestResult will call completeRequest
                handleAdRequestResult(context, adResponse, placementConfig, adRequestJob.id)
            } else {
                // With an incomplete response, completeRequest will not fire onComplete here.
                adRequestJob.complete = adResponse.complete
                completeRequest(adRequestJob.id, null, adResponse.errorInfo)
            }
            previousResponseHandled.unlock()
        }
    }

    /**
     * Request ads from a YAS ad server
     * @param context for the request
     * @param requestorClass The requestor's class.
     * @param requestMetadata The request metadata.
     * @param onLaterResponse receives each response after the first, as a waterfall sends more ads
     * @return the first ad response, with adSession, errorInfo, and complete fields
     */
    @VisibleForTesting
    @WorkerThread
    suspend fun requestAds(
        context: Context,
        requestorClass: Class<*>,
        requestMetadata: RequestMetadata,
        onLaterResponse: (AdResponse) -> Unit,
    ) = suspendCancellableCoroutine<AdResponse> { cancellableContinuation ->
        YASAds.requestAds(
            context,
            requestorClass,
            requestMetadata,
            10000,
            object : YASAds.AdRequestListener {
                override fun onAdReceived(adSession: AdSession?, errorInfo: ErrorInfo?, complete: Boolean) {
                    // The continuation resumes with the first response; later ones go to
                    // onLaterResponse. Callers read complete to know whether more ads follow.
                    val adResponse = AdResponse(adSession, errorInfo, complete)
                    if (cancellableContinuation.isActive) cancellableContinuation.resume(adResponse) else onLaterResponse(adResponse)
                }
            },
        )
    }

    /**
     * Load the ad session of the ad response
     *
     * @param context for load
     * @param adResponse the ad response
     * @param placementConfig the placement config
     * @param id the ad request id
     */
    @VisibleForTesting
    @WorkerThread
    suspend fun handleAdRequestResult(
        context: Context,
        adResponse: AdResponse,
        placementConfig: YASPlacementConfig,
        id: UUID?,
    ) {
        // This switches back to the single thread because the result handler reads and updates
        // activeAdRequestJobs and the job's counters.
        withContext(singleThreadedDispatcher) {
            handleAdRequestResultWork(id, adResponse, context, placementConfig)
        }
    }

    /**
     *  Load the ad session of the ad response, if the request id is not in the active requests list, then cancel out
     *
     * @param id ad request job id
     * @param adResponse ad response containing the error info and ad session object
     * @param context  for load
     * @param placementConfig the placement config of the ad session being loaded
     */

    @VisibleForTesting
    @WorkerThread
    private suspend fun handleAdRequestResultWork(
        id: UUID?,
        adResponse: AdResponse,
        context: Context,
        placementConfig: YASPlacementConfig,
    ) {
        val adRequestJob = activeAdRequestJobs[id]
        val adSession = adResponse.adSession
        if (adRequestJob == null) {
            logger.d("Could not find an active ad request job for id = $id")
        } else if (adSession != null) {
            // The session is counted and recorded before loading starts, so a completeRequest for
            // another session cannot see an empty set and finish the job early.
            adRequestJob.complete = adResponse.complete
            adRequestJob.numberOfAdsReceived++
            adRequestJob.adSessionsReceived.add(adSession)

            val adAdapter = adSession.adAdapter
            if (adAdapter != null) {
                loadAd(context, adRequestJob, adSession, placementConfig, adAdapter)
            } else {
                logger.e("Missing ad adapter in ad session")
                // The failed session is passed so it leaves adSessionsReceived. Because
                // numberOfAdsReceived is already above zero, onComplete receives null, not this
                // error.
                completeRequest(adRequestJob.id, adSession, ErrorInfo(WHO, "Missing ad adapter in ad session", ERROR_CANCELED))
            }
        } else {
            adRequestJob.complete = adResponse.complete
            completeRequest(adRequestJob.id, null, ErrorInfo(WHO, "Error requesting ads", ERROR_NO_PLACEMENT_CONFIG))
        }
    }

    /**
     * Attempt load the ad session and add to cache.
     *
     * @param context for load
     * @param adRequestJob id, placement Id and responses
     * @param adSession contains the ad adapter for load
     * @param placementConfig for the ad session
     * @param adAdapter load the ad content into here
     */
    @VisibleForTesting
    @WorkerThread
    suspend fun loadAd(
        context: Context,
        adRequestJob: AdRequestJob,
        adSession: AdSession,
        placementConfig: YASPlacementConfig,
        adAdapter: AdAdapter,
    ) {
        withContext(Dispatchers.IO) {
            loadAdWork(context, adAdapter, placementConfig, adRequestJob, adSession)
        }
    }

    /**
     *  Attempt load the ad session and add to cache
     *
     * @param context for load
     * @param adAdapter load the ad content into here
     * @param placementConfig for preloading the asset
     * @param adRequestJob id, placement Id and responses
     * @param adSession contains the ad adapter for load
     */
    @VisibleForTesting
    private suspend fun loadAdWork(
        context: Context,
        adAdapter: AdAdapter,
        placementConfig: YASPlacementConfig,
        adRequestJob: AdRequestJob,
        adSession: AdSession,
    ) {
        val errorInfo = loadAssets(context, adAdapter, placementConfig.preLoadTimeout)
        if (errorInfo == null) {
            // The ad is cached before completion, so it is already retrievable when onComplete
            // runs.
            addToCache(adRequestJob.placementId, adSession, placementConfig)
            completeRequest(adRequestJob.id, adSession, null)
        } else {
            logger.w("Failed loading ad assets: $errorInfo")
            // The session is still passed so it leaves the pending set. The failed ad is not
            // cached but stays counted in numberOfAdsReceived.
            completeRequest(adRequestJob.id, adSession, errorInfo)
        }
    }

    /**
     * Preload the ad assets of the adAdapter
     *
     * @param context for load
     * @param adAdapter for load
     * @param timeout for load
     * @return null if successful, error info otherwise
     */
    @VisibleForTesting
    @WorkerThread
    suspend fun loadAssets(
        context: Context,
        adAdapter: AdAdapter,
        timeout: Int,
    ) = suspendCancellableCoroutine<ErrorInfo?> { cancellableContinuation ->
        adAdapter.load(
            context,
            timeout,
            object : AdAdapter.LoadListener {
                override fun onComplete(errorInfo: ErrorInfo?) {
                    // A null error means the assets loaded. Any error is handed back to loadAdWork
                    // as is.
                    cancellableContinuation.resume(errorInfo)
                }
            },
        )
    }

    /**
     * Add the ad session to the cache
     *
     * @param placementId to add ad session to
     * @param adSession to be added to the ad cache
     * @param placementConfig the placement config of the ad session
     * @return true if successfully added ad session
     */
    @VisibleForTesting
    @WorkerThread
    suspend fun addToCache(
        placementId: String,
        adSession: AdSession,
        placementConfig: YASPlacementConfig,
    ) = withContext(singleThreadedDispatcher) {
        logger.d("addToCache")
        // compute makes getting or creating a placement's list and adding to it one step, so
        // neither another addToCache nor getAd removing an emptied list can come in between.
        var added = false
        adCache.compute(placementId) { _, adSessions ->
            (adSessions ?: CopyOnWriteArrayList<CachedAd>()).also { added = it.add(CachedAd(adSession, placementConfig.expirationTime)) }
        }
        added
    }

    /**
     * Complete the ad request job by id. If there are no additional ad sessions to load, it will call the onComplete
     * listener.
     *
     * @param id of the ad request job
     * @param adSession just loaded ad asset
     * @param errorInfo if there was an error loading the ad asset
     */
    @VisibleForTesting
    @WorkerThread
    suspend fun completeRequest(
        id: UUID?,
        adSession: AdSession?,
        errorInfo: ErrorInfo?,
    ) {
        withContext(singleThreadedDispatcher) {
            logger.d("completeRequest")
            val adRequestJob = activeAdRequestJobs[id]
            if (adRequestJob == null) {
                logger.d("Could not find an active ad request job for id = $id")
            } else {
                adSession?.let { adRequestJob.adSessionsReceived.remove(it) }
                // onComplete fires only once the job is marked complete and every received session
                // has been loaded or failed. The error goes out only if no ad arrived at all. For
                // example, if three ads arrive and the last one fails to load, the caller still
                // gets null.
                if (adRequestJob.adSessionsReceived.isEmpty() && adRequestJob.complete) {
                    if (errorInfo != null && adRequestJob.numberOfAdsReceived == 0) {
                        adRequestJob.onComplete(errorInfo)
                    } else {
                        adRequestJob.onComplete(null)
                    }
                    // The job is dropped after its callback, so later completeRequest or result
                    // calls for this id only log that no active job was found.
                    activeAdRequestJobs.remove(id)
                }
            }
        }
    }

    @VisibleForTesting
    private const val ERROR_NO_PLACEMENT_CONFIG = -1

    @VisibleForTesting
    private const val ERROR_CANCELED = -2

    @VisibleForTesting
    class AdResponse(val adSession: AdSession?, val errorInfo: ErrorInfo?, val complete: Boolean)
}
