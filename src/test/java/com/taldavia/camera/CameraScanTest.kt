/*
 * Clicks a home-screen cell and opens the CameraActivity that click started, using the same
 * intent. It answers the camera with a small bitmap, then checks what reached the local server and
 * what the result screen got. The failure tests remove answers so the server gives 404. The last
 * test calls DetectObjTask directly with an empty path.
 */
package com.taldavia.camera

import android.view.View
import android.widget.TextView
import com.taldavia.camera.model.ImageDetectData
import com.taldavia.camera.model.ImageLandmarkData
import com.taldavia.camera.net.DetectObjBack
import com.taldavia.camera.net.DetectObjTask
import com.taldavia.camera.net.Url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CameraScanTest : ServiceTest() {

    /** Clicks [cell] on the home screen and gives the camera screen it opens a photo. */
    private fun scan(cell: Int): CameraActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(cell).performClick()
        // Using the intent that home started keeps the extras the cell set, such as the type.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        takePhoto(camera)
        return camera
    }

    @Test
    fun cellRecognisesThePhotoAtItsEndpoint() {
        answers["/rest/2.0/image-classify/v1/landmark"] = json("""{"result":{"landmark":"Tower"}}""")
        val camera = scan(R.id.iv_cell7)
        // The camera screen finishes only after the task answers, so waiting on it waits for the
        // whole exchange.
        waitFor { camera.isFinishing }
        // Requests are taken in arrival order: the token request first, then the detection that
        // carries the token as access_token.
        assertEquals("/oauth/2.0/token", server.takeRequest().requestUrl!!.encodedPath)
        val detect = server.takeRequest()
        assertEquals("/rest/2.0/image-classify/v1/landmark", detect.requestUrl!!.encodedPath)
        assertEquals("token1", detect.requestUrl!!.queryParameter("access_token"))
        assertTrue(detect.body.readUtf8().contains("image="))
        val result = shadowOf(camera).nextStartedActivity
        assertEquals(Image2ObjResultAct::class.java.name, result.component!!.className)
        assertEquals(15, result.getIntExtra("result_type", 0))
        assertEquals("Tower", result.getParcelableExtra<ImageLandmarkData>("result_data")!!.result!!.landmark)
    }

    @Test
    fun textCellShowsTheWordsAndAFailedRequestClosesTheDialog() {
        answers["/rest/2.0/ocr/v1/general_basic"] = json("""{"words_result":[{"words":"Hello"},{"words":"World"}]}""")
        val camera = scan(R.id.iv_cell10)
        waitFor { camera.isFinishing }
        val result = Robolectric.buildActivity(Image2ObjResultAct::class.java, shadowOf(camera).nextStartedActivity).setup().get()
        // The words of each entry are joined with line breaks.
        assertEquals("Hello\nWorld", result.findViewById<TextView>(R.id.tv_keyword).text.toString())

        // Without an answer the OCR path gets a 404.
        answers.remove("/rest/2.0/ocr/v1/general_basic")
        val failed = scan(R.id.iv_cell10)
        // A dialog shows while the request is in flight; the failure closes it and starts nothing.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        waitFor { !dialog.isShowing }
        assertNull(shadowOf(failed).nextStartedActivity)
    }

    @Test
    fun failedTokenOrDetectionClosesTheDialogAndTheCamera() {
        // Removals add up: the first round lacks only the landmark answer, and the second lacks
        // the token too, so it fails at the token request.
        for (path in listOf("/rest/2.0/image-classify/v1/landmark", "/oauth/2.0/token")) {
            answers.remove(path)
            val camera = scan(R.id.iv_cell7)
            waitFor { camera.isFinishing }
            assertTrue(!ShadowDialog.getLatestDialog().isShowing)
            assertNull(shadowOf(camera).nextStartedActivity)
        }
    }

    @Test
    fun emptyPathFailsAtOnceWithoutADialog() {
        var message: String? = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DetectObjTask<ImageDetectData>(activity, "", Url.general_basic).start(object : DetectObjBack<ImageDetectData> {
            // Throws, so any answer would fail the test.
            override fun onSuccess(data: ImageDetectData) = throw AssertionError("no request")

            override fun onFail(msg: String?) {
                message = msg
            }
        }, ImageDetectData::class.java)
        // Checked right after start returns, so the empty path is refused synchronously, with no
        // dialog and no request.
        assertEquals("图片不能为空", message)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, server.requestCount)
    }
}
