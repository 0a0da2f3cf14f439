/*
 * Shows the trackers saved in preferences and lets the user register more, switching one screen
 * between a list mode and an add-form mode by toggling view visibility. The list is built from the
 * "devices" JSON array, with an extra final row that opens the form. The form takes a nickname, a
 * 14-digit ID (typed, or scanned with the ZBar camera view) and an optional picture. The picture's
 * file path is read from the "picture_of_tracker_temp_pic" preference when a
 * "temp_img_changed_vvv" broadcast arrives. Connecting calls TrackerApi.addNewTracker and then
 * fullRefreshToken, and every result is re-posted to the main looper before views are touched; on
 * success the picture is filed under the new ID and the list is rebuilt.
 */
package com.weldalia.mykiauto2.fragments

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.dialogs.ImageAvatarDialog
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils

import org.json.JSONArray
import org.json.JSONObject

import me.dm7.barcodescanner.zbar.ZBarScannerView

class AddTrackerFragment : Fragment {

    /**
     * Inflated root view; every view lookup, the Preferences instance and the adapter's inflater
     * context come from it, so it is only meaningful between onCreateView and onDestroyView.
     */
    internal var mView: View? = null
    internal var prefs: Preferences? = null

    internal var trackersList: ListView? = null
    internal var btnDone: TextView? = null
    private var btnConnect: TextView? = null

    internal var newTrackerNickname: EditText? = null
    internal var newTrackerID: EditText? = null
    /**
     * Forwarded unchanged to addNewTracker; it stays null if neither constructor nor arguments
     * supplied it.
     */
    internal var pass: String? = null

    internal var label: TextView? = null
    internal var cancelBnt: ImageView? = null
    /**
     * Holds the add form: it is visible only in add mode, while trackersList and btnDone are
     * visible only in list mode.
     */
    internal var attTrackerLayout: LinearLayout? = null

    private var bitmap: Bitmap? = null
    internal var cameraAvatar: ImageView? = null
    private var scanBarcodeBnt: ImageView? = null
    /**
     * One animation instance is shared by every button on this screen, including the add row built
     * by the adapter; it fades alpha from 2.5 to 0.6.
     */
    internal val buttonClickAnim = AlphaAnimation(2.5f, 0.6f)

    /**
     * Set only when the host context implements the listener; otherwise it stays null and Done
     * does nothing beyond the animation.
     */
    private var mListener: CreateAccountFragment.OnFragmentInteractionListener? = null
    private var warningText: TextView? = null
    internal var warningLayout: LinearLayout? = null

    constructor() : super()

