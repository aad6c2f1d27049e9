/*
 * Drives BannerRefreshView under Robolectric inside a live Activity. Its AdViews answer each load
 * later on the main looper, from fills and failures queued with queueFill and queueFailure, or
 * else with a default fill. idleFor moves the looper's clock so that answers, retry backoffs and
 * refresh countdowns run. The tests then read the view, its bannerManager's cache, rotation job,
 * backoff and idle timer, and the AdMob extras of the last request.
 */
package com.google.android.ads.googlebannerrefresh

import android.app.Activity
import android.app.KeyguardManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.ads.googlebannerrefresh.BannerManager.Companion.PREVIOUS_AD_SOURCE_ID_KEY
import com.google.android.ads.googlebannerrefresh.BannerManager.Companion.PREVIOUS_IDLE_TIME_KEY
import com.google.android.ads.googlebannerrefresh.BannerManager.Companion.PREVIOUS_REFRESH_RATE_KEY
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import java.time.Duration
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BannerRefreshViewTest {
  /**
   * setup() takes the Activity through create, start, resume and visible. Content views are
   * therefore attached to a shown window, which an AdView needs before it reports an impression.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * The main looper's clock moves only here: tasks due within the given seconds run, and 0 runs
   * only what is due now.
   */
  private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  private fun config(bufferSize: Int, refreshRate: Int, overrides: Map<String, Int> = emptyMap()) =
    BannerRefreshConfiguration.Builder()
      .setAdsBufferSize(bufferSize)
      .setDefaultRefreshRateInSeconds(refreshRate)
      .setAdSourceRefreshRatesInSeconds(overrides)
      .build()

  /** A view in the activity's window, set up by [before] and loaded, once its first answers are in. */
  private fun loadedView(
    configuration: BannerRefreshConfiguration,
    builder: AdRequest.Builder = AdRequest.Builder(),
    before: BannerRefreshView.() -> Unit = {},
  ) =
    BannerRefreshView(activity).apply {
      // The view goes into the window before load, so its AdViews can be shown and can report
      // impressions.
      activity.setContentView(this)
      setConfiguration(configuration)
      setAdUnitId("unit")
      setAdSize(AdSize.BANNER)
      // before runs after the required setters and ahead of load, so listeners set in it see the
      // first answers.
      before()
      load(builder)
      // Each AdView posts its answer with no delay, so idling for 0 seconds delivers it.
      idleFor(0)
    }

  private fun cachedSize(view: BannerRefreshView) = runBlocking { view.bannerManager!!.bannerCache.getLoadedSize() }

  /**
   * Reads the AdMob extras bundle of the last request that any AdView was given; the tests expect
   * every load to carry one.
   */
  private fun lastExtras() = AdView.lastRequest!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!

  @Test
  fun setsEachValueOnceAndLoadsNothingWithoutThem() {
    val view = BannerRefreshView(activity)
    val configuration = config(1, 30)
    view.setConfiguration(configuration)
    view.setConfiguration(config(2, 60))
    view.setAdSize(AdSize.BANNER)
    view.setAdSize(AdSize(300, 250))
    // No ad unit ID is set yet, so the load is expected to leave the view without a manager.
    view.load(AdRequest.Builder())
    assertNull(view.bannerManager)
    view.setAdUnitId("first")
    view.setAdUnitId("second")
    assertEquals("first", view.adUnitId)
    assertSame(AdSize.BANNER, view.getAdSize())
    assertSame(configuration, view.getConfiguration())
  }

  @Test
  fun loadRequestsTheBufferWithTheExtrasAndReplacesAnEarlierManager() {
    val builder = AdRequest.Builder()
    val view = loadedView(config(2, 30, mapOf(AdSource.PANGLE to 10)), builder)
    val manager = view.bannerManager!!
    // One of the two is shown; the other and the shown one's replacement fill the cache.
    assertEquals(2, cachedSize(view))
    val extras = lastExtras()
    // The extras are expected to hold the no-refresh flag, the library's version, the buffer size,
    // the default rate and a bundle of per-source overrides keyed by ad source ID.
    assertEquals(1, extras.getInt("_noRefresh"))
    assertEquals("1.7.0", extras.getString("google-banner-refresh"))
    assertEquals(2, extras.getInt(BannerManager.ADS_BUFFER_SIZE_KEY))
    assertEquals(30, extras.getInt(BannerManager.DEFAULT_REFRESH_RATE_KEY))
    assertEquals(10, extras.getBundle(BannerManager.REFRESH_RATE_OVERRIDES_KEY)!!.getInt(AdSource.PANGLE))
    assertEquals("google-banner-refresh-1.7.0", AdView.lastRequest!!.requestAgent)
    // Loading again with the same builder is expected to cancel the first manager's scope and
    // replace that manager.
    view.load(builder)
    assertFalse(manager.scope.isActive)
    assertNotSame(manager, view.bannerManager)
  }

  @Test
  fun showsTheFirstBannerThatLoadsAndCachesTheRest() {
    // With a buffer of 2, the first of the two loads fails and the second fills and is shown.
    AdView.queueFailure()
    val view = loadedView(config(2, 30))
    val shown = view.currentAdView!!
    assertSame(view, shown.parent)
    // The failed banner's retry fills the cache and does not cut in.
    idleFor(1)
    assertSame(shown, view.currentAdView)
    assertEquals(2, cachedSize(view))
  }

  @Test
  fun rotatesAfterTheRefreshRateAndOnlyTheReplacementCarriesThePreviousAd() {
    // The answers are queued in load order. The shown banner fills from Pangle and its cached
    // replacement from AdMob Network, and the load after the first rotation fails.
    AdView.queueFill(AdSource.PANGLE, "Pangle")
    AdView.queueFill(AdSource.ADMOB_NETWORK, "AdMob Network")
    AdView.queueFailure()
    val view = loadedView(config(1, 30))
    val first = view.currentAdView
    idleFor(29)
    assertSame(first, view.currentAdView)
    idleFor(1)
    assertNotSame(first, view.currentAdView)
    // The load that refills the cache after the rotation reports the banner that was rotated out.
    // It sends that banner's 30 s rate, an idle time of 0 because the cache was not empty, and its
    // Pangle source.
    val replacement = lastExtras()
    assertEquals(30, replacement.getInt(PREVIOUS_REFRESH_RATE_KEY))
    // The -1 default makes a missing key fail the check, so the 0 must really be sent.
    assertEquals(0, replacement.getInt(PREVIOUS_IDLE_TIME_KEY, -1))
    assertEquals(AdSource.PANGLE, replacement.getString(PREVIOUS_AD_SOURCE_ID_KEY))
    // The replacement's load fails; its retry, a second later, carries no previous-ad values.
    idleFor(1)
    val retry = lastExtras()
    listOf(PREVIOUS_REFRESH_RATE_KEY, PREVIOUS_IDLE_TIME_KEY, PREVIOUS_AD_SOURCE_ID_KEY).forEach {
      assertFalse(it, retry.containsKey(it))
    }
  }

  @Test
  fun scheduleRotationStartsOneCountdownForTheShownViewAtItsSourcesOverride() {
    activity.window.decorView.visibility = View.INVISIBLE // No impressions.
    val view = loadedView(config(1, 30, mapOf(AdSource.ADMOB_NETWORK to 10)))
    val manager = view.bannerManager!!
    val shown = view.currentAdView!!
    manager.scheduleRotation(AdView(activity))
    assertNull(manager.rotationJob)
    manager.scheduleRotation(shown)
    val countdown = manager.rotationJob
    // A second call for the same view keeps the running countdown rather than starting another.
    manager.scheduleRotation(shown)
    assertSame(countdown, manager.rotationJob)
    // The shown banner filled from the default ad source. It is replaced after the 10 s
    // ADMOB_NETWORK override, not the 30 s default.
    idleFor(10)
    assertNotSame(shown, view.currentAdView)
  }

  @Test
  fun anotherAdSourcesBannerWaitsUntilShownWithTheScreenOnAndUnlocked() {
    AdView.queueFill(AdSource.PANGLE, "Pangle")
    activity.window.decorView.visibility = View.INVISIBLE
    val view = loadedView(config(1, 30))
    val first = view.currentAdView
    // Sixty seconds, twice the 30 s rate, pass three times: first with the window hidden, then
    // with the screen off, then with the keyguard locked. The first banner stays each time.
    idleFor(60)
    activity.window.decorView.visibility = View.VISIBLE
    val power = shadowOf(activity.getSystemService(PowerManager::class.java))
    val keyguard = shadowOf(activity.getSystemService(KeyguardManager::class.java))
    power.turnScreenOn(false)
    idleFor(60)
    power.turnScreenOn(true)
    keyguard.setKeyguardLocked(true)
    idleFor(60)
    assertSame(first, view.currentAdView)
    keyguard.setKeyguardLocked(false)
    // Seen at the next poll, within 5 s, then replaced after the refresh rate.
    idleFor(35)
    assertNotSame(first, view.currentAdView)
  }

  @Test
  fun runsTheIdleTimerWhileTheCacheIsEmptyAndShowsTheNextBannerAtOnce() {
    AdView.queueFill(AdSource.ADMOB_NETWORK, "AdMob Network")
    repeat(3) { AdView.queueFailure() }
    // The replacement fails at 0, 1 and 3 s and fills at 7 s; the rotation comes at 5 s.
    val view = loadedView(config(1, 5))
    val first = view.currentAdView
    // At 5 s the countdown ends with the cache empty. The first banner stays, the view reports
    // loading, and the idle timer starts.
    idleFor(5)
    assertSame(first, view.currentAdView)
    assertTrue(view.isLoading())
    val timer = view.bannerManager!!.idleTimerController
    assertNotNull(timer.startTimeMark)
    // Sending the process to the background stops the timer and clears its start mark; the
    // foreground starts it again.
    ProcessLifecycleOwner.get().lifecycle.setForeground(false)
    assertNull(timer.startTimeMark)
    ProcessLifecycleOwner.get().lifecycle.setForeground(true)
    assertNotNull(timer.startTimeMark)
    // At 7 s the fourth load fills and the view shows it at once. The request that refills the
    // cache carries the idle time, and the timer is then reset.
    idleFor(2)
    assertNotSame(first, view.currentAdView)
    assertTrue(lastExtras().containsKey(PREVIOUS_IDLE_TIME_KEY))
    assertNull(timer.startTimeMark)
  }

  @Test
  fun retriesAFailedLoadAfterABackoffThatASuccessResets() {
    repeat(2) { AdView.queueFailure() }
    var failures = 0
    // The listener is set before load, so it also counts the failure from the first answer.
    val view = loadedView(config(1, 30)) {
      adListener =
        object : AdListener() {
          override fun onAdFailedToLoad(adError: LoadAdError) {
            failures++
          }
        }
    }
    assertEquals(1, failures)
    // The retry comes 1 s later and fails, and the backoff doubles to 2 s. Nothing shows at 2 s,
    // and the third load fills at 3 s.
    idleFor(1)
    assertEquals(2, failures)
    idleFor(1)
    assertNull(view.currentAdView)
    idleFor(1)
    assertNotNull(view.currentAdView)
    // The success sets the backoff back to 1 s.
    assertEquals(1, runBlocking { view.bannerManager!!.refreshBackoff.getCurrentBackoffInSeconds() })
  }

  @Test
  fun forwardsTheAdViewsEventsToTheViewsListeners() {
    val events = mutableSetOf<String>()
    val view = loadedView(config(1, 30)) {
      adListener =
        object : AdListener() {
          override fun onAdClicked() = events.plusAssign("clicked")

          override fun onAdClosed() = events.plusAssign("closed")

          override fun onAdImpression() = events.plusAssign("impression")

          override fun onAdLoaded() = events.plusAssign("loaded")

          override fun onAdOpened() = events.plusAssign("opened")

          override fun onAdSwipeGestureClicked() = events.plusAssign("swipe-clicked")
        }
      onPaidEventListener = OnPaidEventListener { events += "paid ${it.valueMicros}" }
    }
    // loaded and impression come from the real fill in the shown window. The other events are
    // fired on the shown AdView's listeners and are expected to reach the view's listeners.
    view.currentAdView!!.run {
      adListener.onAdClicked()
      adListener.onAdClosed()
      adListener.onAdOpened()
      adListener.onAdSwipeGestureClicked()
      onPaidEventListener!!.onPaidEvent(AdValue(5, "USD"))
    }
    assertEquals(setOf("loaded", "impression", "clicked", "closed", "opened", "swipe-clicked", "paid 5"), events)
  }

  @Test
  fun pausesAndResumesTheShownAndTheCachedAdViews() {
    val view = loadedView(config(2, 30))
    val shown = view.currentAdView!!
    val cache = view.bannerManager!!.bannerCache
    view.pause()
    // Each check pops a different cached banner, which the buffer of 2 allows.
    assertTrue(shown.isPaused && runBlocking { cache.popLoadedBannerAd()!!.isPaused })
    view.resume()
    assertFalse(shown.isPaused || runBlocking { cache.popLoadedBannerAd()!!.isPaused })
  }

  @Test
  fun detachingDestroysTheAdViewsAndStopsEveryTimer() {
    // The second load fails, so a retry is due at 1 s and a rotation at 30 s.
    AdView.queueFill(AdSource.ADMOB_NETWORK, "AdMob Network")
    AdView.queueFailure()
    val view = loadedView(config(2, 30))
    val shown = view.currentAdView!!
    val manager = view.bannerManager!!
    val request = AdView.lastRequest
    // Replacing the content detaches the view from the window.
    activity.setContentView(View(activity))
    assertTrue(shown.isDestroyed)
    assertNull(view.bannerManager)
    assertEquals(0, runBlocking { manager.bannerCache.getLoadedSize() })
    // Neither the failed banner's retry nor a rotation and its replacement load follow.
    idleFor(600)
    // 600 s covers both the retry and the rotation; the same last request shows that no load
    // followed.
    assertSame(request, AdView.lastRequest)
  }

  @Test
  fun logsEachEventOnlyWithDebugLogging() {
    val view = loadedView(config(1, 30))
    val logs = ShadowLog.getLogsForTag("BannerRefresh")
    assertTrue(logs.any { it.type == Log.DEBUG && it.msg == "[ID: ${view.id}] [Start] Ads buffer size: 1, Refresh rate: 30, Refresh overrides: {}." })
    assertTrue(logs.any { it.msg.startsWith("[ID: ${view.id}] [LoadAdSuccess] Ad source name: AdMob Network") })
    // The flag is shared by every view, so the finally block restores it for the other tests.
    BannerRefreshView.isDebugLoggingEnabled = false
    try {
      ShadowLog.clear()
      loadedView(config(1, 30))
      // Sixty seconds include a rotation at 30 s, so the empty log covers rotation messages as
      // well.
      idleFor(60)
      assertTrue(ShadowLog.getLogsForTag("BannerRefresh").isEmpty())
    } finally {
      BannerRefreshView.isDebugLoggingEnabled = true
    }
  }

  @Test
  fun readsOutTheShownAdsResponseInfoAndCollapsible() {
    AdView.queueFill(AdSource.PANGLE, "Pangle")
    // A "collapsible" key in the AdMob extras is what makes the filled banner collapsible.
    val builder = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply { putString("collapsible", "top") })
    val view = loadedView(config(1, 30), builder)
    assertEquals(AdSource.PANGLE, view.responseInfo!!.loadedAdapterResponseInfo!!.adSourceId)
    assertTrue(view.isCollapsible)
    assertFalse(view.isLoading())
  }
}
