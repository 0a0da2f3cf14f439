/*
 * Hosts the app's screens in one container layout and swaps login, account-creation,
 * tracker-adding and tabbed fragments in response to launch extras and to callbacks from those
 * fragments. It points TrackerApi at the shared Preferences and at an event handler that clears
 * stored credentials and returns to login on a forced logout. Between onStart and onStop it keeps
 * a connectivity broadcast receiver registered and shows or hides a full-screen no-internet dialog
 * through hasConnection. It also takes images returned by other activities, passes them through
 * Utils.getQuadradBitmap, scales them to 250 by 250 and saves them to the media store. It then
 * stores the saved file path in preferences and broadcasts a change notice. Back presses are
 * handled according to the fragment on screen.
 */
package com.weldalia.mykiauto2.activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PersistableBundle
import android.provider.MediaStore
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.fragments.AddTrackerFragment
import com.weldalia.mykiauto2.fragments.CreateAccountFragment
import com.weldalia.mykiauto2.fragments.LoginFragment
import com.weldalia.mykiauto2.fragments.TabsFragment
import com.weldalia.mykiauto2.interfaces.IHasInternetConnection
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.receivers.InternetConnectionStateChangeReceiver
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.LocaleHelper
import com.weldalia.mykiauto2.util.MyLog
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils
import com.weldalia.tcpp.TCAndPP
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Implements the listener interfaces declared by LoginFragment and CreateAccountFragment, plus
 * IHasInternetConnection for the connectivity dialog.
 */
class MainActivity : AppCompatActivity(), LoginFragment.OnFragmentInteractionListener, CreateAccountFragment.OnFragmentInteractionListener, IHasInternetConnection
{
    companion object
    {
        // onRequestPermissionsResult compares the request code with this value, and only this code
        // can show the denied toast.
        private const val CAMERA_PERMISSION_CODE = 1
        private const val TAG = "MainActivity"
    }

    // Cached so that repeated onCreateAccount calls reuse one instance. onBackPressed clears it
    // when the user leaves that screen, so the next visit builds a fresh fragment.
    private var mCreateAccountFragment: CreateAccountFragment? = null
    private var internetReceiver: InternetConnectionStateChangeReceiver? = null
    // Built in onCreate. If hasConnection runs before then, the uninitialized access throws, and
    // the catch in hasConnection swallows it.
    private lateinit var alertDialog: AlertDialog
    // Assigned in onCreate before the TrackerApi handler is registered, so the handler's writes
    // always find it set.
    private lateinit var prefs: Preferences
    // Time in milliseconds of the last back press on the tabs screen. 0 means no press yet.
    private var lastBackPress = 0L
    // Only the FORCE_LOGOUT event changes state; every other event is only logged. On logout the
    // access token, refresh token and device list are deleted before the login screen is shown.
    private val mTrackerApiEventHandler: TrackerApi.ApiEventHandler = object : TrackerApi.ApiEventHandler
    {
        override fun onEvent(event: String)
        {
            MyLog.inf(TAG, "trackerApiEvent: $event")
            if (event.equals("FORCE_LOGOUT"))
            {
                prefs.deleteKey("accessToken")
                prefs.deleteKey("refreshToken")
                prefs.deleteKey("devices")
                Utils.unregisterFirebaseUser(this@MainActivity)
                // Shown without a back-stack entry. Back on the login screen finishes the activity
                // anyway, so older entries are not revisited.
                showFragment(LoginFragment.newInstance(), false)
            }
        }

        override fun onError(error: String)
        {
            MyLog.err(TAG, "trackerApiEvent: $error")
        }
    }

