// Stand-in for the Tencent ad SDK's native express ad view, which no registry here serves: a plain view.
package com.qq.e.ads.nativ

import android.content.Context
import android.widget.FrameLayout

/**
 * Draws nothing and has no ad-rendering methods, unlike the SDK's view.
 */
class NativeExpressADView(context: Context) : FrameLayout(context)
