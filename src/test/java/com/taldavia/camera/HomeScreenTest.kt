/*
 * Checks that the album, scan and two cell buttons are shown, and that the banner and the three
 * feed slots each hold exactly one ad view.
 */
package com.taldavia.camera

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun startShowsHomeScreenWithItsAds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.iv_local, R.id.iv_scan, R.id.iv_cell1, R.id.iv_cell10)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        for (id in listOf(R.id.ad_container, R.id.ad_feed1, R.id.ad_feed2, R.id.ad_feed3)) {
            assertEquals(1, activity.findViewById<ViewGroup>(id).childCount)
        }
    }
}
