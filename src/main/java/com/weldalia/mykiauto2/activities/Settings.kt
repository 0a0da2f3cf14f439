/*
 * Runs the settings screen. The saved language is applied to the base context before anything is
 * inflated, and the screen then loads BaseSettingsFragment into its container and shows a flag
 * grid for changing the language. While the activity is started, a connectivity receiver drives
 * hasConnection, which shows or hides a blocking no-internet dialog. Back from the base fragment
 * returns to MainActivity. Image results from picker or capture requests pass through
 * Utils.getQuadradBitmap, are scaled to 250x250 and inserted into MediaStore, and their file path
 * is saved as a preference before a change broadcast is sent.
 */
package com.weldalia.mykiauto2.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.fragments.BaseSettingsFragment
import com.weldalia.mykiauto2.interfaces.IHasInternetConnection
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.receivers.InternetConnectionStateChangeReceiver
import com.weldalia.mykiauto2.util.Language
import com.weldalia.mykiauto2.util.LocaleHelper
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils

import java.io.ByteArrayOutputStream

import org.json.JSONObject

class Settings : AppCompatActivity(), IHasInternetConnection {

    private var internetConnectionStateChangeReceiver: InternetConnectionStateChangeReceiver? = null
    private var dialog: Dialog? = null
    private var alertDialog: AlertDialog? = null

    /**
     * Runs before onCreate, so it reads the language from newBase's application context rather
     * than from this activity. A missing key falls back to "en", and an empty stored value keeps
     * the unwrapped context and its default locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = Preferences(newBase.applicationContext).getString("user_prefered_language", "en")!!
                .lowercase()
        if (lang.length > 0) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.hide()

        TrackerApi.setContext(this)

        // replace swaps out whatever fragment is in the container, and onBackPressed compares the
        // current fragment against this class to decide whether to leave the screen.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.settings_container, BaseSettingsFragment())
        transaction.commit()

        findViewById<ImageView>(R.id.set_iv_back_a).setOnClickListener { onBackPressed() }

        // Built once here and only shown or dismissed by hasConnection; setCancelable(false) keeps
        // it up until connectivity is reported again.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        builder.setView(R.layout.custom_dialog_no_internet)
        alertDialog = builder.create()
        alertDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.setCancelable(false)

        val listOfLanguages = Language.getLanguages()
        val userLang = Preferences(this).getString("user_prefered_language", "en")!!
                .lowercase()
        // If no language matches the stored code, the flag icon keeps the image set by the layout.
        for (l in listOfLanguages) {
            if (l.stringRepresentation == userLang) {
                findViewById<ImageView>(R.id.set_iv_lang).setImageResource(l.flagDrawableInt)
            }
        }

        findViewById<ImageView>(R.id.set_iv_lang).setOnClickListener {

            // Any earlier language dialog is closed before the field is replaced, so repeated taps
            // do not stack dialogs.
            if (dialog != null) {
                if (dialog!!.isShowing)
                    dialog!!.dismiss()
            }

            dialog = Dialog(this, R.style.DialogTheme)
            dialog!!.setContentView(R.layout.custom_dialog_select_language)

            val gv: GridView = dialog!!.findViewById(R.id.gv_flags_languages)
            gv.adapter = MyGridAdapter(this)

            // position indexes the list built in onCreate, while MyGridAdapter builds its own list
            // from Language.getLanguages(), so both rely on that call returning the same order.
            gv.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->

                val lang = listOfLanguages[position].stringRepresentation

                // Saved before recreate so that attachBaseContext reads the new code; the server
                // call's callbacks are empty, so its result never changes the UI.
                Preferences(this).putString("user_prefered_language", lang)

                val api = TrackerApi(Preferences(this))
                api.setLang(lang, object : TrackerApi.ApiResult {
                    override fun onSuccess(response: JSONObject) {

                    }

                    override fun onError(errorMsg: String) {

                    }
                })

                // Restarts the activity, which runs attachBaseContext and onCreate again with the
                // new language.
                recreate()

                if (dialog != null) {
                    if (dialog!!.isShowing)
                        dialog!!.dismiss()
                }
            }
            dialog!!.show()

        }

    }

    /**
     * Only the base fragment leaves the screen; deeper fragments use the normal back-stack
     * handling. Utils.refresh picks the "refresh" extra over "back_from_settings" and is reset
     * afterwards, so a pending refresh is passed on once.
     */
    override fun onBackPressed() {
        val currF = supportFragmentManager.findFragmentById(R.id.settings_container)
        if (currF!!.javaClass.name == BaseSettingsFragment::class.java.name) {
            val intent = Intent(this, MainActivity::class.java)
            if (Utils.refresh)
                intent.putExtra("refresh", true)
            else
                intent.putExtra("back_from_settings", true)
            Utils.refresh = false
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }

    }

