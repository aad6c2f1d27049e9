/*
 * Shows a BannerRefreshView in an Activity. onCreate adds it as content, configures it, sets its
 * ad unit ID, size and listeners, and loads it last. The Activity's resume, pause and destroy
 * steps are passed on to the view. BannerRefreshExample runs that Activity under Robolectric for
 * four minutes of main looper time and prints the log.
 */
package com.google.android.ads.googlebannerrefresh.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.google.android.ads.googlebannerrefresh.AdSource
import com.google.android.ads.googlebannerrefresh.BannerRefreshConfiguration
import com.google.android.ads.googlebannerrefresh.BannerRefreshView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The library's example: an Activity that shows rotating banners, with the view's steps in order. */
class ExampleActivity : Activity() {
  private lateinit var bannerRefreshView: BannerRefreshView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    bannerRefreshView = BannerRefreshView(this)
    setContentView(bannerRefreshView)
    // A buffer of 2, 30 s between rotations, and 60 s for banners from the AdMob Network source.
    bannerRefreshView.setConfiguration(
      BannerRefreshConfiguration.Builder()
        .setAdsBufferSize(2)
        .setDefaultRefreshRateInSeconds(30)
        .setAdSourceRefreshRatesInSeconds(mapOf(AdSource.ADMOB_NETWORK to 60))
        .build()
    )
    bannerRefreshView.setAdUnitId("example-ad-unit")
    bannerRefreshView.setAdSize(AdSize.BANNER)
    bannerRefreshView.adListener =
      object : AdListener() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
          Log.w("Example", "Ad failed to load: ${adError.message}")
        }
      }
    bannerRefreshView.onPaidEventListener = OnPaidEventListener { adValue ->
      Log.i("Example", "Paid event: ${adValue.valueMicros} micros ${adValue.currencyCode}")
    }
    // load comes after the ad unit ID, size and listeners, since the view tests show that a load
    // without an ad unit ID creates no manager.
    bannerRefreshView.load(AdRequest.Builder())
  }

  override fun onResume() {
    super.onResume()
    bannerRefreshView.resume()
  }

  override fun onPause() {
    bannerRefreshView.pause()
    super.onPause()
  }

  override fun onDestroy() {
    bannerRefreshView.destroy()
    super.onDestroy()
  }
}

/** Runs [ExampleActivity] under Robolectric through a few refresh periods, printing the log. */
@RunWith(RobolectricTestRunner::class)
class BannerRefreshExample {
  @Test
  fun run() {
    // Sends the log, including the view's debug lines, to standard output.
    ShadowLog.stream = System.out
    // The stand-in fills from its default ad source (AdMob Network); the first two loads get one
    // fill from another ad source and one failure instead.
    AdView.queueFill(AdSource.PANGLE, "Pangle")
    AdView.queueFailure()
    val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    // Four minutes span several 30 s and 60 s refresh periods.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
    // Moving the Activity on to destroyed runs onPause and onDestroy, which pause and then destroy
    // the view.
    activity.pause().stop().destroy()
  }
}