    // @JvmOverloads also generates a one-argument overload for Java callers. The container holds
    // one fragment at a time. With backStack true, a back pop returns to the previous fragment.
    @JvmOverloads
    protected fun showFragment(fr: Fragment, backStack: Boolean = true)
    {
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.layout_activity_main, fr)
        if (backStack)
        {
            transaction.addToBackStack(null)
        }
        // commitAllowingStateLoss lets this run from callbacks that arrive after the state has
        // been saved. The cost is that such a transaction can be lost if the activity is
        // recreated.
        transaction.commitAllowingStateLoss()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {}
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // One mode value holds both flags, so the resize set above is kept.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // A window feature has to be requested before content is set, so this must stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        TCAndPP.setSlug(this, "mykiauto_generic")
        prefs = Preferences(this)
        // A non-empty stored id is kept across launches. Only the empty default causes a new
        // random id to be created and saved.
        var uuid = prefs.getString("uuid", "")
        if (uuid!!.isEmpty())
        {
            uuid = UUID.randomUUID().toString()
            prefs.putString("uuid", uuid)
        }
        // Debug output is switched off on every create, both in MyLog and in the stored isDebug
        // flag.
        MyLog.isDebuggable = false
        prefs.putBoolean("isDebug", false)
        lastBackPress = 0
        // TrackerApi is configured through static setters on each create, so it refers to the
        // newest activity instance.
        TrackerApi.setPrefs(prefs)
        TrackerApi.setContext(this)
        // A failed registration is only logged, and startup continues without forced-logout
        // handling.
        if (!TrackerApi.setApiEventHandler(mTrackerApiEventHandler))
        {
            MyLog.err(TAG, "Failed to setup trackerApi event handler")
        }
        // Full-screen dialog with a transparent window background, so only the custom layout is
        // visible. It is not cancelable, so only hasConnection can dismiss it.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        builder.setView(R.layout.custom_dialog_no_internet)
        alertDialog = builder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        try
        {
            alertDialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        catch (e: Exception)
        {
        }
        alertDialog.setCancelable(false)
        // Launch extras pick the first screen. With refresh, a full token refresh runs for the
        // stored email and the tabs appear only after it succeeds. On error only a toast is shown.
        if (intent.getBooleanExtra("refresh", false))
        {
            val api = TrackerApi(prefs)
            api.fullRefreshToken(prefs.getString("email", ""), object : TrackerApi.ApiResult
            {
                override fun onError(errorMsg: String)
                {
                    // Whatever thread the callback runs on, this handler is bound to the main
                    // looper, so the toast is shown from the main thread.
                    object : Handler(Looper.getMainLooper())
                    {
                        override fun handleMessage(msg: Message)
                        {
                            HandToast(this@MainActivity, errorMsg, HandToast.ERROR)
                        }
                    }.sendEmptyMessage(1)
                }

                override fun onSuccess(response: JSONObject)
                {
                    // The success path does its UI work on the main looper in the same way. It
                    // hides the keyboard, then opens the tabs with a back-stack entry.
                    object : Handler(Looper.getMainLooper())
                    {
                        override fun handleMessage(msg: Message)
                        {
                            HandToast(this@MainActivity, "updated", HandToast.INFO)
                            Utils.hideKeyboard(this@MainActivity)
                            showFragment(TabsFragment.newInstance("", ""))
                        }
                    }.sendEmptyMessage(1)
                }
            })
        }
        else if (intent.getBooleanExtra("back_from_settings", false))
        {
            // Returning from settings opens the tabs directly, with no back-stack entry.
            showFragment(TabsFragment.newInstance("", ""), false)
        }
        else
        {
            // Default start: the login screen as the root, with no back-stack entry.
            showFragment(LoginFragment.newInstance(), false)
        }
    }

    override fun onLogin()
    {
        Utils.hideKeyboard(this)
        // The tabs are pushed with a back-stack entry, but onBackPressed never pops while the tabs
        // are showing.
        showFragment(TabsFragment.newInstance("", ""))
    }

    override fun onCreateAccount()
    {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        Utils.hideKeyboard(this)
        // Reuses the cached fragment when one exists and builds one only when the field is null.
        mCreateAccountFragment = mCreateAccountFragment?:CreateAccountFragment.newInstance("", "")
        showFragment(mCreateAccountFragment!!)
    }

    override fun onCreateAccountAddTrackers(pass: String)
    {
        Utils.hideKeyboard(this)
        // AddTrackerFragment receives the password through its constructor.
        showFragment(AddTrackerFragment(pass))
    }

