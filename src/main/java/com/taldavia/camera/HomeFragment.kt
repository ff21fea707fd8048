/*
 * Home screen that starts image recognition in two ways: from one image picked in the gallery, or
 * by opening CameraActivity with a type code and recognition settings. The gallery path runs
 * through chooseImage, which checks the read permission for the running SDK level, an explanation
 * dialog, applyPermissions, openGallery and then scanLocal. scanLocal sends the picked file for
 * detection, saves a history row through resultDao and opens Image2ObjResultAct. resultDao is
 * created in onCreate and read later inside the detection callback. onViewCreated places a banner
 * and up to three feed ads, and wires the gallery button, the scan button and ten recognition
 * tiles.
 */
package com.taldavia.camera

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.ToastUtils
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.qq.e.ads.nativ.NativeExpressADView
import com.tbruyelle.rxpermissions3.RxPermissions
import com.taldavia.camera.ad.AdFeed
import com.taldavia.camera.ad.AdSdk
import com.taldavia.camera.model.Image2Txt
import com.taldavia.camera.model.ImageDetectData
import com.taldavia.camera.model.db.ResultHistoryDao
import com.taldavia.camera.model.db.ResultHistoryTableBean
import com.taldavia.camera.net.DetectObjBack
import com.taldavia.camera.net.DetectObjTask
import com.taldavia.camera.net.Url
import com.taldavia.camera.utils.GlideEngine

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.ArrayList

import rxhttp.wrapper.utils.GsonUtil

