/*
 * Takes one preview photo, saves it as a JPEG in the cache folder and sends its path to a
 * recognition task, then hands the answer on. onCreate launches the camera contract, and its
 * callback calls recognise. recognise picks DetectTxtTask for type 3 and DetectObjTask for every
 * other type. Success goes to showResult and failure to fail, and both finish the activity.
 */
package com.taldavia.camera

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ToastUtils
import com.taldavia.camera.model.DetectAnimalData
import com.taldavia.camera.model.DetectIngredientData
import com.taldavia.camera.model.DetectPlantData
import com.taldavia.camera.model.DetectTxtData
import com.taldavia.camera.model.Image2Txt
import com.taldavia.camera.model.ImageCurrencyData
import com.taldavia.camera.model.ImageDetectData
import com.taldavia.camera.model.ImageDishData
import com.taldavia.camera.model.ImageLandmarkData
import com.taldavia.camera.model.ImageLogoData
import com.taldavia.camera.net.DetectObjBack
import com.taldavia.camera.net.DetectObjTask
import com.taldavia.camera.net.DetectTxtBack
import com.taldavia.camera.net.DetectTxtTask
import java.io.File

/**
 * Takes a photo with the system camera, recognises it as data_key_type asks and opens the result
 * screen. It has no layout of its own.
 */
class CameraActivity : AppCompatActivity() {
    /**
     * Registered as a field so the launcher exists before the activity starts, as
     * registerForActivityResult requires. A null bitmap, as when the camera is cancelled, closes
     * the screen without recognising anything.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        if (photo == null) finish() else recognise(photo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched only on first creation: after recreation the registry still delivers the
        // pending photo to takePhoto, and launching again would open a second camera.
        if (savedInstanceState == null) takePhoto.launch(null)
    }

    private fun recognise(photo: Bitmap) {
        // The timestamp gives each photo its own file. The file is not deleted here, because its
        // path goes on to the result screen.
        val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A missing extra gives 0, which takes the object branch and parses ImageDetectData.
        val type = intent.getIntExtra("data_key_type", 0)
        // Type 3 is the text path: it passes no Image2Txt and expects DetectTxtData.
        if (type == 3) {
            DetectTxtTask<DetectTxtData>(this, file.path, null).start(object : DetectTxtBack<DetectTxtData> {
                override fun onSuccess(data: DetectTxtData) = showResult(type, file, data)

                override fun onFail(msg: String?) = fail(msg)
            }, DetectTxtData::class.java)
        } else {
            // Every type but 3 needs data_key_data to hold an Image2Txt; without it this cast
            // throws before any request is made.
            val image2Txt = intent.getSerializableExtra("data_key_data") as Image2Txt
            DetectObjTask<Parcelable>(this, file.path, image2Txt).start(object : DetectObjBack<Parcelable> {
                override fun onSuccess(data: Parcelable) = showResult(type, file, data)

                override fun onFail(msg: String?) = fail(msg)
            }, resultClass(type))
        }
    }

    /**
     * Maps a type to the class the answer is parsed into: 12 gives DetectPlantData, 15 gives
     * ImageLandmarkData, and 0 or -1 gives ImageDetectData. All of them are Parcelable, which is
     * what the unchecked cast assumes.
     */
    @Suppress("UNCHECKED_CAST")
    private fun resultClass(type: Int) = when (type) {
        8, 12 -> DetectPlantData::class.java
        9 -> DetectAnimalData::class.java
        10 -> DetectIngredientData::class.java
        13 -> ImageLogoData::class.java
        14 -> ImageDishData::class.java
        15 -> ImageLandmarkData::class.java
        16 -> ImageCurrencyData::class.java
        else -> ImageDetectData::class.java
    } as Class<Parcelable>

    /**
     * Passes the type, the photo path and the parsed answer as extras, then finishes, so Back from
     * the result screen does not return to this blank screen.
     */
    private fun showResult(type: Int, file: File, data: Parcelable) {
        val intent = Intent(this, Image2ObjResultAct::class.java)
        intent.putExtra(Image2ObjResultAct.RESULT_TYPE, type)
        intent.putExtra(Image2ObjResultAct.RESULT_PATH, file.path)
        intent.putExtra(Image2ObjResultAct.RESULT_DATA, data)
        startActivity(intent)
        finish()
    }

    private fun fail(msg: String?) {
        ToastUtils.showShort(msg)
        finish()
    }
}
