/*
 * Click handler that dismisses the fragment's dialog, but only when it exists and is showing.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View

class HideDialogListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        // Skipped when the dialog is null or hidden.
        if ((outer.fragment.dialog != null) && (outer.fragment.dialog!!.isShowing())) {
            outer.fragment.dialog!!.dismiss()
        }
    }
}
