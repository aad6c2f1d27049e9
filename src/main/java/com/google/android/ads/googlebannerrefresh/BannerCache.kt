/*
 * Holds banner AdViews in two lists: a view enters the unloaded list through addUnloaded and moves
 * to the loaded list only through addLoaded, and popLoadedBannerAd hands out loaded views oldest
 * first. pause, resume and destroy apply the matching AdView call to every banner in both lists,
 * and destroy then empties them.
 */
package com.google.android.ads.googlebannerrefresh

import com.google.android.gms.ads.AdView
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BannerCache {

  private val mutex = Mutex()

  private val unloadedBanners = mutableListOf<AdView>()
  private val loadedBanners = mutableListOf<AdView>()
  suspend fun addLoaded(adView: AdView) {
    mutex.withLock {
      // A view that addUnloaded never registered, or that has already moved, is ignored, so each
      // view is counted as loaded at most once.
      if (unloadedBanners.remove(adView)) {
        loadedBanners.add(adView)
      }
    }
  }

  suspend fun addUnloaded(adView: AdView) {
    mutex.withLock { unloadedBanners.add(adView) }
  }

  fun destroy() {
    for (banner in unloadedBanners) {
      banner.destroy()
    }
    for (banner in loadedBanners) {
      banner.destroy()
    }
    unloadedBanners.clear()
    loadedBanners.clear()
  }

  suspend fun getLoadedSize(): Int {
    mutex.withLock {
      return loadedBanners.size
    }
  }

  fun pause() {
    for (banner in unloadedBanners) {
      banner.pause()
    }
    for (banner in loadedBanners) {
      banner.pause()
    }
  }

  suspend fun popLoadedBannerAd(): AdView? {
    mutex.withLock {
      return if (loadedBanners.isNotEmpty()) {
        loadedBanners.removeAt(0)
      } else {
        null
      }
    }
  }

  fun resume() {
    for (banner in unloadedBanners) {
      banner.resume()
    }
    for (banner in loadedBanners) {
      banner.resume()
    }
  }
}