class HomeFragment : Fragment() {
    /**
     * Assigned in onCreate and used only by scanLocal's success callback; the safe call there
     * skips the insert while it is still null.
     */
    var resultDao: ResultHistoryDao? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, before onViewCreated wires the click handlers that can reach
        // scanLocal, so a detection result always finds a DAO.
        resultDao = ResultHistoryDao(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home_layout, container, false)
    }

    private fun scanLocal(filePath: String?) {
        // Sends the file at filePath to the Url.general_basic endpoint. On success it derives a
        // title, stores a history row and opens the result screen; the failure callback has an
        // empty body.
        DetectObjTask<ImageDetectData?>(
            requireActivity(),
            filePath,
            Url.general_basic
        ).start(
            object : DetectObjBack<ImageDetectData?> {
                override fun onSuccess(imageDetectData: ImageDetectData?) {
                    // The failure label stays as the title unless the result list is present and
                    // non-empty; with two entries, for example, the first entry's keyword becomes
                    // the title.
                    var name = "识别失败"
                    if (imageDetectData?.result != null) {
                        name = if (imageDetectData.result!!.isNotEmpty()) {
                            imageDetectData.result!![0].keyword!!
                        } else {
                            "识别失败"
                        }
                    }
                    // The row holds the whole response serialized with GsonUtil, the local path,
                    // the same result-type constant sent in the intent, and the insertion time in
                    // milliseconds.
                    val tableBean = ResultHistoryTableBean()
                    tableBean.localPath = filePath
                    tableBean.title = name
                    tableBean.type = Image2ObjResultAct.RESULT_TYPE_GENERIC_LOCAL
                    tableBean.result = GsonUtil.toJson(imageDetectData)
                    tableBean.time = System.currentTimeMillis()
                    resultDao?.insertHistoryItem(tableBean)
                    // The result screen receives the type constant, the file path and the parsed
                    // response, so it has the image and the data together.
                    val intent = Intent(activity, Image2ObjResultAct::class.java)
                    intent.putExtra(
                        Image2ObjResultAct.RESULT_TYPE,
                        Image2ObjResultAct.RESULT_TYPE_GENERIC_LOCAL
                    )
                    intent.putExtra(Image2ObjResultAct.RESULT_PATH, filePath)
                    // ImageDetectData is Parcelable, and a null
                    // response passes through as a null extra.
                    intent.putExtra(Image2ObjResultAct.RESULT_DATA, imageDetectData)
                    startActivity(intent)
                }

                override fun onFail(msg: String?) {}
            },
            ImageDetectData::class.java as Class<ImageDetectData?>
        )
    }

    /**
     * Public entry point for the gallery flow; the iv_local click handler calls it, and it only
     * delegates to chooseImage.
     */
    fun openAlbum() {
        chooseImage()
    }

    private fun chooseImage() {
        // From TIRAMISU (API 33) on, images are read with READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE. So API 32 checks the storage permission, and API 33 checks the
        // media permission. If it is already granted, the gallery opens and the method returns
        // before any dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (RxPermissions(this).isGranted("android.permission.READ_EXTERNAL_STORAGE")) {
                openGallery()
                return
            }
        } else {
            if (RxPermissions(this).isGranted("android.permission.READ_MEDIA_IMAGES")) {
                openGallery()
                return
            }
        }
        // The dialog text names the same permission that the branch above checked, and the system
        // request starts only after the user taps the allow action.
        val message: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            "选择图片需要获取您存储权限是否允许？"
        } else {
            "选择图片需要获取您的读取相册权限是否允许？"
        }
        // The first action only dismisses the dialog, so declining sends no permission request at
        // all.
        QMUIDialog.MessageDialogBuilder(activity).setMessage(message)
            .addAction(
                QMUIDialogAction(
                    "不允许"
                ) { dialog, _ -> dialog.dismiss() })
            .addAction(QMUIDialogAction("允许") { dialog, _ ->
                dialog.dismiss()
                applyPermissions()
            }).create().show()
    }

    /**
     * Uses the same SDK split as chooseImage; both must change together, or the permission
     * requested would differ from the one checked. Results are observed on the main thread because
     * openGallery and the toast both touch the UI.
     */
    private fun applyPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(this).request("android.permission.READ_EXTERNAL_STORAGE")
                .observeOn(AndroidSchedulers.mainThread()).subscribe { granted ->
                    if (granted) {
                        openGallery()
                    } else {
                        // When the user denies, a long toast appears and the gallery stays closed;
                        // the user can retry from iv_local.
                        ToastUtils.showLong("请允许获取相关授权")
                    }
                }
        } else {
            RxPermissions(this).request("android.permission.READ_MEDIA_IMAGES")
                .observeOn(AndroidSchedulers.mainThread()).subscribe { granted ->
                    if (granted) {
                        openGallery()
                    } else {
                        ToastUtils.showLong("请允许获取相关授权")
                    }
                }
        }
    }

    private fun openGallery() {
        // Opens a picker for images only, capped at one selection and rendered through the Glide
        // engine. That is why onResult reads only index 0.
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setMaxSelectNum(1)
            .setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia?>) {
                    // realPath may be null, and it is passed on unchanged to scanLocal.
                    scanLocal(result[0]?.realPath)
                }

                // Cancelling the picker has no effect: no detection runs and no message is shown.
                override fun onCancel() {}
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The banner goes into ad_container, found through requireView(), which is already set
        // inside onViewCreated.
        AdSdk.getInstance()
            .showBanner(activity, requireView().findViewById(R.id.ad_container))
        // Asks for three feed ads. onTTAd fills the slots ad_feed1 to ad_feed3 in list order, and
        // each slot is guarded by the list size. With two ads, for example, only the first two
        // slots get a view and the third stays empty. onQQAd has an empty body, so that kind of
        // result is never shown.
        AdSdk.getInstance().loadFeed(
            activity, 3,
            object : AdFeed.OnAdListInterface {
                override fun onTTAd(ads: List<TTNativeExpressAd>?) {
                    if (ads != null) {
                        if (ads.size > 0) {
                            view.findViewById<FrameLayout>(R.id.ad_feed1)
                                .addView(ads[0].expressAdView)
                        }
                        if (ads.size > 1) {
                            view.findViewById<FrameLayout>(R.id.ad_feed2)
                                .addView(ads[1].expressAdView)
                        }
                        if (ads.size > 2) {
                            view.findViewById<FrameLayout>(R.id.ad_feed3)
                                .addView(ads[2].expressAdView)
                        }
                    }
                }

                override fun onQQAd(ads: List<NativeExpressADView>?) {}
            }
        )
        // The local-image button starts the permission-checked gallery flow.
        view.findViewById<ImageView>(R.id.iv_local).setOnClickListener {
            openAlbum()
        }
        // Each camera launch puts an integer under data_key_type and the recognition settings
        // under data_key_data. This tile alone passes the Url.general_basic string, while the
        // tiles below pass an Image2Txt built from an endpoint and a title. The null check on
        // activity means a click while the fragment is detached starts nothing.
        view.findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 0)
                intent.putExtra(
                    "data_key_data",
                    Url.general_basic
                )
                activity?.startActivity(intent)
            }
        }
        // The ten tiles follow one pattern, and only the type code and the Image2Txt arguments
        // change. To add a tile, copy the block and choose a new type code and its settings.
        view.findViewById<ImageView>(R.id.iv_cell1).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 8)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/plant", "植物识别")
                )
                activity?.startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.iv_cell2).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 9)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/animal", "动物识别")
                )
                activity?.startActivity(intent)
            }
        }
        // This tile sends the same endpoint as iv_cell1, but with a different type code and title.
        view.findViewById<ImageView>(R.id.iv_cell3).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 12)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/plant", "花卉识别")
                )
                activity?.startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.iv_cell4).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 10)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/classify/ingredient", "果蔬识别")
                )
                activity?.startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.iv_cell5).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 13)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v2/logo", "品牌logo")
                )
                activity?.startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.iv_cell6).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 14)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v2/dish", "菜品识别")
                )
                activity?.startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.iv_cell7).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 15)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/landmark", "地标识别")
                )
                activity?.startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.iv_cell8).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 16)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v1/currency", "货币识别")
                )
                activity?.startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.iv_cell9).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 17)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general", "商品识别")
                )
                activity?.startActivity(intent)
            }
        }
        // This tile uses type code 3, and it sends the same endpoint as iv_cell9 with a different
        // title.
        view.findViewById<ImageView>(R.id.iv_cell10).setOnClickListener {
            if (activity != null) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("data_key_type", 3)
                intent.putExtra(
                    "data_key_data",
                    Image2Txt("https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general", "文字识别")
                )
                activity?.startActivity(intent)
            }
        }
    }
}
