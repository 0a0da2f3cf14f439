/*
 * Drives the Settings activity under Robolectric. openSettings signs in, taps the gear on the tabs
 * screen, and builds Settings from the intent MainActivity started. Tests then tap list rows by
 * code, act in whatever dialog each row opens, and check the server, shared preferences, toasts
 * and the MainActivity that Settings starts on the way back. Every test calls openSettings first,
 * because only openSettings sets settingsController. The dialog helpers always act on the latest
 * dialog, so each call reads whichever dialog the previous tap opened. mainActivity replaces the
 * inherited controller, so current() and map() then look at the new MainActivity.
 */
package com.weldalia.mykiauto2

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import com.google.android.gms.maps.GoogleMap
import com.weldalia.mykiauto2.activities.MainActivity
import com.weldalia.mykiauto2.activities.Settings
import com.weldalia.mykiauto2.fragments.BaseSettingsFragment
import com.weldalia.mykiauto2.fragments.LoginFragment
import com.weldalia.mykiauto2.fragments.Tab1Fragment
import com.weldalia.mykiauto2.fragments.TabsFragment
import com.weldalia.mykiauto2.util.Utils
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Settings, from the tabs screen's gear against the stand-in server. */
class SettingsTest : AppTest()
{
    /**
     * lateinit, so reading settings before openSettings throws.
     */
    private lateinit var settingsController: ActivityController<Settings>
    private val settings: Settings get() = settingsController.get()
    /**
     * In the default account, pick(0) chooses the tracker named Car and pick(1) chooses the bike
     * id.
     */
    private val car = "35987600000001"
    private val bike = "35987600000002"

    private fun openSettings(email: String = "demo@example.com", password: String = "Demo1234")
    {
        Utils.refresh = false
        signIn(email, password)
        view<View>(R.id.iv_settings).performClick()
        // The gear starts Settings through an intent; Robolectric does not launch it, so the test
        // reads the intent from the shadow and builds the activity itself.
        val intent = shadowOf(activity).nextStartedActivity
        settingsController = Robolectric.buildActivity(Settings::class.java, intent).setup()
        idle()
    }

    /**
     * Drains the main looper so that work posted by a tap has run before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun fragment() = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as BaseSettingsFragment

    /** Taps the settings row with this code (the map header sits above the rows). */
    private fun row(code: Int)
    {
        val lv = settings.findViewById<ListView>(R.id.set_base_listview)
        // Position 0 is the map header, so a row sits one past its code's index in the fragment's
        // list: a code at index 6 is tapped at position 7.
        val pos = fragment().list.indexOf(code) + 1
        // getView builds the row so that performItemClick can pass it to the list's click
        // listener.
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, pos.toLong())
        idle()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun <T : View> dv(id: Int): T = dialog().findViewById(id)

    /** Picks a tracker in the open chooser. */
    private fun pick(index: Int)
    {
        val lv = dv<ListView>(R.id.coose_recycler)
        lv.performItemClick(lv.adapter.getView(index, null, lv), index, index.toLong())
        idle()
    }

    private fun click(id: Int) = dv<View>(id).performClick()

    /** Follows the next activity Settings started into a new MainActivity. */
    private fun mainActivity(): Intent
    {
        // Settings leaves by starting MainActivity. After checking the target class, this builds
        // that activity into the inherited controller so that current() sees its fragments.
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return intent
    }

