/*
 * Shows a recognition result and offers a downloaded picture as wallpaper. onCreate reads a
 * numeric result type and a parcelable payload from the launching Intent, picks the type's data
 * class, and writes the first match's name into tv_keyword. It also shows the captured photo from
 * a file path extra. Separately, loadImage fetches a remote bitmap into bitMap and iv_animal, and
 * the btn_copy handler reads bitMap to set the wallpaper, or starts another load when nothing is
 * held yet.
 */
package com.taldavia.camera

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.taldavia.camera.ad.AdSdk
import com.taldavia.camera.model.DetectAnimalData
import com.taldavia.camera.model.DetectIngredientData
import com.taldavia.camera.model.DetectPlantData
import com.taldavia.camera.model.DetectTxtData
import com.taldavia.camera.model.ImageCurrencyData
import com.taldavia.camera.model.ImageDetectData
import com.taldavia.camera.model.ImageDishData
import com.taldavia.camera.model.ImageLandmarkData
import com.taldavia.camera.model.ImageLogoData
import java.io.File

class Image2ObjResultAct : AppCompatActivity() {

    /**
     * Stays null until a load succeeds; a successful load with a null resource also leaves it
     * null.
     */
    var bitMap: Bitmap? = null

    companion object {
        /**
         * 结果类型标识,-1代表是本地识别
         */
        const val RESULT_TYPE = "result_type"
        const val RESULT_TYPE_GENERIC_LOCAL = -1
        /**
         * getIntExtra falls back to 0, so an Intent without a type is handled as this generic
         * case; the other types are compared as bare numbers below.
         */
        const val RESULT_TYPE_GENERIC = 0
        const val RESULT_PATH = "result_path"

        const val RESULT_DATA = "result_data"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_result_obj_layout)
        val topBar = findViewById<QMUITopBar>(R.id.top_bar)
        topBar.setTitle("识别结果").setTextColor(Color.BLACK)

