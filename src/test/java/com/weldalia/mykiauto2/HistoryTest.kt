/*
 * Each test can edit a fresh copy of the data file, restart the server from it, sign in and open
 * the history tab. It then drives the screen with clicks, swipes and calendar picks. The tests
 * wait with until, which also runs the fake clock. Helpers read back the map's markers, polylines
 * and circles and the trip list's rows. The server's zone objects show what was saved.
 */
package com.weldalia.mykiauto2

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.weldalia.mykiauto2.datatype.Position
import com.weldalia.mykiauto2.fragments.Tab2Fragment
import com.weldalia.stubserver.TrackerServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.time.LocalDate

/** History tab: the day's map and trips, calendar, trip cache, magnet, trip details and safe zones. */
class HistoryTest : AppTest()
{
    /**
     * Tracker id used in preference keys and server lookups; tests edit carOf's tracker and read
     * this id back, so both must name the same tracker.
     */
    private val car = "35987600000001"

    /**
     * Reads the file anew on each call, so one test's edits never reach another; it is the same
     * file AppTest loads into the server.
     */
    private fun data() = JSONObject(File("stubs/tracker-data.json").readText())

    private fun carOf(d: JSONObject) = d.getJSONArray("trackers").getJSONObject(0)

    /**
     * A position record with accuracy fixed at 30; t is written in the data file's own time
     * notation, and type defaults to 0.
     */
    private fun point(t: String, lat: Double, lon: Double, type: Int = 0) = JSONObject().put("t", t).put("lat", lat).put("lon", lon).put("type", type).put("acc", 30)

    /** Signs in (against [d] when given), then selects the history tab as a user would. */
    private fun openHistory(d: JSONObject? = null)
    {
        if (d != null)
        {
            // A changed dataset needs a new server, because the running one was started from the
            // unedited file; the property is set again since the new url can differ.
            server.stop()
            server = TrackerServer.start(d)
            System.setProperty("tracker.api", server.url())
        }
        // Marks tip1Shown to tip8Shown as true before sign-in, so the tips count as already seen.
        for (i in 1..8) prefs.putBoolean("tip${i}Shown", true)
        signIn()
        // Tab index 1 is history; the click goes through the tab's view as a tap would.
        view<TabLayout>(R.id.tabs).getTabAt(1)!!.view.performClick()
        // The summary row appears only once the day's trips are loaded, so it marks the tab as
        // ready.
        until("the day's summary") { summary() != null }
    }