    /**
     * pass is set by this constructor and kept in the arguments, so a fragment the system
     * recreates with the no-arg constructor gets it back in onAttach.
     */
    constructor(pass: String) : this() {
        this.pass = pass
        arguments = Bundle().apply { putString("pass", pass) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Falls back to the arguments when the no-arg constructor was used, such as after the
        // system recreates the fragment.
        if (pass == null) pass = arguments?.getString("pass")
        if (context is CreateAccountFragment.OnFragmentInteractionListener)
            mListener = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.fragment_add_tracker, container, false)
        prefs = Preferences(mView!!.context)

        // Resetting to the "empty" sentinel keeps a picture chosen on an earlier visit from being
        // attached to the next tracker.
        prefs!!.putString("picture_of_tracker_temp_pic", "empty")

        warningText = mView!!.findViewById(R.id.warning_txt_add)
        warningLayout = mView!!.findViewById(R.id.layout_warning)
        warningLayout!!.visibility = LinearLayout.GONE

        label = mView!!.findViewById(R.id.add_tracker_label)

        cancelBnt = mView!!.findViewById(R.id.iv_cancel)
        // Cancel returns to list mode but leaves the typed fields and the chosen picture in place.
        cancelBnt!!.setOnClickListener {
            cancelBnt!!.visibility = LinearLayout.INVISIBLE
            label!!.text = getText(R.string.trackers)
            attTrackerLayout!!.visibility = LinearLayout.INVISIBLE
            btnDone!!.visibility = LinearLayout.VISIBLE
            trackersList!!.visibility = LinearLayout.VISIBLE
        }

        cameraAvatar = mView!!.findViewById(R.id.camera_avatar)
        cameraAvatar!!.setOnClickListener { v ->

            v.startAnimation(buttonClickAnim)

            // The dismiss listener is empty; the chosen picture reaches this fragment through the
            // receiver registered at the end of onCreateView.
            ImageAvatarDialog.showDialog(activity!!, true, DialogInterface.OnDismissListener { })
        }

        attTrackerLayout = mView!!.findViewById(R.id.add_tracker_layout)

        btnDone = mView!!.findViewById(R.id.btn_tracker_done)
        btnDone!!.setOnClickListener { v ->

            v.startAnimation(buttonClickAnim)

            if (mListener != null)
                mListener!!.onAccountCreated()

        }

        trackersList = mView!!.findViewById(R.id.add_trackers_list)

        // With nothing stored, the "[]" default gives an empty array, so the list shows only the
        // add row (count 0 + 1 = 1).
        val jsonStr = prefs!!.getString("devices", "[]")
        val trackersJArr = JSONArray(jsonStr)
        trackersList!!.adapter = TrackersListAdapter(mView!!.context, trackersJArr)

        newTrackerNickname = mView!!.findViewById(R.id.fr_create_account_et_tracker_name)
        newTrackerID = mView!!.findViewById(R.id.fr_create_account_et_tracker_id)

        btnConnect = mView!!.findViewById(R.id.btn_connect_tracker_register)
        btnConnect!!.setOnClickListener { v ->
            v.startAnimation(buttonClickAnim)

            warningLayout!!.visibility = LinearLayout.GONE
            // A request is sent only when the nickname is non-empty; otherwise the else branch
            // just marks the field.
            if (newTrackerNickname != null && newTrackerNickname!!.text != null
                    && newTrackerNickname!!.text.length != 0) {
                // Both typed and scanned IDs must pass isValid14dig here, because the scanner only
                // trims and never validates.
                if (!Utils.isValid14dig(newTrackerID!!.text.toString())) {
                    showErrorMsg(getString(R.string.invalid_tracker_id))
                } else {
                    // The "000" argument and pass are sent as given. Callbacks may arrive off the
                    // main thread, so each result is posted through a Handler on the main looper
                    // before views or showErrorMsg are used.
                    val api = TrackerApi(prefs, true)
                    api.addNewTracker(newTrackerID!!.text.toString(), newTrackerNickname!!.text.toString(), "000",
                            pass, object : TrackerApi.ApiResult {
                        override fun onError(errorMsg: String) {
                            object : Handler(Looper.getMainLooper()) {
                                override fun handleMessage(msg: Message) {
                                    showErrorMsg(errorMsg)
                                }
                            }.sendEmptyMessage(1)
                        }

                        override fun onSuccess(response: JSONObject) {

                            object : Handler(Looper.getMainLooper()) {
                                override fun handleMessage(msg: Message) {
                                    // The token refresh runs only after addNewTracker succeeded;
                                    // if it fails, the error is shown and the form and picture are
                                    // left as they are.
                                    val api = TrackerApi(prefs, true)
                                    api.fullRefreshToken(prefs!!.getString("email", "err"), object : TrackerApi.ApiResult {
                                        override fun onError(errorMsg: String) {
                                            object : Handler(Looper.getMainLooper()) {
                                                override fun handleMessage(msg: Message) {

                                                    showErrorMsg(errorMsg)
                                                }
                                            }.sendEmptyMessage(1)
                                        }

                                        override fun onSuccess(response: JSONObject) {
                                            object : Handler(Looper.getMainLooper()) {
                                                override fun handleMessage(msg: Message) {
                                                    // The picture path is copied under the ID text
                                                    // before the ID field is cleared below; reversing
                                                    // that order would store it under a key with an
                                                    // empty ID.
                                                    if (prefs != null) prefs!!.putString("picture_of_" + newTrackerID!!.text.toString(), prefs?.getString("picture_of_tracker_temp_pic", "empty") ?: "empty")
                                                    if (prefs != null) prefs!!.putString("picture_of_tracker_temp_pic", "empty")

                                                    if (newTrackerID != null) newTrackerID!!.setText("")
                                                    if (newTrackerNickname != null) newTrackerNickname!!.setText("")
                                                    if (cameraAvatar != null) cameraAvatar!!.setImageResource(R.drawable.v_camera_bkg_plus)

                                                    // Same switch back to list mode as Cancel, done only
                                                    // after the form has been reset.
                                                    cancelBnt!!.visibility = LinearLayout.INVISIBLE
                                                    label!!.text = mView!!.context.getText(R.string.trackers)
                                                    attTrackerLayout!!.visibility = LinearLayout.INVISIBLE
                                                    btnDone!!.visibility = LinearLayout.VISIBLE
                                                    trackersList!!.visibility = LinearLayout.VISIBLE
                                                    // The list is rebuilt from whatever "devices" holds
                                                    // at this point, not by appending the new tracker
                                                    // locally.
                                                    val jsonStr = prefs!!.getString("devices", "[]")
                                                    val trackersJArr = JSONArray(jsonStr)
                                                    trackersList!!.adapter = TrackersListAdapter(mView!!.context, trackersJArr)
                                                    trackersList!!.deferNotifyDataSetChanged()

                                                }
                                            }.sendEmptyMessage(1)
                                        }
                                    })
                                }
                            }.sendEmptyMessage(1)
                        }
                    })
                }
            } else {
                // An empty nickname only shows an error hint on the field; no network call is
                // made.
                if (newTrackerNickname != null)
                    newTrackerNickname!!.error = getString(R.string.hint_tracker_nickname)
            }
        }

        scanBarcodeBnt = mView!!.findViewById(R.id.iv_scan) as ImageView
        scanBarcodeBnt!!.setOnClickListener { v ->
            v.startAnimation(buttonClickAnim)

            Utils.hideKeyboard(activity)
            // Without camera permission, a tap only requests it with request code 123, and the
            // scanner opens on a later tap once it is granted. The cast of the context to Activity
            // can fail, and the catch then shows a toast.
            if (ContextCompat.checkSelfPermission(mView!!.context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                try {
                    ActivityCompat.requestPermissions((mView!!.context as Activity), arrayOf(Manifest.permission.CAMERA), 123)
                } catch (e: Exception) {
                    e.printStackTrace()
                    HandToast(mView!!.context, R.string.camera_failed, HandToast.ERROR)
                }

            } else {
                val scan = mView!!.findViewById<ZBarScannerView>(R.id.scanner)
                scan.visibility = ZBarScannerView.VISIBLE
                scan.setHapticFeedbackEnabled(true)
                // Scanned content longer than 14 characters keeps only its first 14; for example,
                // a 16-character code loses its last two. Shorter codes are kept whole and are
                // checked only when Connect is pressed.
                scan.setResultHandler { result ->
                    var code: String? = result.getContents().toString()
                    // Tracker IDs are 14 digits long
                    if (code!!.length > 14)
                        code = code.substring(0, 14)
                    // The camera is stopped before the ID is filled in, so each tap yields a
                    // single scan.
                    scan.stopCamera()
                    newTrackerID!!.setText(code)
                    scan.visibility = ZBarScannerView.GONE
                }
                scan.startCamera()
            }
        }

        // The receiver is registered on the activity when attached, else on the view's context.
        // onDestroyView picks the context the same way, because unregistering from a different
        // context than the one used to register throws.
        val filter = IntentFilter()
        filter.addAction("temp_img_changed_vvv")
        val activity = activity
        if (activity != null) activity.registerReceiver(receiver, filter)
        else mView!!.context.registerReceiver(receiver, filter)

        return mView
    }

    /**
     * Each connect attempt hides the banner first, so only the latest error message stays visible.
     */
    internal fun showErrorMsg(msg: String) {
        if (warningLayout != null)
            warningLayout!!.visibility = LinearLayout.VISIBLE
        if (warningText != null)
            warningText!!.text = msg
    }

    override fun onDestroyView() {
        // A scanner left open releases the camera with the view.
        mView?.findViewById<ZBarScannerView>(R.id.scanner)?.stopCamera()
        // Unregisters on the activity when one is attached, matching how onCreateView registered.
        if (activity != null)
            activity!!.unregisterReceiver(receiver)
        else
            mView!!.context.unregisterReceiver(receiver)
        super.onDestroyView()
    }

    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {

            // Null intents or actions are ignored; only "temp_img_changed_vvv" refreshes the
            // avatar.
            if (intent == null || intent.action == null)
                return
            if (intent.action == "temp_img_changed_vvv") {
                setImageAvatar()
            }
        }
    }

