/*
 * Checks the tabs screen and the live map in MainActivity against the TrackerServer. It covers tab
 * icons, the tracker picker and "All" mode, status icons, mode and arm changes, the compass, the
 * avatar, the hint tour and a pushed arm change. Most tests first call signInToured, which marks
 * the hints as seen so no tooltip covers the views. They then drive the UI through the picker and
 * dialog helpers and compare the results with what the server holds. TabsFragment.tipShow is
 * static, so it is reset before every test. Some checks depend on real time (lastFix) or on
 * periodic refreshes, which are reached by advancing the main looper or by waiting with longer
 * limits.
 */
package com.weldalia.mykiauto2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout
import com.weldalia.mykiauto2.Firebase.MyFirebaseMessagingService
import com.weldalia.mykiauto2.activities.Settings
import com.weldalia.mykiauto2.dialogs.ImageAvatarDialog
import com.weldalia.mykiauto2.fragments.Tab1Fragment
import com.weldalia.mykiauto2.fragments.TabsFragment
import com.weldalia.mykiauto2.networking.TrackerApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

/** Tabs screen and live map from MainActivity against the stand-in server. */
class TabsTest : AppTest()
{
    /**
     * Ids of the two trackers the demo account owns.
     */
    private val car = "35987600000001"
    private val bike = "35987600000002"

    @Before
    fun noTipUp()
    {
        // The field is static and outlives each test's activity, so it is reset before every test.
        TabsFragment.tipShow = 0
    }

    /** Signs in as a user who has already stepped through the hint tour. */
    private fun signInToured(email: String = "demo@example.com", password: String = "Demo1234")
    {
        // One flag per step of the tour; hintTourStepsThroughOnce steps through five hints.
        listOf(1, 2, 9, 3, 4).forEach { prefs.putBoolean("tip${it}Shown", true) }
        signIn(email, password)
        // The battery text ending in "%" shows that the first status load has reached the header.
        waitFor("the status") { view<TextView>(R.id.txt_battery).text.endsWith("%") }
    }

    private fun tab1() = activity.supportFragmentManager.fragments.filterIsInstance<Tab1Fragment>().first()

    private fun map(): GoogleMap
    {
        var m: GoogleMap? = null
        (tab1().childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { m = it }
        waitFor("the map") { m != null }
        return m!!
    }

    /**
     * Icons are compared by the resource id the drawable was created from.
     */
    private fun res(d: Drawable?) = shadowOf(d).createdFromResId

    private fun image(id: Int) = res(view<ImageView>(id).drawable)

    /** Opens the tracker picker from the name (or the count in "All") and returns its list. */
    private fun openPicker(): ListView
    {
        // The header shows either the tracker's name or the "All" count, so the picker is opened
        // from whichever is visible.
        listOf(R.id.txt_nickname, R.id.txt_bar_all).map { view<View>(it) }.first { it.isShown }.performClick()
        return ShadowDialog.getLatestDialog().findViewById(R.id.lv_all_watches)
    }

    /** Opens the tracker picker and taps a row. */
    private fun pick(row: Int)
    {
        openPicker().let { it.performItemClick(it.adapter.getView(row, null, it), row, row.toLong()) }
        // Drains the main looper, so the selection has taken effect before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    /** The last fix the server has by now, as [lat, lon, type, acc]. */
    private fun lastFix(id: Int): JSONObject
    {
        // id 1 means the car and any other value the bike.
        val ps = server.tracker(if (id == 1) car else bike)!!.getJSONArray("positions")
        // The server's positions carry unix times, and the fix current now is the last one not in
        // the future. last throws if there is none yet.
        return (0 until ps.length()).map { ps.getJSONObject(it) }.last { it.getLong("unix") <= Instant.now().epochSecond }
    }

    @Test
    fun tabsSwitchWithIconsUnderHeader()
    {
        signInToured()
        assertEquals("Car", text(R.id.txt_nickname))
        assertEquals(View.VISIBLE, view<View>(R.id.iv_picture).visibility)
        val tabs = view<TabLayout>(R.id.tabs)
        val icon = { i: Int -> res(tabs.getTabAt(i)!!.customView!!.findViewById<View>(R.id.icon).background) }
        // Four tabs. Each selected tab shows its "on" icon, and the tab left behind goes back to
        // "off".
        assertEquals(4, tabs.tabCount)
        assertEquals(R.drawable.tab1icon_on, icon(0))
        tabs.getTabAt(3)!!.view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.log_events_on, icon(3))
        assertEquals(R.drawable.tab1icon_off, icon(0))
        tabs.getTabAt(1)!!.view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.tab2icon_on, icon(1))
        assertEquals(R.drawable.log_events_off, icon(3))
    }

