// Stand-in for the Google Mobile Ads SDK's AdMob adapter, an ad service not fetched here: its class
// only keys the network extras bundle of an AdRequest.
package com.google.ads.mediation.admob

class AdMobAdapter
