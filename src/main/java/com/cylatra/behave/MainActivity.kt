/*
 * Shows one pager page per kid, with left and right arrow images that step one page at a time. The
 * arrow image is drawn at runtime each time the left arrow view is laid out. After each layout,
 * page selection or adapter change, each arrow is shown only if there is a page on its side. While
 * the user drags the pager, both arrows become fully transparent, and they return once dragging
 * stops. onCreate must run first: it stores the application context that SoundManager reads, and
 * it wires up the adapter and listeners that the other callbacks use.
 */
package com.cylatra.behave

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

class MainActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnLayoutChangeListener, KidAdapter.Listener {

    companion object {
        /**
         * Set in onCreate, so any reader that runs before an activity has been created sees null.
         */
        var appContext: Context? = null
    }

    private var ivPageLeft: ImageView? = null
    private var ivPageRight: ImageView? = null
    private var viewPager: ViewPager? = null

    private var kidAdapter: KidAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appContext = applicationContext

        setContentView(R.layout.activity_main)

        ivPageLeft = findViewById(R.id.iv_page_left)
        ivPageRight = findViewById(R.id.iv_page_right)

        ivPageLeft?.setOnClickListener { onPageLeft() }
        ivPageRight?.setOnClickListener { onPageRight() }
        viewPager = findViewById(R.id.view_pager)
        viewPager?.addOnPageChangeListener(this)

        kidAdapter = KidAdapter(supportFragmentManager)
        kidAdapter?.setListener(this)
        viewPager?.adapter = kidAdapter
        kidHolder = kidAdapter

        // Only the left arrow is watched. The bitmap is sized from that view's measured size, and
        // the right arrow receives the same bitmap whatever its own size.
        ivPageLeft?.addOnLayoutChangeListener(this)
    }

    override fun onLayoutChange(
        view: View?,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        if (ivPageLeft == null || ivPageRight == null) return
        val bitmap = Bitmap.createBitmap(ivPageLeft!!.measuredWidth, ivPageLeft!!.measuredHeight, Bitmap.Config.ARGB_8888)
        val gradCenterX: Float = bitmap.width / 2.0f
        val gradCenterY: Float = bitmap.height / 2.0f
        // Horizontal half-thickness of each chevron arm. For a 100x60 bitmap: edgeX 25, tipX 75,
        // armHalfWidth 10, so the arms span x 15..35 at the top and bottom edges and 65..85 at the
        // tip.
        val armHalfWidth: Float = bitmap.width / 10.0f
        val canvas = Canvas(bitmap)
        val paint: Paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // Chevron pointing right: back edge at a quarter of the width, tip at three quarters
        val edgeX: Float = gradCenterX / 2
        val tipX: Float = gradCenterX + edgeX
        // The gradient is centred on the chevron tip with a radius of half the width. It fades
        // from white at the tip to gray, and CLAMP keeps everything beyond the radius gray.
        paint.shader = RadialGradient(
            tipX, gradCenterY, gradCenterX,
            Color.WHITE, Color.GRAY, Shader.TileMode.CLAMP
        )

        val stroke: Paint = Paint()
        stroke.isAntiAlias = true
        stroke.style = Paint.Style.STROKE
        stroke.color = Color.BLACK
        stroke.strokeWidth = 3.0f

        // The six points trace the outer edge of both arms from top to bottom, then come back
        // along the inner edge through the notch at tipX minus armHalfWidth, so the fill leaves
        // the notch empty.
        val arrow: Path = Path()
        arrow.moveTo(edgeX - armHalfWidth, 0.0f)
        arrow.lineTo(edgeX + armHalfWidth, 0.0f)
        arrow.lineTo(tipX + armHalfWidth, gradCenterY)
        arrow.lineTo(edgeX + armHalfWidth, bitmap.height.toFloat())
        arrow.lineTo(edgeX - armHalfWidth, bitmap.height.toFloat())
        arrow.lineTo(tipX - armHalfWidth, gradCenterY)
        arrow.lineTo(edgeX - armHalfWidth, 0.0f)

        canvas.drawPath(arrow, paint)
        canvas.drawPath(arrow, stroke)

        // The same image is used for both page arrows
        ivPageRight?.setImageBitmap(bitmap)
        ivPageLeft?.setImageBitmap(bitmap)

        // Layout can finish after the first page was selected, so arrow visibility is recomputed
        // here for the current page.
        if (viewPager != null) {
            onPageSelected(viewPager!!.currentItem)
        }
    }

    /**
     * The page count may have changed, so the right arrow's visibility is recomputed for the page
     * still shown.
     */
    override fun onKidsChanged() {
        if (viewPager != null) {
            onPageSelected(viewPager!!.currentItem)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Alpha is used rather than visibility, so the GONE or VISIBLE choice made by onPageSelected
     * survives the drag. Both the idle and settling states restore full opacity.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state != ViewPager.SCROLL_STATE_DRAGGING) {
            if (ivPageLeft != null) {
                ivPageLeft!!.alpha = 1f
            }
            if (ivPageRight != null) {
                ivPageRight!!.alpha = 1f
            }
        } else {
            if (ivPageLeft != null) {
                ivPageLeft!!.alpha = 0f
            }
            if (ivPageRight != null) {
                ivPageRight!!.alpha = 0f
            }
        }
    }

    /**
     * With a count of 3: position 0 hides the left arrow, and position 2 hides the right one. With
     * a count of 1, both arrows are hidden. With a count of 0, position 0 fails both tests and
     * hides both.
     */
    override fun onPageSelected(position: Int) {
        val ivPageLeft: ImageView = this.ivPageLeft ?: return
        val ivPageRight: ImageView = this.ivPageRight ?: return
        val kidAdapter: KidAdapter = this.kidAdapter ?: return
        ivPageLeft.visibility = if (position > 0) View.VISIBLE else View.GONE
        ivPageRight.visibility = if (position < kidAdapter.count - 1) View.VISIBLE else View.GONE
    }

    /**
     * The left arrow is GONE on the first page, so this step is only reachable when a previous
     * page exists.
     */
    private fun onPageLeft() {
        this.viewPager ?: return
        viewPager?.currentItem = viewPager!!.currentItem - 1
    }

    /**
     * The right arrow is GONE on the last page, so this only runs when a next page exists.
     */
    private fun onPageRight() {
        this.viewPager ?: return
        viewPager?.currentItem = viewPager!!.currentItem + 1
    }
}
