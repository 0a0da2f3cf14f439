/*
 * Click handler that dismisses the fragment's dialog only while it exists and is showing.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View

class CancelDialogListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        // Null or already hidden dialogs are ignored.
        if (outer.fragment.dialog != null && outer.fragment.dialog!!.isShowing()) {
            outer.fragment.dialog!!.dismiss()
        }
    }
}
