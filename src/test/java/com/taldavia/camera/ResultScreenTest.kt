/*
 * Opens the result screen straight from an Intent holding a type and a parsed answer, with no
 * photo path. It checks the keyword shown for each type, the title and the back button. The two
 * picture tests answer or refuse the path the screen's picture request arrives on, then check the
 * wallpaper action and the failure toast.
 */
package com.taldavia.camera

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import com.qmuiteam.qmui.R as QmuiR
import com.qmuiteam.qmui.widget.QMUITopBar
import com.taldavia.camera.model.CurrencyResult
import com.taldavia.camera.model.DetectAnimalData
import com.taldavia.camera.model.DetectIngredientData
import com.taldavia.camera.model.DetectPlantData
import com.taldavia.camera.model.DetectTxtData
import com.taldavia.camera.model.ImageCurrencyData
import com.taldavia.camera.model.ImageDetectData
import com.taldavia.camera.model.ImageDishData
import com.taldavia.camera.model.ImageFeature
import com.taldavia.camera.model.ImageLandmarkData
import com.taldavia.camera.model.ImageLogoData
import com.taldavia.camera.model.LandmarkResult
import com.taldavia.camera.model.NamedResult
import com.taldavia.camera.model.TxtWords
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest : ServiceTest() {

    private fun open(type: Int, data: Parcelable? = null) = Robolectric.buildActivity(
        Image2ObjResultAct::class.java,
        Intent().putExtra("result_type", type).putExtra("result_data", data)
    ).setup().get()

    @Test
    fun eachTypeShowsItsFieldAndBackCloses() {
        val cup = listOf(NamedResult("Cup"))
        // One case per answer shape. Currency shows name and denomination joined by a colon, so it
        // expects Cup:5.
        val cases = mapOf(
            -1 to ImageDetectData(1, listOf(ImageFeature("Cup"))),
            13 to ImageLogoData(cup), 14 to ImageDishData(cup), 12 to DetectPlantData(cup),
            9 to DetectAnimalData(cup), 10 to DetectIngredientData(cup),
            15 to ImageLandmarkData(LandmarkResult("Cup")),
            16 to ImageCurrencyData(CurrencyResult("Cup", "5")),
            3 to DetectTxtData(listOf(TxtWords("Cup")))
        )
        for ((type, data) in cases) {
            val screen = open(type, data)
            val expected = if (type == 16) "Cup:5" else "Cup"
            assertEquals("type $type", expected, screen.findViewById<TextView>(R.id.tv_keyword).text.toString())
        }
        // Type 0 with no answer still opens and titles the screen.
        val screen = open(0)
        assertEquals("识别结果", screen.findViewById<QMUITopBar>(R.id.top_bar).title)
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(QmuiR.id.qmui_topbar_item_left_back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun loadedPictureBecomesTheWallpaper() {
        val picture = Buffer() // large enough that Glide recycles it rather than pool it
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        // The picture request reaches the server on /800x0/ with the query ?animal, and the
        // dispatcher matches the path only.
        answers["/800x0/"] = MockResponse().setBody(picture)
        val screen = open(0)
        // bitMap is set once the picture has loaded.
        waitFor { screen.bitMap != null }
        assertEquals("/800x0/?animal", server.takeRequest().path)
        screen.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals("设置成功", latestToast())
        val wallpaper = shadowOf(WallpaperManager.getInstance(screen)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        // The wallpaper is the loaded bitmap object itself, and it stays usable afterwards.
        assertSame(screen.bitMap, wallpaper)
        assertFalse(wallpaper!!.isRecycled)
    }

    @Test
    fun failedPictureLoadToasts() {
        val screen = open(0)
        // There is no answer for the picture path, so the server's 404 ends in the failure toast.
        waitFor { latestToast() == "图片加载失败" }
        screen.findViewById<View>(R.id.btn_copy).performClick()
        // With no picture loaded, the button asks for it again, which is the server's second
        // request.
        waitFor { server.requestCount == 2 }
    }
}
