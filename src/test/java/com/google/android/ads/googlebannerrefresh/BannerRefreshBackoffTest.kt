/*
 * Checks BannerRefreshBackoff(2, 10): the wait starts at 1 s, doubles after each increase up to 20
 * (2 times 10), and resetBackoff brings it back to 1.
 */
package com.google.android.ads.googlebannerrefresh

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BannerRefreshBackoffTest {
  @Test
  fun doublesUpToBufferTimesRateAndResetsToOne() = runBlocking<Unit> {
    val backoff = BannerRefreshBackoff(2, 10)
    val waits = List(7) { backoff.getCurrentBackoffInSeconds().also { backoff.increaseBackoff() } }
    assertEquals(listOf(1, 2, 4, 8, 16, 20, 20), waits)
    backoff.resetBackoff()
    assertEquals(1, backoff.getCurrentBackoffInSeconds())
  }
}