    /** Lets the camera be used, then takes a 40x30 photo for the picker the tap opens. */
    private fun takePhoto(tap: () -> Unit)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Declaring a camera makes the photo picker offer it; the picker's iv_camera then starts
        // the capture that receiveResult answers with a 40x30 bitmap in the data extra.
        shadowOf(settings.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true)
        tap()
        click(R.id.iv_camera)
        val request = shadowOf(settings).nextStartedActivityForResult
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        idle()
    }

    /**
     * A missing key reads as an empty array.
     */
    private fun devices() = JSONArray(prefs.getString("devices", "[]"))

    @Test
    fun languageFlagStoresTellsServerAndComesBackInIt()
    {
        openSettings()
        settings.findViewById<View>(R.id.set_iv_lang).performClick()
        val gv = dv<GridView>(R.id.gv_flags_languages)
        // In the flag grid, position 3 stores the language code de.
        gv.performItemClick(gv.adapter.getView(3, null, gv), 3, 3)
        idle()
        assertEquals("de", prefs.getString("user_prefered_language", ""))
        waitFor("the server's language") { server.account("demo@example.com").getString("lang") == "de" }
        // The locale of Settings' own resources switches at once, without a restart.
        assertEquals("de", settings.resources.configuration.locales[0].language)
    }

    @Test
    fun mapTypeSatelliteIsStoredAndUsedByTheMap()
    {
        openSettings()
        settings.findViewById<View>(R.id.iv_map_satelite).performClick()
        // Satellite is stored as 2. The default of 1 means an unset key fails the check.
        assertEquals(2, prefs.getInt("user_prefered_map_type", 1))
        settings.findViewById<View>(R.id.set_iv_back_a).performClick()
        // Leaving Settings tells MainActivity through the back_from_settings extra.
        assertTrue(mainActivity().getBooleanExtra("back_from_settings", false))
        waitFor("the satellite map") { current() is TabsFragment && map()?.mapType == GoogleMap.MAP_TYPE_SATELLITE }
    }

    /**
     * Reads Tab1Fragment's static field mMap by reflection; get(null) works because the field is
     * static, and it returns null until a map is held.
     */
    private fun map(): GoogleMap? = Tab1Fragment::class.java.getDeclaredField("mMap").apply { isAccessible = true }.get(null) as GoogleMap?

    @Test
    fun trackerInfoRenamesOnServerAndInStoredList()
    {
        openSettings()
        row(7)
        pick(0)
        // Code 7 opens a chooser and then an info dialog for the chosen tracker, showing its
        // nickname.
        assertEquals("Car", dv<EditText>(R.id.info_et_tracker_nickname).text.toString())
        val info = dialog()
        takePhoto { click(R.id.avatar_add_change) }
        // After the photo is taken, the default preference holds a non-empty value.
        assertTrue(prefs.getString("default", "")!!.isNotEmpty())
        info.findViewById<EditText>(R.id.info_et_tracker_nickname).setText("Auto")
        info.findViewById<EditText>(R.id.info_et_tracker_pass).setText("Demo1234")
        info.findViewById<View>(R.id.btn_save_info).performClick()
        waitFor("the new name stored") { devices().getJSONObject(0).getString("name") == "Auto" }
        assertEquals("Auto", server.tracker(car).getString("name"))
        settings.findViewById<View>(R.id.set_iv_back_a).performClick()
        // Saving a change makes the way back ask MainActivity to refresh.
        assertTrue(mainActivity().getBooleanExtra("refresh", false))
        waitFor("the tabs screen") { current() is TabsFragment }
    }

    @Test
    fun addTrackerWithScannedId()
    {
        openSettings()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        row(8)
        click(R.id.iv_scan)
        // The code has three trailing characters and no separator, yet only its first 14 reach the
        // id field.
        assertTrue(dv<ZBarScannerView>(R.id.scanner).deliver("35987600000003XYZ"))
        assertEquals("35987600000003", dv<EditText>(R.id.add_tr_id).text.toString())
        dv<EditText>(R.id.add_tr_tracker_nickname).setText("Van")
        dv<EditText>(R.id.info_et_tracker_pass).setText("Demo1234")
        val add = dialog()
        click(R.id.btn_save_add)
        waitFor("the add dialog closed") { !add.isShowing }
        assertTrue(server.account("demo@example.com").getJSONArray("trackers").toString().contains("35987600000003"))
        settings.findViewById<View>(R.id.set_iv_back_a).performClick()
        assertTrue(mainActivity().getBooleanExtra("refresh", false))
        // Three devices after the refresh: car, bike and the newly added tracker.
        waitFor("the refreshed account") { current() is TabsFragment && devices().length() == 3 }
    }

    @Test
    fun fullResetAfterPasswordConfirm()
    {
        openSettings()
        row(3)
        pick(1)
        // Code 3 shows the chosen tracker's id in the confirm dialog; after the password is
        // confirmed, the server holds the tracker in tracking mode and disarmed.
        assertEquals(bike, dv<TextView>(R.id.txt_tracker_id).text.toString())
        dv<EditText>(R.id.et_sec_code).setText("Demo1234")
        click(R.id.btn_delete)
        waitFor("the reset confirmed") { toast() == "OK" }
        assertEquals("tracking", server.tracker(bike).getString("mode"))
        assertFalse(server.tracker(bike).getBoolean("arm"))
    }

    /** Removes the second tracker from settings, confirming with the given password. */
    private fun deleteBike(password: String)
    {
        openSettings()
        row(9)
        pick(1)
        dv<EditText>(R.id.et_sec_code).setText(password)
        click(R.id.btn_delete)
    }

    @Test
    fun deleteTrackerAfterPasswordConfirm()
    {
        deleteBike("Demo1234")
        waitFor("the tracker deleted") { !server.account("demo@example.com").getJSONArray("trackers").toString().contains(bike) }
    }

    @Test
    fun deleteTrackerWithWrongPasswordShowsServerError()
    {
        deleteBike("Wrong999")
        // The server's error code comes back as the toast text exactly as the server sent it.
        waitFor("the server's error") { toast() == "WRONG_PASSWORD" }
        assertTrue(server.account("demo@example.com").getJSONArray("trackers").toString().contains(bike))
    }

    @Test
    fun deletingTheLastTrackerIsRefused()
    {
        // An account with a single tracker: code 9 is refused at once with the last_tracker toast,
        // and the tracker stays on the server.
        server.addAccount("solo@example.com", "Solo1234", "35987600000003")
        openSettings("solo@example.com", "Solo1234")
        row(9)
        assertEquals(settings.getString(R.string.last_tracker), toast())
        assertTrue(server.account("solo@example.com").getJSONArray("trackers").toString().contains("35987600000003"))
    }

    @Test
    fun notificationsLoadIntoTogglesAndSave()
    {
        openSettings()
        row(4)
        pick(0)
        // The wait runs until the latest dialog is the notifications one with its toggles, not the
        // chooser.
        waitFor("the notifications dialog") { dialog().isShowing && dialog().findViewById<View>(R.id.tb_low_bat) != null }
        // Low battery starts on and the moving alert starts off. Tapping each flips it, so the
        // server receives low-battery 0 and alertFlood true.
        assertTrue(dv<ToggleButton>(R.id.tb_low_bat).isChecked)
        assertFalse(dv<ToggleButton>(R.id.tb_arm_moving_rate).isChecked)
        click(R.id.tb_low_bat)
        click(R.id.tb_arm_moving_rate)
        click(R.id.notif_btn_save_info)
        waitFor("the settings sent") { server.tracker(car).getJSONObject("push").getInt("low-battery") == 0 && server.tracker(car).getBoolean("alertFlood") }
    }

    @Test
    fun changePasswordChecksFieldsThenChangesIt()
    {
        // Long sign-in details and a new password with form characters both reach the server as typed.
        val email = "a.rather.long.address.for.testing@example.com"
        server.addAccount(email, "Demo1234", car, bike)
        openSettings(email)
        row(1)
        val old = dv<EditText>(R.id.ch_pass_old)
        val new1 = dv<EditText>(R.id.ch_pass_new)
        val new2 = dv<EditText>(R.id.ch_pass_new2)
        click(R.id.btn_save_ch_pass)
        // An empty old password is caught first; a weak new one also shows the password hint
        // layout.
        assertEquals("Enter password", old.error)
        old.setText("Demo1234")
        new1.setText("weak")
        click(R.id.btn_save_ch_pass)
        assertEquals(settings.getString(R.string.weak_pass), new1.error)
        assertEquals(View.VISIBLE, dv<View>(R.id.pass_hint_l).visibility)
        new1.setText("Bet&ter=5+678%")
        new2.setText("Bet&ter=5+679%")
        click(R.id.btn_save_ch_pass)
        assertEquals("Passwords does not match", new2.error)
        new2.setText("Bet&ter=5+678%")
        click(R.id.btn_save_ch_pass)
        waitFor("the new password") { server.account(email).getString("password") == "Bet&ter=5+678%" }
    }

    @Test
    fun deleteAccountGoesToLogin()
    {
        openSettings()
        // The wait needs both the account gone and a started activity, because mainActivity reads
        // the next started activity and asserts on it.
        row(12)
        dv<EditText>(R.id.et_sec_code).setText("Demo1234")
        click(R.id.btn_delete)
        waitFor("the account deleted") { server.account("demo@example.com") == null && shadowOf(settings).peekNextStartedActivity() != null }
        mainActivity()
        assertTrue(current() is LoginFragment)
    }

    @Test
    fun logOutClearsKeysAndGoesToLogin()
    {
        openSettings()
        row(5)
        click(R.id.btn_log_out)
        // The defaults differ from what the code leaves behind: the token is stored as an empty
        // string, while devices reads "none" once its key is gone.
        assertEquals("", prefs.getString("accessToken", "x"))
        assertEquals("none", prefs.getString("devices", "none"))
        mainActivity()
        assertTrue(current() is LoginFragment)
    }

    @Test
    fun showTipsAgainClearsTipFlagsAndReturns()
    {
        openSettings()
        prefs.putBoolean("tip1Shown", true)
        prefs.putBoolean("tip9Shown", true)
        row(13)
        // The default is true, so each assert passes only if the flag was written false.
        assertFalse(prefs.getBoolean("tip1Shown", true))
        assertFalse(prefs.getBoolean("tip9Shown", true))
        mainActivity()
        waitFor("the tabs screen") { current() is TabsFragment }
    }

    @Test
    fun helpShowsAndCloses()
    {
        openSettings()
        row(17)
        assertTrue(dialog().isShowing)
        click(R.id.btn_close_help_support)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun termsAndPrivacyRowsShowTheirDocuments()
    {
        openSettings()
        // Codes 10 and 11 each show an AlertDialog titled with the matching string; dismissing it
        // closes that dialog before the next row is tapped.
        for ((code, title) in listOf(10 to R.string.terms_cond, 11 to R.string.privacy_pol))
        {
            row(code)
            val document = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(document.isShowing)
            assertEquals(settings.getString(title), shadowOf(document).title)
            document.dismiss()
        }
    }

    @Test
    fun avatarPickedForNewTrackerPreviews()
    {
        openSettings()
        row(8)
        val addDialog = dialog()
        takePhoto { click(R.id.avatar_add_new_tracker) }
        // The photo picked for a new tracker goes to the temporary picture file, and the add
        // dialog's edit_img preview becomes visible.
        assertTrue(File(prefs.getString("picture_of_tracker_temp_pic", "")!!).isFile)
        assertEquals(View.VISIBLE, addDialog.findViewById<ImageView>(R.id.edit_img).visibility)
    }
}
