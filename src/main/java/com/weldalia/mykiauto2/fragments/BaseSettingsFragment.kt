/*
 * Builds a settings screen: a ListView with a map-type picker header and rows drawn from the tag
 * order in `list`, plus dialogs for tracker info, full reset, deletion and notification settings.
 * All of these dialogs share the single `dialog` field, and each show method dismisses the
 * previous one before replacing it. Avatar pictures take two paths by API level. On Q and above, a
 * camera or gallery pick is shown in the dialog's avatar view, then re-encoded as Base64 JPEG into
 * the "default" preference. Below Q, a file path stored per tracker id is loaded, and the
 * "temp_img_changed_vvv" broadcast pushes a freshly chosen picture into an open dialog.
 */
@file:JvmName("BaseSettingsFragmentKt")

package com.weldalia.mykiauto2.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.weldalia.mykiauto2.BuildConfig
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.activities.MAP_TYPE_DEFAULT
import com.weldalia.mykiauto2.activities.MAP_TYPE_SATELITE
import com.weldalia.mykiauto2.dialogs.ImageAvatarDialog
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each POS_ value is a row tag, not an index. The order of `list` decides where a row appears, and
 * BaseSettingsAdapter's when-branch decides how that tag is drawn. All the tags are distinct, so
 * each one reaches exactly one branch.
 */
internal const val POS_LABEL_TRACKER: Int = 51

internal const val POS_TRACKER_INFO: Int = 7

internal const val POS_ADD_NEW_TRACKER: Int = 8

internal const val POS_REMOVE_TRACKER: Int = 9

internal const val POS_FULL_RESET_TRACKER: Int = 3

internal const val POS_TOOLTIPS_AGAIN: Int = 13

internal const val POS_LABEL_ACCOUNT: Int = 52

internal const val POS_ACCOUNT_SETTINGS: Int = 2

internal const val POS_CHANGE_PASS: Int = 1

internal const val POS_DELETE_ACC: Int = 12

/**
 * Tags 51 to 54 mark section label rows. They are kept apart from the action tags so the adapter
 * can draw them as headings instead of clickable rows.
 */
internal const val POS_LABEL_ABOUT: Int = 53

internal const val POS_TC: Int = 10

internal const val POS_PP: Int = 11

internal const val POS_HELP_SUPPORT: Int = 17

internal const val POS_PUSH_NOTIFICATIONS: Int = 4

/**
 * This tag appears twice in `list`. Both rows render with the row and the label gone.
 */
internal const val POS_LABEL_EMPTY: Int = 54

internal const val POS_LOG_OUT: Int = 5

class BaseSettingsFragment : Fragment() {

    /**
     * Assigned in onCreateView. Reading it before then throws
     * UninitializedPropertyAccessException. The chooser dialog and the permission checks take
     * their context from it.
     */
    lateinit var myView: View
    /**
     * Set in onCreateView. The receiver and DevicesListAdapter read it, and they fall back to
     * "empty" or a placeholder image while it is null.
     */
    internal var prefs: Preferences? = null

    /**
     * Row order beneath the map header. getCount returns its size (17), and adapter position p is
     * drawn from list[p].
     */
    val list = listOf(POS_LABEL_TRACKER, POS_TRACKER_INFO, POS_ADD_NEW_TRACKER, POS_FULL_RESET_TRACKER,
            POS_REMOVE_TRACKER, POS_LABEL_ACCOUNT, POS_PUSH_NOTIFICATIONS, POS_CHANGE_PASS, POS_DELETE_ACC,
            POS_LABEL_ABOUT, POS_TOOLTIPS_AGAIN, POS_HELP_SUPPORT, POS_TC, POS_PP, POS_LABEL_EMPTY, POS_LOG_OUT,
            POS_LABEL_EMPTY)

    /**
     * Holds whichever dialog was opened last. The receiver, ivProfilePic and the image helpers all
     * look up views in it, so they act on the current dialog only.
     */
    internal var dialog: Dialog? = null
    internal var userPhone: String? = null

