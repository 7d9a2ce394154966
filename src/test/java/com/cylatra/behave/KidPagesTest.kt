/*
 * Robolectric tests that drive MainActivity's pager the way a user would: adding kids by tap or
 * keyboard, refusing blank names, scoring up and down, deleting, paging with the arrows and
 * surviving recreation. Each test starts from empty tables and launches the activity with
 * launchMain. It then acts through the shared helpers (tap, addKid, press) and checks both the
 * views and the rows read back through Kid and ScoreDelta. In every case here the add page sits
 * last, so the adapter count is the number of kids plus one.
 */
package com.cylatra.behave

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class KidPagesTest {
    @Before
    fun setUp() = clearDb()

    /**
     * Formats each kid as name=score in the order Kid.getAll returns them, so one list compares
     * names, scores and order together; a new kid Ann gives "Ann=0".
     */
    private fun kidsInDb() = Kid.getAll().map { "${it.name}=${it.score}" }

    @Test
    fun startShowsOnlyTheAddPageOnAnEmptyDatabase() {
        val main = launchMain().get()
        // With no kids the adapter holds only the add page.
        assertEquals(1, main.pager.adapter!!.count)
        // Both arrows are hidden because there is no other page to move to.
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_page_left).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_page_right).visibility)
        // The hidden left arrow still has its image set.
        assertNotNull(main.findViewById<ImageView>(R.id.iv_page_left).drawable)
        assertNotNull(main.page().findViewById<ImageView>(R.id.iv_add_kid).drawable)
    }

    @Test
    fun addKidByTapAndByKeyboardAction() {
        val main = launchMain().get()
        // addKid steps right to the last page, types the name and taps the add image.
        main.addKid("Ann")
        assertEquals(listOf("Ann=0"), kidsInDb())
        // One kid plus the add page.
        assertEquals(2, main.pager.adapter!!.count)
        assertEquals("Ann", main.page().text(R.id.tv_kid_label))

        // From Ann's page, one step right reaches the add page again.
        main.tap(R.id.iv_page_right)
        main.page().findViewById<EditText>(R.id.edit_name).apply {
            // The surrounding spaces are dropped, because the stored name below is "Bob".
            setText(" Bob ")
            // The keyboard's Done action saves the name just as the add image does.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        idle()
        assertEquals(listOf("Ann=0", "Bob=0"), kidsInDb())
        // After adding, the pager shows the new kid's page, which is index 1.
        assertEquals(1, main.pager.currentItem)
        assertEquals("Bob", main.page().text(R.id.tv_kid_label))

        // Enter on a hardware keyboard reaches the listener on key down and again on key up.
        main.tap(R.id.iv_page_right)
        main.page().findViewById<EditText>(R.id.edit_name).apply {
            setText("Cy")
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }
        idle()
        // Only one Cy row is stored although the listener fires twice, and the count of 4 is three
        // kids plus the add page.
        assertEquals(listOf("Ann=0", "Bob=0", "Cy=0"), kidsInDb())
        assertEquals(4, main.pager.adapter!!.count)
    }

    @Test
    fun blankNameShowsTheAlertAndSavesNothing() {
        val main = launchMain().get()
        // A name made only of spaces counts as blank.
        main.addKid("   ")
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        // The title is found through appcompat's alertTitle id because the dialog is an appcompat
        // AlertDialog.
        assertEquals(main.getString(R.string.blank_name_title), dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals(main.getString(R.string.blank_name_msg), dialog.text(android.R.id.message))
        assertEquals(emptyList<String>(), kidsInDb())
        assertEquals(1, main.pager.adapter!!.count)
    }

    @Test
    fun kidPageShowsNameScoreFaceAndScoreColouredBackground() {
        // The kid is stored with a score of 4 before launch, so the page is built from the stored
        // row.
        Kid(null, "Cat", 4).insert()
        val page = launchMain().get().page()
        assertEquals("Cat", page.text(R.id.tv_kid_label))
        assertEquals("4", page.text(R.id.tv_score))
        for (id in listOf(R.id.iv_face, R.id.iv_up, R.id.iv_down, R.id.iv_stats, R.id.iv_delete)) {
            assertNotNull(page.findViewById<ImageView>(id).drawable)
        }
        // The page background is a GradientDrawable whose first colour must match
        // ScoreColorHelper's colour for the score.
        val background = page.findViewById<View>(R.id.cl_root).background as GradientDrawable
        assertEquals(ScoreColorHelper.getScoreColor(4), background.colors!![0])
    }

    /**
     * Every new player reports a 60,000 ms clip with no preparation delay, and the create listener
     * collects each player's shadow. The caller must call this before the tap so that the clip
     * started by the tap is recorded.
     */
    private fun startedClips(): MutableList<ShadowMediaPlayer> {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val clips = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> clips.add(shadow) }
        return clips
    }

    /**
     * Shared body for the up and down tests. It expects one kid named Dan at score 0, taps the
     * button, and then checks the new score in the database and on screen. It also checks for one
     * delta row with the expected value and time, one started clip from the given list, a 50 ms
     * vibration, a changed face and a recoloured background.
     */
    private fun tapScore(button: Int, sounds: List<Int>, expected: Int) {
        val clips = startedClips()
        val main = launchMain().get()
        // An immutable copy keeps a snapshot of the face, so the comparison after the tap is not
        // made against the very bitmap being shown.
        val face = main.page().bitmap(R.id.iv_face).copy(Bitmap.Config.ARGB_8888, false)
        // The tap's delta row must carry a time between this instant and the moment of the check.
        val before = System.currentTimeMillis()
        main.page().tap(button)

        assertEquals(listOf("Dan=$expected"), kidsInDb())
        assertEquals("$expected", main.page().text(R.id.tv_score))
        val kid = Kid.getAll()[0]
        val rows = ScoreDelta.getAllForKid(kid)
        assertEquals(1, rows.size)
        assertEquals(expected, rows[0].delta)
        assertEquals(kid.id, rows[0].kidId)
        assertTrue(rows[0].time in before..System.currentTimeMillis())
        assertEquals(1, clips.size)
        assertTrue(clips[0].sourceResId in sounds)
        assertEquals(ShadowMediaPlayer.State.STARTED, clips[0].state)
        val vibrator = main.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The shadow vibrator records the length of the last vibration.
        assertEquals(50L, shadowOf(vibrator).milliseconds)
        // The face image must change along with the score.
        assertFalse(face.sameAs(main.page().bitmap(R.id.iv_face)))
        val background = main.page().findViewById<View>(R.id.cl_root).background as GradientDrawable
        assertEquals(ScoreColorHelper.getScoreColor(expected), background.colors!![0])
    }

    @Test
    fun scoreUpStoresPlusOneAndPlaysAGoodSound() {
        Kid("Dan").insert()
        tapScore(R.id.iv_up, goodSounds, 1)
    }

    @Test
    fun scoreDownStoresMinusOneAndPlaysABadSound() {
        Kid("Dan").insert()
        tapScore(R.id.iv_down, badSounds, -1)
    }

    @Test
    fun deleteAsksThenRemovesTheKidItsScoresAndItsPage() {
        // The pager opens on the first kid, Eve.
        for (name in listOf("Eve", "Fay", "Gus")) Kid(name).insert()
        val main = launchMain().get()
        // Eve gets a score of 1 and a delta row, so the delete must remove that row as well.
        main.page().tap(R.id.iv_up)
        main.page().tap(R.id.iv_delete)
        var dialog = latestDialog()
        // Both the title and the message are formatted with the kid's name.
        assertEquals(String.format(main.getString(R.string.delete_title), "Eve"), dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals(String.format(main.getString(R.string.delete_msg), "Eve"), dialog.text(android.R.id.message))
        // Pressing No leaves all three kids, including Eve's score of 1.
        dialog.press(NO)
        assertEquals(listOf("Eve=1", "Fay=0", "Gus=0"), kidsInDb())

        main.page().tap(R.id.iv_delete)
        latestDialog().press(YES)
        assertEquals(listOf("Fay=0", "Gus=0"), kidsInDb())
        // Counts the delta rows of every kid straight from the table; only Eve had one, so the
        // count must be zero.
        val count = DbManager.readableDatabase.rawQuery("SELECT COUNT(*) FROM ScoreDeltas", null)
            .use { it.moveToFirst(); it.getInt(0) }
        assertEquals(0, count)
        // Two kids plus the add page.
        assertEquals(3, main.pager.adapter!!.count)
        // With Eve gone, the pager shows Fay at the same index.
        assertEquals("Fay", main.page().text(R.id.tv_kid_label))
        main.tap(R.id.iv_page_right)
        assertEquals("Gus", main.page().text(R.id.tv_kid_label))
    }

    @Test
    fun pageArrowsMoveOnePageAndShowOnlyWhereAPageLies() {
        // Two kids and the add page make three pages, and the pager opens at index 0.
        Kid("Hal").insert()
        Kid("Ivy").insert()
        val main = launchMain().get()
        val left = main.findViewById<View>(R.id.iv_page_left)
        val right = main.findViewById<View>(R.id.iv_page_right)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(left.visibility, right.visibility))
        main.tap(R.id.iv_page_right)
        assertEquals(1, main.pager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(left.visibility, right.visibility))
        main.tap(R.id.iv_page_right)
        // At index 2, the add page, only the right arrow is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(left.visibility, right.visibility))
        main.tap(R.id.iv_page_left)
        assertEquals(1, main.pager.currentItem)

        // The scroll-state callback is called directly: dragging fades both arrows to alpha 0, and
        // idle brings them back to 1.
        main.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING)
        assertEquals(listOf(0f, 0f), listOf(left.alpha, right.alpha))
        main.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE)
        assertEquals(listOf(1f, 1f), listOf(left.alpha, right.alpha))
    }

    @Test
    fun restartBringsKidsScoresAndDeltasBackFromTheDatabase() {
        // The controller is kept so that the same activity can be recreated later.
        val controller = launchMain()
        val main = controller.get()
        main.addKid("Jo")
        main.addKid("Kim")
        // addKid leaves the pager on Kim's page, so the down tap scores Kim.
        main.page().tap(R.id.iv_down)
        // Recreation rebuilds the activity, and it must land again on Kim's page at index 1 with
        // the score and delta read back from the database.
        controller.recreate()
        idle()
        val again = controller.get()
        assertEquals(listOf("Jo=0", "Kim=-1"), kidsInDb())
        assertEquals(1, again.pager.currentItem)
        assertEquals("Kim", again.page().text(R.id.tv_kid_label))
        assertEquals("-1", again.page().text(R.id.tv_score))
        assertEquals(listOf(-1), ScoreDelta.getAllForKid(Kid.getAll()[1]).map { it.delta })
    }

    companion object {
        /**
         * Raw clips a score-up may play; tapScore checks only that the clip it started is one of
         * them.
         */
        val goodSounds = listOf(R.raw.cheer1, R.raw.cheer2, R.raw.cheer3, R.raw.yay1, R.raw.yay2,
            R.raw.yay3, R.raw.yay4, R.raw.yay5, R.raw.yay6)
        val badSounds = listOf(R.raw.aww1, R.raw.aww2, R.raw.boo1, R.raw.doh1, R.raw.doh2, R.raw.doh3,
            R.raw.doh4, R.raw.doh5, R.raw.doh6, R.raw.falling1, R.raw.falling2, R.raw.falling3)
    }
}
