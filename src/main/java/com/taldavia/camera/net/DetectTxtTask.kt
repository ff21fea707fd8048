/*
 * Turns one image file into a parsed reply of the caller's class through chained asynchronous
 * steps: Luban compression, a GET for an access token, then a form POST of the compressed image as
 * Base64 to a fixed general OCR endpoint, with the token added as a query parameter. Each step
 * begins only from the previous step's success callback. A failure at any step dismisses the
 * loading dialog and calls onFail with the error message. The dialog appears when compression
 * starts. start must run first, because it stores the callback that all later steps use.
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

class DetectTxtTask<T>(
    private val context: Activity,
    private val filePath: String?,
    private val image2Txt: Image2Txt?
) {
    private var detectBack: DetectTxtBack<T>? = null
    var tipDialog: QMUITipDialog? = null

    constructor(context: Activity, filePath: String) : this(context, filePath, null)

    fun start(
        detectBack: DetectTxtBack<T>?,
        clazz: Class<T>
    ) {
        this.detectBack = detectBack
        // A null or empty path fails immediately with a fixed message, and no dialog is created.
        if (!TextUtils.isEmpty(filePath)) {
            compressImage(filePath, clazz)
        } else{
            detectBack?.onFail("图片不能为空")
        }
    }

    // Compresses the image first, then fetches an access token before uploading it
    private fun compressImage(
        resultPath: String?,
        clazz: Class<T>
    ) {
        tipDialog = QMUITipDialog.Builder(context)
            .setTipWord("图片检测中")
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .create()
        Luban.with(context).load(File(resultPath))
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    tipDialog?.show()
                }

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
        // Both the token request and the later POST switch to the main thread before their
        // callbacks run, so the dialog and the caller's callback are touched only there.
        RxHttp.get(Url.getImageToTextTokenUrl())
            .asClass<TokenData>()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({ t ->
                detectTxt(t.access_token, sourcePath, clazz)
            },{
               tipDialog?.dismiss()
               detectBack?.onFail(it.message)
            })
    }

    /**
     * Suppresses lint's warning about discarding the Disposable that subscribe returns.
     */
    @SuppressLint("CheckResult")
    private fun detectTxt(
        token: String,
        sourcePath: String,
        clazz: Class<T>
    ) {
        val convertBitmapToBase64 = Base64Utils.convertBitmapToBase64(
            BitmapFactory.decodeFile(
                sourcePath
            )
        )
        RxHttp.postForm(" https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?access_token=$token")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .add("id_card_side", "front")
            .add("image", convertBitmapToBase64)
            .asClass(clazz)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({ t ->
                tipDialog?.dismiss()
                detectBack?.onSuccess(t)
            },{
                tipDialog?.dismiss()
                detectBack?.onFail(it.message)
            })
    }
}
