/*
 * Tracks a retry delay in seconds under a Mutex. The delay starts at 1, doubles on each
 * increaseBackoff up to a cap of adsBufferSize times refreshRateInSeconds, and returns to 1 on
 * resetBackoff.
 */
package com.google.android.ads.googlebannerrefresh

import kotlin.math.min
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BannerRefreshBackoff(adsBufferSize: Int, refreshRateInSeconds: Int) {

  private val mutex = Mutex()

  private val maxBackoffInSeconds = adsBufferSize * refreshRateInSeconds
  private var currentBackoffInSeconds = INITIAL_BACKOFF_IN_SECONDS

  suspend fun getCurrentBackoffInSeconds(): Int {
    mutex.withLock {
      return currentBackoffInSeconds
    }
  }

  suspend fun increaseBackoff() {
    mutex.withLock {
      // With a buffer of 3 and a refresh rate of 5, the cap is 15, so the delay goes 1, 2, 4, 8,
      // 15, 15.
      currentBackoffInSeconds = min(currentBackoffInSeconds * MULTIPLIER, maxBackoffInSeconds)
    }
  }

  suspend fun resetBackoff() {
    mutex.withLock { currentBackoffInSeconds = INITIAL_BACKOFF_IN_SECONDS }
  }

  private companion object {
    private const val INITIAL_BACKOFF_IN_SECONDS = 1
    private const val MULTIPLIER = 2
  }
}
