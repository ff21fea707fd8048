/*
 * Keeps only the access token from the answer, starting as an empty string.
 */
package com.taldavia.camera.model

/**
 * Access token answer of the recognition service.
 */
class TokenData {
    var access_token: String = ""
}