    /**
     * Request code that onActivityResult uses to recognise a camera result. SELECT_FILE (1) marks
     * gallery results.
     */
    private var REQUEST_CAMERA = 0

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only reacts while the
     * view exists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            var action = ""

            if (intent != null) {
                if (intent.action != null) action = intent.action!!
                // Only this action is handled, the same one the IntentFilter in onCreateView
                // names.
                if (action == "temp_img_changed_vvv") {
                    // A failure while refreshing widgets is swallowed so the dialog update below
                    // still runs.
                    try {
                        Utils.updateWidgets(context)
                    } catch (e: Exception) {
                    }

                    try {
                        // The preview is refreshed only while a dialog is on screen. With no
                        // dialog, the broadcast only refreshes widgets.
                        if (dialog != null && dialog!!.isShowing) {
                            var bitmap: Bitmap? = null
                            // "empty" is the sentinel for no picture. It is used both when prefs
                            // is still null and when the key was never written.
                            val path = prefs?.getString("picture_of_tracker_temp_pic", "empty")?:"empty"
                            if (path != "empty") {

                                try {
                                    // The preference holds a bare filesystem path, which is turned
                                    // into a file URI before MediaStore loads it.
                                    bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, Uri.parse("file:///$path"))
                                    // If loading or cropping throws, bitmap stays null and the
                                    // dialog keeps its current image.
                                    bitmap = Utils.getCroppedBitmap(bitmap)
                                } catch (e: Exception) {
                                }
                            }

                            if (bitmap != null) {
                                if (dialog != null) {
                                    // The edit marker is shown only once a picture has actually
                                    // loaded.
                                    val editPhoto = dialog!!.findViewById(R.id.edit_img) as ImageView?
                                    editPhoto?.setVisibility(View.VISIBLE)
                                }
                                if (dialog != null) {
                                    // The safe calls leave the dialog unchanged if the current
                                    // layout has no view with this id.
                                    val ivProfilePic = dialog!!.findViewById(R.id.avatar_add_new_tracker) as ImageView?
                                    ivProfilePic?.setImageBitmap(bitmap)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
            }
        }
    }

    /**
     * Inflates the list, builds the map header, attaches the adapter and click listener, and
     * registers the receiver. The receiver registration is paired with the unregister in
     * onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        myView = inflater.inflate(R.layout.fragment_base_settings, container, false)

        prefs = Preferences(myView.context)
        context!!.registerReceiver(receiver, IntentFilter("temp_img_changed_vvv"))

        val lv = myView.findViewById<ListView>(R.id.set_base_listview)

        // Inflated with lv as parent only for layout params. It is attached later through
        // addHeaderView.
        val headerView = inflater.inflate(R.layout.row_settings_map, lv, false) as ViewGroup
        val ivMapSatelite = headerView.findViewById<ImageView>(R.id.iv_map_satelite)
        val ivMapNormal = headerView.findViewById<ImageView>(R.id.iv_map_normal)
        val prefs = Preferences(myView.context)
        // Highlights the stored map type. Any stored value other than MAP_TYPE_DEFAULT shows the
        // satellite option as selected.
        val mapType = prefs.getInt("user_prefered_map_type", MAP_TYPE_DEFAULT)
        if (mapType == MAP_TYPE_DEFAULT) {
            ivMapNormal.setBackground(resources.getDrawable(R.drawable.round_shape_gray))
            ivMapSatelite.setBackground(null)
        } else {
            ivMapSatelite.setBackground(resources.getDrawable(R.drawable.round_shape_gray))
            ivMapNormal.setBackground(null)
        }
        // A click moves the grey highlight and persists the choice, so the highlight and the
        // preference stay in step.
        ivMapSatelite.setOnClickListener {
            // Satellite maps are not available in the Huawei build
            if (BuildConfig.FLAVOR == "huawei") {
                // For this flavor the preference and the highlight are left untouched.
                Toast.makeText(context, R.string.not_supported_by_huawei, Toast.LENGTH_SHORT).show()
            } else {
                it.setBackground(resources.getDrawable(R.drawable.round_shape_gray))
                ivMapNormal.setBackground(null)

                val prefs = Preferences(myView.context)
                prefs.putInt("user_prefered_map_type", MAP_TYPE_SATELITE)
            }
        }

        // The normal map is allowed in every flavor, so no flavor check is needed here.
        ivMapNormal.setOnClickListener {

            it.setBackground(resources.getDrawable(R.drawable.round_shape_gray))
            ivMapSatelite.setBackground(null)

            val prefs = Preferences(myView.context)
            prefs.putInt("user_prefered_map_type", MAP_TYPE_DEFAULT)
        }

        // Passing false makes the header unselectable. ListView still counts it in click
        // positions, so list[0] arrives as list position 1.
        lv.addHeaderView(headerView, null, false)
        lv.adapter = BaseSettingsAdapter(myView.context)
        // The listener gets the fragment itself, so it can call the show methods and read
        // `dialog`.
        lv.onItemClickListener = BaseSettingsItemClickListener(this)

        return myView
    }

    override fun onDestroyView() {
        try {
            // Wrapped in try because unregisterReceiver throws IllegalArgumentException if the
            // receiver is not registered. A null context also lands in the catch.
            context!!.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }

        super.onDestroyView()
    }

    /**
     * Opens the editable tracker dialog. ctx and index are not used for display; they are handed
     * on to the save listener.
     */
    fun showTrackerInfo(ctx: Context, tracker: JSONObject, index: Int) {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }

        // Clears the temporary picture path so the receiver does not show a picture picked for an
        // earlier dialog.
        prefs?.putString("picture_of_tracker_temp_pic", "empty")

        // Falls back to the host activity when the fragment's context is null.
        var context = context
        if (context == null) context = activity!!
        dialog = Dialog(context, R.style.DialogTheme)
        dialog!!.setContentView(R.layout.custom_dialog_info_tracker)

        val trackerId = dialog!!.findViewById(R.id.info_et_tracker_id) as EditText
        // The id is shown as a hint, not as text. It reads "000" when the JSON has no "id".
        trackerId.hint = tracker.optString("id", "000")

        // optString returns "000" for a missing "name". A present but empty name leaves the field
        // blank, because of the isEmpty check below.
        var nickname = tracker.optString("name", "000")
        val pass = ""
        val phone = tracker.optString("phone", "000")

        if (nickname != null && !nickname.isEmpty()) {
            val editText = dialog!!.findViewById(R.id.info_et_tracker_nickname) as EditText
            editText.setText(nickname)
        }

        dialog!!.findViewById<TextView>(R.id.btn_cancel_info).setOnClickListener {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }

        var bitmap: Bitmap? = null
        val ivProfilePic = dialog!!.findViewById(R.id.avatar_add_change) as ImageView
        // On Q and above, the avatar comes from the Base64 "default" preference when "set" is
        // true, and otherwise shows the plus placeholder. Below Q, it comes from the file path
        // stored per tracker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (prefs!!.getBoolean("set", false)) {
                decodeStringToBitmap()
            } else {
                dialog?.findViewById<ImageView>(R.id.avatar_add_change)?.setImageResource(R.drawable.v_camera_bkg_plus)
            }
        } else {
            // The key is built from the tracker id. For example, id "42" reads "picture_of_42",
            // and a missing id reads "picture_of_000".
            val path = prefs?.getString("picture_of_" + tracker.optString("id", "000"), "empty")?:"empty"
            if (path != "empty") {

                try {
                    val contentResolver = context?.contentResolver?:activity!!.contentResolver

                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse("file:///$path"))
                    bitmap = Utils.getCroppedBitmap(bitmap)
                } catch (e: Exception) {
                }

            }
        }

        // Only the below-Q branch assigns bitmap. On Q and above, the image is set directly, and
        // edit_img keeps the visibility from its layout.
        if (bitmap != null) {

            ivProfilePic.setImageBitmap(bitmap)
            if (dialog != null) {
                val editPhoto = dialog!!.findViewById(R.id.edit_img) as ImageView?
                editPhoto?.setVisibility(View.VISIBLE)
            }
        }

        // On Q and above, the in-fragment camera/gallery chooser opens. Below Q, ImageAvatarDialog
        // is used with TrackerInfoDismissListener.
        ivProfilePic.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                openDialogChooseImageSource()
            } else {
                val myActivity: Activity = this@BaseSettingsFragment.context as Activity ?: activity!!
                ImageAvatarDialog.showDialog(myActivity, false, TrackerInfoDismissListener)
            }
        }

        // Each value is wrapped in a Ref.ObjectRef holder, the form TrackerInfoClickListener's
        // constructor takes. The tracker, ctx and index go with them, so the save can target the
        // right entry.
        dialog!!.findViewById<TextView>(R.id.btn_save_info).setOnClickListener(
                TrackerInfoClickListener(this, Ref.ObjectRef<String?>().apply { element = nickname },
                        Ref.ObjectRef<String?>().apply { element = phone },
                        Ref.ObjectRef<String?>().apply { element = pass }, tracker, ctx, index))

        dialog!!.show()
    }

    /**
     * Reuses the delete layout and overwrites its title and message with the full-reset strings.
     * The confirm button therefore still has the btn_delete id.
     */
    fun showResetDialog(ctx: Context, tracker: JSONObject) {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }

        dialog = Dialog(ctx, R.style.DialogTheme)
        dialog!!.setContentView(R.layout.custom_dialog_delete_tracker)
        val txtTitle = dialog!!.findViewById(R.id.txt_dialog_title) as TextView
        txtTitle.text = resources.getString(R.string.full_reset)
        val txtInformation = dialog!!.findViewById(R.id.txt_dialog_information) as TextView
        txtInformation.text = resources.getString(R.string.warning_reset)
        val trackerIdTextView = dialog!!.findViewById(R.id.txt_tracker_id) as TextView
        trackerIdTextView.text = tracker.optString("id", "000")

        dialog!!.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }

        // ResetDeleteListener carries out the reset. This dialog only collects the confirmation.
        dialog!!.findViewById<TextView>(R.id.btn_delete).setOnClickListener(
                ResetDeleteListener(this, ctx, tracker))

        dialog!!.show()
    }

    /**
     * Same layout as the reset dialog, but it keeps the layout's own title and text. The confirm
     * action goes to DeleteTrackerListener.
     */
    fun showDeleteDialog(ctx: Context, tracker: JSONObject) {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }

        dialog = Dialog(ctx, R.style.DialogTheme)
        dialog!!.setContentView(R.layout.custom_dialog_delete_tracker)
        val trackerIdTextView = dialog!!.findViewById(R.id.txt_tracker_id) as TextView
        trackerIdTextView.text = tracker.optString("id", "000")


        dialog!!.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }

        dialog!!.findViewById<TextView>(R.id.btn_delete).setOnClickListener(
                DeleteTrackerListener(this, ctx, tracker))

        dialog!!.show()

    }

    fun showNotificationsDialog(ctx: Context, tracker: JSONObject) {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }

        // Shared between the save listener and the settings callback
        val lowBat = Ref.BooleanRef()
        // Every flag starts true. The save listener and the settings callback receive the same Ref
        // objects, so a value written by one is read by the other.
        lowBat.element = true
        val armMoving = Ref.BooleanRef()
        armMoving.element = true
        val armMovingContinuous = Ref.BooleanRef()
        armMovingContinuous.element = true
        val zoneIn = Ref.BooleanRef()
        zoneIn.element = true
        val zoneOut = Ref.BooleanRef()
        zoneOut.element = true
        val alarmVibration = Ref.BooleanRef()
        alarmVibration.element = true
        val alarmTamper = Ref.BooleanRef()
        alarmTamper.element = true

        // This dialog is built on the activity, unlike the reset and delete dialogs, which use
        // ctx.
        dialog = Dialog(activity!!, R.style.DialogTheme)
        dialog!!.setContentView(R.layout.custom_dialog_notifications)

        dialog!!.findViewById<TextView>(R.id.notif_btn_save_info).setOnClickListener(
                NotificationsSaveListener(this, lowBat, armMoving, armMovingContinuous, zoneIn, zoneOut, alarmVibration, alarmTamper, ctx, tracker))

        // Fetches the tracker's current notification settings. The result is delivered to
        // NotificationsSettingsCallback with the shared flags.
        val preferences = Preferences(ctx)
        // The callback takes armMovingContinuous last, while the save listener takes it third.
        // When either class changes, keep each argument list in step with that class's own
        // parameter order.
        TrackerApi(preferences, true).getSettings(tracker,
                NotificationsSettingsCallback(this, ctx, lowBat, armMoving, zoneIn, zoneOut, alarmVibration, alarmTamper, armMovingContinuous))
    }

    /**
     * Reached only from the avatar click on Q and above. Its result comes back through
     * onActivityResult.
     */
    private fun openDialogChooseImageSource() {
        val dialogChooseImageSource = Dialog(myView.context, R.style.DialogTheme)
        dialogChooseImageSource.setContentView(R.layout.custom_dialog_select_pic)

        val cameraView = dialogChooseImageSource.findViewById(R.id.iv_camera) as ImageView
        val galleryView = dialogChooseImageSource.findViewById(R.id.iv_gallery) as ImageView

        dialogChooseImageSource.findViewById<TextView>(R.id.btn_cancel).setOnClickListener(
                ChooserCancelListener(dialogChooseImageSource))

        // On a device without a camera, the click does nothing. Otherwise, the camera opens only
        // when camera and write permissions are both granted. If not, permissions are requested
        // with code 12345 and the chooser stays open for another tap.
        cameraView.setOnClickListener {
            val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val hasCameraPermission = ContextCompat.checkSelfPermission(myView.context, Manifest.permission.CAMERA)
            val hasWritePermission = ContextCompat.checkSelfPermission(myView.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (myView.context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                if (hasCameraPermission == PackageManager.PERMISSION_GRANTED
                        && hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                    cameraIntent()

                    dialogChooseImageSource.dismiss()
                } else {
                    val myActivity: Activity = myView.context as Activity
                    ActivityCompat.requestPermissions(myActivity, PERMISSIONS, 12345)
                }
            }
        }

        // The gallery needs only write permission, requested with code 8885. The chooser closes
        // only after the gallery intent is launched.
        galleryView.setOnClickListener {
            val hasWritePermission = ContextCompat.checkSelfPermission(myView.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val myActivity: Activity = myView.context as Activity
                ActivityCompat.requestPermissions(myActivity, PERMISSIONS, 8885)
            } else {
                galleryIntent()

                dialogChooseImageSource.dismiss()
            }
        }

        // Not cancelable, so back or an outside tap cannot close it. Only the cancel button or a
        // successful launch closes it.
        dialogChooseImageSource.setCancelable(false)

        dialogChooseImageSource.show()
    }

    private val SELECT_FILE = 1

    /**
     * Lets the user pick any image type through a system chooser. The result arrives with request
     * code SELECT_FILE.
     */
    private fun galleryIntent() {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE)
    }

    private fun cameraIntent() {
        // With no output URI, the camera app returns only a small thumbnail in the "data" extra,
        // which onCaptureImageResult reads.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
    }

    /**
     * Looked up fresh from the current dialog on every read. It is null when no dialog exists or
     * the layout lacks this id.
     */
    val ivProfilePic: ImageView?
        get() = dialog?.findViewById<ImageView?>(R.id.avatar_add_change)

    /**
     * Cancelled or failed results are ignored. A camera result also needs non-null data, because
     * its picture travels in the extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data)
            } else if (requestCode == REQUEST_CAMERA && data != null) {
                onCaptureImageResult(data)
            }
        }
    }

    /**
     * Reused for every encode. It is reset first so the bytes of an earlier picture are not
     * prepended.
     */
    var baos: ByteArrayOutputStream = ByteArrayOutputStream()

    private fun onCaptureImageResult(data: Intent) {
        // The double-bang throws if the camera returned no extras bundle.
        val thumbnail = data.extras!!.get("data") as Bitmap
        val bytes = ByteArrayOutputStream()
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

        // The image must be set before convertImageToBitmap, because that method reads the picture
        // back from the ImageView.
        ivProfilePic?.setImageBitmap(thumbnail)
        convertImageToBitmap()

    }

    private fun onSelectFromGalleryResult(data: Intent?) {
        var bm: Bitmap? = null
        if (data != null) {
            try {
                // On IOException, bm stays null.
                bm = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, data.data)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // A null bm leaves no readable bitmap, so convertImageToBitmap then returns without
        // touching the stored avatar.
        ivProfilePic?.setImageBitmap(bm)

        convertImageToBitmap()
    }

    /**
     * Reads the avatar view, compresses it as JPEG at quality 100 and stores the Base64 text under
     * "default". decodeStringToBitmap reads it back from there.
     */
    private fun convertImageToBitmap() {
        val drawable: Drawable? = dialog?.findViewById<ImageView>(R.id.avatar_add_change)?.drawable
        // Without a dialog or a decoded picture, the stored avatar stays as it was.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return
        baos.reset()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        // Base64.DEFAULT inserts line breaks, and decoding with the same flag accepts them.
        val base64Encoded = Base64.encodeToString(imageBytes, Base64.DEFAULT)

        Preferences(requireContext()).putString("default", base64Encoded)
    }

    private fun decodeStringToBitmap() {
        // Reads the same "default" key that convertImageToBitmap writes. Base64.decode throws
        // IllegalArgumentException on malformed input.
        val decodedString = Base64.decode(Preferences(requireContext()).getString("default","default"), Base64.DEFAULT)
        val decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        val croppedResult = Utils.getCroppedBitmap(decodedBitmap)

        // Writes nothing if no dialog is open.
        dialog?.findViewById<ImageView?>(R.id.avatar_add_change)?.setImageBitmap(croppedResult)
    }

    /**
     * Lists trackers from a JSONArray, one row per object, showing name, id and an avatar loaded
     * from the "picture_of_<id>" path.
     */
    inner class DevicesListAdapter(context: Context, val arr: JSONArray) : BaseAdapter() {
        private val inflater: LayoutInflater

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled. Every branch below sets the avatar, so a reused row never keeps
            // the previous tracker's picture.
            var rowView = convertView ?: inflater.inflate(R.layout.row_devices, parent, false)
            rowView.findViewById<TextView>(R.id.row_register_nickname).text = arr.optJSONObject(position).optString("name")
            rowView.findViewById<TextView>(R.id.row_register_id).text = arr.optJSONObject(position).optString("id")

            try {
                // prefs!! sits inside the try, so a null prefs falls through to the catch and the
                // placeholder.
                val path =  prefs!!.getString("picture_of_" + arr.optJSONObject(position).optString("id"), "empty")
                if (path != "empty") {


                    var bitmap: Bitmap? ;

                    try {
                        // Here `context` is the fragment's context, because the constructor
                        // parameter is not kept as a property.
                        bitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, Uri.parse("file:///$path"))
                    } catch (e: Exception) {
                        bitmap = null
                    }

                    if (bitmap != null) {
                        val cropedBitmap = Utils.getCroppedBitmap(bitmap)
                        rowView.findViewById<ImageView>(R.id.row_register_avatar).setImageBitmap(cropedBitmap)
                    } else {
                        rowView.findViewById<ImageView>(R.id.row_register_avatar).setImageResource(R.drawable.v_camera_bkg)
                    }
                } else {
                    rowView.findViewById<ImageView>(R.id.row_register_avatar).setImageResource(R.drawable.v_camera_bkg)
                }
            } catch (e: Exception) {
                rowView.findViewById<ImageView>(R.id.row_register_avatar).setImageResource(R.drawable.v_camera_bkg)
            }

            return rowView
        }

        override fun getItem(position: Int): Any {
            // Returns the raw array element, not a parsed tracker.
            return arr.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return arr.length()
        }
    }

    /**
     * Draws each settings row from its tag in `list`. Every branch sets both the row and the label
     * visibility, because recycled views may come from a different tag.
     */
    inner class BaseSettingsAdapter(context: Context) : BaseAdapter() {
        private val inflater: LayoutInflater

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var rowView = convertView
            if (rowView == null)
                rowView = inflater.inflate(R.layout.row_settings, parent, false)

            // position counts from the first adapter row and excludes the list header.
            when (list[position]) {
                POS_ADD_NEW_TRACKER -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_add)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.add_new_tracker)

                    // Backgrounds shape each group: the first row gets a rounded top, middle rows
                    // get white, and the last row gets a rounded bottom. For example, the tracker
                    // group is TRACKER_INFO (top), ADD_NEW and FULL_RESET (white), then REMOVE
                    // (bottom). LOG_OUT stands alone with round_shape_white.
                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                POS_TRACKER_INFO -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_tracker)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.tracker_info)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row).background =
                            ContextCompat.getDrawable(context, R.drawable.round_shape_white_top)
                }
                POS_REMOVE_TRACKER -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_delete)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.delete_tracker)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row).background =
                            ContextCompat.getDrawable(context, R.drawable.round_shape_white_bottom)
                }
                POS_CHANGE_PASS -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_security)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.change_password)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                POS_FULL_RESET_TRACKER -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_sync)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.full_reset)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                POS_HELP_SUPPORT -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(
                            R.drawable.ic_contact_us_customer_care)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.help_and_support)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                POS_PUSH_NOTIFICATIONS -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_notification)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.push_notifications)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row).background =
                            ContextCompat.getDrawable(context, R.drawable.round_shape_white_top)
                }
                POS_DELETE_ACC -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_delete)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.delete_account)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row).background =
                            ContextCompat.getDrawable(context, R.drawable.round_shape_white_bottom)
                }
                POS_TOOLTIPS_AGAIN -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_help)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.tooltips_again)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row).background =
                            ContextCompat.getDrawable(context, R.drawable.round_shape_white_top)
                }
                POS_LOG_OUT -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_delete)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.log_out)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row).background =
                            ContextCompat.getDrawable(context, R.drawable.round_shape_white)
                }
                POS_TC -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_document)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.terms_cond)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                POS_PP -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.set_row_img).setImageResource(R.drawable.ic_document)
                    rowView.findViewById<TextView>(R.id.set_row_text).text = getString(R.string.privacy_pol)

                    val context: Context = this@BaseSettingsFragment.context ?: this@BaseSettingsFragment.activity!!
                    rowView.findViewById<LinearLayout>(R.id.row).background =
                            ContextCompat.getDrawable(context, R.drawable.round_shape_white_bottom)
                }
                // Label rows hide the clickable part and show only the section heading.
                POS_LABEL_ACCOUNT -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.GONE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).text = getString(R.string.acc)
                }
                POS_LABEL_TRACKER -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.GONE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).text = getString(R.string.tracker)
                }
                POS_LABEL_ABOUT -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.GONE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.row_label).text = getString(R.string.about)
                }
                POS_LABEL_EMPTY -> {
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.GONE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                }
                else -> {
                    // Any tag placed in `list` without its own branch renders as an empty row.
                    rowView!!.findViewById<LinearLayout>(R.id.row).visibility = View.GONE
                    rowView.findViewById<TextView>(R.id.row_label).visibility = View.GONE
                }
            }

            return rowView
        }

        override fun getItem(position: Int): Any {
            // Returns the tag rather than the position, so callers can compare it against the POS_
            // constants.
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return list.size
        }
    }


}