    override fun onAccountCreated()
    {
        Utils.hideKeyboard(this)
        showFragment(TabsFragment.newInstance("", ""))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        MyLog.inf(TAG, "onRequestPermissionsResult")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Fragments ask through this activity, so their answers are handed on to them here.
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
        // Results for other request codes are only passed on to the fragments above.
        if (requestCode == CAMERA_PERMISSION_CODE)
        {
            // an interrupted request delivers empty results
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                MyLog.inf(TAG, "Camera permissions granted")
            }
            else
            {
                MyLog.inf(TAG, "Camera permissions denied")
                HandToast(this, R.string.camera_permission_denied, HandToast.ATTENTION)
            }
        }
    }

    // The fragment's own back control takes the same path as the system back key, so the cached
    // fragment is also cleared.
    override fun onCreateAccountBackPressed()
    {
        onBackPressed()
    }

    // Runs before onCreate, so a local Preferences built on the application context is used
    // instead of the prefs field. The stored language is lowercased, so "PT" becomes "pt". A
    // missing value gives "en", and an empty stored string skips the locale wrap entirely.
    override fun attachBaseContext(newBase: Context)
    {
        val ctx = newBase.applicationContext
        val prefs = Preferences(ctx)
        val lang = prefs.getString("user_prefered_language", "en")?.lowercase(Locale.getDefault()) ?: "en"
        if (lang.isNotEmpty())
        {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang))
        }
        else
        {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * callback method fired when internet connectivity status changes
     * @param isConnected true if there is network connectivity, false otherwise
     */
    override fun hasConnection(isConnected: Boolean)
    {
        // Any failure while showing or dismissing, including the uninitialized dialog case, is
        // dropped silently.
        try
        {
            if (!isConnected)
            {
                // The isShowing checks make repeated events with the same state do nothing.
                if (!alertDialog.isShowing())
                {
                    alertDialog.show()
                }
            }
            else
            {
                if (alertDialog.isShowing())
                {
                    alertDialog.dismiss()
                }
            }
        }
        catch (_: Exception)
        {
        }
    }

    override fun onStop()
    {
        super.onStop()
        // Undoes onStart in the opposite order, so the receiver is registered only while the
        // activity is started.
        InternetConnectionStateChangeReceiver.unsubscribe(this)
        unregisterReceiver(internetReceiver)
    }

    override fun onStart()
    {
        super.onStart()
        InternetConnectionStateChangeReceiver.subscribe(this)
        // A new receiver is created on each start. This activity is subscribed just before it, so
        // connectivity changes can reach hasConnection.
        internetReceiver = InternetConnectionStateChangeReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(internetReceiver, intentFilter)
    }

    // Dispatch goes by the fully qualified class name of the fragment in the container. Any other
    // fragment, such as AddTrackerFragment, or an empty container makes back do nothing.
    override fun onBackPressed()
    {
        val fragment = supportFragmentManager.findFragmentById(R.id.layout_activity_main)
        val name = fragment?.javaClass?.name?:"null"
        if (name.equals(CreateAccountFragment::class.java.name, ignoreCase = true))
        {
            // Pops to the previous entry and drops the cached fragment.
            super.onBackPressed()
            mCreateAccountFragment = null
        }
        else if (name.equals(LoginFragment::class.java.name, ignoreCase = true))
        {
            // Finishes the activity even if back-stack entries remain.
            finish()
        }
        else if (name.equals(TabsFragment::class.java.name, ignoreCase = true))
        {
            val now = Calendar.getInstance().timeInMillis
            // A second press within 1500 ms of the previous one sends the task to the back; a
            // slower press only shows the hint. Because lastBackPress starts at 0, the first press
            // always shows the hint. For example, presses at 10000 ms and then 11200 ms are 1200
            // ms apart, so the second one backgrounds the app.
            if (now - lastBackPress > 1500)
            {
                HandToast(this, R.string.press_again, HandToast.INFO)
            }
            else
            {
                moveTaskToBack(true)
            }
            lastBackPress = now
        }
    }

    // Four request codes form two pairs. Codes 550 and 560 store the path under
    // picture_of_tracker_temp_pic and broadcast temp_img_changed_vvv. Codes 55 and 56 store it
    // under picture_of_ plus the selected device id and broadcast image_changed_myki_auto. Codes
    // 550 and 55 read a Bitmap from the extras key data, while 56 and 560 resolve the returned Uri
    // to a file and decode it. Any exception drops the result silently.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        try
        {
            if (requestCode == 550)
            {
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        val bitmap = Utils.getQuadradBitmap(data.extras!!["data"] as Bitmap)
                        val newbitmap = Bitmap.createScaledBitmap(bitmap!!, 250, 250, true)
                        // The image is written to the media store and its file path is read back,
                        // so the preference holds a file path rather than a content Uri.
                        val imageUri = getImageUri(this, newbitmap)
                        Preferences(this).putString("picture_of_tracker_temp_pic", getRealPathFromURI(imageUri))
                        sendBroadcast(Intent("temp_img_changed_vvv"))
                    }
                }
            }
            else if (requestCode == 55)
            {
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        val bitmap = Utils.getQuadradBitmap(data.extras!!["data"] as Bitmap)
                        val newbitmap = Bitmap.createScaledBitmap(bitmap!!, 250, 250, true)
                        val imageUri = getImageUri(this, newbitmap)
                        Preferences(this).putString("picture_of_" + TrackerApi.getSelectedDeviceId(), getRealPathFromURI(imageUri))
                        sendBroadcast(Intent("image_changed_myki_auto"))
                    }
                }
            }
            else if (requestCode == 56)
            {
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        val selectedImage = data.data
                        val filePath = arrayOf(MediaStore.Images.Media.DATA)
                        var bitmap: Bitmap? = null
                        try
                        {
                            // Queries only the DATA column of the returned Uri and reads the first
                            // row as the file path.
                            val c = contentResolver.query(selectedImage!!, filePath, null, null, null)
                            c!!.moveToFirst()
                            val columnIndex = c.getColumnIndex(filePath[0])
                            val picturePath = c.getString(columnIndex)
                            c.close()
                            bitmap = BitmapFactory.decodeFile(picturePath)
                            bitmap = Utils.getQuadradBitmap(bitmap)
                            bitmap = Bitmap.createScaledBitmap(bitmap!!, 250, 250, true)
                        }
                        catch (_: Exception)
                        {
                        }
                        val imageUri = getImageUri(this, bitmap)
                        Preferences(this).putString("picture_of_" + TrackerApi.getSelectedDeviceId(), getRealPathFromURI(imageUri))
                        sendBroadcast(Intent("image_changed_myki_auto"))
                    }
                }
            }
            else if (requestCode == 560)
            {
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        // Same steps as code 56, but the result goes to the temporary tracker
                        // picture key and broadcast.
                        val selectedImage = data.data
                        val filePath = arrayOf(MediaStore.Images.Media.DATA)
                        var bitmap: Bitmap? = null
                        try
                        {
                            val c = contentResolver.query(selectedImage!!, filePath, null, null, null)
                            c!!.moveToFirst()
                            val columnIndex = c.getColumnIndex(filePath[0])
                            val picturePath = c.getString(columnIndex)
                            c.close()
                            bitmap = BitmapFactory.decodeFile(picturePath)
                            bitmap = Utils.getQuadradBitmap(bitmap)
                            bitmap = Bitmap.createScaledBitmap(bitmap!!, 250, 250, true)
                        }
                        catch (_: Exception)
                        {
                        }
                        val imageUri = getImageUri(this, bitmap)
                        Preferences(this).putString("picture_of_tracker_temp_pic", getRealPathFromURI(imageUri))
                        sendBroadcast(Intent("temp_img_changed_vvv"))
                    }
                }
            }
        }
        catch (e: Exception)
        {
        }
    }

    // Returns the DATA column of the first row, or the string "empty" when the query returns null
    // or reading fails. For example, a cursor without that column gives index -1, getString
    // throws, the cursor is closed and "empty" is returned.
    private fun getRealPathFromURI(contentUri: Uri): String
    {
        val cursor: Cursor? = contentResolver.query(contentUri, null, null, null, null)
        if (cursor == null)
        {
            return "empty"
        }
        else
        {
            try
            {
                cursor.moveToFirst()
                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                val result = cursor.getString(idx)
                try
                {
                    cursor.close()
                }
                catch (ex: Exception)
                {
                }
                return result
            }
            catch (e: Exception)
            {
                cursor.close()
                return "empty"
            }
        }
    }

    // MediaStore.Images.Media.insertImage saves the bitmap under the title "Title" and returns the
    // new image's content URI as a string, or null on failure. A null result is turned into an
    // empty Uri instead of being returned as null.
    private fun getImageUri(inContext: Context?, inImage: Bitmap?): Uri
    {
        val bytes = ByteArrayOutputStream()
        try
        {
            inImage?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        }
        catch (en: Exception)
        {
        }
        val path = MediaStore.Images.Media.insertImage(inContext!!.getContentResolver(), inImage, "Title", null)
        return if (path == null)
        {
            Uri.parse("")
        }
        else
        {
            Uri.parse(path)
        }
    }
}
