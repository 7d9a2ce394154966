/*
 * Shows one kid's score history as a line graph drawn into a bitmap, and imports or exports that
 * history as a two-column CSV. onCreate loads the kid and all its ScoreDelta records into
 * scoreDeltas. The first layout pass that gives the graph view a non-zero size creates the bitmap
 * and graph area, wires the toggle buttons and draws everything. The range and delta fields hold
 * the toggle state that drawGraph reads, and each toggle click redraws its buttons and then the
 * graph. Import stores new rows, then reloads scoreDeltas, recomputes the kid's score from them
 * and redraws.
 */
package com.cylatra.behave

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cylatra.behave.ScoreColorHelper.SCORE_COLOR_LIMIT
import com.cylatra.behave.ScoreColorHelper.getScoreColor
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Implements OnLayoutChangeListener so that drawing waits until the graph view has a measured
 * size; the button images are also drawn from their views' measured sizes.
 */
class StatsActivity : AppCompatActivity(), View.OnLayoutChangeListener {

    companion object {
        /**
         * Extra key carrying the kid's id from newIntent to onCreate.
         */
        private const val INTENT_KID_ID = "kid_id"

        /**
         * Builds the intent that opens this screen for the given kid; only the id travels, and
         * onCreate looks the kid up again.
         */
        fun newIntent(context: Context?, kid: Kid): Intent {
            val intent = Intent(context, StatsActivity::class.java)
            intent.putExtra(INTENT_KID_ID, kid.id)
            return intent
        }

        // Import and export settings
        private const val HEADER_TIME = "time"
        /**
         * The two header names are written as the CSV's first line on export and are required,
         * trimmed and lowercased, on import.
         */
        private const val HEADER_DELTA = "delta"

        /**
         * Request codes for the permission prompts; onRequestPermissionsResult uses them to resume
         * whichever of export or import asked.
         */
        private const val REQUEST_CODE_EXPORT = 737
        private const val REQUEST_CODE_IMPORT = 838

        /**
         * Request code for the file chooser, matched in onActivityResult.
         */
        private const val FILE_SELECT_CODE = 69

        // Graphics settings
        const val HORIZONTAL_EDGE_PADDING = 0.2f
        /**
         * Fractions of the import/export button size: the horizontal value insets the tray sides
         * from left and right, and this one insets the tray top and bottom.
         */
        const val VERTICAL_EDGE_PADDING = 0.27f
        /**
         * Arrow-head spread as a fraction of button width (split half to each side) and head depth
         * as a fraction of button height.
         */
        const val ARROW_TIP_WIDTH = 0.25f
        const val ARROW_TIP_HEIGHT = 0.2f
    }

    /**
     * Time window drawn by drawGraph; ALL starts at the first stored record, while MONTH and WEEK
     * start at midnight 30 or 7 days before today.
     */
    enum class Range {
        ALL,
        MONTH,
        WEEK
    }

    /**
     * Looked up in onCreate and treated as non-null afterwards, since several paths dereference it
     * with !!.
     */
    var kid: Kid? = null
    private var myVib: Vibrator? = null

    /**
     * The range and type buttons are found in onLayoutChange, and export and import in onCreate,
     * so each stays null until its lookup runs.
     */
    var ivAll: ImageView? = null
    var ivMonth: ImageView? = null
    var ivWeek: ImageView? = null
    var ivDelta: ImageView? = null
    var ivScore: ImageView? = null
    var ivStats: ImageView? = null
    var ivExport: ImageView? = null
    var ivImport: ImageView? = null

    /**
     * All deltas for the kid, as returned by ScoreDelta.getAllForKid; drawGraph treats index 0 as
     * the earliest record.
     */
    var scoreDeltas = arrayListOf<ScoreDelta>()

    /**
     * Off-screen bitmap and its canvas, created once in onLayoutChange at the graph view's size;
     * drawGraph clears them and redraws into them each time.
     */
    var statsBmp: Bitmap? = null
    var statsCanvas: Canvas? = null
    /**
     * statsRect covers the whole bitmap; graphRect is the plotting area inside it, leaving a left
     * column for value labels and a band at the bottom.
     */
    var statsRect = RectF(0f, 0f, 0f, 0f)
    var graphRect = RectF(0f, 0f, 0f, 0f)

