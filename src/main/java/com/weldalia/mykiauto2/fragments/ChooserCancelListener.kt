/*
 * Dismisses the dialog passed in when the clicked view is tapped, and does nothing else.
 */
package com.weldalia.mykiauto2.fragments

import android.app.Dialog
import android.view.View

internal class ChooserCancelListener(private val dialogChooseImageSource: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialogChooseImageSource.dismiss()
    }
}
