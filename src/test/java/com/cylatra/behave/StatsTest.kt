/*
 * Robolectric tests for StatsActivity, which is opened from a kid's page through its stats image.
 * They cover the graph and its range and type buttons, CSV export to the public Downloads folder,
 * and CSV import into the kid's score deltas. Each test clears the tables and stores kids and
 * deltas either directly or through MainActivity. It then builds StatsActivity from the intent the
 * tap started and compares graph bitmaps, button colours, files, dialogs and toasts. Permission
 * steps read the activity's last request, grant it in the shadow application and pass the result
 * back by hand.
 */
package com.cylatra.behave

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @Before
    fun setUp() = clearDb()

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /** Opens the kid's stats screen as its page's stats image does. */
    private fun openStats(main: MainActivity): StatsActivity {
        main.page().tap(R.id.iv_stats)
        // The tap does not open the screen by itself; the shadow hands back the intent it started,
        // and the test checks that the intent targets StatsActivity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StatsActivity::class.java.name, intent.component!!.className)
        // Building from the captured intent gives StatsActivity whatever the page put into it, and
        // idle lets the first draw finish.
        return Robolectric.buildActivity(StatsActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Stores the kid first so it has an id, then stores one ScoreDelta per (time, delta) pair for
     * that id.
     */
    private fun kidWithDeltas(name: String, vararg deltas: Pair<Long, Int>): Kid {
        val kid = Kid(name)
        kid.insert()
        for ((time, delta) in deltas) ScoreDelta(time, delta, kid.id!!).insert()
        return kid
    }

    /**
     * An immutable copy of the graph, so a later sameAs compares against a snapshot rather than a
     * bitmap that may be redrawn.
     */
    private fun StatsActivity.graph(): Bitmap = window.decorView.bitmap(R.id.iv_stats).copy(Bitmap.Config.ARGB_8888, false)

    /** True when the graph's bitmap holds nothing but cleared pixels. */
    private fun StatsActivity.graphIsBlank(): Boolean =
        graph().let { it.sameAs(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)) }

    /**
     * Samples the button image's centre pixel and treats it as red when its red channel beats its
     * green channel.
     */
    private fun StatsActivity.isRed(id: Int): Boolean {
        val bmp = window.decorView.bitmap(id)
        val pixel = bmp.getPixel(bmp.width / 2, bmp.height / 2)
        return Color.red(pixel) > Color.green(pixel)
    }

    @Test
    fun statsShowsTheKidsGraphAndTheKidPageReloadsTheScoreOnReturn() {
        val controller = launchMain()
        val main = controller.get()
        main.addKid("Lou")
        main.page().tap(R.id.iv_up)
        val stats = openStats(main)
        assertEquals("Lou", stats.findViewById<TextView>(R.id.tv_kid_label).text.toString())
        // The single +1 makes the graph draw something.
        assertFalse(stats.graphIsBlank())

        // The score is changed in the database without a delta, so only a reload on resume can
        // make the page show 7.
        Kid.getAll()[0].apply { score = 7 }.updateScore()
        controller.pause().resume()
        idle()
        assertEquals("7", main.page().text(R.id.tv_score))
    }

    /** A finger on the word over a button: the label lets the touch through to the image below. */
    private fun StatsActivity.touchLabelOf(id: Int) {
        // The label is taken as the second child of the button's parent, and the touch lands at
        // its centre in window coordinates.
        val label = (findViewById<View>(id).parent as ViewGroup).getChildAt(1) as TextView
        val at = IntArray(2).also { label.getLocationInWindow(it) }
        val x = at[0] + label.width / 2f
        val y = at[1] + label.height / 2f
        // Down and up share one timestamp and a meta state of 0, so together they form a single
        // tap.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        idle()
    }

    @Test
    fun rangeAndTypeButtonsMarkTheChoiceRedAndRedrawTheGraph() {
        val now = System.currentTimeMillis()
        // Deltas from 20 days ago, 3 days ago and now give each range something different to draw.
        kidWithDeltas("Max", now - 20 * day to 3, now - 3 * day to -1, now to 1)
        val stats = openStats(launchMain().get())
        // By default the All range and the delta type are marked red.
        assertEquals(listOf(true, false, false), listOf(R.id.iv_all, R.id.iv_month, R.id.iv_week).map { stats.isRed(it) })
        assertEquals(listOf(true, false), listOf(R.id.iv_delta, R.id.iv_score).map { stats.isRed(it) })

        var before = stats.graph()
        // Switching to week and then to month must each move the red mark to the chosen button and
        // change the graph.
        for ((button, redRow) in listOf(R.id.iv_week to listOf(false, false, true), R.id.iv_month to listOf(false, true, false))) {
            stats.touchLabelOf(button)
            assertEquals(redRow, listOf(R.id.iv_all, R.id.iv_month, R.id.iv_week).map { stats.isRed(it) })
            assertFalse(before.sameAs(stats.graph()))
            before = stats.graph()
        }
        // Switching from delta to score must also redraw the graph.
        stats.touchLabelOf(R.id.iv_score)
        assertEquals(listOf(false, true), listOf(R.id.iv_delta, R.id.iv_score).map { stats.isRed(it) })
        assertFalse(before.sameAs(stats.graph()))
    }

    @Test
    fun graphGroupsADaysDeltasAndCountsEarlierOnesInTheScore() {
        val now = System.currentTimeMillis()
        // Ned's two +1 deltas a second apart must draw the same as Oli's single +2. Pam's 5 from
        // twenty days back lies outside the week but must still count, so she ends at 6 like Quin.
        kidWithDeltas("Ned", now - 1000 to 1, now to 1)
        kidWithDeltas("Oli", now to 2)
        kidWithDeltas("Pam", now - 20 * day to 5, now to 1)
        kidWithDeltas("Quin", now to 6)
        val main = launchMain().get()
        // Kids are visited by pager index in the order they were inserted, and each opens its own
        // stats screen with week and score chosen.
        val graphs = (0 until 4).map { i ->
            main.pager.currentItem = i
            idle()
            openStats(main).apply {
                tap(R.id.iv_week)
                tap(R.id.iv_score)
            }.graph()
        }
        assertTrue("two +1 on one day draw as one +2", graphs[0].sameAs(graphs[1]))
        assertTrue("the score at the week's start counts older deltas", graphs[2].sameAs(graphs[3]))
    }

    @Test
    fun weekRangeLeavesOutOlderDeltas() {
        // A single delta twenty days old is drawn under the default range but falls outside the
        // week.
        kidWithDeltas("Rex", System.currentTimeMillis() - 20 * day to 2)
        val stats = openStats(launchMain().get())
        assertFalse(stats.graphIsBlank())
        stats.tap(R.id.iv_week)
        assertTrue(stats.graphIsBlank())
    }

    @Test
    fun weekRangeDrawsADeltaFromItsFirstDayInsideTheGraph() {
        // Midnight seven days back is the first moment the week range is expected to include.
        val firstDay = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -7)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        kidWithDeltas("Rae", firstDay.timeInMillis to 2)
        val stats = openStats(launchMain().get())
        stats.tap(R.id.iv_week)
        // The delta's stroke rises from the zero line at the graph's left edge.
        val pixel = stats.graph().getPixel(stats.graphRect.left.toInt(), stats.graphRect.centerY().toInt())
        // Any pixel with some opacity at that spot counts, whatever its colour.
        assertTrue(Color.alpha(pixel) > 0)
    }

    /**
     * The CSV is expected at <name>.csv in the public Downloads directory.
     */
    private fun downloads(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$name.csv")

    /**
     * Asserts that the last request asked for exactly this one permission, grants it, and forwards
     * the result as the system would; idle lets the export or import carry on.
     */
    private fun grantAfterAsking(stats: StatsActivity, permission: String) {
        val request = shadowOf(stats).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        shadowOf(stats.application).grantPermissions(permission)
        stats.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        idle()
    }

    @Test
    fun exportAsksForStorageThenWritesTheCsvAndAsksBeforeOverwriting() {
        // The deltas are stored out of time order, yet the CSV below lists them by ascending time.
        kidWithDeltas("Sam", 2000L to 1, 1000L to -1)
        val stats = openStats(launchMain().get())
        val file = downloads("Sam")
        file.parentFile!!.mkdirs()
        // The folder must exist and the file must not, so the first export writes fresh.
        file.delete()
        stats.tap(R.id.iv_export)
        // Nothing is written until the permission is granted.
        assertFalse(file.exists())
        grantAfterAsking(stats, WRITE_EXTERNAL_STORAGE)
        assertEquals("time,delta\n1000,-1\n2000,1\n", file.readText())
        assertEquals(stats.getString(R.string.export_success_title), latestDialog().text(androidx.appcompat.R.id.alertTitle))

        // An existing file makes the next export ask before overwriting.
        file.writeText("old")
        stats.tap(R.id.iv_export)
        val ask = latestDialog()
        assertEquals(String.format(stats.getString(R.string.export_overwrite_msg), "Sam.csv"), ask.text(android.R.id.message))
        // Pressing No keeps the old contents.
        ask.press(NO)
        assertEquals("old", file.readText())
        stats.tap(R.id.iv_export)
        latestDialog().press(YES)
        assertEquals("time,delta\n1000,-1\n2000,1\n", file.readText())
    }

    @Test
    fun exportFailureShowsTheErrorToast() {
        kidWithDeltas("Tia", 1000L to 1)
        val stats = openStats(launchMain().get())
        // With the permission granted up front, export writes without asking.
        shadowOf(stats.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val file = downloads("Tia")
        // A directory sits where the CSV should go, so the path exists (hence the overwrite
        // prompt) and the write must fail.
        file.deleteRecursively()
        file.mkdirs()
        stats.tap(R.id.iv_export)
        latestDialog().press(YES)
        assertEquals(stats.getString(R.string.error_exporting), ShadowToast.getTextOfLatestToast())
    }

    private fun importFile(stats: StatsActivity, text: String) {
        // Stats starts a chooser that wraps a GET_CONTENT intent, and the temp file's Uri is
        // returned to it as if the user had picked it.
        val csv = File.createTempFile("import", ".csv").apply { writeText(text) }
        val chooser = shadowOf(stats).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(stats).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        idle()
    }

    @Test
    fun importAsksForStorageThenAddsNewRowsAndRecomputesTheScore() {
        val controller = launchMain()
        val main = controller.get()
        main.addKid("Uma")
        main.page().tap(R.id.iv_up)
        val kid = Kid.getAll()[0]
        val stored = ScoreDelta.getAllForKid(kid)[0]
        val stats = openStats(main)
        stats.tap(R.id.iv_import)
        grantAfterAsking(stats, READ_EXTERNAL_STORAGE)
        // The header's spaces and capitals are accepted, and the row matching the stored delta is
        // not added again. Only two rows are new, so the score becomes 1 + 3 − 2 = 2.
        importFile(stats, " Time , DELTA\n${stored.time},1\n1000,3\n2000,-2\n")
        assertEquals(String.format(stats.getString(R.string.import_success_msg), 2), latestDialog().text(android.R.id.message))
        assertEquals(listOf(1000L to 3, 2000L to -2, stored.time to 1), ScoreDelta.getAllForKid(kid).map { it.time to it.delta })
        assertEquals(2, Kid.getKid(kid.id!!)!!.score)

        stats.tap(R.id.iv_import)
        // Importing a row already stored adds nothing, so the message reports 0.
        importFile(stats, "time,delta\n1000,3\n")
        assertEquals(String.format(stats.getString(R.string.import_success_msg), 0), latestDialog().text(android.R.id.message))

        controller.pause().resume()
        idle()
        assertEquals("2", main.page().text(R.id.tv_score))
    }

    @Test
    fun importErrorsShowTheToastAndKeepRowsBeforeABadRow() {
        val kid = kidWithDeltas("Vic")
        val stats = openStats(launchMain().get())
        shadowOf(stats.application).grantPermissions(READ_EXTERNAL_STORAGE)
        // A wrong header name, an extra header column and an empty file must each raise the toast
        // and add no rows.
        for (bad in listOf("when,delta\n1000,1\n", "time,delta,extra\n", "")) {
            ShadowToast.reset()
            stats.tap(R.id.iv_import)
            importFile(stats, bad)
            // The bad text is the assertion message, so a failure names the input that caused it.
            assertEquals(bad, stats.getString(R.string.error_importing), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(0, ScoreDelta.getAllForKid(kid).size)

        // In each file, rows before the bad one stay and rows after it do not. 1000,4 is kept, but
        // 3000,1 after the short row is not. 4000,1 is kept, and the row with a space before its
        // delta fails.
        for (bad in listOf("time,delta\n1000,4\n2000\n3000,1\n", "time,delta\n4000,1\n5000, 1\n")) {
            ShadowToast.reset()
            stats.tap(R.id.iv_import)
            importFile(stats, bad)
            assertEquals(bad, stats.getString(R.string.error_importing), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf(1000L to 4, 4000L to 1), ScoreDelta.getAllForKid(kid).map { it.time to it.delta })
        // The score is recomputed from the kept rows: 4 + 1 = 5.
        assertEquals(5, Kid.getKid(kid.id!!)!!.score)
    }
}
