package com.weldalia.mykiauto2.fragments

import android.view.View

/**
 * Reads the fragment's current dialog on each click and dismisses it only while it is showing.
 */
internal class DismissDialogClickListener2(private val parent: CreateViewListener) : View.OnClickListener {
    override fun onClick(view: View) {
        if (parent.fragment.dialog != null && parent.fragment.dialog!!.isShowing) {
            parent.fragment.dialog!!.dismiss()
        }
    }
}
