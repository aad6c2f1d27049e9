/*
 * Keeps a banner view supplied with ads by loading AdViews into a cache, showing one, and swapping
 * in the next cached ad after a refresh interval. load creates AdViews whose listener, built by
 * createAdListener, adds each one to the cache on success, retries it with backoff on failure, and
 * starts the rotation timer on impression. tryRotateBannerView pops a loaded ad, displays it, and
 * requests a replacement that carries the outgoing ad's refresh rate and idle time. It then waits
 * for the new ad to be visible before calling scheduleRotation. bannerState, rotationJob, the
 * cache and the idle timer are shared by these callbacks, whose coroutine work runs on one
 * main-dispatcher scope that destroy cancels.
 */
package com.google.android.ads.googlebannerrefresh

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages the lifecycle of ad loading, caching, and rotation.
 */
class BannerManager(
    private val bannerRefreshView: BannerRefreshView,
    private val configuration: BannerRefreshConfiguration,
    private val adRequestBuilder: AdRequest.Builder,
) {

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling its siblings, and
     * Dispatchers.Main keeps view work such as display on the main thread.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val bannerCache = BannerCache()
    internal val refreshBackoff = BannerRefreshBackoff(
        configuration.adsBufferSize,
        configuration.defaultRefreshRateInSeconds
    )
    internal val idleTimerController = IdleTimerController()
    /**
     * Holds the pending wait-then-rotate coroutine; while it is active, scheduleRotation returns
     * early, so only one rotation timer runs at a time.
     */
    internal var rotationJob: Job? = null

    /**
     * READY_TO_ROTATE means the next loaded ad should be shown at once; WAITING_FOR_IMPRESSION
     * covers the span from display until scheduleRotation marks the banner ACTIVE.
     */
    enum class BannerState {
        READY_TO_ROTATE,
        WAITING_FOR_IMPRESSION,
        ACTIVE,
    }

    /**
     * Starting in READY_TO_ROTATE lets the first ad that loads be displayed straight from
     * onAdLoaded.
     */
    internal var bannerState: BannerState = BannerState.READY_TO_ROTATE

    /**
     * Mutates the shared adRequestBuilder on every call, rewriting its AdMob extras and returning
     * a fresh build. For example, a retry calls this with no arguments, so the request carries no
     * previous-ad values even if the last request did.
     */
    private fun buildAdRequest(
        previousRefreshRateInSeconds: Int? = null,
        previousIdleTimeInSeconds: Int? = null,
        previousAdSourceId: String? = null,
    ): AdRequest {
        // Get or create the network extras bundle, less the previous-ad values of an earlier
        // request, so that each request carries only those its caller gives.
        val networkExtras =
            adRequestBuilder.build().getNetworkExtrasBundle(AdMobAdapter::class.java)
                ?: Bundle()
        listOf(PREVIOUS_REFRESH_RATE_KEY, PREVIOUS_IDLE_TIME_KEY, PREVIOUS_AD_SOURCE_ID_KEY)
            .forEach(networkExtras::remove)

        // Pass each property to the ad request as a network extra field.
        networkExtras.putInt("_noRefresh", 1)
        networkExtras.putString("google-banner-refresh", "1.7.0")
        networkExtras.putInt(
            ADS_BUFFER_SIZE_KEY, configuration.adsBufferSize
        )
        networkExtras.putInt(
            DEFAULT_REFRESH_RATE_KEY, configuration.defaultRefreshRateInSeconds
        )
        // Maps each ad source ID to its override in seconds; an empty map still adds an empty
        // bundle under the overrides key.
        val overridesBundle = Bundle()
        configuration.adSourceRefreshRatesInSeconds.forEach { (key, value) ->
            overridesBundle.putInt(key, value)
        }
        networkExtras.putBundle(REFRESH_RATE_OVERRIDES_KEY, overridesBundle)

        // Add previous refresh rate, idle time, and ad source ID, if provided.
        previousRefreshRateInSeconds?.let {
            networkExtras.putInt(
                PREVIOUS_REFRESH_RATE_KEY,
                it
            )
        }
        previousIdleTimeInSeconds?.let {
            networkExtras.putInt(
                PREVIOUS_IDLE_TIME_KEY,
                it
            )
        }
        previousAdSourceId?.let {
            networkExtras.putString(
                PREVIOUS_AD_SOURCE_ID_KEY,
                it
            )
        }

        // Add the network extras back to the request builder.
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)

        // Add a custom ad request agent to the request builder.
        adRequestBuilder.setRequestAgent("google-banner-refresh-1.7.0")

        return adRequestBuilder.build()
    }

    /**
     * Builds one listener per AdView and closes over that view, so callbacks act on the right
     * instance. Click, close, open and swipe events are forwarded straight away, while load,
     * failure and impression events run in the scope.
     */
    internal fun createAdListener(adView: AdView): AdListener {
        return object : AdListener() {
            override fun onAdClicked() {
                bannerRefreshView.adListener?.onAdClicked()
            }

            override fun onAdClosed() {
                bannerRefreshView.adListener?.onAdClosed()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                scope.launch {
                    bannerRefreshView.adListener?.onAdFailedToLoad(adError)
                    val adRequest = buildAdRequest()
                    // The backoff is read before it is increased, so this retry waits the current
                    // value and a further failure waits the increased one; onAdLoaded resets it.
                    val backoffInSeconds = refreshBackoff.getCurrentBackoffInSeconds()
                    BannerRefreshLogger.log(
                        event = BannerRefreshLogger.Event.LoadAdFailure,
                        text = "${backoffInSeconds}s until next retry.",
                        bannerRefreshViewId = bannerRefreshView.id,
                    )
                    refreshBackoff.increaseBackoff()
                    // Converts seconds to milliseconds, e.g. 30 becomes 30000. The same AdView
                    // then retries with a plain request built before the wait.
                    delay(backoffInSeconds * 1000L)
                    adView.loadAd(adRequest)
                }
            }

            override fun onAdImpression() {
                scope.launch {
                    // scheduleRotation ignores impressions from views that are not the currently
                    // displayed one.
                    scheduleRotation(adView)
                    bannerRefreshView.adListener?.onAdImpression()
                }
            }

            override fun onAdLoaded() {
                scope.launch {
                    refreshBackoff.resetBackoff()
                    bannerCache.addLoaded(adView)
                    val adSourceName =
                        adView.responseInfo?.loadedAdapterResponseInfo?.adSourceName
                    val adSourceId =
                        adView.responseInfo?.loadedAdapterResponseInfo?.adSourceId
                    val bannerCacheSize = bannerCache.getLoadedSize()
                    BannerRefreshLogger.log(
                        event = BannerRefreshLogger.Event.LoadAdSuccess,
                        text = "Ad source name: ${adSourceName ?: ""}, Ad source ID: ${adSourceId ?: ""}, Banners in cache:, $bannerCacheSize.",
                        bannerRefreshViewId = bannerRefreshView.id,
                    )
                    // Immediate rotation happens for the first load, or when an earlier rotation
                    // found the cache empty and left the state at READY_TO_ROTATE.
                    if (bannerState == BannerState.READY_TO_ROTATE) {
                        if (bannerCache.getLoadedSize() > 0) {
                            tryRotateBannerView()
                        }
                    }
                    bannerRefreshView.adListener?.onAdLoaded()
                }
            }

            override fun onAdOpened() {
                bannerRefreshView.adListener?.onAdOpened()
            }

            override fun onAdSwipeGestureClicked() {
                bannerRefreshView.adListener?.onAdSwipeGestureClicked()
            }
        }
    }

    /**
     * Cancelling the scope also stops pending rotation timers, retry delays and visibility polling
     * loops.
     */
    fun destroy() {
        bannerCache.destroy()
        scope.cancel()
        rotationJob = null
        idleTimerController.destroy()
    }

    /**
     * Loads the desired number of banners to the cache.
     * @param [bannersToLoad] The number of banners to load.
     * @param [previousRefreshRateInSeconds] The refresh rate applied to the previously displayed
     *   banner ad that triggered this load request.
     * @param [previousIdleTimeInSeconds] The idle time of the last displayed banner ad before
     *   being loaded.
     * @param [previousAdSourceId] The ad source ID of the previously displayed banner ad.
     */
    fun load(
        bannersToLoad: Int = 1,
        previousRefreshRateInSeconds: Int? = null,
        previousIdleTimeInSeconds: Int? = null,
        previousAdSourceId: String? = null,
    ) {
        // Only the first banner carries the previous-ad values; e.g. load(3, 30, 5, "x") sends
        // them on request 0 and plain requests for 1 and 2. A count of zero or less loads nothing.
        repeat(bannersToLoad) { i ->
            val adView = AdView(bannerRefreshView.context)
            adView.adUnitId = bannerRefreshView.adUnitId
            bannerRefreshView.getAdSize()?.let { adView.setAdSize(it) }
            adView.adListener = createAdListener(adView)
            adView.onPaidEventListener =
                OnPaidEventListener { adValue ->
                    bannerRefreshView.onPaidEventListener?.onPaidEvent(adValue)
                }
            val adRequest =
                if (i == 0) {
                    buildAdRequest(
                        previousRefreshRateInSeconds,
                        previousIdleTimeInSeconds,
                        previousAdSourceId,
                    )
                } else {
                    buildAdRequest()
                }
            adView.loadAd(adRequest)
            BannerRefreshLogger.log(
                event = BannerRefreshLogger.Event.LoadAd,
                text = "",
                bannerRefreshViewId = bannerRefreshView.id,
            )
            // The view is recorded as unloaded only after loadAd has been called; onAdLoaded later
            // adds it as loaded.
            scope.launch { bannerCache.addUnloaded(adView) }
        }
    }

    /**
     * Pauses the ad views stored in the cache.
     */
    fun pause() {
        bannerCache.pause()
    }

    /**
     * Resumes the ad views stored in the cache.
     */
    fun resume() {
        bannerCache.resume()
    }

    /**
     * Starts the refresh countdown for the displayed view, but only if it is still current and no
     * countdown is running.
     */
    internal fun scheduleRotation(view: AdView) {
        if (view != bannerRefreshView.currentAdView) {
            return
        }
        if (rotationJob?.isActive == true) {
            return
        }

        val adSourceName = view.responseInfo?.loadedAdapterResponseInfo?.adSourceName
        val adSourceId = view.responseInfo?.loadedAdapterResponseInfo?.adSourceId
        // With overrides {"A": 60} and a default of 30, source A gives 60 ("Override"), while
        // source B or a missing ID gives 30 ("Default").
        val override =
            adSourceId?.let { configuration.adSourceRefreshRatesInSeconds[adSourceId] }
        val (refreshRateToUse, refreshRateSource) =
            if (override == null) {
                configuration.defaultRefreshRateInSeconds to "Default"
            } else {
                override to "Override"
            }

        bannerState = BannerState.ACTIVE

        BannerRefreshLogger.log(
            event = BannerRefreshLogger.Event.AdVisible,
            text = "Ad source name: ${adSourceName ?: ""}, Ad source ID: ${adSourceId ?: ""}, Refresh rate for ad source ID: $refreshRateToUse, Refresh rate source: $refreshRateSource.",
            bannerRefreshViewId = bannerRefreshView.id,
        )
        rotationJob =
            scope.launch {
                delay(refreshRateToUse * 1000L)
                // Clearing the field before rotating matters because this coroutine is still
                // active during tryRotateBannerView. Otherwise the scheduleRotation that rotation
                // triggers would see an active job and return.
                rotationJob = null
                tryRotateBannerView()
            }
    }

    /**
     * Sets READY_TO_ROTATE first, so if the cache is empty the idle timer runs and the next
     * onAdLoaded rotates at once. On success, the idle time is read after display, sent with the
     * replacement request, and then reset.
     */
    internal suspend fun tryRotateBannerView() {
        bannerState = BannerState.READY_TO_ROTATE
        val newAdView = bannerCache.popLoadedBannerAd()
        if (newAdView == null) {
            idleTimerController.start()
            BannerRefreshLogger.log(
                event = BannerRefreshLogger.Event.RotateFailure,
                text = "Starting idle timer.",
                bannerRefreshViewId = bannerRefreshView.id,
            )
            return
        }
        // Captured before display so the replacement request reports the outgoing ad's refresh
        // rate and source.
        val currentAdView = bannerRefreshView.currentAdView
        bannerState = BannerState.WAITING_FOR_IMPRESSION
        bannerRefreshView.display(newAdView)
        val idleTime = idleTimerController.idleTimeInSeconds
        val cacheSize = bannerCache.getLoadedSize()
        BannerRefreshLogger.log(
            BannerRefreshLogger.Event.RotateSuccess,
            "Idle time: ${idleTime}s, Banners in cache: $cacheSize.",
            bannerRefreshViewId = bannerRefreshView.id,
        )
        // With no earlier ad there are no previous values to report, so a plain single load is
        // made.
        if (currentAdView == null) {
            load()
        } else {
            val adSourceId = currentAdView.responseInfo?.loadedAdapterResponseInfo?.adSourceId
            // Uses the same override-or-default lookup as scheduleRotation, applied to the
            // outgoing ad.
            val refreshRateToUse =
                if (adSourceId != null) {
                    configuration.adSourceRefreshRatesInSeconds[adSourceId]
                        ?: configuration.defaultRefreshRateInSeconds
                } else {
                    configuration.defaultRefreshRateInSeconds
                }
            load(1, refreshRateToUse, idleTime, adSourceId)
        }
        // Resets only after idleTime has been read and passed to load.
        idleTimerController.resetAndStopTimer()
        val newAdSourceId = newAdView.responseInfo?.loadedAdapterResponseInfo?.adSourceId
        // No visibility polling for these ad source IDs.
        if (newAdSourceId == AdSource.ADMOB_NETWORK || newAdSourceId == AdSource.ADMOB_NETWORK_WATERFALL) {
            // For these sources, rotation is started by onAdImpression rather than by polling.
            return
        }
        // Poll AdView visibility until it becomes visible.
        var isAdVisible: Boolean
        // Checks every 5 seconds; the loop ends only on visibility or when destroy cancels the
        // scope. The rotationJob guard keeps an impression callback and this call from starting
        // two timers.
        do {
            isAdVisible = AdUtil.isAdViewVisible(newAdView)
            if (!isAdVisible) {
                delay(5000L)
            }
        } while (!isAdVisible)
        scheduleRotation(newAdView)
    }

    /**
     * Keys under which buildAdRequest stores the configuration and previous-ad values in the AdMob
     * network extras.
     */
    companion object {
        const val ADS_BUFFER_SIZE_KEY = "brb"
        const val DEFAULT_REFRESH_RATE_KEY = "brrd"
        const val REFRESH_RATE_OVERRIDES_KEY = "brro"
        const val PREVIOUS_REFRESH_RATE_KEY = "brrp"
        const val PREVIOUS_IDLE_TIME_KEY = "brpi"
        const val PREVIOUS_AD_SOURCE_ID_KEY = "brpas"
    }
}
