package com.google.android.ads.googlebannerrefresh

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * A customizable Banner View for rotating Google Mobile Ads (AdMob and Ad Manager).
 *
 * How to use:
 * 1. Create an [BannerRefreshView] both programmatically or using XML inflation. You can place it
 *    in xml or dynamically add it to your desired ViewGroup.
 * 2. Set the [BannerRefreshConfiguration] via [BannerRefreshView.setConfiguration]. See
 *    [BannerRefreshConfiguration.Builder] for configuration options.
 * 3. Set the adUnitId via [BannerRefreshView.setAdUnitId].
 * 4. Set the intended [AdSize] of the ad to be loaded via [BannerRefreshView.setAdSize].
 * 5. (Optional) If specified by the ad source network, provide the
 *    [BannerRefreshView.setOnPaidEventListener] callback before calling [BannerRefreshView.load].
 * 6. (Optional) Provide a [BannerRefreshView.setAdListener] callback as soon as possible.
 * 7. Start requesting ads by calling [BannerRefreshView.load].
 */
class BannerRefreshView
@JvmOverloads
constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
  private var _adUnitId: String? = null
  private var adSize: AdSize? = null
  internal var bannerManager: BannerManager? = null

  private var configuration: BannerRefreshConfiguration? = null
  internal var currentAdView: AdView? = null

  /** The [AdListener] of this view. */
  var adListener: AdListener? = null

  /** Returns the [AdSize]. */
  fun getAdSize() = adSize

  /** Returns the [BannerRefreshConfiguration]. */
  fun getConfiguration() = configuration

  /** Returns the [adUnitId]. */
  val adUnitId: String
    get() = checkNotNull(_adUnitId) { "adUnitId must not be null." }

  /** Returned from [AdView.getResponseInfo]. */
  val responseInfo: ResponseInfo?
    get() = currentAdView?.responseInfo

  /** Returned from [AdView.isCollapsible]. */
  val isCollapsible: Boolean
    get() = currentAdView?.isCollapsible ?: false

  /** Returns true when the banner manager is in the [BannerManager.BannerState.READY_TO_ROTATE] state. */
  fun isLoading() = bannerManager?.bannerState == BannerManager.BannerState.READY_TO_ROTATE

  var onPaidEventListener: OnPaidEventListener? = null

  /** Identifier of this view, used in log messages. */
  internal var id = System.identityHashCode(this)

  /** Destroys the banner manager and the current ad view. */
  fun destroy() {
    // Both references are cleared, so a second destroy does nothing and a later load builds a
    // fresh manager.
    bannerManager?.destroy()
    bannerManager = null
    currentAdView?.destroy()
    currentAdView = null
  }

  // This view only ever holds one child ad view. The previous one is removed here but not
  // destroyed.
  internal fun display(adView: AdView) {
    removeAllViews()
    addView(adView)
    currentAdView = adView
  }

  /**
   * Load the ads for rotation.
   *
   * @param builder The [AdRequest.Builder] to build the [AdRequest].
   */
  fun load(builder: AdRequest.Builder) {
    // A local copy lets the null check below smart-cast to a non-null value.
    val config = configuration
    if (_adUnitId == null || adSize == null || config == null) {
      Log.e(
        "BannerRefresh",
        "Cannot load ads: Required refresh parameters (adUnitId, adSize, configuration) are not all set.",
      )
      return
    }

    BannerRefreshLogger.log(
      BannerRefreshLogger.Event.Start,
      "Ads buffer size: ${config.adsBufferSize}, " +
        "Refresh rate: ${config.defaultRefreshRateInSeconds}, " +
        "Refresh overrides: ${config.adSourceRefreshRatesInSeconds}.",
      id,
    )

    // Calling load again destroys the previous manager first, so two managers never rotate ads
    // into this view at the same time.
    bannerManager?.destroy()
    bannerManager =
      BannerManager(
        bannerRefreshView = this,
        configuration = config,
        adRequestBuilder = builder,
      )
    bannerManager?.load(bannersToLoad = config.adsBufferSize)
  }

  // Detaching stops rotation completely. Unit ID, size and configuration are kept, so after
  // reattaching, rotation restarts only when load is called again.
  override fun onDetachedFromWindow() {
    destroy()
    super.onDetachedFromWindow()
  }

  /**
   * Prepares the BannerRefreshView to pause ad rotation. This method should be called when ads
   * should no longer be visible on the page.
   */
  fun pause() {
    currentAdView?.pause()
    bannerManager?.pause()
  }

  /**
   * Prepares the BannerRefreshView to restart ad rotation. This method should be called when ads
   * previously stopped during pause are resumed.
   */
  fun resume() {
    currentAdView?.resume()
    bannerManager?.resume()
  }

  /** Sets the [AdSize]. It can only be set once. */
  fun setAdSize(adSize: AdSize) {
    // Later calls are ignored with a warning. Using a different size, unit ID or configuration
    // needs a new view.
    if (this.adSize == null) {
      this.adSize = adSize
    } else {
      Log.w("BannerRefresh", "Ignoring new ad size. It can only be set once.")
    }
  }

  /** Sets the ad unit id. It can only be set once. */
  fun setAdUnitId(value: String) {
    if (_adUnitId == null) {
      _adUnitId = value
    } else {
      Log.w("BannerRefresh", "Ignoring new ad unit ID. It can only be set once.")
    }
  }

  /** Sets the [BannerRefreshConfiguration]. It can only be set once. */
  fun setConfiguration(configuration: BannerRefreshConfiguration) {
    if (this.configuration == null) {
      this.configuration = configuration
    } else {
      Log.w("BannerRefresh", "Ignoring new configuration. It can only be set once.")
    }
  }

  companion object {
    /**
     * This flag is shared by every view in the process. While it is true, each logger event is
     * written at debug level.
     */
    var isDebugLoggingEnabled: Boolean = true
  }
}
