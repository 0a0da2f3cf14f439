/*
 * Shows a long toast with a custom layout holding an icon and a message, built and shown entirely
 * from the constructors. Server result codes passed as text are mapped to a fixed severity, and
 * one is swapped for a localized message, before showToast posts the work to the main thread, so
 * callers may construct it from any thread. The instance itself keeps no state.
 */
package com.weldalia.mykiauto2.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.weldalia.mykiauto2.R

class HandToast {

    /**
     * Severity codes for type; any other value matches no branch in showToast and leaves the
     * layout's default icon in place.
     */
    companion object {
        const val INFO = 0
        const val ATTENTION = 1
        const val ERROR = 2
    }

    /**
     * Known codes override the caller's type: the first group always shows as ERROR with the code
     * itself as the text, and the last group as ATTENTION; any other text keeps the given type.
     */
    constructor(context: Context, text: String, type: Int) {
        when (text) {
            "UNSUPPORTED",
            "UNSPECIFIED_ERROR_CHECK_LOG",
            "JWT_MISSING",
            "ERROR_DATABASE_TROUBLE",
            "UNAUTHORIZED",
            "ERROR_VALIDATING_INPUT",
            "SERVER_TROUBLE",
            "JWT_INVALID",
            "DEVICE_USED",
            "EMAIL_EXIST",
            "DEVICE_WRONG_SRV",
            "ERROR_WEB_SERVER_HANDLER" -> showToast(context, text, ERROR)
            "NOT_ONLINE" -> showToast(context, context.resources.getString(R.string.create_account_error_not_online), ERROR)
            "UNKNOWN_SETTING",
            "COMMAND_TIMEOUT",
            "UNKNOWN_COMMAND",
            "LAST_DEVICE" -> showToast(context, text, ATTENTION)
            else -> showToast(context, text, type)
        }
    }

    constructor(context: Context, textId: Int, type: Int) {
        val text = context.resources.getString(textId)
        showToast(context, text, type)
    }

    private fun showToast(context: Context, text: String, type: Int) {
        // Posting to the main looper lets background callers show a toast, since the view work
        // must run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val centeredText = "  $text  "
            val toast= Toast.makeText(context, centeredText, Toast.LENGTH_LONG)

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            @SuppressLint("InflateParams")
            val layout  = inflater.inflate(R.layout.toast, null)

            val image: ImageView = layout.findViewById(R.id.image)
            when (type) {
                INFO -> image.setImageResource(R.drawable.ic_info_circle_white)
                ATTENTION -> image.setImageResource(R.drawable.ic_warning_white)
                ERROR -> image.setImageResource(R.drawable.ic_warning_notification_uired_active)
            }

            val textView: TextView = layout.findViewById(R.id.text)
            textView.text = text

            toast.view = layout;
            toast.setGravity(Gravity.BOTTOM or Gravity.FILL_HORIZONTAL, 0, 0)
            toast.show()
        }
    }
}
