/*
 * A single shared listener that hides whichever view was clicked.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View

object PassHintClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        v.visibility = View.GONE
    }
}