    @Test
    fun pickerAllShowsEveryTrackerAndRowSelects()
    {
        signInToured()
        // Row 0 is "All", which shows a marker for each tracker and the count in place of the
        // name.
        pick(0)
        waitFor("both markers") { map().markers.size == 2 }
        assertEquals("2 " + activity.getString(R.string.trackers), text(R.id.txt_bar_all))
        assertEquals(View.VISIBLE, view<View>(R.id.txt_bar_all).visibility)
        assertTrue(prefs.getBoolean("all_trackers_visible", false))
        // Row 2 selects Bike, makes it the API's selected device and turns "All" off again.
        pick(2)
        assertEquals("Bike", text(R.id.txt_nickname))
        assertEquals(bike, TrackerApi.getSelectedDeviceId())
        assertFalse(prefs.getBoolean("all_trackers_visible", true))
    }

    @Test
    fun visibilityToggleHidesTrackerInAll()
    {
        // An account with a third tracker, so that hiding one still leaves two on the map.
        server.addAccount("fleet@example.com", "Fleet1234", car, bike, "35987600000003")
        signInToured("fleet@example.com", "Fleet1234")
        pick(0)
        waitFor("three markers") { map().markers.size == 3 }
        val list = openPicker()
        // Row 3 is the third tracker; its toggle stores its visibility in a pref keyed by its id.
        list.adapter.getView(3, null, list).findViewById<View>(R.id.fake_toogle).performClick()
        assertFalse(prefs.getBoolean("tracker_visible_in_tab1_map35987600000003", true))
        // Picking "All" again redraws it without the hidden tracker: two markers and a count of 2.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitFor("two markers and count") { map().markers.size == 2 && text(R.id.txt_bar_all).startsWith("2 ") }
    }

    @Test
    fun lastTrackerComesBackOnNextStart()
    {
        signInToured()
        pick(2)
        // A fresh activity must restore the last picked tracker.
        controller.pause().stop().destroy()
        launch()
        waitFor("the tabs screen") { current() is TabsFragment }
        assertEquals("Bike", text(R.id.txt_nickname))
    }

    @Test
    fun oneTrackerShowsStatusMarkerAndCircle()
    {
        signInToured()
        // The car's status as the server reports it. The speed shows in km/h because the car has a
        // moving fix.
        assertEquals("76%", text(R.id.txt_battery))
        assertEquals("80%", text(R.id.txt_gprs))
        assertTrue(text(R.id.txt_speed).endsWith(" km/h"))
        assertEquals(R.drawable.battery_75, image(R.id.iv_battery))
        assertEquals(R.drawable.mode_tracking, image(R.id.iv_mode))
        assertEquals(R.drawable.shield_off, image(R.id.iv_arm))
        pick(2)
        waitFor("Bike's status") { text(R.id.txt_battery) == "25%" && map().circles.isNotEmpty() }
        val fix = lastFix(2)
        // The bike's speed field shows the fix source instead: "WiFi" when the fix type is 21,
        // otherwise the GSM string.
        assertEquals(if (fix.getInt("type") == 21) "WiFi" else activity.getString(R.string.gsm), text(R.id.txt_speed))
        assertEquals(R.drawable.battery_charging, image(R.id.iv_battery))
        assertEquals(R.drawable.mode_guard, image(R.id.iv_mode))
        assertEquals(R.drawable.shield_on, image(R.id.iv_arm))
        val marker = map().markers.single()
        val circle = map().circles.single()
        // The marker sits on the latest fix, and the circle is centred on it with a radius equal
        // to its accuracy value.
        assertEquals(fix.getDouble("lat"), marker.position.latitude, 1e-9)
        assertEquals(fix.getDouble("lon"), marker.position.longitude, 1e-9)
        assertEquals(marker.position.latitude, circle.center.latitude, 1e-9)
        assertEquals(fix.getInt("acc").toDouble(), circle.radius, 1e-9)
    }

