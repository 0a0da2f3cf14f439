/*
 * Shows a small untitled dialog offering three tracker modes and stores the tapped one in newMode.
 * The caller reads newMode from its dismiss listener. Options fade in after the dialog is shown,
 * and the window is pinned near the top-left corner.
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
import com.weldalia.mykiauto2.datatype.TrackerMode

class ChooseModeDialog {

    /**
     * Seeded with the mode passed to showDialog, so it still holds that mode if the dialog closes
     * without an option being tapped.
     */
    var newMode: Int = 0

    fun showDialog(activity: Activity, mode:Int, onDismiss:DialogInterface.OnDismissListener) {

        val dialog = Dialog(activity).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        newMode = mode
        dialog.setContentView(R.layout.dialog_choose_mode)
        dialog.setOnDismissListener (onDismiss)

        val modeOption1: ImageView = dialog.findViewById(R.id.dialog_choose_mode_1)
        val modeOption2: ImageView = dialog.findViewById(R.id.dialog_choose_mode_2)
        val modeOption3: ImageView = dialog.findViewById(R.id.dialog_choose_mode_3)
        // Maps the tapped view id to a TrackerMode constant; any other id leaves newMode as it
        // was, and the dialog is dismissed either way.
        val listener = { v:View ->
            if(v.id == R.id.dialog_choose_mode_1){
                newMode = TrackerMode.TRACKING
            } else if (v.id == R.id.dialog_choose_mode_2){
                newMode = TrackerMode.GUARD
            } else if (v.id == R.id.dialog_choose_mode_3){
                newMode = TrackerMode.SLEEP1
            }
            dialog.dismiss()
        }
        // Hidden first so the show listener can reveal all three in one animated transition.
        modeOption1.visibility = View.GONE
        modeOption2.visibility = View.GONE
        modeOption3.visibility = View.GONE
        modeOption1.setOnClickListener {
            listener (it)
        }
        modeOption2.setOnClickListener {
            listener (it)
        }
        modeOption3.setOnClickListener {
            listener (it)
        }

        try {
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (e:Exception) {

        }
        val dialogLayout = dialog.findViewById(R.id.dialog_choose_mode_layout) as ConstraintLayout
        // Cancelling also dismisses, so onDismiss still runs, with newMode unchanged.
        dialogLayout.setOnClickListener {
            dialog.cancel()
        }
        dialog.setOnShowListener {
            TransitionManager.beginDelayedTransition(dialogLayout)
            modeOption1.visibility = View.VISIBLE
            modeOption2.visibility = View.VISIBLE
            modeOption3.visibility = View.VISIBLE
        }

        dialog.show()
        val res=activity.resources
        val dm=res.displayMetrics
        val lp=dialog.window!!.attributes
        lp.gravity=Gravity.TOP+Gravity.LEFT
        // The offsets are in dp, scaled to pixels: at density 2.0, x = 12 and y = (72 + 20) × 2 =
        // 184.
        lp.x=Math.round(6*dm.density)
        lp.y=Math.round((72+20)*dm.density)
        dialog.window!!.attributes=lp
    }

}
