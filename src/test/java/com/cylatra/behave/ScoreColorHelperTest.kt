/*
 * Checks that ScoreColorHelper gives ratios of 0, 0.5 and 1 at scores of -25, 0 and 25, and that
 * colours stop changing beyond ten points either way.
 */
package com.cylatra.behave

import android.graphics.Color
import com.cylatra.behave.ScoreColorHelper.getScoreColor
import com.cylatra.behave.ScoreColorHelper.getScoreRatio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScoreColorHelperTest {
    @Test
    fun scoresClampToARampFromRedThroughBlueToGreen() {
        assertEquals(listOf(0f, 0.5f, 1f), listOf(-25, 0, 25).map { getScoreRatio(it) })
        assertEquals(getScoreColor(-10), getScoreColor(-25))
        assertEquals(getScoreColor(10), getScoreColor(25))
        val (red, blue, green) = listOf(-10, 0, 10).map { getScoreColor(it) }
        // The colours at -10, 0 and 10 must each be strong (over 200) in red, blue and green
        // respectively, and weak (under 50) in one other channel.
        assertTrue(Color.red(red) > 200 && Color.blue(blue) > 200 && Color.green(green) > 200)
        assertTrue(Color.green(red) < 50 && Color.red(blue) < 50 && Color.blue(green) < 50)
    }
}
