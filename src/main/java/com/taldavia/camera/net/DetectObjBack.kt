/*
 * DetectObjTask reports through this either a parsed result of type T or a failure message.
 */
package com.taldavia.camera.net

interface DetectObjBack<T> {
    fun onSuccess(data: T)

    fun onFail(msg: String?)
}
