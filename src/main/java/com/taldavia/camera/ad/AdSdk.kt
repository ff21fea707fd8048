/*
 * Process-wide singleton whose entry points each build a fresh AdFeed. The banner adds every
 * loaded ad view to the container, and the feed passes the list to the listener's onTTAd.
 * Interstitial and reward both run the same full-screen load.
 */
package com.taldavia.camera.ad

import android.app.Activity
import android.view.ViewGroup

/**
 * The app's ad entry points: banner, feed, interstitial and reward.
 */
class AdSdk private constructor() {
    fun showBanner(activity: Activity?, container: ViewGroup) {
        // A null activity returns before loading, and a null ad list adds nothing; a single ad is
        // asked for.
        AdFeed(activity ?: return).load(1) { ads -> ads?.forEach { container.addView(it.expressAdView) } }
    }

    fun loadFeed(activity: Activity?, count: Int, listener: AdFeed.OnAdListInterface) {
        AdFeed(activity ?: return).load(count, listener::onTTAd)
    }

    fun showNewInter(activity: Activity) {
        AdFeed(activity).loadFullScreen()
    }

    fun showReward(activity: Activity) {
        AdFeed(activity).loadFullScreen()
    }

    companion object {
        private val instance = AdSdk()

        fun getInstance() = instance
    }
}