    /**
     * Loads the temporary picture path as a file URI, crops it with Utils.getCroppedBitmap and
     * shows it with zero padding so it fills the camera button. The "empty" sentinel means no
     * picture, and any exception during loading or display is swallowed.
     */
    private fun setImageAvatar() {
        try {
            val pref = prefs?.getString("picture_of_tracker_temp_pic", "empty") ?: "empty"
            if (pref != "empty") {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(mView!!.context.contentResolver, Uri.parse("file:///" + pref))
                } catch (e: Exception) {
                }

                if (bitmap != null) {
                    bitmap = Utils.getCroppedBitmap(bitmap!!)
                    cameraAvatar?.setPadding(0, 0, 0, 0)
                    cameraAvatar?.setImageBitmap(bitmap)
                }
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Inner class, so rows can reach the fragment's prefs, views and animation. Count is always
     * arr.length() + 1: with two trackers, positions 0 and 1 show trackers and position 2 is the
     * add row. Every row is inflated fresh, ignoring the recycled view.
     */
    inner class TrackersListAdapter(context: Context, private val arr: JSONArray) : BaseAdapter() {

        private val inflater: LayoutInflater

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertV: View?, parent: ViewGroup): View {

            var convertView = convertV
            // The last row is the "add another tracker" button
            if (position != count - 1) {
                convertView = inflater.inflate(R.layout.row_register_trackers, parent, false)
                // Values are read with optString, so a missing name or id shows as empty text.
                convertView!!.findViewById<TextView>(R.id.row_register_nickname).text = arr.optJSONObject(position).optString("name")
                convertView.findViewById<TextView>(R.id.row_register_id).text = arr.optJSONObject(position).optString("id")

                try {
                    // Looks up the picture under "picture_of_" plus the row's id, the key the
                    // connect success path writes. If there is no picture or it fails to load, the
                    // layout's default avatar stays.
                    val pref = prefs!!.getString("picture_of_" + arr.optJSONObject(position).optString("id"), "empty")
                    if (pref != "empty") {
                        var bitmap: Bitmap? = null
                        try {
                            // context here is the fragment's context, since the adapter's
                            // constructor parameter is not kept as a property.
                            bitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver,
                                    Uri.parse("file:///" + pref))
                        } catch (e: Exception) {
                        }

                        if (bitmap != null) {
                            bitmap = Utils.getCroppedBitmap(bitmap)
                            convertView.findViewById<ImageView>(R.id.row_register_avatar).setImageBitmap(bitmap)
                            convertView.findViewById<ImageView>(R.id.row_register_avatar).setPadding(0, 0, 0, 0)
                        }
                    }
                } catch (e: Exception) {
                }

            } else {
                convertView = inflater.inflate(R.layout.row_add_another_tracker, parent, false)
                // The add row's button switches to add mode and hides any old warning; whatever
                // was typed earlier stays in the form.
                convertView!!.findViewById<TextView>(R.id.btn_tracker_done).setOnClickListener { v ->
                    v.startAnimation(buttonClickAnim)
                    cancelBnt!!.visibility = LinearLayout.VISIBLE
                    label!!.text = getText(R.string.add_tracker)
                    attTrackerLayout!!.visibility = LinearLayout.VISIBLE
                    btnDone!!.visibility = LinearLayout.INVISIBLE
                    trackersList!!.visibility = LinearLayout.INVISIBLE
                    if (warningLayout != null)
                        warningLayout!!.visibility = LinearLayout.GONE
                }
            }
            return convertView!!
        }

        override fun getItem(i: Int): Any {
            // Returns the raw element of arr at that index.
            return arr.get(i)
        }

        override fun getItemId(i: Int): Long {
            // Ids are just positions, so they are not stable when the list is rebuilt.
            return i.toLong()
        }

        override fun getCount(): Int {
            return arr.length() + 1
        }
    }
}
