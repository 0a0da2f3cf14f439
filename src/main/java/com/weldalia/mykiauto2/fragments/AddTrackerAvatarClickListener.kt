/*
 * Opens the avatar picker dialog when the tracker picture is tapped, taking the fragment's context
 * as the Activity and falling back to the fragment's activity; the dismiss listener does nothing.
 */
package com.weldalia.mykiauto2.fragments

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import com.weldalia.mykiauto2.dialogs.ImageAvatarDialog

class AddTrackerAvatarClickListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        var activity: Activity? = outer.fragment.context as Activity
        if (activity == null)
            activity = outer.fragment.activity!!
        ImageAvatarDialog.showDialog(activity, false, object: DialogInterface.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {}
        })
    }
}
