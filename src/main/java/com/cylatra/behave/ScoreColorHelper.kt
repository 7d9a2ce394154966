/*
 * Maps an integer score to a color by sampling a 20x1 bitmap that is painted once, at first use,
 * with a red to blue to green gradient. Scores are clamped to plus or minus 10 and scaled to the
 * range 0 to 1. Negative scores lean red, zero is blue and positive scores lean green.
 */
package com.cylatra.behave

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ScoreColorHelper {

    const val SCORE_COLOR_LIMIT: Int = 10
    private const val GRADIENT_WIDTH: Int = SCORE_COLOR_LIMIT * 2
    private var bmpGradient: Bitmap = Bitmap.createBitmap(GRADIENT_WIDTH, 1, Bitmap.Config.ARGB_8888)

    init {
        val canvas = Canvas(bmpGradient)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = LinearGradient(
            0f, 0f, GRADIENT_WIDTH.toFloat(), 1.0f,
            intArrayOf(Color.RED, Color.BLUE, Color.GREEN),
            floatArrayOf(0.0f, 0.5f, 1.0f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(Rect(0, 0, GRADIENT_WIDTH, 1), paint)
    }

    fun getScoreRatio(score: Int): Float {
        // Worked values: a score of -10 gives 0/20 = 0.0, a score of 0 gives 10/20 = 0.5, and a
        // score of 25 is clamped to 10 and gives 20/20 = 1.0.
        return (min(SCORE_COLOR_LIMIT, max(-SCORE_COLOR_LIMIT, score)) + SCORE_COLOR_LIMIT).toFloat() / (SCORE_COLOR_LIMIT * 2)
    }

    fun getScoreColor(score: Int): Int {
        // The ratio is scaled to the last pixel index, 19, so the result always lands on a pixel
        // from 0 to 19. For example, a score of 0 gives 9.5, which rounds to pixel 10.
        val ratio = getScoreRatio(score) * (GRADIENT_WIDTH - 1)
        return bmpGradient.getPixel(ratio.roundToInt(), 0)
    }
}
