/*
 * Page fragment that adds a kid. A tap on the image, or the keyboard's action key, reads the typed
 * name. A blank name shows a dialog; any other name is stored as a new Kid row and handed to the
 * global kidHolder. The "+" button bitmap needs the image's real size, so the fragment waits for a
 * layout pass, draws once, then stops listening.
 */
package com.cylatra.behave

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

class AddKidFragment : Fragment(), View.OnLayoutChangeListener {
    private var ivAddKid: ImageView? = null
    private var editName: EditText? = null
    private var myVib: Vibrator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needs an attached context: casting a null result to the non-null Vibrator type throws.
        myVib = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val view = inflater.inflate(R.layout.fragment_add_kid, container, false)
        ivAddKid = view.findViewById(R.id.iv_add_kid)
        editName = view.findViewById(R.id.edit_name)

        // Registered before the image is measured; onLayoutChange removes it after the first pass
        // that reports a nonzero size.
        ivAddKid?.addOnLayoutChangeListener(this)

        ivAddKid?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onSubmit()
            }
        })

        editName?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Returning true marks the action as handled for every event, so the keyboard's
            // default handling does not run.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // A hardware Enter calls this on key down and again on key up; only the down adds.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) onSubmit()
                return true
            }
        })

        return view.rootView
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val width: Int? = ivAddKid?.measuredWidth
        val height: Int? = ivAddKid?.measuredHeight

        // Layout can fire before measuring finishes, and Bitmap.createBitmap throws on a zero
        // size, so it waits for a later pass.
        if (width == null || height == null || width == 0 || height == 0) {
            return
        }
        // Removing the listener first means later layout passes, including any caused by setting
        // the bitmap, do not draw again.
        ivAddKid?.removeOnLayoutChangeListener(this)

        // Sizes are given in dp and scaled by screen density, e.g. 2 dp becomes 6 px at density 3.
        val circleBorderStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        paint.color = Color.WHITE
        paint.strokeCap = Paint.Cap.ROUND

        val xShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
        val circleCenterColor = Color.BLUE
        val circleBorderColor = Color.BLACK
        val yShineBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)

        val helper = CircleHelper(circleBorderStrokeWidth, width, height, circleCenterColor, circleBorderColor, xShineBorder, yShineBorder)
        helper.draw()
        // Draw a "+" sign over the circle
        helper.canvas.drawLine(helper.width * KidFragment.PLUS_MINUS_PADDING, helper.height / 2f, helper.width - helper.width * KidFragment.PLUS_MINUS_PADDING, helper.height / 2f, paint)
        helper.canvas.drawLine(helper.width / 2f, helper.height * KidFragment.PLUS_MINUS_PADDING, helper.width / 2f, helper.height - helper.height * KidFragment.PLUS_MINUS_PADDING, paint)

        ivAddKid?.setImageBitmap(helper.bmp)
    }

    private fun onSubmit() {
        // The one-shot vibration needs API 26 or newer; older devices get no vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myVib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        }

        // Trimming means a name made only of spaces counts as blank.
        val name = editName?.text.toString().trim()
        if (name.isEmpty()) {
            AlertDialog.Builder(context!!)
                .setTitle(R.string.blank_name_title)
                .setMessage(R.string.blank_name_msg)
                .setCancelable(true).create().show()
            return
        }
        val kid = Kid(name)
        // insert() sets kid.id to the new row id before the page list receives the kid.
        kid.insert()
        // If kidHolder is null, the row is still stored but no page is added for it here.
        kidHolder?.addKid(kid)
    }

}