    /**
     * Set in onLayoutChange from labelPaint; graphRect is derived from these values.
     */
    var labelWidth = 0f
    var labelHeight = 0f
    var xPadding = 0f
    var yPadding = 0f
    var labelPaint = Paint()

    /**
     * Current toggle state: which time window to show, and whether to plot per-day change (true)
     * or the running score (false).
     */
    var range = Range.ALL
    var delta = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        myVib = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // A missing extra yields -1 as the id passed to Kid.getKid.
        val kidId = intent.getLongExtra(INTENT_KID_ID, -1)
        kid = Kid.getKid(kidId)

        // Loaded before the layout is set, so the first drawGraph call already has data.
        scoreDeltas = ScoreDelta.getAllForKid(kid!!)

        setContentView(R.layout.activity_stats)

        ivStats = findViewById(R.id.iv_stats)
        // The view has no size yet at this point; the listener finishes setup once the view is
        // measured.
        ivStats?.addOnLayoutChangeListener(this)

        val tvKidLabel: TextView = findViewById(R.id.tv_kid_label)
        tvKidLabel.text = kid?.name

        ivExport = findViewById(R.id.iv_export)
        ivImport = findViewById(R.id.iv_import)

        ivExport?.setOnClickListener {
            exportData()
        }

        ivImport?.setOnClickListener {
            importData()
        }

    }

    /**
     * Runs on each layout until the graph view reports a non-zero size, then unregisters itself,
     * so the setup below happens once.
     */
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val width = ivStats?.measuredWidth
        val height = ivStats?.measuredHeight

        // Bitmap.createBitmap rejects a zero width or height, so setup waits for a later layout
        // pass.
        if (width == null || height == null || width == 0 || height == 0) {
            return
        }

        ivStats?.removeOnLayoutChangeListener(this)

        statsRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        ivAll = findViewById(R.id.iv_all)
        ivMonth = findViewById(R.id.iv_month)
        ivWeek = findViewById(R.id.iv_week)

        // Each toggle ignores taps on the option already selected; otherwise it gives a 50 ms
        // vibration on API 26 and later, stores the new state, and redraws both the buttons and
        // the graph.
        ivAll?.setOnClickListener {
            if (range != Range.ALL) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                range = Range.ALL
                drawRangeButtons()
                drawGraph()
            }
        }

        ivMonth?.setOnClickListener {
            if (range != Range.MONTH) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                range = Range.MONTH
                drawRangeButtons()
                drawGraph()
            }
        }

        ivWeek?.setOnClickListener {
            if (range != Range.WEEK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                range = Range.WEEK
                drawRangeButtons()
                drawGraph()
            }
        }

        ivDelta = findViewById(R.id.iv_delta)
        ivScore = findViewById(R.id.iv_score)

        // Delta and score are mutually exclusive: each button only switches into its own mode.
        ivDelta?.setOnClickListener {
            if (!delta) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                delta = true
                drawTypeButtons()
                drawGraph()
            }
        }

        ivScore?.setOnClickListener {
            if (delta) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                delta = false
                drawTypeButtons()
                drawGraph()
            }
        }

        // The bitmap matches the view's measured pixels, so graph coordinates map one to one onto
        // the view.
        statsBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        statsCanvas = Canvas(statsBmp!!)

        labelPaint.isAntiAlias = true
        labelPaint.style = Paint.Style.FILL
        labelPaint.color = Color.WHITE
        labelPaint.isFakeBoldText = true
        // Every value label gets a shadow offset 10 px right and down with a 10 px blur radius.
        labelPaint.setShadowLayer(
            10f,
            10f,
            10f,
            Color.argb(170, 0, 0, 0)
        )
        // Converts 16 sp to pixels for the current display density and font scale.
        labelPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
        // Reserves the left label column at the width of a sample three-character number in this
        // paint.
        labelWidth = labelPaint.measureText("666")
        // Full line height from ascent to descent, used to leave room below the graph.
        labelHeight = labelPaint.fontMetrics.descent - labelPaint.fontMetrics.ascent

        xPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        yPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)

        // Example: a 1000×600 bitmap with labelWidth 40, padding 10 and labelHeight 20 gives a
        // graph area from (50, 10) to (990, 570).
        graphRect = RectF(
            labelWidth + xPadding,
            yPadding,
            statsRect.right - xPadding,
            statsRect.bottom - labelHeight - yPadding
        )

        // These calls need ivAll through ivScore to be assigned above, because they read those
        // views' measured sizes.
        drawRangeButtons()

        drawTypeButtons()

        drawImportExport()

        drawGraph()
    }

    /**
     * Redraws the three range buttons as rounded squares, the selected one red and the others
     * green; dp sizes are converted on each call.
     */
    fun drawRangeButtons() {
        val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        val hPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics)
        val vPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)

        val allColor = if (range == Range.ALL) Color.RED else Color.GREEN
        val allHelper = SquareHelper(
            strokeWidth,
            ivAll!!.measuredWidth,
            ivAll!!.measuredHeight,
            cornerRadius,
            allColor,
            Color.BLACK,
            hPad,
            vPad
        )
        val monthColor = if (range == Range.MONTH) Color.RED else Color.GREEN
        val monthHelper = SquareHelper(
            strokeWidth,
            ivMonth!!.measuredWidth,
            ivMonth!!.measuredHeight,
            cornerRadius,
            monthColor,
            Color.BLACK,
            hPad,
            vPad
        )
        val weekColor = if (range == Range.WEEK) Color.RED else Color.GREEN
        val weekHelper = SquareHelper(
            strokeWidth,
            ivWeek!!.measuredWidth,
            ivWeek!!.measuredHeight,
            cornerRadius,
            weekColor,
            Color.BLACK,
            hPad,
            vPad
        )

        ivAll?.setImageBitmap(allHelper.draw())
        ivMonth?.setImageBitmap(monthHelper.draw())
        ivWeek?.setImageBitmap(weekHelper.draw())
    }

    /**
     * Same as drawRangeButtons for the delta/score pair; exactly one of the two is red because
     * both colours come from the single delta flag.
     */
    fun drawTypeButtons() {
        val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        val hPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics)
        val vPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)

        val deltaColor = if (delta) Color.RED else Color.GREEN
        val deltaHelper = SquareHelper(
            strokeWidth,
            ivDelta!!.measuredWidth,
            ivDelta!!.measuredHeight,
            cornerRadius,
            deltaColor,
            Color.BLACK,
            hPad,
            vPad
        )
        val scoreColor = if (!delta) Color.RED else Color.GREEN
        val scoreHelper = SquareHelper(
            strokeWidth,
            ivScore!!.measuredWidth,
            ivScore!!.measuredHeight,
            cornerRadius,
            scoreColor,
            Color.BLACK,
            hPad,
            vPad
        )

        ivDelta?.setImageBitmap(deltaHelper.draw())
        ivScore?.setImageBitmap(scoreHelper.draw())
    }

    /**
     * With no records it returns before clearing, so the bitmap keeps whatever was drawn before.
     */
    fun drawGraph() {
        if (scoreDeltas.isEmpty()) {
            return
        }

        // Clears every pixel to transparent before redrawing; CLEAR mode ignores the colour
        // argument.
        statsCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        /* Grab the earliest record time and the current time */
        val startTime = scoreDeltas[0].time
        val today = Calendar.getInstance()
        // now is the reference for every day offset below; offset 0 is the 24 hours ending now.
        val now = today.timeInMillis

        /* Set up days difference calculator */
        val startDay = GregorianCalendar()
        startDay.timeInMillis = startTime

        val endDay = GregorianCalendar()
        endDay.timeInMillis = now

        // For MONTH and WEEK the start is rebuilt from today's date rather than from the first
        // record; for ALL it stays on the first record's date.
        when (range) {
            Range.MONTH -> {
                /* Set the start day to 30 days in the past */
                startDay.set(Calendar.YEAR, endDay.get(Calendar.YEAR))
                startDay.set(Calendar.DAY_OF_YEAR, endDay.get(Calendar.DAY_OF_YEAR))
                // Calendar.add carries into the year, so a date in early January lands in the
                // previous December.
                startDay.add(Calendar.DAY_OF_YEAR, -30)
            }
            Range.WEEK -> {
                /* Set the start day to 7 days in the past */
                startDay.set(Calendar.YEAR, endDay.get(Calendar.YEAR))
                startDay.set(Calendar.DAY_OF_YEAR, endDay.get(Calendar.DAY_OF_YEAR))
                startDay.add(Calendar.DAY_OF_YEAR, -7)
            }
            else -> {
                /* Use the earliest record for the start day */
            } // Range.ALL
        }

        // The window starts at midnight of the start day, so a record from any time that day is
        // kept.
        startDay.set(Calendar.HOUR_OF_DAY, 0)
        startDay.set(Calendar.MINUTE, 0)
        startDay.set(Calendar.SECOND, 0)
        startDay.set(Calendar.MILLISECOND, 0)

        endDay.set(Calendar.HOUR_OF_DAY, 23)
        endDay.set(Calendar.MINUTE, 59)
        endDay.set(Calendar.SECOND, 59)
        endDay.set(Calendar.MILLISECOND, 999)

        // netDaily is the day being accumulated, as (days ago, value); daily collects finished
        // days in input order.
        var netDaily: Pair<Int, Int>? = null
        var net = 0
        val daily = arrayListOf<Pair<Int, Int>>()

        for (change in scoreDeltas) {
            // net is summed before the range check, so in score mode the running total includes
            // records older than the window.
            net += change.delta

            if (change.time < startDay.timeInMillis) {
                /* Discard entries outside the range */
                continue
            }

            // Days are counted in whole 24-hour blocks back from now, not by calendar date: with
            // now at 08:00, a record from 23:00 yesterday is 9 hours old and gives 0, the same
            // bucket as today, while one 36 hours old gives 1.
            val dayDiffMilli = now - change.time
            val dayDiff = (dayDiffMilli / (24 * 60 * 60 * 1000)).toInt()

            // Only consecutive records with the same offset merge, so the grouping depends on
            // scoreDeltas being in time order.
            if (netDaily != null && netDaily.first == dayDiff) {
                // In delta mode a day's value is the sum of its changes; in score mode it is the
                // running total after the day's last record.
                netDaily = if (delta) {
                    /* Keep stacking delta for the day */
                    Pair(dayDiff, netDaily.second + change.delta)
                } else {
                    /* Track the behaviour score from the end of the day */
                    Pair(dayDiff, net)
                }
            } else {
                /* Finish out these lines, and start a new entry */
                netDaily?.let { daily.add(it) }
                netDaily = if (delta) {
                    /* Reset the delta for the day */
                    Pair(dayDiff, change.delta)
                } else {
                    /* Track the behaviour score from the end of the day */
                    Pair(dayDiff, net)
                }
            }
        }

        // Happens when every record falls before the window start; the cleared bitmap is shown so
        // the old graph disappears.
        if (netDaily == null) {
            /* Nothing to draw, bail out */
            ivStats?.setImageBitmap(statsBmp)
            return
        }

        /* Add the last day */
        daily.add(netDaily)

        /* Find the lowest and highest daily values */
        var min = 0
        // min and max start at 0, so the vertical scale always includes zero even when every day
        // is positive or every day is negative.
        var max = 0

        for (day in daily) {
            val score = day.second
            if (score < min) {
                min = score
            }
            if (score > max) {
                max = score
            }
        }

        /* Draw the days */
        val maxDays = if (range == Range.ALL) {
            // For ALL, the first day in the list is the oldest in time order, so its offset spans
            // the whole x axis.
            daily[0].first
        } else if (range == Range.MONTH) {
            // A record from the window's first calendar day can be 30 (or 7) whole days old.
            30
        } else {
            7
        }

        // Example: daily values -3 and 5 give a spread of 8.
        val spread = max - min

        // Avoids dividing by zero: if every kept record is from today, maxDays is 0 and the x
        // scale uses 1.
        val xMax = (if (maxDays > 0) {
            maxDays
        } else {
            1
        }).toFloat()

        // Spread is 0 only when min and max are both 0, since they bracket zero; the y scale then
        // uses 2.
        val yMax = (if (spread > 0) {
            spread
        } else {
            2
        }).toFloat()

        // dx and dy are pixels per day and pixels per score point.
        val dx = graphRect.width() / xMax
        val dy = graphRect.height() / yMax

        // Pixel row of value 0; since min ≤ 0 it sits max*dy below the top. With min -3, max 5 and
        // a 400 px tall graph, dy is 50 and y0 is 250 px below graphRect.top.
        val y0 = graphRect.top + graphRect.height() - (0 - min) * dy

        /* Draw the graph */
        val lifePath = Path()
        var i = 0

        for (day in daily) {
            // Today (dayDiff 0) sits at the right edge and older days move left.
            val x = graphRect.left + graphRect.width() - day.first * dx
            // Higher values sit higher: in that example, value 5 maps to graphRect.top and -3 to
            // graphRect.bottom.
            val y = graphRect.top + graphRect.height() - (day.second - min) * dy

            // The path starts on the zero line under the first day and, after the last point,
            // drops back to the zero line, so the trace is bracketed by two vertical segments.
            if (i == 0) {
                // Drop into the zero line.
                lifePath.moveTo(x, y0)
            }

            lifePath.lineTo(x, y)

            if (i == daily.size - 1) {
                lifePath.lineTo(x, y0)
            }

            i++
        }

        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        // Line thickness of 7 dp.
        paint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, resources.displayMetrics)
        paint.setShadowLayer(10f, 10f, 10f, Color.argb(170, 0, 0, 0))

        /* The shader lookups gives us: top color, top-level stop, bottom level stop, bottom color */
        var shaderColors = arrayListOf<Int>()
        // Colours and stops run from the top to the bottom of graphRect; a stop at fraction f
        // matches value max - f*yMax, so each stop sits where its score falls on the graph. With
        // max 5 and min -3 inside ±SCORE_COLOR_LIMIT, the result is colours for 5, 0 and -3 at 0,
        // 0.625 and 1.
        var shaderStops = arrayListOf<Float>()

        // Above SCORE_COLOR_LIMIT the colour is held flat: the band from max down to the limit,
        // ending at fraction (max - limit)/yMax, uses the limit's colour.
        if (max > SCORE_COLOR_LIMIT) {
            shaderColors.add(getScoreColor(SCORE_COLOR_LIMIT))
            shaderStops.add(0f)

            shaderColors.add(getScoreColor(SCORE_COLOR_LIMIT))
            shaderStops.add((max - SCORE_COLOR_LIMIT) / yMax)
        } else if (max == SCORE_COLOR_LIMIT) {
            shaderColors.add(getScoreColor(SCORE_COLOR_LIMIT))
            shaderStops.add(0f)
        } else if (max > 0) {
            shaderColors.add(getScoreColor(max))
            shaderStops.add(0f)
        }

        // Zero's colour is pinned at fraction max/yMax, which is exactly the zero line y0 when
        // spread > 0.
        shaderColors.add(getScoreColor(0))
        shaderStops.add(if (max == 0) 0f else max / yMax)

        // Mirrors the top: below -SCORE_COLOR_LIMIT, the band from the negative limit down to min
        // keeps that limit's colour and ends at the bottom (1).
        if (min < -SCORE_COLOR_LIMIT) {
            shaderColors.add(getScoreColor(-SCORE_COLOR_LIMIT))
            // The negative limit lies max + limit points below the top, hence this fraction.
            shaderStops.add((max + SCORE_COLOR_LIMIT) / yMax)

            shaderColors.add(getScoreColor(-SCORE_COLOR_LIMIT))
            shaderStops.add(1f)
        } else if (min == -SCORE_COLOR_LIMIT) {
            shaderColors.add(getScoreColor(-SCORE_COLOR_LIMIT))
            shaderStops.add(1f)
        } else if (min < 0) {
            shaderColors.add(getScoreColor(min))
            shaderStops.add(1f)
        }

        // A single colour (all values 0) cannot form a gradient, so a plain blue stroke is used
        // instead.
        if (shaderColors.size > 1) {
            // A vertical gradient fixed to graphRect; CLAMP extends the end colours beyond it.
            val shader = LinearGradient(
                graphRect.centerX(),
                graphRect.top,
                graphRect.centerX(),
                graphRect.bottom,
                shaderColors.toIntArray(),
                shaderStops.toFloatArray(),
                Shader.TileMode.CLAMP
            )
            paint.shader = shader
        } else {
            paint.color = Color.BLUE
        }
        statsCanvas?.drawPath(lifePath, paint)

        // Resets the stroke paint for the thin black zero axis drawn across the full graph width.
        paint.clearShadowLayer()
        paint.shader = null
        paint.color = Color.BLACK
        paint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        statsCanvas?.drawLine(graphRect.left, y0, graphRect.right, y0, paint)

        labelPaint.color = getScoreColor(max)
        // A baseline at -ascent puts the top of the max label on the bitmap's top edge, in the
        // left label column at x 0.
        statsCanvas?.drawText(max.toString(), 0f, -labelPaint.fontMetrics.ascent, labelPaint)

        labelPaint.color = getScoreColor(min)
        // The min label rests its descent on graphRect.bottom, level with the lowest plotted
        // value.
        statsCanvas?.drawText(min.toString(), 0f, graphRect.bottom - labelPaint.fontMetrics.descent, labelPaint)

        // Since min ≤ 0 ≤ max, both being non-zero means zero lies strictly inside the scale and
        // needs its own label at y0; otherwise the max or min label already reads 0.
        if (max != 0 && min != 0) {
            // Zero exists, put a zero up
            labelPaint.color = getScoreColor(0)
            statsCanvas?.drawText(0.toString(), 0f, y0, labelPaint)
        }

        ivStats?.setImageBitmap(statsBmp)
    }

    /**
     * Writes the kid's records to a CSV named after the kid in the public Downloads directory,
     * asking first for storage permission and, if the file already exists, for confirmation to
     * overwrite it.
     */
    private fun exportData() {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE_EXPORT
            )
            // The export resumes from onRequestPermissionsResult if the user grants the
            // permission.
            return
        }

        try {
            // Permission has already been granted
            val storeDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val kidDataFile = File(storeDir, "${kid?.name}.csv")

            // For an existing file, writing happens only after the user confirms; cancelling
            // leaves the file untouched.
            if (kidDataFile.exists()) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.export_overwrite_title)
                    .setMessage(String.format(getString(R.string.export_overwrite_msg, kidDataFile.name)))
                    .setPositiveButton(R.string.ok) { dialog, _ ->
                        exportData(kidDataFile)
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            } else {
                exportData(kidDataFile)
            }
        } catch (e: Exception) {
            // Errors caught here come from locating the file or building the dialog; write errors
            // are handled in the overload below.
            Log.e(this@StatsActivity::class.java.simpleName, "Error writing to kid data file.", e)
            Toast.makeText(this@StatsActivity, getString(R.string.error_exporting), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the header, then one "time,delta" line per record in scoreDeltas order, then shows a
     * success dialog naming the file.
     */
    private fun exportData(kidDataFile: File) {
        try {
            // With append set to false, an existing file is truncated; use closes the whole stream
            // chain, which flushes the buffer before the success dialog appears.
            OutputStreamWriter(
                DataOutputStream(
                    BufferedOutputStream(
                        FileOutputStream(
                            kidDataFile,
                            false
                        )
                    )
                )
            ).use { writer ->
                // Write-up header
                writer.write("$HEADER_TIME,$HEADER_DELTA\n")

                // Write up data
                for (scoreDelta in scoreDeltas) {
                    // Example row: a time of 1000 and a delta of -2 are written as "1000,-2".
                    writer.write("${scoreDelta.time},${scoreDelta.delta}\n")
                }
            }

            AlertDialog.Builder(this)
                .setTitle(R.string.export_success_title)
                .setMessage(String.format(getString(R.string.export_success_msg), kidDataFile.name))
                .setCancelable(true)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        } catch (e: Exception) {
            // A failure while opening or writing the file ends here with a log entry and a short
            // toast in place of the success dialog.
            Log.e(this@StatsActivity::class.java.simpleName, "Error writing to kid data file.", e)
            Toast.makeText(this@StatsActivity, getString(R.string.error_exporting), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks for read permission if needed, otherwise opens the system file chooser; the chosen file
     * arrives in onActivityResult.
     */
    private fun importData() {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_CODE_IMPORT
            )
            return
        }

        showFileChooser()
    }

    /**
     * After a grant, calls the same entry point again, which now passes the permission check and
     * continues; a denial leads to nothing further.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_EXPORT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportData()
            }
        } else if (requestCode == REQUEST_CODE_IMPORT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importData()
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Accepts any MIME type from providers that can open a stream; the chooser title comes from
     * resources.
     */
    private fun showFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        try {
            startActivityForResult(
                Intent.createChooser(
                    intent,
                    getString(R.string.select_file_to_import)
                ),
                FILE_SELECT_CODE
            )
        } catch (e: ActivityNotFoundException) {
            // No app can handle the request, so the user is told to install a file manager.
            Toast.makeText(this@StatsActivity, getString(R.string.install_file_manager), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Reads the chosen CSV, inserts each row for this kid, and reports how many rows were new; it
     * then always reloads the data, recomputes the score and redraws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
            var reader: BufferedReader? = null
            try {
                // Returning here still runs the finally block, so the score is recomputed and the
                // graph redrawn even when no file came back.
                val uri = data?.data ?: // Huh, no data? Just redraw saved data.
                return

                val inputStream = contentResolver.openInputStream(uri)
                reader = BufferedReader(InputStreamReader(inputStream))

                // Read in the header
                var readLine: String? = reader.readLine()
                // A file with no lines is rejected before any row is stored.
                if (readLine == null) throw Exception("Empty file")

                // The header must have exactly two comma-separated names; they are trimmed and
                // lowercased, so " Time , DELTA " passes.
                val headers = readLine.split(",")
                if (headers.size != 2) {
                    throw Exception("Invalid header, wrong token count")
                }

                val timeHeader = headers[0].trim().lowercase(Locale.ROOT)
                val deltaHeader = headers[1].trim().lowercase(Locale.ROOT)

                if (timeHeader != HEADER_TIME || deltaHeader != HEADER_DELTA) {
                    throw Exception("Invalid header, wrong names")
                }

                // Read in the file data
                var rowsInserted = 0
                readLine = reader.readLine()
                while (readLine != null) {
                    // Data rows are split on commas without trimming, so "1000, -2" fails toInt
                    // and stops the import.
                    val rowData = readLine.split(",")
                    if (rowData.size != 2) {
                        throw Exception("Invalid data row, wrong token count")
                    }

                    // Non-numeric values throw NumberFormatException, which the catch below
                    // handles.
                    val time = rowData[0].toLong()
                    val delta = rowData[1].toInt()

                    // Only rows that insertIfNotExist reports as stored are counted, so the dialog
                    // gives new rows rather than rows read.
                    if (ScoreDelta(time, delta, kid!!.id!!).insertIfNotExist()) {
                        rowsInserted++
                    }

                    // Rows are inserted one at a time, so a bad row ends the loop after the
                    // earlier rows have already been inserted.
                    readLine = reader.readLine()
                }

                AlertDialog.Builder(this)
                    .setTitle(R.string.import_success_title)
                    .setMessage(String.format(getString(R.string.import_success_msg, rowsInserted)))
                    .setPositiveButton(R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            } catch (e: Exception) {
                // Any read or parse error lands here, and the success dialog is skipped.
                Log.e(this::class.java.simpleName, "Error reading from kid data file.", e)
                Toast.makeText(this@StatsActivity, getString(R.string.error_importing), Toast.LENGTH_SHORT)
                    .show()
            } finally {
                // Runs on success, on error and on the early return.
                reader?.close()
                // Recompute the score from all stored deltas
                scoreDeltas = ScoreDelta.getAllForKid(kid!!)

                // The kid's score is rebuilt as the sum of all stored deltas; for example, deltas
                // 3, -1 and 2 give 2.
                var updatedScore = 0
                for (sd in scoreDeltas) {
                    updatedScore += sd.delta
                }

                kid?.score = updatedScore
                kid?.updateScore()

                drawGraph()
            }

            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Draws the import and export buttons as blue rounded squares, each with a white open-topped
     * tray and a yellow arrow pointing up for export and down for import.
     */
    private fun drawImportExport() {
        // Both helpers use the import view's width and the export view's height, so both buttons
        // get the same image size.
        val width = ivImport!!.measuredWidth
        val height = ivExport!!.measuredHeight

        val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        val hPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
        val vPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)

        val importHelper = SquareHelper(
            strokeWidth,
            width,
            height,
            cornerRadius,
            Color.BLUE,
            Color.BLACK,
            hPad,
            vPad
        )

        val exportHelper = SquareHelper(
            strokeWidth,
            width,
            height,
            cornerRadius,
            Color.BLUE,
            Color.BLACK,
            hPad,
            vPad
        )

        // Example with a 100×100 button: the tray runs from x 20 to 80 and y 27 to 73, the shaft
        // is 46 long, and the arrow head spreads 12.5 to each side and is 20 deep.
        val arrowRectLeft = width * HORIZONTAL_EDGE_PADDING
        val arrowRectRight = width - arrowRectLeft

        val arrowRectTop = height * VERTICAL_EDGE_PADDING
        val arrowRectBottom = height - arrowRectTop

        val arrowShaftHeight = arrowRectBottom - arrowRectTop

        val arrowX = width / 2f
        val arrowY = arrowRectTop

        val arrowHeadLineHalfWidth = width * ARROW_TIP_WIDTH / 2
        val arrowHeadLineHeight = height * ARROW_TIP_HEIGHT

        // Renders each helper's base square before the arrows are drawn on its canvas; the
        // returned value is not used here.
        importHelper.draw()
        exportHelper.draw()

        val arrowOutlinePaint = Paint()
        arrowOutlinePaint.isAntiAlias = true
        arrowOutlinePaint.style = Paint.Style.STROKE
        arrowOutlinePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
        arrowOutlinePaint.color = Color.WHITE
        arrowOutlinePaint.strokeCap = Paint.Cap.ROUND

        // Only three sides (left, bottom, right), leaving the top open; the same path is stroked
        // on both buttons.
        val boxPath = Path()
        boxPath.moveTo(arrowRectLeft, arrowRectTop)
        boxPath.lineTo(arrowRectLeft, arrowRectBottom)
        boxPath.lineTo(arrowRectRight, arrowRectBottom)
        boxPath.lineTo(arrowRectRight, arrowRectTop)

        importHelper.canvas.drawPath(boxPath, arrowOutlinePaint)
        exportHelper.canvas.drawPath(boxPath, arrowOutlinePaint)

        arrowOutlinePaint.color = Color.YELLOW

        // Both shafts start at the tray top and stop two stroke widths above the tray bottom.
        importHelper.canvas.drawLine(
            arrowX,
            arrowY,
            arrowX,
            arrowY + arrowShaftHeight - 2 * strokeWidth,
            arrowOutlinePaint
        )

        exportHelper.canvas.drawLine(
            arrowX,
            arrowY,
            arrowX,
            arrowY + arrowShaftHeight - 2 * strokeWidth,
            arrowOutlinePaint
        )

        // Export arrow points up
        exportHelper.canvas.drawLine(
            arrowX,
            arrowY,
            arrowX - arrowHeadLineHalfWidth,
            arrowY + arrowHeadLineHeight,
            arrowOutlinePaint
        )

        exportHelper.canvas.drawLine(
            arrowX,
            arrowY,
            arrowX + arrowHeadLineHalfWidth,
            arrowY + arrowHeadLineHeight,
            arrowOutlinePaint
        )

        // Import arrow points down, tip at the end of the shaft
        importHelper.canvas.drawLine(
            arrowX,
            arrowY + arrowShaftHeight - 2 * strokeWidth,
            arrowX - arrowHeadLineHalfWidth,
            arrowY + arrowShaftHeight - 2 * strokeWidth - arrowHeadLineHeight,
            arrowOutlinePaint
        )

        importHelper.canvas.drawLine(
            arrowX,
            arrowY + arrowShaftHeight - 2 * strokeWidth,
            arrowX + arrowHeadLineHalfWidth,
            arrowY + arrowShaftHeight - 2 * strokeWidth - arrowHeadLineHeight,
            arrowOutlinePaint
        )

        // The helpers' bitmaps now carry the square together with the tray and arrow drawn on top.
        ivImport?.setImageBitmap(importHelper.bmp)
        ivExport?.setImageBitmap(exportHelper.bmp)
    }
}
