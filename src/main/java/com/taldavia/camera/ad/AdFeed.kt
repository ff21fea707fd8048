/*
 * Wraps TTAdNative for one context. load passes the requested count and the caller's callback
 * straight through, and loadFullScreen only logs the message its callback reports.
 */
package com.taldavia.camera.ad

import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.qq.e.ads.nativ.NativeExpressADView

/**
 * Loads ads from the ad SDK for one screen.
 */
class AdFeed(private val context: Context) {
    interface OnAdListInterface {
        fun onTTAd(ads: List<TTNativeExpressAd>?)

        fun onQQAd(ads: List<NativeExpressADView>?)
    }

    fun load(count: Int, onAds: (List<TTNativeExpressAd>?) -> Unit) {
        TTAdNative(context).loadNativeExpressAd(count, onAds)
    }

    fun loadFullScreen() {
        TTAdNative(context).loadFullScreenAd { message -> Log.i("AdFeed", message) }
    }
}
