/*
 * Offers a choice between taking a photo and picking one from the gallery, then starts the
 * matching system activity for a result. showDialog wires three buttons: camera and gallery each
 * call their helper and then dismiss, and cancel only dismisses. Each helper first checks runtime
 * permissions. If any permission is missing it requests them and returns without launching
 * anything; otherwise it fires the intent with a request code chosen by isRegister. The activity's
 * result handler sees that code, so it can tell the registration flow apart from the other flow.
 */
package com.weldalia.mykiauto2.dialogs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.util.HandToast

class ImageAvatarDialog {
    companion object {
        const val AVATAR_CHANGED = "image_changed_myki_auto"
        const val AVATAR_CHANGED_DURING_REGISTRATION = "temp_img_changed_vvv"
        const val AVATAR_CHANGED_SETTINGS = "temp_img_changed_vvv"

        fun showDialog(activity: Activity, isRegister: Boolean, onDismiss: DialogInterface.OnDismissListener) {
            val dialog = Dialog(activity, R.style.DialogTheme)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.custom_dialog_select_pic)
            dialog.setOnDismissListener(onDismiss)

            val cameraButton = dialog.findViewById(R.id.iv_camera) as ImageView
            val galleryButton = dialog.findViewById(R.id.iv_gallery) as ImageView
            val cancelButton = dialog.findViewById(R.id.btn_cancel) as TextView

            cancelButton.setOnClickListener {
                dialog.dismiss()
            }

            cameraButton.setOnClickListener {
                makePicture(activity, isRegister)
                dialog.dismiss()
            }

            galleryButton.setOnClickListener {
                getPictureFromGallery(activity, isRegister)
                dialog.dismiss()
            }

            // With cancel disabled, back presses and outside taps do nothing, so the three buttons
            // are the only ways out and onDismiss runs after each of them.
            dialog.setCancelable(false)
            dialog.show()
        }

        internal fun makePicture(activity: Activity, isRegister: Boolean) {
            val permission = arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)

            val isCameraSupported = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
            // If the device lacks a camera feature, only an error HandToast is built; no
            // permission request or intent follows.
            if(!isCameraSupported) HandToast(activity,"Camera problem",HandToast.ERROR)

            else {
                val permissionCamera  = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                val permissionWrite  = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)


                // Both permissions must be granted; if either one is missing, both are requested
                // under code 6688 and the camera is not launched in this call.
                if (permissionCamera != PackageManager.PERMISSION_GRANTED || permissionWrite != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, permission, 6688)
                } else {
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The request code is 550 during registration and 55 otherwise; for example,
                    // isRegister=false gives 55.
                    activity.startActivityForResult(takePictureIntent, if(isRegister) 550 else 55)
                }
            }
        }

        internal fun getPictureFromGallery(activity: Activity, isRegister: Boolean) {
            val permissionCheck  = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Only the storage write permission is checked before opening the picker; a
                // missing grant is requested under code 8855, and again nothing is launched.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 8855)
            } else {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                // ACTION_PICK on external images hands the chosen image back to the activity's
                // result handler under code 560 when registering, or 56 otherwise.
                activity.startActivityForResult(intent, if(isRegister) 560 else 56)
            }
        }
    }
}
