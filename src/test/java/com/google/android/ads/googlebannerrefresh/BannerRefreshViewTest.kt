package com.google.android.ads.googlebannerrefresh

import android.app.Activity
import android.os.Looper
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.ads.googlebannerrefresh.BannerManager.Companion.PREVIOUS_AD_SOURCE_ID_KEY
import com.google.android.ads.googlebannerrefresh.BannerManager.Companion.PREVIOUS_IDLE_TIME_KEY
import com.google.android.ads.googlebannerrefresh.BannerManager.Companion.PREVIOUS_REFRESH_RATE_KEY
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerRefreshViewTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  private fun config(bufferSize: Int, refreshRate: Int, overrides: Map<String, Int> = emptyMap()) =
    BannerRefreshConfiguration.Builder()
      .setAdsBufferSize(bufferSize)
      .setDefaultRefreshRateInSeconds(refreshRate)
      .setAdSourceRefreshRatesInSeconds(overrides)
      .build()

  /** A view in the activity's window, loaded with [configuration], once its first answers are in. */
  private fun loadedView(configuration: BannerRefreshConfiguration, builder: AdRequest.Builder = AdRequest.Builder()) =
    BannerRefreshView(activity).apply {
      activity.setContentView(this)
      setConfiguration(configuration)
      setAdUnitId("unit")
      setAdSize(AdSize.BANNER)
      load(builder)
      idleFor(0)
    }

  private fun lastExtras() = AdView.lastRequest!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!

  @Test
  fun rotatesAfterTheOverrideRateAndOnlyTheReplacementCarriesThePreviousAd() {
    AdView.queueFill(AdSource.PANGLE, "Pangle")
    AdView.queueFill(AdSource.ADMOB_NETWORK, "AdMob Network")
    AdView.queueFailure()
    val view = loadedView(config(1, 30, mapOf(AdSource.PANGLE to 10)))
    val first = view.currentAdView
    idleFor(9)
    assertSame(first, view.currentAdView)
    idleFor(1)
    assertNotSame(first, view.currentAdView)
    val replacement = lastExtras()
    assertEquals(10, replacement.getInt(PREVIOUS_REFRESH_RATE_KEY))
    assertEquals(0, replacement.getInt(PREVIOUS_IDLE_TIME_KEY, -1))
    assertEquals(AdSource.PANGLE, replacement.getString(PREVIOUS_AD_SOURCE_ID_KEY))
    // The replacement's load fails; its retry, a second later, carries no previous-ad values.
    idleFor(1)
    val retry = lastExtras()
    assertNotSame(replacement, retry)
    listOf(PREVIOUS_REFRESH_RATE_KEY, PREVIOUS_IDLE_TIME_KEY, PREVIOUS_AD_SOURCE_ID_KEY).forEach {
      assertFalse(it, retry.containsKey(it))
    }
  }
}
