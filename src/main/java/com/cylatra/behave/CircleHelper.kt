/*
 * Draws a shaded circle into a new transparent bitmap the size of the view: a radial fill, a white
 * highlight fading downward over the upper half, then a black outline. The constructor prepares
 * paints, rectangles, bitmap and canvas. draw() paints them, and callers may keep drawing on the
 * exposed canvas afterward.
 */
package com.cylatra.behave

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import kotlin.math.min

class CircleHelper(borderStrokeWidth: Float, width: Int, height: Int, inColor: Int, outColor: Int, xShineBorder: Float, yShineBorder: Float) {
    var width = width
    var height = height
    private val fillPaint = Paint()
    private val shinePaint = Paint()
    private val strokePaint = Paint()
    private val circleRect = RectF(0f, 0f, 0f, 0f)
    private val shineRect = RectF(0f, 0f, 0f, 0f)
    var bmp: Bitmap
    var canvas: Canvas

    init {
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        shinePaint.isAntiAlias = true
        shinePaint.style = Paint.Style.FILL

        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = borderStrokeWidth
        strokePaint.color = Color.BLACK

        // Insetting by the stroke width keeps the outline inside the bitmap: a 200×200 image with
        // a 6 px stroke gives an oval from 6 to 194 on each axis.
        circleRect.set(borderStrokeWidth, borderStrokeWidth, this.width-borderStrokeWidth, this.height-borderStrokeWidth)
        // The highlight's bottom edge is the circle's vertical centre, so it covers only the upper
        // half.
        shineRect.set(circleRect.left+xShineBorder, circleRect.top+yShineBorder, circleRect.right-xShineBorder, circleRect.centerY())

        val maxDiameter = min(circleRect.width(), circleRect.height())

        bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bmp)

        fillPaint.shader = RadialGradient(circleRect.width()/2, circleRect.height()/2, maxDiameter, inColor, outColor, Shader.TileMode.CLAMP)
        shinePaint.shader = LinearGradient(shineRect.centerX(), shineRect.top, shineRect.centerX(), shineRect.bottom, Color.argb(150, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP)
    }

    /**
     * The outline is drawn last so it stays on top of the fill and the highlight.
     */
    fun draw(): Bitmap {
        canvas.drawOval(circleRect, fillPaint)
        canvas.drawOval(shineRect, shinePaint)
        canvas.drawOval(circleRect, strokePaint)
        return bmp
    }
}
