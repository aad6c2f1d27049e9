/*
 * Decides whether a banner AdView counts as visible to the user: it must be shown in the view
 * hierarchy, the device must be interactive, and the keyguard must not be locked.
 */
package com.google.android.ads.googlebannerrefresh

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import com.google.android.gms.ads.AdView

object AdUtil {

  private fun isInteractive(context: Context): Boolean {
    // If the power service is unavailable, the screen counts as interactive, so a missing service
    // never blocks visibility.
    return (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive
      ?: true
  }

  private fun isKeyguardLocked(context: Context): Boolean {
    val keyguardManager =
      context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    return keyguardManager?.isKeyguardLocked ?: false
  }

  internal fun isAdViewVisible(adView: AdView): Boolean {
    if (!adView.isShown) {
      return false
    }

    return isInteractive(adView.context) && !isKeyguardLocked(adView.context)
  }
}
