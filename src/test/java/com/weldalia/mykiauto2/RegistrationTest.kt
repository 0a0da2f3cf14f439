/*
 * Drives the app's account-creation flow under Robolectric. Each test opens registration from the
 * login screen and answers the terms dialog. It then fills step one's email and password fields
 * and step two's tracker id and nickname. It checks field errors, which layouts are visible, the
 * account and tracker the server stored, and the shared preferences. The private helpers must run
 * in order: openRegistration, then terms, then stepOne, then connect, and register chains them all
 * up to the add-tracker list. PictureStore answers for MediaStore, so a photo taken in step two is
 * written to a real temp file whose path the app reads back.
 */
package com.weldalia.mykiauto2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.weldalia.mykiauto2.fragments.AddTrackerFragment
import com.weldalia.mykiauto2.fragments.CreateAccountFragment
import com.weldalia.mykiauto2.fragments.LoginFragment
import com.weldalia.mykiauto2.fragments.TabsFragment
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** The phone's picture store: each inserted image is a file whose path the "_data" column gives. */
private class PictureStore : ContentProvider()
{
    /**
     * Each provider instance keeps its files in its own fresh temp directory, so the id count in
     * insert starts from an empty directory for every provider a test sets up.
     */
    private val dir = Files.createTempDirectory("media").toFile()
    /**
     * The id that insert appends is the uri's last path segment, so a uri ending in /3 maps to the
     * file named 3 inside dir.
     */
    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * A new id is the number of files already in dir plus one: the first insert into an empty
     * directory returns id 1 and creates file 1, and the next returns id 2. Since delete removes
     * nothing, ids never repeat.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, dir.list()!!.size + 1L).also {
        file(it).createNewFile()
        // Registering this supplier on Robolectric's shadow resolver makes the app's output stream
        // for the returned uri write into that file; without it the image bytes would have nowhere
        // to land.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStreamSupplier(it) { file(it).outputStream() }
    }
    /**
     * Whatever projection or selection is asked for, the cursor has exactly one row holding the
     * file's path under _data, which is how the app turns the saved uri back into a path on disk.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(file(uri).path)) }
    /**
     * update reports one row changed, delete reports none, and neither touches the files; getType
     * gives no MIME type.
     */
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

/** Registration and adding trackers from the login screen, against the stand-in server. */
class RegistrationTest : AppTest()
{
    /**
     * The address every registering test types in; server.account and the email preference are
     * checked against it.
     */
    private val email = "new@example.com"

    private fun text(id: Int, value: String) = view<EditText>(id).setText(value)

    private fun click(id: Int) = view<View>(id).performClick()

