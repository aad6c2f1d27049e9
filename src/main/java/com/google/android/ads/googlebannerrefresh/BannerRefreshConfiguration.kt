package com.google.android.ads.googlebannerrefresh

import android.util.Log

/**
 * Configuration for the banner refresh library.
 *
 * @property adsBufferSize The number of ads to buffer for rotation.
 * @property defaultRefreshRateInSeconds The default banner refresh rate in seconds.
 * @property adSourceRefreshRatesInSeconds Ad source-specific refresh rate overrides in seconds.
 */
class BannerRefreshConfiguration private constructor(
  val adsBufferSize: Int,
  val defaultRefreshRateInSeconds: Int,
  val adSourceRefreshRatesInSeconds: Map<String, Int>,
) {
  class Builder {
    internal var adsBufferSize: Int = DEFAULT_ADS_BUFFER_SIZE
    internal var defaultRefreshRateInSeconds: Int = DEFAULT_REFRESH_RATE
    internal var adSourceRefreshRatesInSeconds: Map<String, Int> = emptyMap()

    /**
     * Sets the number of ads to buffer for rotation.
     * Must be between 1 and 10.
     * Defaults to [BannerRefreshConfiguration.DEFAULT_ADS_BUFFER_SIZE].
     */
    fun setAdsBufferSize(adsBufferSize: Int) = apply {
      // Out-of-range sizes are clamped rather than rejected, with a warning logged. For example, 0
      // becomes 1 and 25 becomes 10.
      this.adsBufferSize = adsBufferSize.coerceIn(MIN_ADS_BUFFER_SIZE, MAX_ADS_BUFFER_SIZE).also {
        if (it != adsBufferSize) {
          Log.w(
            "BannerRefresh",
            "Attempted to set ads buffer size to $adsBufferSize. Setting to $it.",
          )
        }
      }
    }

    /**
     * Sets the default banner refresh rate for all ad units in seconds.
     * Must be between 5 and 150 seconds.
     * Defaults to [BannerRefreshConfiguration.DEFAULT_REFRESH_RATE].
     */
    fun setDefaultRefreshRateInSeconds(defaultRefreshRateInSeconds: Int) = apply {
      this.defaultRefreshRateInSeconds = getClampedRefreshRate(defaultRefreshRateInSeconds)
    }

    /**
     * Sets ad source-specific refresh rate overrides in seconds.
     * Rates must be between 5 and 150 seconds.
     * Defaults to an empty map.
     */
    fun setAdSourceRefreshRatesInSeconds(adSourceRefreshRatesInSeconds: Map<String, Int>) = apply {
      // Every value is clamped into 5..150 first, so the override copied below already carries a
      // clamped rate. For example, {"x": 200} becomes {"x": 150}.
      val clampedMap = adSourceRefreshRatesInSeconds.mapValuesTo(mutableMapOf<String, Int>()) { (_, refreshRate) ->
        getClampedRefreshRate(refreshRate)
      }  // Mutable so that the copied override below can be added.

      // An override for the AdMob Network is applied to its waterfall ID as well.
      clampedMap[AdSource.ADMOB_NETWORK]?.let {
        clampedMap[AdSource.ADMOB_NETWORK_WATERFALL] = it
      }

      // This replaces any overrides set by an earlier call instead of merging with them.
      this.adSourceRefreshRatesInSeconds = clampedMap
    }

    /**
     * The default rate and every override go through this method, so both obey the same range and
     * logging.
     */
    private fun getClampedRefreshRate(refreshRateInSeconds: Int): Int {
      val clampedRate =
        refreshRateInSeconds.coerceIn(MIN_REFRESH_RATE, MAX_REFRESH_RATE)
      if (clampedRate != refreshRateInSeconds) {
        Log.w(
          "BannerRefresh",
          "Attempted to set refresh rate to $refreshRateInSeconds" +
            "s. Setting to ${clampedRate}s.",
        )
      }
      return clampedRate
    }

    /** Builds the BannerRefreshConfiguration object. */
    fun build() =
      BannerRefreshConfiguration(adsBufferSize, defaultRefreshRateInSeconds, adSourceRefreshRatesInSeconds)
  }

  /**
   * Both bounds are inclusive. A rate of exactly 5 or 150 passes through coerceIn unchanged and
   * logs no warning.
   */
  private companion object {
    const val MIN_REFRESH_RATE = 5
    /** The default refresh rate in seconds. */
    const val DEFAULT_REFRESH_RATE = 120 // 2 minutes
    const val MAX_REFRESH_RATE = 150

    const val MIN_ADS_BUFFER_SIZE = 1
    /** The default number of ads to buffer. */
    const val DEFAULT_ADS_BUFFER_SIZE = 3
    const val MAX_ADS_BUFFER_SIZE = 10
  }
}
