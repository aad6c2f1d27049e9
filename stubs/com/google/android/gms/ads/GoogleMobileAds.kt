// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that is not
// fetched here: only the members that the library and its example call. An AdView answers a load
// later through the main looper, never inside the call: with the next answer queued by queueFill or
// queueFailure, else with a fill from one default ad source; an empty ad unit ID fails. A filled
// AdView reports one impression once it is attached to a window and shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.google.ads.mediation.admob.AdMobAdapter

class AdSize(val width: Int, val height: Int) {
  companion object {
    @JvmField val BANNER = AdSize(320, 50)
  }
}

class LoadAdError(val code: Int, val message: String)

class AdValue(val valueMicros: Long, val currencyCode: String)

fun interface OnPaidEventListener {
  fun onPaidEvent(adValue: AdValue)
}

class AdapterResponseInfo(val adSourceId: String, val adSourceName: String)

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)

abstract class AdListener {
  open fun onAdClicked() {}

  open fun onAdClosed() {}

  open fun onAdFailedToLoad(adError: LoadAdError) {}

  open fun onAdImpression() {}

  open fun onAdLoaded() {}

  open fun onAdOpened() {}

  open fun onAdSwipeGestureClicked() {}
}

/** A request is a snapshot: later changes to its builder don't reach it. */
class AdRequest private constructor(
  private val networkExtras: Map<Class<*>, Bundle>,
  val requestAgent: String?,
) {
  fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = networkExtras[adapterClass]

  class Builder {
    private val networkExtras = mutableMapOf<Class<*>, Bundle>()
    private var requestAgent: String? = null

    fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply {
      this.networkExtras[adapterClass] = networkExtras
    }

    fun setRequestAgent(requestAgent: String) = apply { this.requestAgent = requestAgent }

    fun build() = AdRequest(networkExtras.mapValues { Bundle(it.value) }, requestAgent)
  }
}

class AdView(context: Context) : ViewGroup(context) {
  var adUnitId = ""
  var adListener: AdListener = object : AdListener() {}
  var onPaidEventListener: OnPaidEventListener? = null
  var responseInfo: ResponseInfo? = null
    private set
  /** True when the filled request asked for a collapsible banner ("collapsible" in its AdMob extras). */
  var isCollapsible = false
    private set
  var isPaused = false
    private set
  var isDestroyed = false
    private set
  private var impressionReported = false
  private var size: AdSize? = null

  fun setAdSize(adSize: AdSize) {
    size = adSize
  }

  fun loadAd(adRequest: AdRequest) {
    lastRequest = adRequest
    val fill = if (adUnitId.isEmpty()) null else if (answers.isEmpty()) DEFAULT_AD_SOURCE else answers.removeFirst()
    Handler(Looper.getMainLooper()).post {
      if (isDestroyed) return@post
      if (fill == null) {
        adListener.onAdFailedToLoad(if (adUnitId.isEmpty()) LoadAdError(1, "Empty ad unit ID.") else LoadAdError(3, "No fill."))
        return@post
      }
      responseInfo = ResponseInfo(fill)
      isCollapsible = adRequest.getNetworkExtrasBundle(AdMobAdapter::class.java)?.containsKey("collapsible") == true
      impressionReported = false
      adListener.onAdLoaded()
      reportImpression()
    }
  }

  private fun reportImpression() {
    if (responseInfo != null && !impressionReported && !isDestroyed && isShown) {
      impressionReported = true
      adListener.onAdImpression()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    reportImpression()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

  fun pause() {
    isPaused = true
  }

  fun resume() {
    isPaused = false
  }

  fun destroy() {
    isDestroyed = true
  }

  companion object {
    private val DEFAULT_AD_SOURCE = AdapterResponseInfo("5450213213286189855", "AdMob Network")
    private val answers = ArrayDeque<AdapterResponseInfo?>()

    /** The last request that any AdView was given. */
    var lastRequest: AdRequest? = null
      private set

    /** The next load that has an ad unit ID fills from this ad source. */
    fun queueFill(adSourceId: String, adSourceName: String) = answers.addLast(AdapterResponseInfo(adSourceId, adSourceName))

    /** The next load that has an ad unit ID fails with no fill. */
    fun queueFailure() = answers.addLast(null)
  }
}