        // The ad is requested before the image load starts, so both can be in progress together.
        AdSdk.getInstance().showNewInter(this)
        loadImage()
        val leftImageButton = topBar.addLeftBackImageButton().apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    this@Image2ObjResultAct,
                    R.drawable.ic_black_nav_back
                )
            )
        }
        leftImageButton.setOnClickListener { finish() }

       // Any exception here is caught and ignored, including those from the !! assertions and from
       // indexing an empty list, so tv_keyword keeps its earlier text.
       try {
           // Registered first inside the try, so the button still works when parsing the payload
           // fails later.
           findViewById<TextView>(R.id.btn_copy).setOnClickListener {
               setWallPaper()
           }

           val resultType = intent.getIntExtra(RESULT_TYPE, 0)

           val resultPath = intent.getStringExtra(RESULT_PATH)

           // The photo is shown only when a path is given and the file exists; otherwise iv_result
           // keeps its layout content.
           if (resultPath != null) {
               val file = File(resultPath)
               if (file.exists()){
                   Glide.with(this).load(file).into(findViewById(R.id.iv_result))
               }
           }

           // Types -1, 0 and 17 share ImageDetectData; a null result_num throws at the !! and is
           // swallowed by the catch.
           if(resultType==RESULT_TYPE_GENERIC_LOCAL||resultType== RESULT_TYPE_GENERIC||resultType== 17){
               val imageDetectData= intent.getParcelableExtra<ImageDetectData>(RESULT_DATA)

               if(imageDetectData!=null&&imageDetectData.result_num!!>0){
                   // A null result list sets the text to null, while an empty list makes the [0]
                   // access throw.
                   val imageFeature=if(imageDetectData.result!=null){
                       imageDetectData.result!![0]
                   }else null
                   findViewById<TextView>(R.id.tv_keyword).text=imageFeature?.keyword
               }
           }else if(resultType== 13){
               val imageLogoData= intent.getParcelableExtra<ImageLogoData>(RESULT_DATA)
               if(imageLogoData?.result!=null){
                    if(imageLogoData.result!!.size>0){
                           val imageLogoInfo=imageLogoData.result!![0]
                        findViewById<TextView>(R.id.tv_keyword).text=imageLogoInfo.name
                    }
               }

           }else if(resultType== 14){
               val imageDishData= intent.getParcelableExtra<ImageDishData>(RESULT_DATA)
               if(imageDishData?.result!=null){
                       if(imageDishData.result!!.isNotEmpty()){
                           val imageDishInfo=imageDishData.result!![0]
                        findViewById<TextView>(R.id.tv_keyword).text=imageDishInfo.name
                    }
               }

           }else if(resultType== 15){
               // Landmark and currency results hold one object, not a list, so no index is taken.
               val imageLandmarkData= intent.getParcelableExtra<ImageLandmarkData>(RESULT_DATA)

               if(imageLandmarkData?.result!=null){
                   imageLandmarkData.result!!.let {
                       findViewById<TextView>(R.id.tv_keyword).text=it.landmark
                   }
               }

           }else if(resultType== 16){
               val imageCurrencyData= intent.getParcelableExtra<ImageCurrencyData>(RESULT_DATA)

               if(imageCurrencyData?.result!=null){
                   imageCurrencyData.result!!.let {
                       // A currency named X with denomination 100 shows as "X:100".
                       findViewById<TextView>(R.id.tv_keyword).text=it.currencyName+":"+it.currencyDenomination
                   }
               }
           }else if(resultType== 8||resultType== 12){
               val plantResult= intent.getParcelableExtra<DetectPlantData>(RESULT_DATA)

               if(plantResult?.result!=null&&plantResult.result!!.size>0) {
                   val plantInfo = plantResult.result!![0]
                   findViewById<TextView>(R.id.tv_keyword).text = plantInfo.name
               }
           }else if(resultType== 9){
               val animalResult= intent.getParcelableExtra<DetectAnimalData>(RESULT_DATA)

               if(animalResult?.result!=null&&animalResult.result!!.size>0) {
                   val animalInfo = animalResult.result!![0]
                   findViewById<TextView>(R.id.tv_keyword).text = animalInfo.name
               }
           }else if(resultType== 10){
               val ingredientData= intent.getParcelableExtra<DetectIngredientData>(RESULT_DATA)

               if(ingredientData?.result!=null&&ingredientData.result!!.size>0){
                   val ingredientResult=ingredientData.result!![0]
                   findViewById<TextView>(R.id.tv_keyword).text=ingredientResult.name
               }
           }else if(resultType== 3){
               val txtResult= intent.getParcelableExtra<DetectTxtData>(RESULT_DATA)

               // Every recognised line is joined with newlines, and a null words value becomes an
               // empty line, so entries "a" and "b" show as "a\nb".
               if(txtResult?.words_result!=null){
                   findViewById<TextView>(R.id.tv_keyword).text=txtResult.words_result!!.joinToString("\n") { it.words.orEmpty() }
               }
           }

       }catch (e:Exception){

       }

    }
    /**
     * Shows a loading dialog, then fetches the remote image as a bitmap; both listener callbacks
     * dismiss the dialog.
     */
    private fun loadImage() {

        val tipDialog = QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord("加载中...")
            .create();

        tipDialog.show()

        // Memory and disk caching are turned off, so each call downloads the image again instead
        // of reusing a cached copy.
        Glide
            .with(this)
            .asBitmap()
            .apply(
                RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            )
            .load("https://source.unsplash.com/800x0/?animal")
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide go on with its default failure handling; bitMap
                    // keeps any earlier value.
                    ToastUtils.showShort("图片加载失败")
                    tipDialog.dismiss()
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    tipDialog.dismiss()
                    // A copy: the preload hands the resource back to Glide, which recycles it.
                    bitMap = resource?.copy(Bitmap.Config.ARGB_8888, false)
                    // A null copy clears the view, and setWallPaper then treats the image as not
                    // loaded.
                    findViewById<ImageView>(R.id.iv_animal).setImageBitmap(bitMap)
                    return false
                }
            })
            .preload()
    }

    /**
     * Requests a reward ad, then sets the wallpaper from the held copy. With no copy yet, it only
     * starts a new load, so the user must tap again once the image appears.
     */
    private fun setWallPaper() {

        AdSdk.getInstance().showReward(this)
        if (bitMap != null) {
            (getSystemService(WALLPAPER_SERVICE) as WallpaperManager).setBitmap(bitMap)
            ToastUtils.showShort("设置成功")
        } else {
            loadImage()
        }
    }


}
