/*
 * Shows a small dialog, pinned to the bottom-right corner, that lets the user pick a new icon
 * shape for a SafeZone. The zone's current icon is shown at the top. The five choices start hidden
 * and are revealed by a layout transition once the dialog appears, except the one matching the
 * zone's current small icon. Picking a choice writes the new shape into the passed SafeZone and
 * closes the dialog, while tapping the background closes it with no change. Either way the
 * caller's dismiss listener runs, and that is where it can read the updated zone.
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

class ChooseSZIconDialog {
    fun showDialog(activity: Activity, s: SafeZone, onDismiss: DialogInterface.OnDismissListener) {
        val dialog = Dialog(activity)


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_sz_icon)

        // Runs on every dismissal, whether from an icon pick or a background tap; it carries no
        // result, so the caller must read any change from s.
        dialog.setOnDismissListener(onDismiss)


        val currIV = dialog.findViewById(R.id.dialog_choose_sz_icon_current) as ImageView
        currIV.setImageDrawable(s.smallIconDrawable)

        val iconHome = dialog.findViewById(R.id.dialog_choose_sz_icon_home) as ImageView
        val iconHouse = dialog.findViewById(R.id.dialog_choose_sz_icon_house) as ImageView
        val iconSchool = dialog.findViewById(R.id.dialog_choose_sz_icon_school) as ImageView
        val iconOffice = dialog.findViewById(R.id.dialog_choose_sz_icon_office) as ImageView
        val iconWarehouse = dialog.findViewById(R.id.dialog_choose_sz_icon_warehouse) as ImageView

        // Each option's drawable comes from s.setTint applied to that option's drawable resource
        // id.
        iconHome.setImageDrawable(s.setTint(R.drawable.home_small))
        iconHouse.setImageDrawable(s.setTint(R.drawable.house_small))
        iconSchool.setImageDrawable(s.setTint(R.drawable.school_small))
        iconOffice.setImageDrawable(s.setTint(R.drawable.office_small))
        iconWarehouse.setImageDrawable(s.setTint(R.drawable.warehouse_small))

        // One listener serves all five icons and tells them apart by view id; for example, tapping
        // the school icon calls setIconShape(ICON_SCHOOL), the other four checks fail, and then
        // the dialog closes.
        val onClick = View.OnClickListener {
            if(it.id == R.id.dialog_choose_sz_icon_home) s.setIconShape(SafeZone.ICON_HOME)
            if(it.id == R.id.dialog_choose_sz_icon_house) s.setIconShape(SafeZone.ICON_HOUSE)
            if(it.id == R.id.dialog_choose_sz_icon_school) s.setIconShape(SafeZone.ICON_SCHOOL)
            if(it.id == R.id.dialog_choose_sz_icon_office) s.setIconShape(SafeZone.ICON_OFFICE)
            if(it.id == R.id.dialog_choose_sz_icon_warehouse) s.setIconShape(SafeZone.ICON_WAREHOUSE)
            dialog.dismiss()
        }

        // Hidden up front so that the visibility change in the show listener is animated by the
        // transition; if they started visible, nothing would animate.
        iconHome.visibility = View.GONE
        iconHouse.visibility = View.GONE
        iconSchool.visibility = View.GONE
        iconOffice.visibility = View.GONE
        iconWarehouse.visibility = View.GONE

        iconHome.setOnClickListener(onClick)
        iconHouse.setOnClickListener(onClick)
        iconSchool.setOnClickListener(onClick)
        iconOffice.setOnClickListener(onClick)
        iconWarehouse.setOnClickListener(onClick)


        try{
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (e: Exception) {}

        val layout = dialog.findViewById(R.id.dialog_choose_sz_layout) as ConstraintLayout
        // Taps on the surrounding layout close the dialog without touching s.
        layout.setOnClickListener{
            dialog.dismiss()
        }

        // Reveal every icon except the current one with a transition once the dialog is shown
        dialog.setOnShowListener {
            TransitionManager.beginDelayedTransition(layout)
            // Compares drawable resource ids: if the zone currently uses house_small, the house
            // option stays GONE and only four options appear.
            if(s.smallIconRId != R.drawable.home_small) iconHome.visibility = View.VISIBLE
            if(s.smallIconRId != R.drawable.house_small) iconHouse.visibility = View.VISIBLE
            if(s.smallIconRId != R.drawable.school_small) iconSchool.visibility = View.VISIBLE
            if(s.smallIconRId != R.drawable.office_small) iconOffice.visibility = View.VISIBLE
            if(s.smallIconRId != R.drawable.warehouse_small) iconWarehouse.visibility = View.VISIBLE
        }

        // Display dialog

        dialog.show()
        // The window attributes are changed after show(), placing the dialog at the bottom-right
        // of the screen.
        val wlp = dialog.window!!.attributes
        wlp.gravity = Gravity.RIGHT or Gravity.BOTTOM
        dialog.window!!.attributes = wlp
    }
}
