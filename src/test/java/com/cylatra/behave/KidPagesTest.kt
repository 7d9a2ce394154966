package com.cylatra.behave

import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KidPagesTest {
    @Before
    fun setUp() = clearDb()

    private fun kidsInDb() = Kid.getAll().map { "${it.name}=${it.score}" }

    @Test
    fun startShowsOnlyTheAddPageOnAnEmptyDatabase() {
        val main = launchMain().get()
        assertEquals(1, main.pager.adapter!!.count)
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_page_left).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_page_right).visibility)
        assertNotNull(main.findViewById<ImageView>(R.id.iv_page_left).drawable)
        assertNotNull(main.page().findViewById<ImageView>(R.id.iv_add_kid).drawable)
    }
}
