/*
 * Starts the barcode scanner that fills the tracker id field of the add-tracker dialog. Without
 * camera permission, it only requests that permission with request code 123, and this click does
 * not start the scanner. With permission, it shows the scanner and starts the camera. On the first
 * result it trims the code, stops the camera, writes the code into the id field and hides the
 * scanner.
 */
package com.weldalia.mykiauto2.fragments

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.util.HandToast
import me.dm7.barcodescanner.zbar.ZBarScannerView

class AddTrackerScanClickListener(private val outer: BaseSettingsItemClickListener, private val scan: ZBarScannerView) : View.OnClickListener {
    override fun onClick(v: View) {
        if (ContextCompat.checkSelfPermission(outer.fragment.myView.context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            val permission = arrayOf(Manifest.permission.CAMERA)
            try {
                // If the view's context is not an Activity, the cast throws; that exception is
                // caught and shown as a camera_failed toast.
                ActivityCompat.requestPermissions(outer.fragment.myView.context as Activity,
                        permission, 123)
            } catch (e: Exception) {
                e.printStackTrace()
                HandToast(outer.fragment.myView.context, R.string.camera_failed, HandToast.ERROR)
            }

        } else {
            scan.visibility = View.VISIBLE
            scan.setHapticFeedbackEnabled(true)
            scan.setResultHandler { result ->
                var code = result.contents.toString()
                // tracker ids are at most 14 characters long
                if (code.length > 14)
                    // A 20-character code keeps only its first 14 characters; codes of 14 or fewer
                    // pass unchanged.
                    code = code.substring(0, 14)
                scan.stopCamera()
                (outer.fragment.dialog!!.findViewById<View>(R.id.add_tr_id) as EditText).setText(code)
                scan.visibility = View.GONE
            }
            scan.startCamera()
        }
    }
}
