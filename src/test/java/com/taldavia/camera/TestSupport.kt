/*
 * ServiceTest starts a MockWebServer when the test object is built and answers each request from
 * answers by its encoded path. It points the app at the server and shuts the server down after
 * every test. The free functions drive the main looper, answer the camera, search view trees and
 * read toasts.
 */
package com.taldavia.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A test against the recognition service on this machine, which answers each path from [answers]
 * and a token always; the app is pointed at it.
 */
abstract class ServiceTest {
    /**
     * The dispatcher reads this map on every request, so a test can add or remove answers at any
     * time; the token answer is there by default.
     */
    protected val answers = mutableMapOf(
        "/oauth/2.0/token" to json("""{"access_token":"token1","expires_in":2592000}""")
    )
    protected val server = MockWebServer()

    /**
     * Runs as the object is built, before subclass fields are set, so activities built in those
     * fields already use the server.
     */
    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        LocalServices.pointAt(server.url("/").toString())
    }

    @After
    fun stop() = server.shutdown()
}

fun json(body: String) = MockResponse().setBody(body)

/** Runs the main looper until [done] holds, for ten seconds at most. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    do {
        // Idling runs what is posted to the main thread, and the sleep lets other threads post
        // their callbacks.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
    throw AssertionError("timed out")
}

/** Answers the system camera's request from [camera] with a photo. */
fun takePhoto(camera: Activity) {
    val request = shadowOf(camera).nextStartedActivityForResult
    // The same request is also in the plain started list; popping it lets later
    // nextStartedActivity calls see the next screen.
    shadowOf(camera).nextStartedActivity
    val photo = Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888)
    // TakePicturePreview reads its bitmap from the data extra.
    shadowOf(camera).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
}

fun findText(view: View, text: String): TextView? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}

/** The words of the latest toast (utilcode's toasts have a view of their own). */
fun latestToast(): CharSequence? {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text
}
