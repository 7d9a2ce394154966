package com.cylatra.behave

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Test helpers: the app's own database and views, driven as a person would.

/** Runs the main looper on for a second, so that page scrolls and layouts finish. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** DbManager keeps the first test's context, so every test starts from empty tables. */
fun clearDb() {
    MainActivity.appContext = RuntimeEnvironment.getApplication()
    DbManager.writableDatabase.delete(ScoreDelta.TABLE_NAME, null, null)
    DbManager.writableDatabase.delete(Kid.TABLE_NAME, null, null)
}

fun launchMain(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

val MainActivity.pager: ViewPager get() = findViewById<ViewPager>(R.id.view_pager)!!

/** The page the pager shows now: the adapter hands back the fragment it made for it. */
fun MainActivity.page(): View = (pager.adapter!!.instantiateItem(pager, pager.currentItem) as Fragment).requireView()

fun MainActivity.addKid(name: String) {
    while (pager.currentItem < pager.adapter!!.count - 1) tap(R.id.iv_page_right)
    page().findViewById<EditText>(R.id.edit_name).setText(name)
    page().findViewById<View>(R.id.iv_add_kid).performClick()
    idle()
}

fun Activity.tap(id: Int) = window.decorView.tap(id)

fun View.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.bitmap(id: Int): Bitmap = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}

const val YES = DialogInterface.BUTTON_POSITIVE
const val NO = DialogInterface.BUTTON_NEGATIVE
