/*
 * Shows one kid's page with name, score, a drawn face, colored background and four image buttons,
 * all drawn into bitmaps at runtime. onCreateView restores the kid if needed, inflates the layout
 * and registers a layout listener. The first onLayoutChange with nonzero size builds the paints
 * and the face helper, draws every button, the face, score and background, then removes itself. Up
 * and down clicks change the score, store a ScoreDelta and redraw the score, face and background.
 * The stats button sets refreshScore so that onResume reloads the score when the page comes back.
 */
package com.cylatra.behave

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import java.util.Calendar

/**
 * The kid is a mutable property rather than an argument, so a recreated fragment can start with
 * null and fill it in later in onCreateView.
 */
class KidFragment(var kid: Kid?) : Fragment(), View.OnLayoutChangeListener {
    /**
     * The no-argument constructor lets Android recreate the fragment itself; kid is then null
     * until onCreateView looks it up by the saved position.
     */
    constructor() : this(null)
    private var tvScore: TextView? = null
    private var ivFace: ImageView? = null
    private var clBackground: ConstraintLayout? = null
    /**
     * Stays 0 until the first measured layout; drawBackground sizes the gradient from these two
     * values.
     */
    private var backgroundWidth = 0
    private var backgroundHeight = 0

    private var borderStrokeWidth = 0f
    private var smileStrokeWidth = 15.0f
    private var faceCircleHelper: CircleHelper? = null
    private val eyeFillPaint = Paint()
    private val smilePaint = Paint()
    private var myVib: Vibrator? = null
    private var refreshScore = false // after the StatsActivity is called, refresh the score on our resume

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A recreated fragment (kid null) gets its kid back by position from kidHolder. A new page
        // that the pager hands another page's old state keeps its own kid. The -1 default means
        // no position was saved, and kid stays as it was.
        if (savedInstanceState != null) {
            if (kidHolder != null && kid == null) {
                val position = savedInstanceState.getInt(POSITION, -1)
                if (position >= 0) {
                    kid = kidHolder!!.getKid(position)
                }
            }
        }

        // Stored here so that all three click handlers can share one vibrator.
        myVib = (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        val v = inflater.inflate(R.layout.fragment_kid, container, false)
        // With no kid, the bare view is returned and the layout listener is never added. The draw
        // methods then never run from layout, and each click handler returns early.
        val kid = this.kid ?: return v.rootView
        val kidlbl = v.findViewById<TextView>(R.id.tv_kid_label)
        kidlbl.text = kid.name
        clBackground = v.findViewById(R.id.cl_root)
        clBackground?.addOnLayoutChangeListener(this)
        tvScore = v.findViewById(R.id.tv_score)
        ivFace = v.findViewById(R.id.iv_face)
        return v.rootView
    }

    override fun onResume() {
        super.onResume()
        if (refreshScore) {
            kid?.refreshScore()
            refreshScore = false
        }
        drawScore()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val kid = this.kid
        if (kidHolder != null && kid != null) {
            // Saves the kid's index from kidHolder under POSITION so a recreated fragment can
            // fetch the same kid in onCreateView.
            outState.putInt(POSITION, kidHolder!!.getKidPosition(kid))
        }
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val x = clBackground?.measuredWidth
        val y = clBackground?.measuredHeight
        // The layout may run before the view has a size, so this waits and keeps the listener
        // attached until both dimensions are nonzero.
        if (x == null || y == null || x == 0 || y == 0) {
            return
        }
        backgroundWidth = x
        backgroundHeight = y
        // The face bitmap is sized from the measured ImageView, so it must be read here, after
        // layout, not in onCreateView.
        val faceWidth = ivFace!!.measuredWidth
        val faceHeight = ivFace!!.measuredHeight

        // now that we have the pixel size, set up the drawing tools.
        clBackground?.removeOnLayoutChangeListener(this)

        // This layout is too small so I make the lines a bit thiker than I might otherwise
        borderStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        // Replaces the 15f default with 5dp in pixels; on a density of 3 this is 15px.
        smileStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics)
        val xShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
        val yShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        // Must be built before drawFace runs, because drawFace dereferences faceCircleHelper with
        // !! and would throw if it were null.
        faceCircleHelper = CircleHelper(
            borderStrokeWidth,
            faceWidth,
            faceHeight,
            Color.YELLOW,
            Color.argb(255, 100, 100, 0),
            xShineBorder,
            yShineBorder
        )