    @Test
    fun modeChangeShowsPendingUntilTrackerTakesIt()
    {
        signInToured()
        view<View>(R.id.iv_mode).performClick()
        dialogView(R.id.dialog_choose_mode_2).performClick()
        // The mode waits on the server as pending until the tracker takes it.
        waitFor("the guard mode sent") { server.tracker(car)!!.optString("pendingMode") == "guard" }
        // Tapping the location time forces a refresh, which brings in the pending state.
        view<View>(R.id.txt_locationTime).performClick()
        waitFor("the pending mark") { view<View>(R.id.iv_mode_refresh).visibility == View.VISIBLE }
        // The server applies the pending mode as if the tracker had taken it.
        server.takePending(car)
        // Moves the looper clock 10 s forward so the periodic refresh comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("the 10 s refresh", 15) { view<View>(R.id.iv_mode_refresh).visibility == View.GONE }
        assertEquals(R.drawable.mode_guard, image(R.id.iv_mode))
        assertEquals("guard", server.tracker(car)!!.getString("mode"))
    }

    @Test
    fun sleepModeAsksFirst()
    {
        signInToured()
        view<View>(R.id.iv_mode).performClick()
        dialogView(R.id.dialog_choose_mode_3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Sleep mode needs confirming first, so nothing is sent before the activate button.
        assertFalse(server.tracker(car)!!.has("pendingMode"))
        dialogView(R.id.btn_activate).performClick()
        waitFor("the sleep mode sent") { server.tracker(car)!!.optString("pendingMode") == "sleep1" }
        waitFor("the sleep icon") { image(R.id.iv_mode) == R.drawable.battery_saver }
    }

    @Test
    fun armSendsAndAsksAboutAlertFloodOnce()
    {
        signInToured()
        view<View>(R.id.iv_arm).performClick()
        // The first arm also opens a question about alert floods.
        waitFor("armed") { server.tracker(car)!!.getBoolean("arm") && image(R.id.iv_arm) == R.drawable.shield_on }
        val question = ShadowDialog.getLatestDialog()
        assertTrue(question.isShowing)
        question.findViewById<View>(R.id.btn_continuous).performClick()
        waitFor("the alert flood choice") { server.tracker(car)!!.getBoolean("alertFlood") }
        view<View>(R.id.iv_arm).performClick()
        waitFor("disarmed") { !server.tracker(car)!!.getBoolean("arm") && image(R.id.iv_arm) == R.drawable.shield_off }
        view<View>(R.id.iv_arm).performClick()
        waitFor("armed again") { image(R.id.iv_arm) == R.drawable.shield_on }
        // Arming again doesn't open a new dialog, so the question is asked only once.
        assertTrue(ShadowDialog.getLatestDialog() === question && !question.isShowing)
    }

    @Test
    fun armRefusals()
    {
        signInToured()
        // A recent time under this key marks an arm change as in progress for the car, so the
        // press is ignored.
        prefs.putLong("isChangeingInProgressArmDisarm$car", System.currentTimeMillis())
        view<View>(R.id.iv_arm).performClick()
        assertEquals(R.drawable.shield_off, image(R.id.iv_arm))
        // Zero clears the mark, so the next refusals come from the mode state.
        prefs.putLong("isChangeingInProgressArmDisarm$car", 0L)
        view<View>(R.id.iv_mode).performClick()
        dialogView(R.id.dialog_choose_mode_2).performClick()
        waitFor("guard sent") { server.tracker(car)!!.has("pendingMode") }
        view<View>(R.id.txt_locationTime).performClick()
        waitFor("the pending mark") { view<View>(R.id.iv_mode_refresh).visibility == View.VISIBLE }
        view<View>(R.id.iv_arm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With a mode change still pending, arming is refused with a toast.
        assertEquals(activity.getString(R.string.refresh_err_toast), ShadowToast.getTextOfLatestToast().trim())
        view<View>(R.id.iv_mode).performClick()
        dialogView(R.id.dialog_choose_mode_3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialogView(R.id.btn_activate).performClick()
        waitFor("the sleep icon") { image(R.id.iv_mode) == R.drawable.battery_saver }
        view<View>(R.id.iv_arm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // In sleep mode arming is refused with another toast, and the server's arm flag stays
        // false.
        assertEquals(activity.getString(R.string.ultra_long_battery_error), ShadowToast.getTextOfLatestToast().trim())
        assertFalse(server.tracker(car)!!.getBoolean("arm"))
    }

    @Test
    fun compassShowsDistanceToTracker()
    {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        // Both sensors are registered before sign-in, so the compass finds them when it starts
        // listening.
        shadowOf(sensors).addSensor(accel)
        shadowOf(sensors).addSensor(magnet)
        signInToured()
        view<View>(R.id.compass_button).performClick()
        // The compass first asks for location permission with the fragment's request code.
        assertEquals(Tab1Fragment.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is delivered by hand, as the system dialog would deliver it.
        activity.onRequestPermissionsResult(Tab1Fragment.MY_PERMISSIONS_REQUEST_LOCATION,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val fix = lastFix(1)
        // 0.01° of latitude north of the car is about 1.11 km, which shows as "1.1 km".
        val here = Location("gps").apply { latitude = fix.getDouble("lat") + 0.01; longitude = fix.getDouble("lon"); time = System.currentTimeMillis() }
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(here)
        shadowOf(Looper.getMainLooper()).idle()
        fun turn(): RotateAnimation
        {
            // Gravity on z and a field with y and z parts give the compass a heading, and that
            // turns the arrow.
            for (s in listOf(accel to floatArrayOf(0f, 0f, 9.8f), magnet to floatArrayOf(0f, 20f, -40f)))
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s.first, s.second).build())
            shadowOf(Looper.getMainLooper()).idle()
            return view<View>(R.id.compass_arrow).animation as RotateAnimation
        }
        val first = turn()
        // Either decimal separator is accepted, since it depends on the locale.
        assertTrue(text(R.id.compass_distance), text(R.id.compass_distance).matches(Regex("1[.,]1 km")))
        // The same heading again: the arrow starts where it was turned to, so it doesn't jump.
        fun degrees(a: RotateAnimation, field: String) = RotateAnimation::class.java.getDeclaredField(field).apply { isAccessible = true }.getFloat(a)
        assertEquals(degrees(first, "mToDegrees"), degrees(turn(), "mFromDegrees"), 0.001f)
    }

    @Test
    fun markerTapInAllSelectsTracker()
    {
        signInToured()
        pick(0)
        waitFor("both markers") { map().markers.size == 2 }
        val fix = lastFix(2)
        // Bike's marker is the one at the latitude of its latest fix.
        val marker = map().markers.first { Math.abs(it.position.latitude - fix.getDouble("lat")) < 1e-9 }
        // Tapping a marker while "All" is shown selects that tracker and brings its name back.
        map().clickMarker(marker)
        waitFor("Bike selected") { text(R.id.txt_nickname) == "Bike" && view<View>(R.id.txt_nickname).visibility == View.VISIBLE }
        assertEquals(bike, TrackerApi.getSelectedDeviceId())
    }

    @Test
    fun gearOpensSettings()
    {
        signInToured()
        view<View>(R.id.iv_settings).performClick()
        // The gear starts Settings and finishes this activity.
        assertEquals(Settings::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // The tabs screen is gone with its activity, so a later avatar change no longer reaches it.
        controller.pause().stop().destroy()
        // No assertion follows, so the test only checks that the broadcast is handled without an
        // exception.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ImageAvatarDialog.AVATAR_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun avatarFromCameraShowsInHeader()
    {
        // The camera feature and permissions are set before sign-in, so the avatar dialog offers
        // the camera.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        signInToured()
        view<View>(R.id.iv_picture).performClick()
        dialogView(R.id.iv_camera).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        // Returns the photo as the "data" extra, as a camera thumbnail result carries it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((view<ImageView>(R.id.iv_picture).drawable as BitmapDrawable).bitmap.sameAs(photo))
        // This flag records that a custom avatar is stored.
        assertTrue(prefs.getBoolean("set", false))
        controller.pause().stop().destroy()
        launch()
        waitFor("the tabs screen") { current() is TabsFragment }
        // After a restart the avatar is loaded from storage. In 0xff3366cc, blue is 0xcc (low
        // byte) and red is 0x33 (bits 16–23). Each must come back within 8 of its value.
        val shown = (view<ImageView>(R.id.iv_picture).drawable as BitmapDrawable).bitmap.getPixel(20, 20)
        assertTrue(Integer.toHexString(shown), Math.abs((shown and 0xff) - 0xcc) < 8 && Math.abs((shown shr 16 and 0xff) - 0x33) < 8)
    }

    @Test
    fun hintTourStepsThroughOnce()
    {
        signIn()
        val hints = listOf(R.string.hint1, R.string.hint2, R.string.hint_ultra_long, R.string.hint3, R.string.hint4)
        for (hint in hints)
        {
            // Each hint must appear in this order in the tooltip popup, and dismissing it brings
            // up the next.
            waitFor("hint") { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.let { it.isShowing && it.contentView.findViewById<TextView>(R.id.txt_tooltip_information).text == activity.getString(hint) } == true }
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.dismiss()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        // Blanking the battery text makes the wait below pass only after a new refresh has filled
        // it.
        view<TextView>(R.id.txt_battery).text = ""
        view<View>(R.id.txt_locationTime).performClick()
        waitFor("a refresh") { text(R.id.txt_battery) == "76%" }
        // A refresh after the tour doesn't show any hint again.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
    }

    @Test
    fun pushedArmChangeReachesLiveMap()
    {
        signInToured()
        // Starts right after a 10 s refresh, so only the push can bring the change within 5 s.
        view<TextView>(R.id.txt_battery).text = ""
        waitFor("a periodic refresh", 15) { text(R.id.txt_battery) == "76%" }
        val device = JSONArray(prefs.getString("devices", "[]")).getJSONObject(0)
        var armed = false
        // Arms the car through a separate TrackerApi, so the screen learns of the change only from
        // a refresh or a push.
        TrackerApi(prefs).setArm(device, true, object : TrackerApi.ApiResult
        {
            override fun onSuccess(result: JSONObject) { armed = true }
            override fun onError(message: String) {}
        })
        waitFor("armed elsewhere") { armed }
        // The screen still shows disarmed, because no refresh has run since.
        assertEquals(R.drawable.shield_off, image(R.id.iv_arm))
        val push = Intent().putExtra("id", car).putExtra("silent", "1").putExtra("arm", "1")
        // Delivers the push to the messaging service as a start command carrying the intent
        // extras.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        waitFor("the shield on", 5) { image(R.id.iv_arm) == R.drawable.shield_on }
        // The pushed state is also stored under the tracker id followed by "arm".
        assertTrue(prefs.getBoolean(car + "arm", false))
    }
}
