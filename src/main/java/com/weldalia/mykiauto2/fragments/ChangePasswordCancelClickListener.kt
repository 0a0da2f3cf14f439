/*
 * Clicking closes the dialog reached through the wrapped listener; nothing happens when that
 * dialog is null or already hidden.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View

class ChangePasswordCancelClickListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (outer.outer.dialog != null && outer.outer.dialog!!.isShowing)
            outer.outer.dialog!!.dismiss()
    }
}
