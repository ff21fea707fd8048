// Stand-in for the ByteDance ad SDK, which no registry here serves: a plain loader that answers a
// feed or banner request with placeholder ad views and has no full-screen (interstitial or reward) ads.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

interface TTNativeExpressAd {
    val expressAdView: View
}

class TTAdNative(private val context: Context) {
    /** Answers with [count] placeholder ads. */
    fun loadNativeExpressAd(count: Int, listener: (List<TTNativeExpressAd>) -> Unit) {
        // Answers at once with count ads, whereas the real SDK fetches them over the network and
        // may report an error.
        listener(List(count) { PlaceholderAd(context, it + 1) })
    }

    /** Answers that no full-screen ad is available. */
    fun loadFullScreenAd(onError: (String) -> Unit) {
        onError("no ad available")
    }
}

private class PlaceholderAd(context: Context, number: Int) : TTNativeExpressAd {
    override val expressAdView: View = TextView(context).apply {
        text = "广告 $number"
        gravity = Gravity.CENTER
        minHeight = 120
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.parseColor("#FFE082"))
    }
}
