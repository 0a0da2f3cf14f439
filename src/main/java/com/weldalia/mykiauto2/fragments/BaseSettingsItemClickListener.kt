/*
 * Handles taps on the rows of a settings list and turns each chosen row into an action: most rows
 * open a custom dialog, one clears tooltip flags, and the terms and privacy rows hand off to
 * TCAndPP. The tapped adapter position is mapped to an entry of fragment.list, and a when over
 * that entry picks the branch. All dialogs share the fragment's single dialog field. Each branch
 * dismisses a dialog that is still showing before it builds and stores a new one, then wires the
 * buttons to helper listener classes that receive this object and work on the same fragment state.
 * Tracker actions read the stored device list first and show a picker only when more than one
 * tracker is saved.
 */
package com.weldalia.mykiauto2.fragments

import android.app.Dialog
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.MyLog
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.tcpp.TCAndPP
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.json.JSONArray

/**
 * Keeps no state of its own beyond the fragment it serves; each branch reads and writes that
 * fragment's prefs, dialog, myView and list.
 */
class BaseSettingsItemClickListener (internal val fragment: BaseSettingsFragment) : AdapterView.OnItemClickListener {
    // The listeners it creates reach the fragment under either name.
    internal val outer: BaseSettingsFragment
        get() = fragment

