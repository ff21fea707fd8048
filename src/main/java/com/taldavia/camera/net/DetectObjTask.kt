/*
 * Runs a three-step asynchronous chain on one image file: Luban compresses it, a GET fetches an
 * access token, and the compressed image is posted as Base64 form data to the URL from image2Txt,
 * with the reply parsed into the caller's class. Each step starts the next only from its own
 * success callback, and a failure at any step ends the chain through onFail with the error
 * message. A loading dialog is shown when compression starts and is dismissed on any failure or
 * once the final result arrives. start must be called first, because it registers the callback
 * that every later step reads.
 */
package com.taldavia.camera.net

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.text.TextUtils
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.taldavia.camera.model.Image2Txt
import com.taldavia.camera.model.TokenData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.io.File
import rxhttp.wrapper.param.RxHttp
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class DetectObjTask<T>(
    private val context: Activity,
    private val filePath: String?,
    private val image2Txt: Image2Txt?
) {
    /**
     * Set by start and read by every later callback; while it is null, results and failures are
     * skipped without notice.
     */
    private var detectBack: DetectObjBack<T>? = null
    var tipDialog: QMUITipDialog? = null

    constructor(context: Activity, filePath: String) : this(context, filePath, null)

    fun start(
        detectBack: DetectObjBack<T>?,
        clazz: Class<T>
    ) {
        this.detectBack = detectBack
        // A null or empty path fails at once with a fixed message, and the dialog is never created
        // or shown.
        if (!TextUtils.isEmpty(filePath))
            compressImage(filePath, clazz)
        else {
            detectBack?.onFail("图片不能为空")
        }
    }

    // Compresses the image first, then fetches an access token before uploading it
    private fun compressImage(
        resultPath: String?,
        clazz: Class<T>
    ) {
        // Created here but shown only from onStart. It is dismissed when a step fails or once the
        // result arrives.
        tipDialog = QMUITipDialog.Builder(context)
            .setTipWord("图片检测中")
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .create()
        Luban.with(context).load(File(resultPath))
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    tipDialog?.show()
                }

                // Luban hands back the compressed file, so the token and upload steps work on that
                // file rather than on filePath.
                override fun onSuccess(file: File) {
                    getToken(file.absolutePath, clazz)
                }

                override fun onError(e: Throwable) {
                    tipDialog?.dismiss()
                    detectBack?.onFail(e.message)
                }
            }).launch()
    }

    private fun getToken(
        sourcePath: String,
        clazz: Class<T>
    ) {
        RxHttp.get(Url.getImageToObjectTokenUrl())
            .asClass<TokenData>()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t ->
                detectImage(t.access_token, sourcePath, clazz)
            }, {
                tipDialog?.dismiss()
                detectBack?.onFail(it.message)
            })
    }

    @SuppressLint("CheckResult")
    private fun detectImage(
        token: String,
        sourcePath: String,
        clazz: Class<T>
    ) {
        // The image is decoded from the compressed file and sent as a Base64 field in the form
        // body.
        val convertBitmapToBase64 = Base64Utils.convertBitmapToBase64(
            BitmapFactory.decodeFile(
                sourcePath
            )
        )
        RxHttp.postForm("${image2Txt?.url}?access_token=$token")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .add("id_card_side", "front")
            .add("image", convertBitmapToBase64)
            .asClass(clazz)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t ->
                tipDialog?.dismiss()
                detectBack?.onSuccess(t)
            }, {
                tipDialog?.dismiss()
                detectBack?.onFail(it.message)
            })
    }
}
