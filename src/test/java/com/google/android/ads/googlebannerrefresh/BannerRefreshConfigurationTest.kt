/*
 * Checks BannerRefreshConfiguration.Builder under Robolectric, whose ShadowLog collects the
 * warnings. It covers the defaults, buffer sizes kept in 1 to 10 and refresh rates in 5 to 150
 * with values outside clamped, and how the per-source override map is clamped and extended.
 */
package com.google.android.ads.googlebannerrefresh

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BannerRefreshConfigurationTest {
  /**
   * Builds a configuration and returns its buffer size and default refresh rate as a pair.
   */
  private fun built(bufferSize: Int, refreshRate: Int) =
    BannerRefreshConfiguration.Builder()
      .setAdsBufferSize(bufferSize)
      .setDefaultRefreshRateInSeconds(refreshRate)
      .build()
      .run { adsBufferSize to defaultRefreshRateInSeconds }

  @Test
  fun buildsWithTheDefaults() {
    val configuration = BannerRefreshConfiguration.Builder().build()
    assertEquals(3, configuration.adsBufferSize)
    assertEquals(120, configuration.defaultRefreshRateInSeconds)
    assertEquals(emptyMap<String, Int>(), configuration.adSourceRefreshRatesInSeconds)
  }

  @Test
  fun keepsTheBoundsClampsBeyondThemAndCopiesTheAdMobOverride() {
    assertEquals(1 to 5, built(1, 5))
    assertEquals(10 to 150, built(10, 150))
    assertEquals(1 to 5, built(0, 4))
    assertEquals(10 to 150, built(11, 151))
    val builder =
      BannerRefreshConfiguration.Builder()
        .setAdSourceRefreshRatesInSeconds(mapOf(AdSource.ADMOB_NETWORK to 200, AdSource.PANGLE to 4))
    // 200 clamps to 150 and 4 clamps to 5, and the ADMOB_NETWORK override is also set for
    // ADMOB_NETWORK_WATERFALL.
    assertEquals(
      mapOf(AdSource.ADMOB_NETWORK to 150, AdSource.ADMOB_NETWORK_WATERFALL to 150, AdSource.PANGLE to 5),
      builder.build().adSourceRefreshRatesInSeconds,
    )
    // A new map replaces the old one whole, so without an ADMOB_NETWORK entry no waterfall entry
    // appears.
    builder.setAdSourceRefreshRatesInSeconds(mapOf(AdSource.PANGLE to 30))
    assertEquals(mapOf(AdSource.PANGLE to 30), builder.build().adSourceRefreshRatesInSeconds)
    // One warning for each clamped value, none for the bounds.
    assertEquals(6, ShadowLog.getLogsForTag("BannerRefresh").count { it.type == Log.WARN })
  }
}
