/*
 * Click handler that dismisses the fragment's dialog if one is currently showing.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View

class DismissDialogListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        // Checks both conditions so a missing or hidden dialog is skipped.
        if (outer.fragment.dialog != null && outer.fragment.dialog!!.isShowing()) {
            outer.fragment.dialog!!.dismiss()
        }
    }
}
