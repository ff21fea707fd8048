/*
 * Holds two key pairs, one for object recognition and one for text, and builds an OAuth
 * client-credentials token address from either pair. general_basic names the general object
 * endpoint together with its title.
 */
package com.taldavia.camera.net

import com.taldavia.camera.model.Image2Txt

/**
 * Addresses of the recognition service. The key pairs are settings: replace the placeholders with
 * your own API key and secret key.
 */
object Url {
    const val OBJECT_API_KEY = "YOUR_OBJECT_API_KEY"
    const val OBJECT_SECRET_KEY = "YOUR_OBJECT_SECRET_KEY"
    const val TEXT_API_KEY = "YOUR_TEXT_API_KEY"
    const val TEXT_SECRET_KEY = "YOUR_TEXT_SECRET_KEY"

    val general_basic = Image2Txt(
        "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general", "通用物体识别"
    )

    fun getImageToObjectTokenUrl() = tokenUrl(OBJECT_API_KEY, OBJECT_SECRET_KEY)

    fun getImageToTextTokenUrl() = tokenUrl(TEXT_API_KEY, TEXT_SECRET_KEY)

    /**
     * The keys go into the query as they are, so for key a and secret b the address ends in
     * client_id=a&client_secret=b.
     */
    private fun tokenUrl(apiKey: String, secretKey: String) =
        "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials" +
            "&client_id=$apiKey&client_secret=$secretKey"
}
