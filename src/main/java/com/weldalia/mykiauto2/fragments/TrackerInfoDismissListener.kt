package com.weldalia.mykiauto2.fragments

import android.content.DialogInterface

/**
 * This object holds no state, so one instance serves every dialog.
 */
object TrackerInfoDismissListener: DialogInterface.OnDismissListener{

    // Nothing to do when the tracker info dialog is dismissed
    override fun onDismiss(di: DialogInterface) {

    }

}
