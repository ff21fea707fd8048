/*
 * Follows the album button through its permission dialog into PictureSelector and back. The album
 * helper clicks a dialog choice, pops the permission prompt, grants the permission when asked to,
 * and delivers the prompt's answer by hand. The granted test then calls the selector's result
 * listener itself and checks the result screen's extras and the history rows. The other test
 * covers the deny button and a refused prompt.
 */
package com.taldavia.camera

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.SystemClock
import android.view.View
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.taldavia.camera.model.ImageDetectData
import com.taldavia.camera.model.db.ResultHistoryDao
import com.taldavia.camera.utils.GlideEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlbumScanTest : ServiceTest() {
    /**
     * Built once per test, since JUnit makes a new instance for each. ServiceTest's init has
     * already run, so this home screen talks to the local server.
     */
    private val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Clicks the album button and the dialog's [action]; answers a permission request with [grant]. */
    private fun album(action: String, grant: Int) {
        home.findViewById<View>(R.id.iv_local).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        findText(dialog.window!!.decorView, action)!!.performClick()
        assertFalse(dialog.isShowing)
        // When the choice requested no permission, as the deny button does in the test below,
        // there is nothing to answer.
        val request = shadowOf(home).lastRequestedPermission ?: return
        assertEquals(listOf(READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        // Popping this leaves the gallery, if one starts, as the next started activity.
        shadowOf(home).nextStartedActivity // the system's permission prompt
        if (grant == PERMISSION_GRANTED) shadowOf(home.application).grantPermissions(READ_MEDIA_IMAGES)
        SystemClock.sleep(1000) // PictureSelector ignores a second call within 800 ms of the clock's start
        // Delivers the prompt's answer to the activity by hand, since nothing answers it in a
        // test. waitFor then idles the main looper once so the answer's callbacks run.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
        waitFor { true }
    }

    @Test
    fun grantedAlbumPickIsRecognisedRecordedAndShown() {
        album("允许", PERMISSION_GRANTED)
        val gallery = shadowOf(home).nextStartedActivity
        assertEquals(PictureSelectorSupporterActivity::class.java.name, gallery.component!!.className)
        // The config is read back to check the image engine and to reach the result listener.
        val config = SelectorProviders.getInstance().selectorConfig
        assertSame(GlideEngine.createGlideEngine(), config.imageEngine)
        val picked = File(home.cacheDir, "picked.jpg").apply { writeBytes(ByteArray(64)) }
        val pick = arrayListOf<LocalMedia?>(LocalMedia().apply { realPath = picked.path })
        // Two rounds: first an answer with one keyword, then an empty result list.
        for (entry in listOf("""{"keyword":"cup"}""", "")) {
            val body = """{"result":[$entry]}"""
            answers["/rest/2.0/image-classify/v2/advanced_general"] = json(body)
            // Calls the listener as the gallery would after a pick, with this round's answer set
            // just before.
            config.onResultCallListener.onResult(pick)
            waitFor { shadowOf(home).peekNextStartedActivity() != null }
            val result = shadowOf(home).nextStartedActivity
            assertEquals(Image2ObjResultAct::class.java.name, result.component!!.className)
            assertEquals(-1, result.getIntExtra("result_type", 0))
            assertEquals(picked.path, result.getStringExtra("result_path"))
            assertEquals(
                if (entry.isEmpty()) 0 else 1,
                result.getParcelableExtra<ImageDetectData>("result_data")!!.result!!.size
            )
        }
        // Each round left one history row. The first is titled with the keyword and holds the
        // answer JSON; the second has the failure title and lacks the keyword. The type column
        // reads back as the text -1.
        ResultHistoryDao(home).use { dao ->
            val rows = dao.readableDatabase.rawQuery(
                "SELECT localPath, title, type, result FROM result_history ORDER BY id", null
            )
            assertEquals(2, rows.count)
            for (title in listOf("cup", "识别失败")) {
                rows.moveToNext()
                assertEquals(listOf(picked.path, title, "-1"), (0..2).map { rows.getString(it) })
                assertEquals(title == "cup", rows.getString(3).contains("\"keyword\":\"cup\""))
            }
            rows.close()
        }
    }

    @Test
    fun denyClosesTheDialogAndARefusalToasts() {
        album("不允许", PERMISSION_GRANTED)
        assertNull(shadowOf(home).lastRequestedPermission)
        // Allowed in the dialog but refused at the prompt, so a toast follows and no gallery
        // starts.
        album("允许", PERMISSION_DENIED)
        assertEquals("请允许获取相关授权", latestToast())
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
