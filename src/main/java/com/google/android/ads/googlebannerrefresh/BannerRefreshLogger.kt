package com.google.android.ads.googlebannerrefresh

import android.util.Log

internal object BannerRefreshLogger {
  /**
   * Nothing is written unless debug logging is enabled. The id separates entries from several
   * views sharing one log.
   */
  internal fun log(event: Event, message: String, id: Int) {
    if (!BannerRefreshView.isDebugLoggingEnabled) return
    Log.d("BannerRefresh", "[ID: $id] [${event.name}] $message")
  }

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
