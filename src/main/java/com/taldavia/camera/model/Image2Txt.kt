package com.taldavia.camera.model

import java.io.Serializable

/**
 * A recognition endpoint and the title shown for it.
 */
class Image2Txt(val url: String, val title: String) : Serializable