    /**
     * Answers the terms dialog. The latest AlertDialog must already be showing; agree taps its
     * positive button and otherwise its negative one. The wait stops later steps from running
     * while the dialog is still up.
     */
    private fun terms(agree: Boolean)
    {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(if (agree) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the terms to close") { !dialog.isShowing }
    }

    private fun openRegistration()
    {
        launch()
        click(R.id.btn_create_account)
        waitFor("registration") { current() is CreateAccountFragment }
    }

    /**
     * The defaults are valid, matching details, so a test changes only the value it wants wrong.
     * The confirmations default to whatever mail and pass were given: stepOne(mail =
     * "not-an-email") types that text into both email fields, so only the format check can fail.
     */
    private fun stepOne(mail: String = email, mail2: String = mail, pass: String = "Secret12", pass2: String = pass)
    {
        text(R.id.fr_create_account_et_username, mail)
        text(R.id.fr_create_account_et_confirm_username, mail2)
        text(R.id.fr_create_account_et_password, pass)
        text(R.id.fr_create_account_et_confirm_password, pass2)
        click(R.id.btn_next)
    }

    /** Fills in a tracker's id and nickname and taps connect. */
    private fun connect(id: String, nickname: String)
    {
        text(R.id.fr_create_account_et_tracker_id, id)
        text(R.id.fr_create_account_et_tracker_name, nickname)
        click(R.id.btn_connect_tracker_register)
    }

    /**
     * Step two counts as reached only when its layout is VISIBLE; tests use this to tell whether
     * Next advanced.
     */
    private fun onStepTwo() = view<View>(R.id.register_part2_layout).visibility == View.VISIBLE

    /**
     * Runs the whole successful path with tracker 35987600000003 named Van2, then waits until
     * AddTrackerFragment is resumed so that list reads see the finished screen.
     */
    private fun register()
    {
        openRegistration()
        terms(true)
        stepOne()
        connect("35987600000003", "Van2")
        waitFor("the add-tracker screen") { current() is AddTrackerFragment && current()!!.isResumed }
    }

    /**
     * getChildAt only reaches rows that have been laid out, so this waits until there is one child
     * per adapter item before reading them.
     */
    private fun rows(): List<View>
    {
        val list = view<ListView>(R.id.add_trackers_list)
        waitFor("the list rows") { list.childCount == list.adapter.count }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun stepOneShowsEachMistakeAndStays()
    {
        openRegistration()
        terms(true)
        // Compares the field's error with the string resource, checks that step two stayed hidden,
        // and clears the error so the next case starts clean.
        fun check(field: Int, message: Int)
        {
            assertEquals(RuntimeEnvironment.getApplication().getString(message), view<EditText>(field).error?.toString())
            assertFalse(onStepTwo())
            view<EditText>(field).error = null
        }
        stepOne(mail = "not-an-email")
        check(R.id.fr_create_account_et_username, R.string.invalid_email)
        stepOne(mail2 = "other@example.com")
        check(R.id.fr_create_account_et_confirm_username, R.string.emails_dont_match)
        stepOne(pass = "letters")
        check(R.id.fr_create_account_et_password, R.string.weak_pass)
        stepOne(pass2 = "Secret13")
        check(R.id.fr_create_account_et_confirm_password, R.string.passwords_dont_match)
        // An email used as its own password passes every email check but trips pass_err_mail on
        // the password field.
        stepOne(mail = "a1@b.cd", pass = "a1@b.cd")
        check(R.id.fr_create_account_et_password, R.string.pass_err_mail)
    }

    @Test
    fun termsDeclinedKeepStepOneAgreedLetItProceed()
    {
        openRegistration()
        // Declining keeps Next on step one. Because terms(true) requires a showing dialog, the
        // second tap on Next must have brought the terms back.
        terms(false)
        stepOne()
        assertFalse(onStepTwo())
        terms(true)
        stepOne()
        assertTrue(onStepTwo())
    }

    @Test
    fun stepTwoScansIdCutTo14AndRefusesWrongId()
    {
        // The permission is granted up front so that tapping iv_scan opens the scanner instead of
        // asking for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openRegistration()
        terms(true)
        stepOne()
        connect("1234", "Van2")
        // The short id is refused at once: the warning is read with no wait.
        assertEquals("Invalid tracker ID", view<TextView>(R.id.warning_txt_add).text.toString())
        assertTrue(view<View>(R.id.layout_warning).isShown)
        click(R.id.iv_scan)
        // The scanned text carries a suffix after 14 characters; only the first 14 reach the id
        // field, and the scanner hides itself.
        assertTrue(view<ZBarScannerView>(R.id.scanner).deliver("35987600000003-XYZ"))
        assertEquals("35987600000003", view<EditText>(R.id.fr_create_account_et_tracker_id).text.toString())
        assertFalse(view<View>(R.id.scanner).isShown)
        // Neither the refused id nor the scan creates an account.
        assertNull(server.account(email))
        // Leaving with the scanner open releases the camera.
        click(R.id.iv_scan)
        val scanner = view<ZBarScannerView>(R.id.scanner)
        click(R.id.iv_goBack)
        waitFor("login") { current() is LoginFragment }
        // Once the screen is left, the scanner no longer accepts a code.
        assertFalse(scanner.deliver("35987600000003"))
    }

    @Test
    fun leavingBeforeTheAccountIsMadeStaysOnLogin()
    {
        openRegistration()
        terms(true)
        stepOne()
        connect("35987600000003", "Van2")
        // Going back right after connect still lets the account be created on the server, but the
        // app returns to login with no access token stored.
        click(R.id.iv_goBack)
        waitFor("the account") { server.account(email) != null }
        waitFor("login") { current() is LoginFragment && current()!!.isResumed }
        assertEquals("", prefs.getString("accessToken", ""))
    }

    @Test
    fun offlineTrackerRefusedWithNotOnlineMessage()
    {
        openRegistration()
        terms(true)
        stepOne()
        // The server treats tracker 35987600000004 as not online, so connect shows the warning,
        // stays on step two and creates no account.
        connect("35987600000004", "Off")
        val warning = view<TextView>(R.id.warning_txt_add)
        waitFor("the warning") { warning.isShown }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.create_account_error_not_online), warning.text.toString())
        assertTrue(onStepTwo())
        assertNull(server.account(email))
    }

