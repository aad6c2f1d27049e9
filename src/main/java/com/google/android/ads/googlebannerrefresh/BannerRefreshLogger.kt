/*
 * Sends debug log lines tagged with a view's id and an event name, only while the shared
 * BannerRefreshView flag is on.
 */
package com.google.android.ads.googlebannerrefresh

import android.util.Log

internal object BannerRefreshLogger {
  internal fun log(event: Event, text: String, bannerRefreshViewId: Int) {
    if (!BannerRefreshView.isDebugLoggingEnabled) return
    Log.d("BannerRefresh", "[ID: $bannerRefreshViewId] [${event.name}] $text")
  }

  /**
   * Constant names are printed verbatim in each log line.
   */
  enum class Event {
    AdVisible,
    LoadAd,
    LoadAdFailure,
    LoadAdSuccess,
    RotateFailure,
    RotateSuccess,
    Start,
  }
}
