/*
 * Both handlers close a dialog on click only when it exists and is showing, so a repeat tap does
 * nothing. The picker's handler goes through outer.outer and the delete-account handler through
 * parent.fragment.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View

class NotificationsPickerCloseClickListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (outer.outer.dialog != null && outer.outer.dialog!!.isShowing)
            outer.outer.dialog!!.dismiss()
    }
}

internal class DeleteAccountCancelClickListener(private val parent: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(view: View) {
        if (parent.fragment.dialog != null && parent.fragment.dialog!!.isShowing) {
            parent.fragment.dialog!!.dismiss()
        }
    }
}