    @Test
    fun connectRegistersSignsInAndListsTracker()
    {
        register()
        val account = server.account(email)!!
        // The server keeps the password as typed, and the tracker's nickname is stored on the
        // tracker itself.
        assertEquals("Secret12", account.getString("password"))
        assertEquals("35987600000003", account.getJSONArray("trackers").getString(0))
        assertEquals("Van2", server.tracker("35987600000003")!!.getString("name"))
        assertEquals(email, prefs.getString("email", ""))
        assertTrue(prefs.getString("accessToken", "")!!.isNotEmpty())
        assertEquals("Van2", rows()[0].findViewById<TextView>(R.id.row_register_nickname).text.toString())
    }

    /** Registers, then adds the stand-in's tracker 35987600000009 as Boat from the list's add row. */
    private fun addBoat()
    {
        // Tracker 35987600000009 is put on the server first so it exists to be claimed; connect
        // renames it from New to Boat.
        server.addTracker(JSONObject().put("id", "35987600000009").put("name", "New"))
        register()
        // The list's last row is its add row; tapping its done button opens add_tracker_layout.
        rows().last().findViewById<View>(R.id.btn_tracker_done).performClick()
        assertTrue(view<View>(R.id.add_tracker_layout).isShown)
        connect("35987600000009", "Boat")
    }

    @Test
    fun addAnotherTrackerThenDoneOpensTabs()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        addBoat()
        // Three items: Van2, Boat and the add row, with Boat at index 1 between the other two.
        waitFor("the list with the new tracker") { view<ListView>(R.id.add_trackers_list).adapter.count == 3 }
        assertEquals("Boat", rows()[1].findViewById<TextView>(R.id.row_register_nickname).text.toString())
        assertEquals(email, server.tracker("35987600000009")!!.getString("owner"))
        // Leaving with the scanner open releases the camera.
        rows().last().findViewById<View>(R.id.btn_tracker_done).performClick()
        click(R.id.iv_scan)
        val scanner = view<ZBarScannerView>(R.id.scanner)
        click(R.id.iv_cancel)
        (current()!!.requireView() as ViewGroup).let { it.getChildAt(it.childCount - 1).performClick() }
        waitFor("the tabs screen") { current() is TabsFragment }
        assertFalse(scanner.deliver("35987600000009"))
    }

    @Test
    fun trackerAddedAfterTheAppClosedIsKept()
    {
        addBoat()
        // The activity is destroyed right after connect; the stored device list must still gain
        // the new id, so saving it does not depend on the activity staying alive.
        controller.pause().stop().destroy()
        waitFor("the stored tracker list") { prefs.getString("devices", "")!!.contains("35987600000009") }
        assertEquals(email, server.tracker("35987600000009")!!.getString("owner"))
    }

    /** The picture replaced the placeholder: the code drops the padding only when it sets a photo. */
    private fun showsPhoto(image: ImageView) = image.paddingLeft == 0 && image.drawable is BitmapDrawable

    @Test
    fun avatarTakenInStepTwoGoesWithTheTracker()
    {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Declaring a camera lets the app's picker offer the camera, and registering PictureStore
        // under the MediaStore authority sends the app's image insert to it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        Robolectric.setupContentProvider(PictureStore::class.java, MediaStore.AUTHORITY)
        openRegistration()
        terms(true)
        stepOne()
        click(R.id.camera_avatar)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_camera).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The app starts the camera with request code 550, and the result must be returned under
        // that same request.
        assertEquals(550, request.requestCode)
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        // Returns a 300x200 bitmap in the data extra, as a camera app does for a thumbnail.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // The condition is always true; the call only lets pending work settle before the
        // preferences are read.
        waitFor("idle") { true }
        // The default "empty" names no file, so a missing key makes the length check fail.
        val path = prefs.getString("picture_of_tracker_temp_pic", "empty")!!
        assertTrue(File(path).length() > 0)
        assertTrue(showsPhoto(view(R.id.camera_avatar)))
        connect("35987600000003", "Van2")
        waitFor("the add-tracker screen") { current() is AddTrackerFragment && current()!!.isResumed }
        // On connect, the temporary picture path is stored again under a key named after the
        // tracker id.
        assertEquals(path, prefs.getString("picture_of_35987600000003", ""))
        assertTrue(showsPhoto(rows()[0].findViewById(R.id.row_register_avatar)))
    }

    @Test
    fun backFromRegistrationReturnsToLogin()
    {
        openRegistration()
        terms(false)
        click(R.id.iv_goBack)
        waitFor("login") { current() is LoginFragment }
    }
}
