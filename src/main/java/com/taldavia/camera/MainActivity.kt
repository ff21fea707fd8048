/*
 * Shows HomeFragment as the whole content of the launcher screen.
 */
package com.taldavia.camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Launcher activity: shows the home screen.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and replacing it again would rebuild it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, HomeFragment())
                .commit()
        }
    }
}
