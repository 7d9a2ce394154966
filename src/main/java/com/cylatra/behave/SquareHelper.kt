/*
 * Renders a rounded rectangle into an offscreen ARGB bitmap: a radial-gradient fill, a fading
 * white shine over the upper half, and a black border. The constructor sizes the bitmap and builds
 * every paint and shader once, and draw() only paints onto that same bitmap and returns it.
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

class SquareHelper(borderStrokeWidth: Float, width: Int, height: Int, var cornerRadius: Float, inColor: Int, outColor: Int, xBorder: Float, yBorder: Float) {
    var width = width
    var height = height

    private val fillPaint: Paint = Paint()
    private val shinePaint: Paint = Paint()
    private val strokePaint: Paint = Paint()

    private var rect: RectF = RectF(0f, 0f, 0f, 0f)
    private var shineRect: RectF = RectF(0f, 0f, 0f, 0f)

    lateinit var bmp: Bitmap
    lateinit var canvas: Canvas

    init {
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        shinePaint.isAntiAlias = true
        shinePaint.style = Paint.Style.FILL

        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = borderStrokeWidth
        strokePaint.color = Color.BLACK

        rect = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())
        // The shine is inset by the border amounts on the top, left and right, but ends at the
        // vertical centre with no inset.
        shineRect = RectF(xBorder, yBorder, this.width.toFloat() - xBorder, rect.centerY())

        bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bmp)


        // The larger side sets the gradient radius; for 200x100 the radius is 200, so a corner
        // about 112 away from the centre gets roughly 56% of the way to outColor.
        val max = if (this.width < this.height) this.height else this.width
        fillPaint.shader = RadialGradient(this.width / 2f, this.height / 2f, max.toFloat(), inColor, outColor, Shader.TileMode.CLAMP)
        // Fades vertically from white at alpha 150 at the shine's top to fully transparent at its
        // bottom.
        shinePaint.shader = LinearGradient(shineRect.centerX(), shineRect.top, shineRect.centerX(), shineRect.bottom, Color.argb(150, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP)
    }

    fun draw():Bitmap {
        // Layers go fill, then shine, then stroke, so the border is drawn over both; cornerRadius
        // is read on every call.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)
        canvas.drawRoundRect(shineRect, cornerRadius, cornerRadius, shinePaint)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint)
        return bmp
    }
}