    /** Like waitFor, but lets the fake clock run so delayed posts happen too. */
    private fun until(what: String, condition: () -> Boolean)
    {
        // Fifteen seconds of real time. Each pass also moves the fake clock 100 ms, so delayed
        // posts are reached too.
        val end = System.nanoTime() + 15_000_000_000L
        while (!condition())
        {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // After the condition holds, 300 ms more of fake clock lets follow-up posts from the same
        // update run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun tab2() = activity.supportFragmentManager.fragments.first { it is Tab2Fragment } as Tab2Fragment

    private fun map(): GoogleMap
    {
        var m: GoogleMap? = null
        (tab2().childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { m = it }
        // getMapAsync hands the map over through the main looper, so idling it sets m; m!! throws
        // if no map was handed over.
        shadowOf(Looper.getMainLooper()).idle()
        return m!!
    }

    /**
     * Sorted so comparisons ignore marker order; a marker without an icon counts as 0.
     */
    private fun icons() = map().markers.map { it.icon?.resourceId ?: 0 }.sorted()

    /**
     * Point counts of the non-empty polylines, sorted: two trips drawn with 3 and 4 points give
     * listOf(3, 4).
     */
    private fun lines() = map().polylines.map { it.points.size }.filter { it > 0 }.sorted()

    private fun rows() = view<RecyclerView>(R.id.trip_list)

    private fun row(i: Int): View?
    {
        // Measuring at 1080 px wide and up to 2000 px high and laying out binds the view holders,
        // so position i can be found, or gives null when it has no holder.
        rows().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        rows().layout(0, 0, 1080, rows().measuredHeight)
        return rows().findViewHolderForAdapterPosition(i)?.itemView
    }

    /** The trip count shown in the summary row, when that is the only row. */
    private fun summary(): String? = if (rows().adapter?.itemCount == 1) row(0)?.findViewById<TextView>(R.id.trip_list_item_summary_trips)?.text?.toString() else null

    /** The calendar's cell for the date, after paging the calendar to its month with the arrows. */
    private fun day(date: LocalDate): CheckedTextView
    {
        val cal = view<MaterialCalendarView>(R.id.cv_calendar)
        // Months counted with January as 0. March 2024 gives 2024*12 + 2 = 24290. CalendarDay's
        // month is zero-based too, as the from call below uses.
        val want = date.year * 12 + date.monthValue - 1
        while (cal.currentDate.year * 12 + cal.currentDate.month > want) cal.goToPrevious()
        while (cal.currentDate.year * 12 + cal.currentDate.month < want) cal.goToNext()
        // Lets the page change settle before the cells are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val target = CalendarDay.from(date.year, date.monthValue - 1, date.dayOfMonth)
        // Flattens the calendar's view tree to its leaves, since the day cells sit inside nested
        // pages.
        fun all(v: View): List<View> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
        return all(cal).filterIsInstance<CheckedTextView>().first {
            // Only visible cells match. getDate is called by reflection with access forced, and
            // the first matching cell is returned.
            it.visibility == View.VISIBLE && it.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(it) == target
        }
    }

    private fun pick(date: LocalDate, trips: String)
    {
        day(date).performClick()
        // The summary showing the expected trip count is the sign that the picked day's data
        // arrived.
        until("$date with $trips trips") { summary() == trips }
    }

    private fun swipe(v: View, dx: Float)
    {
        val t = SystemClock.uptimeMillis()
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
        {
            // Three events 20 ms apart move x from 500 by half of dx each step: for dx -300, x
            // goes 500, 350, 200, a 300 px move in 40 ms.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, a, 500 + dx * i / 2, 100f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The tracker's zones as the server holds them now, so saved edits are checked where they
     * landed.
     */
    private fun zones() = server.tracker(car)!!.getJSONObject("zones")

    @Test
    fun dayShowsMarkersByFixTypeTripLinesAndSummary()
    {
        val d = data()
        // Two more points with fix types 21 and 22 are added to the first tracker, so their marker
        // kinds appear on the map.
        carOf(d).getJSONArray("positions").put(point("0 00:52", 46.07, 14.54, 21)).put(point("0 00:54", 46.12, 14.65, 22))
        openHistory(d)
        assertEquals("2", summary())
        // Two trips, drawn as polylines of 3 and 4 points.
        until("the day on the map") { lines() == listOf(3, 4) }
        // Icons are compared as sorted lists, so the expected list is sorted the same way.
        assertEquals(listOf(R.drawable.cell_wifi_location, R.drawable.location_end, R.drawable.location_end, R.drawable.location_lbs,
                R.drawable.marker_gps_small, R.drawable.start_location, R.drawable.start_location).sorted(), icons())
    }

    @Test
    fun calendarAllowsOnlyDaysWithDataAndPickingOneLoadsIt()
    {
        val d = data()
        for (key in listOf("positions", "trips"))
        {
            // Drops every position and trip whose JSON text contains a quoted "0 " time, keeping
            // the rest.
            val old = carOf(d).getJSONArray(key)
            carOf(d).put(key, JSONArray((0 until old.length()).map { old.getJSONObject(it) }.filter { !it.toString().contains("\"0 ") }))
        }
        openHistory(d)
        val today = LocalDate.now()
        // After that edit the current day shows 0 trips, yet its cell below stays enabled, while
        // the day two back is disabled.
        assertEquals("0", summary())
        // Enabled days are set after the summary shows, so this waits for yesterday's cell.
        until("the days with data") { day(today.minusDays(1)).isEnabled }
        assertTrue(day(today).isEnabled)
        assertFalse(day(today.minusDays(2)).isEnabled)
        pick(today.minusDays(1), "1")
        until("the day's trip") { lines() == listOf(4) }
        assertEquals(listOf(R.drawable.cell_wifi_location, R.drawable.location_end, R.drawable.start_location).sorted(), icons())
    }

    @Test
    fun pastDayComesFromTheCacheOnTheSecondVisit()
    {
        openHistory()
        val yesterday = LocalDate.now().minusDays(1)
        pick(yesterday, "1")
        // Yesterday's trips are cached under tripsOn<date>@<id>; waiting for the entry makes sure
        // it is written before the server stops.
        until("the day in the cache") { prefs.getString("tripsOn$yesterday@$car", "")!!.isNotEmpty() }
        pick(LocalDate.now(), "2")
        // With the server stopped, yesterday's trip can only come from that cache.
        server.stop()
        pick(yesterday, "1")
        until("the cached trip") { lines() == listOf(4) }
    }

    private fun gpsPoints() = icons().count { it == R.drawable.marker_gps_small }

    /**
     * The resource the magnet icon's drawable was created from, read through its shadow.
     */
    private fun magnetIcon() = shadowOf(view<ImageView>(R.id.iv_magnet_tab2).drawable).createdFromResId

    /** Picks a tracker in the header's tracker picker. */
    private fun switchTo(index: Int)
    {
        view<View>(R.id.iv_all_watches).performClick()
        // The tracker picker is the latest dialog shown; performItemClick with a null view selects
        // row index.
        val list = (ShadowDialog.getLatestDialog() as Dialog).findViewById<ListView>(R.id.lv_all_watches)
        list.performItemClick(null, index, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun magnetThinsNearbyPointsAndIsKeptPerTracker()
    {
        val d = data()
        carOf(d).getJSONArray("positions").put(point("0 00:55", 46.0582, 14.5153))
        // The second tracker gets two points 0.0001 degrees apart. With the magnet on, each
        // tracker shows one small GPS marker, and with it off, two.
        d.getJSONArray("trackers").getJSONObject(1).getJSONArray("positions").put(point("0 00:40", 46.04, 14.48)).put(point("0 00:42", 46.0401, 14.4801))
        openHistory(d)
        until("the thinned points") { gpsPoints() == 1 }
        view<ImageView>(R.id.iv_magnet_tab2).performClick()
        until("all points") { gpsPoints() == 2 }
        assertEquals(R.drawable.magnet_off, magnetIcon())
        // Stored per tracker under magnet_on_of plus the id; the true default makes this fail if
        // nothing was written.
        assertFalse(prefs.getBoolean("magnet_on_of$car", true))
        switchTo(1)
        // The latitude check makes sure the map shows the second tracker's day, not what was drawn
        // before.
        until("the other tracker's thinned points") { gpsPoints() == 1 && map().markers.any { it.position.latitude == 46.04 } }
        // The second tracker's magnet was never tapped, so it is still on.
        assertEquals(R.drawable.magnet_on, magnetIcon())
        switchTo(0)
        // Coming back shows the first tracker with its magnet still off.
        until("the first tracker's points") { gpsPoints() == 2 && map().markers.any { it.position.latitude == 46.0582 } }
        assertEquals(R.drawable.magnet_off, magnetIcon())
    }

    @Test
    fun tripListOpensAndCloses()
    {
        openHistory()
        view<View>(R.id.trip_list_expander).performClick()
        // Open, the list has three rows: the summary row and the day's two trips.
        until("the open list") { rows().adapter?.itemCount == 3 }
        assertTrue(view<View>(R.id.trip_list_expander_down).visibility == View.VISIBLE)
        assertEquals("00:35 - 00:45", row(2)!!.findViewById<TextView>(R.id.trip_list_item_date).text.toString())
        view<View>(R.id.trip_list_expander).performClick()
        // Closed, only the summary row is left, counting 2 trips.
        until("the closed list") { summary() == "2" }
        assertTrue(view<View>(R.id.trip_list_expander_up).visibility == View.VISIBLE)
    }

    @Test
    fun tripDetailsStepThroughTripsAndClose()
    {
        // The platform geocoder finds nothing here, so the trip's ends are named from the app's address cache.
        Position.addressCache["46.0800,14.5600"] = "1 Main Street, Ljubljana"
        Position.addressCache["46.0500,14.5000"] = "2 Bridge Road, Ljubljana"
        openHistory()
        view<View>(R.id.trip_list_expander).performClick()
        until("the open list") { rows().adapter?.itemCount == 3 }
        // Row 1 is the first trip, 00:05 to 00:20, so 15 minutes long.
        row(1)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, view<View>(R.id.trip_list_trip_layout).visibility)
        assertEquals("00:05", text(R.id.trip_layout_trip_start_time))
        assertEquals("00:20", text(R.id.trip_layout_trip_end_time))
        assertEquals("52 km/h", text(R.id.trip_layout_trip_maximum_speed))
        assertEquals("15:00 min", text(R.id.trip_layout_trip_duration))
        // Distance and average speed depend on the route, so only their shape is checked, with
        // either decimal mark.
        assertTrue(text(R.id.trip_layout_trip_distance).matches(Regex("[1-9]\\d*[.,]\\d\\d km")))
        assertTrue(text(R.id.trip_layout_trip_average_speed).matches(Regex("[1-9]\\d* km/h")))
        assertEquals("1 Main Street, Ljubljana", text(R.id.trip_layout_trip_start_address))
        assertEquals("2 Bridge Road, Ljubljana", text(R.id.trip_layout_trip_end_address))
        view<View>(R.id.next_trip_button).performClick()
        assertEquals("00:35", text(R.id.trip_layout_trip_start_time))
        view<View>(R.id.next_trip_button).performClick()
        // Next from the last trip wraps round to the first, and prev from the first wraps to the
        // last.
        assertEquals("00:05", text(R.id.trip_layout_trip_start_time))
        view<View>(R.id.prev_trip_button).performClick()
        assertEquals("00:35", text(R.id.trip_layout_trip_start_time))
        // With two trips, each swipe in either direction flips to the other one.
        swipe(view(R.id.trip_list_trip_background), -300f)
        assertEquals("00:05", text(R.id.trip_layout_trip_start_time))
        swipe(view(R.id.trip_list_trip_background), 300f)
        assertEquals("00:35", text(R.id.trip_layout_trip_start_time))
        view<View>(R.id.trip_layout_trip_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing hides the trip card and shows the list again.
        assertEquals(View.GONE, view<View>(R.id.trip_list_trip_layout).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.trip_list_list_layout).visibility)
    }

    @Test
    fun safeZonesShowAsCirclesAndATapTurnsOneOffAndOn()
    {
        // A name with a space reaches the server as the same zone.
        val d = data()
        val zs = carOf(d).getJSONObject("safezones")
        // remove hands back Home's zone object, which is stored again under the new name.
        zs.put("Old home", zs.remove("Home"))
        openHistory(d)
        until("the zone icon") { view<View>(R.id.safe_zone1).visibility == View.VISIBLE && map().circles.size == 1 }
        val circle = map().circles[0]
        assertEquals(46.05, circle.center.latitude, 1e-9)
        // The drawn circle keeps the zone's centre and its 250 m radius.
        assertEquals(250.0, circle.radius, 1e-9)
        // The fill while the zone is on, kept to tell the off state apart.
        val on = circle.fillColor
        view<View>(R.id.safe_zone1).performClick()
        // A tap sets active to 0 on the server and changes the fill; the second tap sets both
        // back.
        until("the zone off") { zones().getJSONObject("Old home").getInt("active") == 0 && circle.fillColor != on }
        assertEquals(R.drawable.round_shape_gray_close_bkg, shadowOf(view<View>(R.id.safe_zone1).background).createdFromResId)
        view<View>(R.id.safe_zone1).performClick()
        until("the zone on") { zones().getJSONObject("Old home").getInt("active") == 1 && circle.fillColor == on }
    }

    @Test
    fun refusedZoneEditGoesBackToTheSavedZone()
    {
        openHistory()
        until("the zone icon") { view<View>(R.id.safe_zone1).visibility == View.VISIBLE && map().circles.size == 1 }
        // A long press opens the zone editor.
        view<View>(R.id.safe_zone1).performLongClick()
        // Moves the radius away from 250 m before saving.
        view<SeekBar>(R.id.safezone_edit_radius_seekbar).progress = 44
        // The same tracker gets a second account just before the save.
        server.addAccount("other@example.com", "Other1234", car)
        view<View>(R.id.safezone_edit_save).performClick()
        until("the saved radius back") { map().circles.map { it.radius } == listOf(250.0) }
        // The server keeps the radius in kilometres: 0.25 × 1000 = 250 m, so the saved zone did
        // not change.
        assertEquals(250.0, zones().getJSONObject("Home").getDouble("radius") * 1000, 1e-9)
    }

    @Test
    fun scrolledTripRowsOpenOnlyOnATap()
    {
        val d = data()
        // Six more two-position trips start at 00:46, 00:48 up to 00:56. With the summary and the
        // two trips already there, the open list has nine rows.
        for (m in 46..56 step 2)
        {
            carOf(d).getJSONArray("positions").put(point("0 00:$m", 46.05, 14.5)).put(point("0 00:${m + 1}", 46.06, 14.5))
            carOf(d).getJSONArray("trips").put(JSONObject().put("start", "0 00:$m").put("end", "0 00:${m + 1}"))
        }
        openHistory(d)
        view<View>(R.id.trip_list_expander).performClick()
        until("the open list") { rows().adapter?.itemCount == 9 }
        val list = rows()
        fun layout()
        {
            // Only 150 px high, so few rows are attached at once and scrolling recycles them.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 150)
        }
        layout()
        // Scrolling reuses the first row's view further down; a finger put down on a row to
        // scroll on opens no trip.
        repeat(30)
        {
            // Thirty steps of 30 px scroll 900 px in all.
            list.scrollBy(0, 30)
            layout()
            for (i in 0 until list.childCount)
            {
                val row = list.getChildAt(i)
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
                // A down followed by a cancel is a touch taken over by scrolling; after each one
                // the trip card must still be hidden.
                row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 10f, 10f, 0))
                assertEquals(View.GONE, view<View>(R.id.trip_list_trip_layout).visibility)
            }
        }
    }

    /** Opens the editor for a new zone with add; the stand-in holds [names] zones. */
    private fun addZone(vararg names: String)
    {
        val d = data()
        val zs = carOf(d).getJSONObject("safezones")
        // Each added zone sits 0.01 degrees further north than the last, from 46.1, with radius
        // 0.1 in the server's kilometres.
        for ((i, n) in names.withIndex()) zs.put(n, JSONObject().put("lat", 46.1 + i / 100.0).put("lon", 14.5).put("radius", 0.1).put("active", 1).put("iconId", 21))
        openHistory(d)
        // One circle per added zone, plus Home from the file.
        until("the zone icons") { view<View>(R.id.add_safe_zone).visibility == View.VISIBLE && map().circles.size == names.size + 1 }
        view<View>(R.id.add_safe_zone).performClick()
        until("the zone editor") { view<View>(R.id.safezone_edit_layout).visibility == View.VISIBLE }
        // A new zone starts named SafeZone1.
        assertEquals("SafeZone1", view<EditText>(R.id.safezone_edit_name).text.toString())
    }

    private fun chooseIn(dialogOption: Int)
    {
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        dialog.findViewById<View>(dialogOption).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing an option must close the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun addedZoneIsEditedAndSavedUpToFive()
    {
        // Three zones plus Home make four, so the new zone is the fifth.
        addZone("Work", "School", "Gym")
        view<EditText>(R.id.safezone_edit_name).setText("Garage at the old mill")
        view<SeekBar>(R.id.safezone_edit_radius_seekbar).progress = 44
        // Slider progress 44 shows as 472 m and is saved as 0.472 km.
        assertEquals("472 m", text(R.id.safezone_edit_radius))
        view<View>(R.id.safezone_edit_icon_button).performClick()
        chooseIn(R.id.dialog_choose_sz_icon_office)
        view<View>(R.id.safezone_edit_color_button).performClick()
        chooseIn(R.id.dialog_choose_sz_color_blue)
        view<View>(R.id.safezone_edit_save).performClick()
        // The saved name is the first 16 characters of the typed one.
        until("the saved zone") { zones().has("Garage at the ol") }
        val z = zones().getJSONObject("Garage at the ol")
        assertEquals(24, z.getInt("iconId"))
        assertEquals(0.472, z.getDouble("radius"), 1e-9)
        assertEquals(46.0581, z.getDouble("lat"), 1e-3)
        // With five zones the add button is hidden and the fifth slot shown.
        assertEquals(View.GONE, view<View>(R.id.add_safe_zone).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.safe_zone5).visibility)
    }

    @Test
    fun zoneWithADuplicateNameIsNotSaved()
    {
        addZone()
        view<EditText>(R.id.safezone_edit_name).setText("Home")
        view<View>(R.id.safezone_edit_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Saving under the existing name Home is refused with a toast; the server keeps Home
        // alone, at its first place.
        assertEquals(activity.getString(R.string.safezone_duplicate_names), ShadowToast.getTextOfLatestToast().trim())
        assertEquals(listOf("Home"), zones().keys().asSequence().toList())
        assertEquals(46.05, zones().getJSONObject("Home").getDouble("lat"), 1e-9)
    }

    @Test
    fun renamedZoneReplacesItsOldNameOnTheServer()
    {
        openHistory()
        until("the zone icon") { view<View>(R.id.safe_zone1).visibility == View.VISIBLE }
        view<View>(R.id.safe_zone1).performLongClick()
        view<EditText>(R.id.safezone_edit_name).setText("Cottage")
        view<View>(R.id.safezone_edit_save).performClick()
        until("the renamed zone") { zones().has("Cottage") }
        // Only the new name remains, and the zone keeps Home's position.
        assertEquals(listOf("Cottage"), zones().keys().asSequence().toList())
        assertEquals(46.05, zones().getJSONObject("Cottage").getDouble("lat"), 1e-6)
    }

    @Test
    fun newZoneIsDroppedWithoutAsking()
    {
        addZone()
        // An unsaved zone goes without a confirm dialog, nothing reaches the server, and the map
        // keeps one circle.
        view<View>(R.id.safezone_edit_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, view<View>(R.id.safezone_edit_layout).visibility)
        assertEquals(View.GONE, view<View>(R.id.safe_zone2).visibility)
        assertEquals(listOf("Home"), zones().keys().asSequence().toList())
        assertEquals(1, map().circles.size)
    }

    @Test
    fun deleteAsksAndRemovesTheZone()
    {
        openHistory()
        until("the zone icon") { view<View>(R.id.safe_zone1).visibility == View.VISIBLE }
        view<View>(R.id.safe_zone1).performLongClick()
        assertEquals("Home", view<EditText>(R.id.safezone_edit_name).text.toString())
        view<View>(R.id.safezone_edit_delete).performClick()
        // Deleting a saved zone asks first; the positive button confirms it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.delete_zone_prompt), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the zone gone") { !zones().has("Home") && view<View>(R.id.safe_zone1).visibility == View.GONE }
        assertTrue(map().circles.isEmpty())
        // optJSONObject gives null once Home is gone from the server.
        assertNull(server.tracker(car)!!.getJSONObject("zones").optJSONObject("Home"))
    }
}
