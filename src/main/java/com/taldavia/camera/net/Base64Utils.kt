/*
 * Turns bitmaps into text that can go into a request body.
 */
package com.taldavia.camera.net

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object Base64Utils {
    /** The bitmap as JPEG bytes in Base64, without line breaks. */
    fun convertBitmapToBase64(bitmap: Bitmap?): String {
        val out = ByteArrayOutputStream()
        // A null bitmap compresses nothing, so zero bytes are encoded.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
