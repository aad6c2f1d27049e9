/*
 * Checks the banner cache under Robolectric. Only AdViews first added as unloaded can be promoted,
 * and each only once. popLoadedBannerAd returns banners in the order they were promoted. destroy
 * destroys what either list still holds and leaves the cache empty, even for later promotions.
 */
package com.google.android.ads.googlebannerrefresh

import com.google.android.gms.ads.AdView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BannerCacheTest {
  @Test
  fun promotesOnlyUnloadedBannersOldestFirstAndDestroysBothLists() = runBlocking<Unit> {
    val cache = BannerCache()
    val (first, second, unknown, loading) = List(4) { AdView(RuntimeEnvironment.getApplication()) }
    listOf(first, second, loading).forEach { cache.addUnloaded(it) }
    // unknown was never added as unloaded, and second is promoted before first. The size of 2
    // therefore counts second and a single copy of first.
    cache.addLoaded(unknown)
    cache.addLoaded(second)
    cache.addLoaded(first)
    cache.addLoaded(first)
    assertEquals(2, cache.getLoadedSize())
    assertSame(second, cache.popLoadedBannerAd())
    cache.destroy()
    assertTrue(first.isDestroyed && loading.isDestroyed)
    assertFalse(second.isDestroyed || unknown.isDestroyed)
    assertNull(cache.popLoadedBannerAd())
    cache.addLoaded(loading)
    assertEquals(0, cache.getLoadedSize())
  }
}
