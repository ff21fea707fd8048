/*
 * Runs as a Robolectric test so the app starts without a device, and native graphics make the
 * drawn pixels real. The visible text is collected by walking the view tree.
 */
package com.taldavia.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not run by the test command): points the app at the stand-in server given as
 * -Daip=..., starts MainActivity, draws the home screen into target/home.png and prints its words.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Without -Daip it uses port 8099 on this machine.
        LocalServices.pointAt(System.getProperty("aip", "http://127.0.0.1:8099"))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Sized from the laid-out decor view; createBitmap throws if either side is 0.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/home.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen (target/home.png): " + words(screen).joinToString(" | "))
    }

    /**
     * Walks depth first, skipping hidden subtrees, and buttons count as TextViews. For a shown
     * layout holding a visible TextView A and a gone TextView B, the result is [A].
     */
    private fun words(view: View): List<CharSequence> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> emptyList()
    }
}
