/*
 * Lets the user pick a new colour for a SafeZone from five swatches, with the zone's current
 * colour shown as a preview. showDialog hides every swatch, then animates in all but the one
 * matching s.colorID once the dialog is shown. Tapping a swatch writes the colour straight into s
 * through setColor and dismisses, so the caller's dismiss listener sees the updated zone. Tapping
 * the background cancels without touching s, and the window is anchored at the bottom-right.
 */
package com.weldalia.mykiauto2.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.TransitionManager
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.datatype.SafeZone

/**
 * This dialog allows the user to choose another color for a safe zone
 */
class ChooseSZColorDialog {

    fun showDialog(activity: Activity, s: SafeZone, onDismiss:DialogInterface.OnDismissListener) {

        val dialog = Dialog(activity).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        dialog.setContentView(R.layout.dialog_choose_sz_color)
        dialog.setOnDismissListener (onDismiss)

        val currentSZColor: ImageView = dialog.findViewById(R.id.dialog_choose_sz_color_current)
        // The preview drawable follows colorID; a colorID outside the five colours leaves the
        // layout's own image in place.
        when (s.colorID) {
            R.color.sz_red -> currentSZColor.setImageResource(R.drawable.round_shape_sz_red)
            R.color.sz_blue -> currentSZColor.setImageResource(R.drawable.round_shape_sz_blue)
            R.color.sz_green -> currentSZColor.setImageResource(R.drawable.round_shape_sz_green)
            R.color.sz_orange -> currentSZColor.setImageResource(R.drawable.round_shape_sz_orange)
            R.color.sz_violet -> currentSZColor.setImageResource(R.drawable.round_shape_sz_violet)
        }

        val szColorOption1: ImageView = dialog.findViewById(R.id.dialog_choose_sz_color_red)
        val szColorOption2: ImageView = dialog.findViewById(R.id.dialog_choose_sz_color_blue)
        val szColorOption3: ImageView = dialog.findViewById(R.id.dialog_choose_sz_color_green)
        val szColorOption4: ImageView = dialog.findViewById(R.id.dialog_choose_sz_color_orange)
        val szColorOption5: ImageView = dialog.findViewById(R.id.dialog_choose_sz_color_violet)
        // Maps the swatch id to a colour resource id; s is changed before dismissal, so the change
        // is already in place when onDismiss runs.
        val listener = { v:View ->
            when (v.id) {
                R.id.dialog_choose_sz_color_red -> s.setColor(R.color.sz_red)
                R.id.dialog_choose_sz_color_blue -> s.setColor(R.color.sz_blue)
                R.id.dialog_choose_sz_color_green -> s.setColor(R.color.sz_green)
                R.id.dialog_choose_sz_color_orange -> s.setColor(R.color.sz_orange)
                R.id.dialog_choose_sz_color_violet -> s.setColor(R.color.sz_violet)
            }
            dialog.dismiss()
        }
        // Hidden before show so the show listener can reveal them together in one animated
        // transition.
        szColorOption1.visibility = View.GONE
        szColorOption2.visibility = View.GONE
        szColorOption3.visibility = View.GONE
        szColorOption4.visibility = View.GONE
        szColorOption5.visibility = View.GONE
        szColorOption1.setOnClickListener {
            listener (it)
        }
        szColorOption2.setOnClickListener {
            listener (it)
        }
        szColorOption3.setOnClickListener {
            listener (it)
        }
        szColorOption4.setOnClickListener {
            listener (it)
        }
        szColorOption5.setOnClickListener {
            listener (it)
        }

        try {
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (e:Exception) {

        }
        val dialogLayout = dialog.findViewById(R.id.dialog_choose_sz_layout) as ConstraintLayout
        // Cancelling also dismisses, so onDismiss runs even though s was left unchanged.
        dialogLayout.setOnClickListener {
            dialog.cancel()
        }
        dialog.setOnShowListener {
            TransitionManager.beginDelayedTransition(dialogLayout)
            // The swatch for the current colour stays hidden, so four swatches appear for a known
            // colour; a colorID matching none of them shows all five.
            if (s.colorID != R.color.sz_red) {
                szColorOption1.visibility = View.VISIBLE
            }
            if (s.colorID != R.color.sz_blue) {
                szColorOption2.visibility = View.VISIBLE
            }
            if (s.colorID != R.color.sz_green) {
                szColorOption3.visibility = View.VISIBLE
            }
            if (s.colorID != R.color.sz_orange) {
                szColorOption4.visibility = View.VISIBLE
            }
            if (s.colorID != R.color.sz_violet) {
                szColorOption5.visibility = View.VISIBLE
            }
        }

        dialog.show()
        // Attributes are adjusted after show(); BOTTOM and RIGHT occupy separate bits, so adding
        // them combines them as a bitwise or would.
        val lp=dialog.window!!.attributes
        lp.gravity= Gravity.BOTTOM+Gravity.RIGHT
        dialog.window!!.attributes=lp
    }

}
