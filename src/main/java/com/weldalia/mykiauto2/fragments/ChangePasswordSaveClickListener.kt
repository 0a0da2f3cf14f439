/*
 * Validates the change-password dialog before sending anything. The old password must be
 * non-empty, the new one non-empty and accepted by Utils.isValidPass, and the confirmation
 * non-empty and equal to the new one; each failure marks a field and ends the click. Only then is
 * TrackerApi.editAcc called with the old and new passwords and the stored "userPhone" (default
 * "000"), with ChangePasswordApiResult handling the reply.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.Utils

class ChangePasswordSaveClickListener(internal val outer: BaseSettingsItemClickListener, private val oldP: EditText, private val newP: EditText, private val newP2: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (oldP.text.toString().isEmpty()) {
            oldP.error = "Enter password"
            return
        }

        if (newP.text.toString().isEmpty()) {
            newP.error = "Enter password"
            return
        }

        // A weak new password also makes the pass_hint_l panel visible; nothing in this method
        // hides it again.
        if (!Utils.isValidPass(newP.text.toString())) {
            outer.outer.dialog!!.findViewById<ConstraintLayout>(R.id.pass_hint_l).visibility =
                View.VISIBLE
            newP.error =
                outer.outer.myView.context.resources.getString(R.string.weak_pass)
            return
        }



        if (newP2.text.toString().isEmpty()) {
            newP2.error = "Enter password"
            return
        }

        // A mismatch marks both new-password fields, not just the confirmation.
        if (newP2.text.toString() != newP.text.toString()) {
            newP.error = "Passwords does not match"
            newP2.error = "Passwords does not match"
            return
        }

        val api = TrackerApi(outer.outer.prefs, true)
        api.editAcc(
            oldP.text.toString(),
            newP.text.toString(),
            outer.outer.prefs!!.getString("userPhone", "000"), ChangePasswordApiResult(this)
        )
    }
}