    /**
     * Only position is used; parent, view and id are ignored. An entry that matches none of the
     * branches changes nothing, since the when has no else.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {





        // The list index is one less than the adapter position, so the row at adapter position 1
        // maps to list entry 0 and position 5 to entry 4.
        val item = fragment.list.get(position - 1)

        when (item) {
            POS_TRACKER_INFO -> {
                // The saved devices are a JSON array string under "devices"; when the key is
                // absent the default "[]" parses to an empty array of length 0.
                val devices =
                    JSONArray(fragment.prefs!!.getString("devices", "[]"))
                // With two or more trackers the user first picks one from a list; otherwise the
                // first entry is used directly.
                if (devices.length() > 1) {
                    // Dismissing first closes a dialog that is still up before fragment.dialog is
                    // overwritten, so the earlier window is not left on screen without a
                    // reference.
                    if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                    // Prefers the context of the fragment's view and falls back to the fragment
                    // context, as the other myView-based branches do.
                    fragment.dialog = Dialog(
                        if (fragment.myView.context != null) fragment.myView.context else fragment.context!!,
                        R.style.DialogTheme
                    )
                    fragment.dialog!!.setContentView(R.layout.custom_dialog_choose_tracker)
                    val recyclerViewDevices =
                        fragment.dialog!!.findViewById<View>(R.id.coose_recycler) as ListView
                    recyclerViewDevices.adapter =
                        fragment.DevicesListAdapter(fragment.myView.context, devices)
                    // The adapter and the pick listener are given the same parsed array instance.
                    recyclerViewDevices.onItemClickListener =
                        TrackerInfoPickListener(this, devices)
                    val close = fragment.dialog!!.findViewById<View>(R.id.select_close) as TextView
                    close.setOnClickListener(DismissDialogClickListener(this))
                    fragment.dialog!!.show()
                } else {

                    // An IllegalStateException raised while opening the info is caught and
                    // dropped, so the tap then shows nothing.
                    try {
                        // optJSONObject gives null when index 0 is missing, so an empty device
                        // list opens nothing; the last argument 0 is the index of the entry
                        // passed.
                        if (devices.optJSONObject(0) != null) fragment.showTrackerInfo(
                            fragment.myView.context,
                            devices.optJSONObject(0),
                            0
                        )
                    } catch (e: IllegalStateException) {
                    }
                }
            }
            // Same picker flow as the tracker info branch, with NotificationsTrackerPickListener
            // and NotificationsPickerCloseClickListener wired in; with one device or fewer the
            // first entry goes straight to showNotificationsDialog.
            POS_PUSH_NOTIFICATIONS -> {
                val devices = JSONArray(fragment.prefs!!.getString("devices", "[]"))
                if (devices.length() > 1) {
                    if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                    fragment.dialog = Dialog(
                        if (fragment.myView.context != null) fragment.myView.context else fragment.context!!,
                        R.style.DialogTheme
                    )
                    fragment.dialog!!.setContentView(R.layout.custom_dialog_choose_tracker)
                    val recyclerViewDevices =
                        fragment.dialog!!.findViewById<View>(R.id.coose_recycler) as ListView
                    recyclerViewDevices.adapter =
                        fragment.DevicesListAdapter(fragment.myView.context, devices)
                    recyclerViewDevices.onItemClickListener =
                        NotificationsTrackerPickListener(this, devices)
                    val close = fragment.dialog!!.findViewById<View>(R.id.select_close) as TextView
                    close.setOnClickListener(NotificationsPickerCloseClickListener(this))
                    fragment.dialog!!.show()
                } else fragment.showNotificationsDialog(
                    fragment.myView.context,
                    devices.optJSONObject(0)
                )
            }
            // Removal also needs more than one saved tracker; with one or none no dialog opens,
            // and an error toast with the last_tracker text is shown instead.
            POS_REMOVE_TRACKER -> {
                val devices = JSONArray(fragment.prefs!!.getString("devices", "[]"))
                if (devices.length() > 1) {
                    if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                    fragment.dialog = Dialog(
                        if (fragment.myView.context != null) fragment.myView.context else fragment.context!!,
                        R.style.DialogTheme
                    )
                    fragment.dialog!!.setContentView(R.layout.custom_dialog_choose_tracker)
                    val recyclerViewDevices =
                        fragment.dialog!!.findViewById<View>(R.id.coose_recycler) as ListView
                    recyclerViewDevices.adapter =
                        fragment.DevicesListAdapter(fragment.myView.context, devices)
                    recyclerViewDevices.onItemClickListener =
                        ListTrackerPickListener(this, devices)
                    val close = fragment.dialog!!.findViewById<View>(R.id.select_close) as TextView
                    close.setOnClickListener(CancelDialogListener(this))
                    fragment.dialog!!.show()
                } else HandToast(
                    fragment.myView.context,
                    fragment.getString(R.string.last_tracker),
                    HandToast.ERROR
                )
            }
            POS_TOOLTIPS_AGAIN -> {
                // Resets the nine flags tip1Shown through tip9Shown to false; only these nine keys
                // are touched.
                fragment.prefs!!.putBoolean("tip1Shown", false)
                fragment.prefs!!.putBoolean("tip2Shown", false)
                fragment.prefs!!.putBoolean("tip3Shown", false)
                fragment.prefs!!.putBoolean("tip4Shown", false)
                fragment.prefs!!.putBoolean("tip5Shown", false)
                fragment.prefs!!.putBoolean("tip6Shown", false)
                fragment.prefs!!.putBoolean("tip7Shown", false)
                fragment.prefs!!.putBoolean("tip8Shown", false)
                fragment.prefs!!.putBoolean("tip9Shown", false)
                // Leaving the screen is best effort: any exception, including a null activity
                // reaching the !!, is swallowed, and the flag writes above have already been made.
                try {
                    fragment.activity!!.onBackPressed()
                } catch (e: Exception) {
                }
            }
            POS_CHANGE_PASS -> {
                //change password dialog
                if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                // This branch and some others prefer the fragment context and fall back to the
                // activity, unlike the branches that start from myView.
                fragment.dialog = Dialog(
                    if (fragment.context != null) fragment.context!! else fragment.activity!!,
                    R.style.DialogTheme
                )
                fragment.dialog!!.setContentView(R.layout.custom_dialog_change_password)
                fragment.dialog!!.findViewById<TextView>(R.id.btn_cancel_ch_pass).setOnClickListener(
                    ChangePasswordCancelClickListener(
                        this
                    )
                )
                // PassHintClickListener is passed as it stands rather than constructed with this.
                fragment.dialog!!.findViewById<ConstraintLayout>(R.id.pass_hint_l).setOnClickListener(
                    PassHintClickListener
                )
                val emailText = fragment.dialog!!.findViewById<TextView>(R.id.aset_user_mail)
                // The email is set as the text here, while the account settings dialog shows it
                // only as a hint.
                emailText.text = fragment.prefs!!.getString("email", "")
                MyLog.err(fragment.prefs?.getString("phone", "") ?: "")
                MyLog.err(fragment.prefs?.getString("mobile", "") ?: "")
                val oldPass=fragment.dialog!!.findViewById<EditText>(R.id.ch_pass_old)
                val newPass=fragment.dialog!!.findViewById<EditText>(R.id.ch_pass_new)
                val newPassRepeat=fragment.dialog!!.findViewById<EditText>(R.id.ch_pass_new2)
                // The save listener gets the three password fields themselves, not their text, so
                // it reads whatever is typed at the moment Save is pressed.
                fragment.dialog!!.findViewById<TextView>(R.id.btn_save_ch_pass).setOnClickListener(
                    ChangePasswordSaveClickListener(this,oldPass,newPass,newPassRepeat)
                )

                fragment.dialog!!.show()
            }
            POS_ACCOUNT_SETTINGS -> {
                //open Acc settings dialog
                if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                fragment.dialog = Dialog(
                    if (fragment.myView.context != null) fragment.myView.context else fragment.context!!,
                    R.style.DialogTheme
                )
                fragment.dialog!!.setContentView(R.layout.custom_dialog_acc_set)
                val emailEt = fragment.dialog!!.findViewById<EditText>(R.id.aset_user_mail)
                // The saved email appears only as a hint, so the field starts with empty text. The
                // phone, stored under "userPhone", is filled in as real text.
                emailEt.hint = fragment.prefs!!.getString("email", "")
                val phoneEt = fragment.dialog!!.findViewById<EditText>(R.id.aset_phone)
                phoneEt.setText(fragment.prefs!!.getString("userPhone", ""))
                val cancel = fragment.dialog!!.findViewById<TextView>(R.id.btn_cancel_acc)
                cancel.setOnClickListener(AccountSettingsCancelClickListener(this))
                val save = fragment.dialog!!.findViewById<TextView>(R.id.btn_save_acc)
                save.setOnClickListener(AccountSaveClickListener(this))
                fragment.dialog!!.show()
            }
            POS_FULL_RESET_TRACKER -> {

                val devices = JSONArray(fragment.prefs!!.getString("devices", "[]"))
                // Same picker flow for the full reset; TrackerPickListener handles the pick and
                // CloseDialogListener the close button, and one tracker or fewer goes straight to
                // showResetDialog with the first entry.
                if (devices.length() > 1) {
                    if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                    fragment.dialog = Dialog(
                        if (fragment.myView.context != null) fragment.myView.context else fragment.context!!,
                        R.style.DialogTheme
                    )
                    fragment.dialog!!.setContentView(R.layout.custom_dialog_choose_tracker)
                    val recyclerViewDevices =
                        fragment.dialog!!.findViewById<View>(R.id.coose_recycler) as ListView
                    recyclerViewDevices.adapter =
                        fragment.DevicesListAdapter(fragment.myView.context, devices)
                    recyclerViewDevices.onItemClickListener =
                        TrackerPickListener(this, devices)
                    val close = fragment.dialog!!.findViewById<View>(
                        R.id.select_close
                    ) as TextView
                    close.setOnClickListener(CloseDialogListener(this))
                    fragment.dialog!!.show()
                } else {
                    fragment.showResetDialog(fragment.myView.context, devices.optJSONObject(0))
                }
            }
            // Log out only asks for confirmation here; ExitLogOutClickListener is on the log out
            // button and ExitCancelClickListener on cancel.
            POS_LOG_OUT -> {
                //log out dialog
                if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                fragment.dialog = Dialog(
                    if (fragment.context != null) fragment.context!! else fragment.activity!!,
                    R.style.DialogTheme
                )
                fragment.dialog!!.setContentView(R.layout.custom_dialog_exit)
                val cancel = fragment.dialog!!.findViewById<TextView>(R.id.btn_cancel)
                cancel.setOnClickListener(ExitCancelClickListener(this))
                val logOut = fragment.dialog!!.findViewById<TextView>(R.id.btn_log_out)
                logOut.setOnClickListener(ExitLogOutClickListener(this))
                fragment.dialog!!.show()
            }
            POS_PP -> {
                // Code 11 is the privacy policy row, code 10 the terms row. A missing language
                // falls back to "en" and a missing email to "".
                val terms = TCAndPP()
                // Two new Preferences objects are built from the view context, one per key;
                // fragment.prefs is not used in this branch.
                terms.readPP(
                    fragment.activity,
                    Preferences(fragment.myView.context).getString("email", ""),
                    Preferences(fragment.myView.context).getString("user_prefered_language", "en")
                )
            }
            POS_TC -> {
                // Mirrors the privacy policy branch but calls readTC with the same email and
                // language values.
                val terms = TCAndPP()
                terms.readTC(
                    fragment.activity,
                    Preferences(fragment.myView.context).getString("email", ""),
                    Preferences(fragment.myView.context).getString("user_prefered_language", "en")
                )
            }
            POS_ADD_NEW_TRACKER -> {
                if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                // The temporary picture key is set to "empty" each time this dialog opens, before
                // the dialog is built; the ?. skips the write when prefs is null.
                fragment.prefs?.putString("picture_of_tracker_temp_pic", "empty")
                fragment.dialog = Dialog(
                    if (fragment.context != null) fragment.context!! else fragment.activity!!,
                    R.style.DialogTheme
                )
                fragment.dialog!!.setContentView(R.layout.custom_dialog_add_new_tracker)
                // Back and outside taps cannot close this dialog, so closing is left to its
                // buttons.
                fragment.dialog!!.setCancelable(false)
                val scanner = fragment.dialog!!.findViewById<ZBarScannerView>(R.id.scanner)
                val closeAdd = fragment.dialog!!.findViewById<TextView>(R.id.btn_cancel_add)
                closeAdd.setOnClickListener(DismissDialogListener(this))
                val scan = fragment.dialog!!.findViewById<ImageView>(R.id.iv_scan)
                // The scan listener gets the ZBarScannerView found in this dialog's layout.
                scan.setOnClickListener(AddTrackerScanClickListener(this,scanner))
                val avatar =
                    fragment.dialog!!.findViewById<ImageView>(R.id.avatar_add_new_tracker)

                avatar.setOnClickListener(AddTrackerAvatarClickListener(this))


                val save = fragment.dialog!!.findViewById<View>(R.id.btn_save_add) as TextView
                save.setOnClickListener(AddTrackerSaveClickListener(this))
                fragment.dialog!!.show()
            }
            // Delete account is a confirm dialog: DeleteAccountConfirmClickListener is on the
            // delete button and DeleteAccountCancelClickListener on cancel.
            POS_DELETE_ACC -> {
                if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                fragment.dialog = Dialog(
                    if (fragment.myView.context != null) fragment.myView.context else fragment.context!!,
                    R.style.DialogTheme
                )
                fragment.dialog!!.setContentView(R.layout.custom_dialog_delete_acc)
                val cancel = fragment.dialog!!.findViewById<TextView>(R.id.btn_cancel)
                cancel.setOnClickListener(DeleteAccountCancelClickListener(this))
                val delete = fragment.dialog!!.findViewById<TextView>(R.id.btn_delete)
                delete.setOnClickListener(DeleteAccountConfirmClickListener(this))
                fragment.dialog!!.show()
            }
            POS_HELP_SUPPORT -> {
                if (fragment.dialog != null && fragment.dialog!!.isShowing) fragment.dialog!!.dismiss()
                fragment.dialog = Dialog(
                    if (fragment.context != null) fragment.context!! else fragment.activity!!,
                    R.style.DialogTheme
                )
                fragment.dialog!!.setContentView(R.layout.custom_dialog_help_support)
                // Help and support has only a close button, wired to HideDialogListener; no other
                // listeners are attached to this dialog.
                fragment.dialog!!.findViewById<TextView>(R.id.btn_close_help_support).setOnClickListener(HideDialogListener(this))
                fragment.dialog!!.show()
            }
        }
    }


}