    /**
     * Shows the dialog only when it is not already showing and dismisses it only when it is, so
     * repeated reports of the same state do nothing. Exceptions are printed and swallowed.
     */
    override fun hasConnection(hasInternet: Boolean) {
        try {
            if (!hasInternet) {
                if (alertDialog != null) {
                    if (!alertDialog!!.isShowing)
                        alertDialog!!.show()
                }
            } else {
                if (alertDialog != null) {
                    if (alertDialog!!.isShowing)
                        alertDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reverses both steps of onStart; the two methods must stay paired, because each onStart
     * registers a new receiver instance.
     */
    override fun onStop() {
        super.onStop()
        InternetConnectionStateChangeReceiver.unsubscribe(this@Settings)
        unregisterReceiver(internetConnectionStateChangeReceiver)
    }

    /**
     * Subscribes this activity to receive hasConnection calls, then registers a fresh receiver for
     * CONNECTIVITY_ACTION broadcasts.
     */
    override fun onStart() {
        super.onStart()
        InternetConnectionStateChangeReceiver.subscribe(this)
        internetConnectionStateChangeReceiver = InternetConnectionStateChangeReceiver()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(internetConnectionStateChangeReceiver, filter)
    }

    /**
     * Backs the language grid; getItemId is just the position, and each cell shows only the
     * language's flag drawable.
     */
    inner class MyGridAdapter(context: Context) : BaseAdapter() {
        private val listOfLanguages: ArrayList<Language> = Language.getLanguages()
        private var inflator: LayoutInflater

        init {
            inflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getCount(): Int {
            return listOfLanguages.size
        }

        override fun getItem(position: Int): Any {
            return listOfLanguages[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView

            // A recycled convertView is reused as it is, and the layout is inflated only when none
            // is given.
            if (view == null) {
                view = inflator.inflate(R.layout.grid_elem_lang, null)
            }
            val flagView = view!!.findViewById<ImageView>(R.id.grid_flag)
            flagView.setImageResource(listOfLanguages[position].flagDrawableInt)
            return view
        }
    }

    /**
     * Codes 55 and 550 read a Bitmap from the "data" extra, while 56 and 560 resolve a content
     * URI; other codes do nothing. Both branches swallow all exceptions, so a failed pick leaves
     * the stored path unchanged and sends no broadcast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        val PICK_IMAGE_REQUEST = 55
        val TEMP_PICK_IMAGE_REQUEST = 550
        val PICK_GALLERY_IMAGE = 56
        val TEMP_PICK_GALLERY_IMAGE = 560
        when (requestCode) {
            PICK_IMAGE_REQUEST, TEMP_PICK_IMAGE_REQUEST -> try {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val extra = data.extras
                    var img: Bitmap? = extra!!.get("data") as Bitmap
                    img = Utils.getQuadradBitmap(img)
                    // The result is always exactly 250x250 pixels, with filtering, whatever the
                    // input size.
                    img = Bitmap.createScaledBitmap(img!!, 250, 250, true)
                    val uri = getImageUri(this, img)
                    // The path is the one getRealPathFromURI reads back for the newly inserted
                    // MediaStore image, or "empty". The "temp_img_changed_vvv" broadcast tells
                    // listeners to reload it.
                    Preferences(this).putString("picture_of_tracker_temp_pic", getRealPathFromURI(uri))
                    sendBroadcast(Intent("temp_img_changed_vvv"))
                }
            } catch (e: Exception) {
            }

            PICK_GALLERY_IMAGE, TEMP_PICK_GALLERY_IMAGE -> try {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri = data.data
                    val filePath = arrayOf(MediaStore.Images.Media.DATA)
                    var image: Bitmap? = null
                    try {

                        // Looks up the picked URI's DATA column to get a file path and then
                        // decodes that file; a failure anywhere here leaves image null, and the
                        // outer try guards the steps that follow.
                        val cursor = contentResolver.query(uri!!, filePath, null, null, null)
                        cursor!!.moveToFirst()
                        val columnIndex = cursor.getColumnIndex(filePath[0])
                        val path = cursor.getString(columnIndex)
                        cursor.close()
                        image = BitmapFactory.decodeFile(path)
                        image = Utils.getQuadradBitmap(image)
                        image = Bitmap.createScaledBitmap(image!!, 250, 250, true)

                    } catch (e: Exception) {
                    }

                    val imageUri = getImageUri(this, image)
                    Preferences(this).putString("picture_of_tracker_temp_pic", getRealPathFromURI(imageUri))

                    sendBroadcast(Intent("temp_img_changed_vvv"))
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Returns the DATA column of the first row. It returns "empty" when the query gives no cursor
     * or reading the column throws, and in both cases the cursor is closed.
     */
    private fun getRealPathFromURI(uri: Uri): String {
        val cursor = contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            try {
                cursor.moveToFirst()
                val path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                try {
                    cursor.close()
                } catch (ex: Exception) {
                }

                return path
            } catch (ex: Exception) {
                cursor.close()
                return "empty"
            }
        }
        return "empty"
    }

    /**
     * Inserts the bitmap into MediaStore with the title "Title" and returns the URI it gets back,
     * or Uri.parse("") when insertImage returns null.
     */
    private fun getImageUri(inContext: Context, inImage: Bitmap?): Uri {
        val bytes = ByteArrayOutputStream()
        try {
            inImage!!.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        } catch (e: Exception) {

        }

        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return if (path == null) Uri.parse("") else Uri.parse(path)
    }
}