        // now the eye fill
        eyeFillPaint.isAntiAlias = true
        eyeFillPaint.style = Paint.Style.FILL
        eyeFillPaint.color = Color.BLACK

        // now the smile
        smilePaint.isAntiAlias = true
        smilePaint.style = Paint.Style.STROKE
        smilePaint.strokeWidth = smileStrokeWidth
        smilePaint.color = Color.BLACK

        // draw the stats and delete buttons
        drawStatsAndDelete()

        // draw the up and down buttons
        drawUpDown()

        // draw the face
        drawFace()

        // draw the score
        drawScore()

        // set the background
        drawBackground()
    }

    private fun drawStatsAndDelete() {
        val v = view
        val ivDelete = v?.findViewById<ImageView>(R.id.iv_delete)
        val ivStats = v?.findViewById<ImageView>(R.id.iv_stats)
        ivDelete?.setOnClickListener {
            val kid = this.kid ?: return@setOnClickListener
            // VibrationEffect exists only from API 26, so older devices skip the buzz and go
            // straight to the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)) // milliseconds
            }
            // put up an alert
            val title = String.format(getString(R.string.delete_title), kid.name)
            val msg = String.format(getString(R.string.delete_msg), kid.name)
            val alertDialog = AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.yes) { dialog, which ->
                    ScoreDelta.deleteAllForKid(kid)
                    // The kid's score deltas are deleted first, then the kid itself, then it is
                    // removed from kidHolder.
                    kid.delete()
                    kidHolder?.removeKid(kid)
                }
                .setNegativeButton(R.string.no) { dialog, which -> }
                .create()

            alertDialog.show()
        }
        ivStats?.setOnClickListener {
            val kid = this.kid ?: return@setOnClickListener
            // Set before launching StatsActivity so the next onResume calls kid.refreshScore()
            // once and clears the flag.
            refreshScore = true
            startActivity(StatsActivity.newIntent(context, kid))
        }
        // Both the delete and stats bitmaps are sized from ivDelete alone, so the two icons share
        // one box size.
        val boxWidth = ivDelete!!.measuredWidth
        val boxHeight = ivDelete!!.measuredHeight
        // 10dp corners; the shine borders are 4dp in pixels, e.g. 12px at a density of 3.
        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        val xShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
        val yShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
        val redSquareHelper = SquareHelper(
            borderStrokeWidth,
            boxWidth,
            boxHeight,
            cornerRadius,
            Color.RED,
            Color.BLACK,
            xShineBorder,
            yShineBorder
        )
        val blueSquareHelper = SquareHelper(
            borderStrokeWidth,
            boxWidth,
            boxHeight,
            cornerRadius,
            Color.BLUE,
            Color.BLACK,
            xShineBorder,
            yShineBorder
        )
        // The colored squares are drawn first, and the white X and graph lines then go on top of
        // the same canvases.
        redSquareHelper.draw()
        blueSquareHelper.draw()



        // draw the x
        val linePaint = Paint()
        linePaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
        linePaint.color = Color.WHITE
        linePaint.strokeCap = Paint.Cap.ROUND
        // With DELETE_PADDING 0.27 on a 100px box, the two diagonals run from 27 to 73 on each
        // axis, forming an X.
        redSquareHelper.canvas.drawLine(
            boxWidth * DELETE_PADDING,
            boxHeight * DELETE_PADDING,
            boxWidth - boxWidth * DELETE_PADDING,
            boxHeight - boxHeight * DELETE_PADDING,
            linePaint
        )
        redSquareHelper.canvas.drawLine(
            boxWidth * DELETE_PADDING,
            boxHeight - boxHeight * DELETE_PADDING,
            boxWidth - boxWidth * DELETE_PADDING,
            boxHeight * DELETE_PADDING,
            linePaint
        )
        // draw the graph
        linePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        // A four-segment zigzag from the lower left, up to 30% x, down, up to 70% x and back to
        // the bottom right, which looks like a small line chart.
        val path = Path()
        path.moveTo(boxWidth * 0.2f, boxHeight - boxHeight * DELETE_PADDING)
        path.lineTo(boxWidth * 0.3f, boxHeight * 0.5f)
        path.lineTo(boxWidth * 0.5f, boxHeight * 0.7f)
        path.lineTo(boxWidth * 0.7f, boxHeight * 0.3f)
        path.lineTo(boxWidth * 0.8f, boxHeight - boxHeight * DELETE_PADDING)
        blueSquareHelper.canvas.drawPath(path, linePaint)
        ivDelete.setImageBitmap(redSquareHelper.bmp)
        ivStats?.setImageBitmap(blueSquareHelper.bmp)
    }

    private fun drawUpDown() {
        // helper vars
        val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        val v = view
        val ivUp = v?.findViewById<ImageView>(R.id.iv_up)
        ivUp?.setOnClickListener {
            val kid = this.kid ?: return@setOnClickListener
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)) // milliseconds
            }
            SoundManager.playGood()
            kid.score += 1
            kid.updateScore()
            val calendar = Calendar.getInstance()
            // Records the change with the current time in milliseconds and +1. The !! throws if
            // the kid has no id.
            ScoreDelta(calendar.time.time, 1, kid.id!!).insert()
            // The score text, face and background all depend on kid.score, so all three are
            // redrawn after every change.
            drawScore()
            drawFace()
            drawBackground()
        }
        val ivDown = v?.findViewById<ImageView>(R.id.iv_down)
        ivDown?.setOnClickListener {
            val kid = this.kid ?: return@setOnClickListener
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)) // milliseconds
            }
            SoundManager.playBad()
            kid.score -= 1
            kid.updateScore()
            val calendar = Calendar.getInstance()
            // Same as the up button but with -1, so summing a kid's deltas follows the score.
            ScoreDelta(calendar.time.time, -1, kid.id!!).insert()
            drawScore()
            drawFace()
            drawBackground()
        }
        val boxWidth = ivUp!!.measuredWidth
        val boxHeight = ivUp!!.measuredHeight
        val xShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics)
        val yShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, resources.displayMetrics)
        val greenCircleHelper = CircleHelper(borderStrokeWidth, boxWidth, boxHeight, Color.GREEN, Color.BLACK, xShineBorder, yShineBorder)
        val redCircleHelper = CircleHelper(borderStrokeWidth, boxWidth, boxHeight, Color.RED, Color.BLACK, xShineBorder, yShineBorder)

        // draw the plus sign
        val linePaint = Paint()
        linePaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = lineWidth
        linePaint.color = Color.WHITE
        linePaint.strokeCap = Paint.Cap.ROUND
        greenCircleHelper.draw()
        // PLUS_MINUS_PADDING 0.25 keeps each bar between 25% and 75% of the circle's width or
        // height, crossing at the center.
        greenCircleHelper.canvas.drawLine(
            greenCircleHelper.width * PLUS_MINUS_PADDING,
            greenCircleHelper.height / 2f,
            greenCircleHelper.width - greenCircleHelper.width * PLUS_MINUS_PADDING,
            greenCircleHelper.height / 2f,
            linePaint
        )
        greenCircleHelper.canvas.drawLine(
            greenCircleHelper.width / 2f,
            greenCircleHelper.height * PLUS_MINUS_PADDING,
            greenCircleHelper.width / 2f,
            greenCircleHelper.height - greenCircleHelper.height * PLUS_MINUS_PADDING,
            linePaint
        )
        ivUp.setImageBitmap(greenCircleHelper.bmp)
        // draw the minus sign
        redCircleHelper.draw()
        // Uses greenCircleHelper's width and height. Both helpers were built from the same
        // boxWidth and boxHeight, so the minus bar matches the plus sign's horizontal bar.
        redCircleHelper.canvas.drawLine(
            greenCircleHelper.width * PLUS_MINUS_PADDING,
            greenCircleHelper.height / 2f,
            greenCircleHelper.width - greenCircleHelper.width * PLUS_MINUS_PADDING,
            greenCircleHelper.height / 2f,
            linePaint
        )
        ivDown?.setImageBitmap(redCircleHelper.bmp)
    }

    private fun drawFace() {
        val kid = this.kid ?: return
        // Called before the eyes and smile are painted onto the same canvas, so those features
        // land on the helper's circle.
        faceCircleHelper!!.draw()
        // draw the eyes
        val pctFull = ScoreColorHelper.getScoreRatio(kid.score)
        // I want the eyes to close with 1.0 to .05
        val eyeBlink = (1f - pctFull) * 0.05f
        faceCircleHelper!!.canvas.drawOval(
            RectF(
                faceCircleHelper!!.width * 0.3f,
                faceCircleHelper!!.height * (0.3f + eyeBlink),
                faceCircleHelper!!.width * 0.4f,
                faceCircleHelper!!.height * (0.5f - eyeBlink)
            ), eyeFillPaint
        )
        faceCircleHelper!!.canvas.drawOval(
            RectF(
                faceCircleHelper!!.width * 0.6f,
                faceCircleHelper!!.height * (0.3f + eyeBlink),
                faceCircleHelper!!.width * 0.7f,
                faceCircleHelper!!.height * (0.5f - eyeBlink)
            ), eyeFillPaint
        )

        // draw the smile
        // I want the smile to be from .5 for no smile to 1.0 for big smile
        val smilePct = SMILE_TOP + (SMILE_BOTTOM - SMILE_TOP) * pctFull
        val path = Path()
        path.moveTo(faceCircleHelper!!.width * 0.2f, faceCircleHelper!!.height * 0.75f)
        path.quadTo(
            faceCircleHelper!!.width * 0.5f,
            faceCircleHelper!!.height * smilePct,
            faceCircleHelper!!.width * 0.8f,
            faceCircleHelper!!.height * 0.75f
        )
        faceCircleHelper!!.canvas.drawPath(path, smilePaint)
        ivFace?.setImageBitmap(faceCircleHelper!!.bmp)
    }

    private fun drawBackground() {
        val kid = this.kid ?: return
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // The radial gradient runs from the score color at the center out to black at the edge.
        val colors: IntArray = intArrayOf(ScoreColorHelper.getScoreColor(kid.score), Color.BLACK)

        gradientDrawable.colors = colors
        gradientDrawable.gradientType = GradientDrawable.RADIAL_GRADIENT
        gradientDrawable.setSize(backgroundWidth, backgroundHeight)
        // I want the radius to be the larger dimension * 1.5
        gradientDrawable.gradientRadius =
            1.5f * (if (backgroundWidth > backgroundHeight) backgroundWidth.toFloat() else backgroundHeight.toFloat())
        clBackground?.background = gradientDrawable
    }

    private fun drawScore() {
        val kid = this.kid ?: return
        // Called from onResume and after each click; tvScore is null until onCreateView has run
        // with a kid.
        tvScore?.text = kid.score.toString()
    }

    companion object {
        /**
         * Bundle key for the kid's index in kidHolder, written in onSaveInstanceState and read in
         * onCreateView.
         */
        private const val POSITION = "position"
        const val PLUS_MINUS_PADDING = 0.25f

        /**
         * The fraction of the box left clear on each side of the delete X and at the graph's low
         * points.
         */
        private const val DELETE_PADDING = 0.27f
        /**
         * SMILE_TOP and SMILE_BOTTOM bound the smile control point as fractions of the face
         * height, from 0.5 up to 1.0.
         */
        private const val SMILE_TOP = 0.5f
        private const val SMILE_BOTTOM = 1.0f

    }

}
