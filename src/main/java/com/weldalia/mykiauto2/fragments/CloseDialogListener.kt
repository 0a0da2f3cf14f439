/*
 * Click handler that closes the fragment's dialog, doing nothing unless it exists and is showing.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View

class CloseDialogListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        // Null or hidden dialogs are left alone.
        if ((outer.fragment.dialog != null) && (outer.fragment.dialog!!.isShowing())) {
            outer.fragment.dialog!!.dismiss()
        }
    }
}
