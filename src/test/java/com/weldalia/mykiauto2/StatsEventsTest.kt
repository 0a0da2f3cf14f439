/*
 * Checks the statistics and events tabs against a TrackerServer seeded with fixed trips and
 * events. ownData replaces the default server before each test and points the app at the new one
 * through the tracker.api property. The helpers open a tab, pick a month or pick a tracker. The
 * tests then read totals, month lists and bar weights, where a bar's LinearLayout weight is its
 * value, and they read the event list rows. Tracker selection is shared with the header, so
 * changing the tracker there reloads the stats and the events.
 */
package com.weldalia.mykiauto2

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.weldalia.stubserver.TrackerServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Statistics and events tabs against a stand-in server whose data sits on fixed past dates. */
class StatsEventsTest : AppTest()
{
    /** Car: an event type the list has no text for, a 0.1-degree trip on Monday 6 Jan 2025 (30 min) and a 0.2-degree one on Wednesday 5 Mar 2025 (60 min). */
    @Before
    fun ownData()
    {
        // Stops the server already in place, so only this one, with its own data, answers the app.
        server.stop()
        server = TrackerServer.start(JSONObject("""{"trackers":[
            {"id":"35987600000001","name":"Car","tz":1,
             "positions":[{"t":"2025-01-06 10:00","lat":46.0,"lon":14.0},{"t":"2025-01-06 10:30","lat":46.1,"lon":14.0},
                          {"t":"2025-03-05 08:00","lat":46.0,"lon":14.0},{"t":"2025-03-05 09:00","lat":46.2,"lon":14.0}],
             "trips":[{"start":"2025-01-06 10:00","end":"2025-01-06 10:30"},{"start":"2025-03-05 08:00","end":"2025-03-05 09:00"}],
             "events":[{"t":"2025-01-06 10:35","type":"low-battery"},{"t":"2025-02-01 10:00","type":"sim-changed"},{"t":"2025-03-05 09:05","type":"zone-in","meta":["Home"]}]},
            {"id":"35987600000002","name":"Bike","tz":1}],
            "accounts":[{"email":"demo@example.com","password":"Demo1234","trackers":["35987600000001","35987600000002"]}]}"""))
        // The app reads the API address from this property, so the property must be set before the
        // activity launches.
        System.setProperty("tracker.api", server.url())
    }

    /**
     * Bars are drawn by LinearLayout weight, so the weight is the value the bar shows.
     */
    private fun weight(id: Int) = (view<View>(id).layoutParams as LinearLayout.LayoutParams).weight

    private fun openTab(index: Int) = view<TabLayout>(R.id.tabs).getTabAt(index)!!.view.performClick()

    private fun openStats()
    {
        signIn()
        openTab(2)
        // Two trips in the data, so "2" means the stats have finished loading.
        waitFor("the stats") { text(R.id.chart_total_trips) == "2" }
    }

    /**
     * Picks a tracker in the header's tracker list as a user would, over a second after the last
     * load: the chart reads the wall clock through Calendar, which Robolectric's clock doesn't move.
     */
    private fun pickTracker(row: Int)
    {
        // Waits more than a second of real time, so the chart sees a different Calendar time than
        // at its last load.
        Thread.sleep(1100)
        view<View>(R.id.iv_all_watches).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lv_all_watches)
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
    }

    private fun pickMonth(row: Int)
    {
        view<View>(R.id.chart_month_picker).performClick()
        val list = view<ListView>(R.id.chart_list_months)
        // The month list must be open before one of its rows can be tapped.
        assertEquals(View.VISIBLE, list.visibility)
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
    }

    @Test
    fun statisticsShowTotalsAndMonths()
    {
        openStats()
        // Each trip runs north, so its distance follows from the latitude change. 0.1° is about
        // 11.12 km and 0.2° about 22.24 km, for 33.36 km in all. The times are 30 + 60 minutes,
        // giving 01:30:00.
        assertEquals("33.36 km", text(R.id.chart_total_km))
        assertEquals("01:30:00", text(R.id.chart_total_time))
        assertEquals("22.20 km/h", text(R.id.chart_avg_speed))
        val months = view<ListView>(R.id.chart_list_months).adapter
        // "Overall" comes first, then the months that have trips, newest first. February has only
        // an event and no trip, so it isn't listed.
        assertEquals(listOf("Overall", "March 2025", "January 2025"), (0 until months.count).map { months.getItem(it) })
        // The time bars are weighted in seconds. Monday's trip lands in bar 1 as 1800 (30 min),
        // and Wednesday's in bar 3 as 3600 (60 min).
        assertEquals(1800f, weight(R.id.chart_bar_r_1))
        assertEquals(3600f, weight(R.id.chart_bar_r_3))

        // Row 2 is January 2025. Only the Monday trip is left, so bar 3 drops to 0.
        pickMonth(2)
        assertEquals("January 2025", text(R.id.chart_month_picker))
        assertEquals("11.12 km", text(R.id.chart_total_km))
        assertEquals("1", text(R.id.chart_total_trips))
        assertEquals("00:30:00", text(R.id.chart_total_time))
        assertEquals(1800f, weight(R.id.chart_bar_r_1))
        assertEquals(0f, weight(R.id.chart_bar_r_3))
    }

    @Test
    fun toggleSwitchesBarsAndTouchShowsValue()
    {
        openStats()
        val bar = view<View>(R.id.chart_bar_touch_3)
        // A touch-down on a bar's touch area opens a dialog with that bar's value, here
        // Wednesday's hour.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals("01:00:00", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.chart_info_text).text.toString())

        view<View>(R.id.chart_shape_btn_speed).performClick()
        // After this toggle the weights follow the distance in whole kilometres: 22.24 km gives 22
        // and 11.12 km gives 11. The touch dialog now shows the distance.
        assertEquals(22f, weight(R.id.chart_bar_r_3))
        assertEquals(11f, weight(R.id.chart_bar_w_1))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals("22.24 km", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.chart_info_text).text.toString())

        view<View>(R.id.chart_shape_btn_time).performClick()
        // Switching back to time restores the weights in seconds.
        assertEquals(3600f, weight(R.id.chart_bar_r_3))
    }

    @Test
    fun statisticsFollowHeaderTracker()
    {
        openStats()
        pickMonth(2)
        // Row 1 of the header's tracker list is Bike, which has no trips.
        pickTracker(1)
        assertEquals("Bike", text(R.id.txt_nickname))
        waitFor("Bike's stats") { text(R.id.chart_total_trips) == "0" }
        assertEquals("0.00 km", text(R.id.chart_total_km))
        // The reload shows Bike's overall entry, so the toggle redraws that and not the month picked for Car.
        assertEquals("Overall", text(R.id.chart_month_picker))
        view<View>(R.id.chart_shape_btn_speed).performClick()
        // Bike has no trips, so the redrawn overall bar has zero weight.
        assertEquals(0f, weight(R.id.chart_bar_r_1))
    }

    @Test
    fun eventsListTimesAndTexts()
    {
        signIn()
        openTab(3)
        val list = view<RecyclerView>(R.id.event_history_list)
        // Three events exist, but the sim-changed one gets no row, so two rows mean the list has
        // loaded.
        waitFor("the events") { list.adapter?.itemCount == 2 }
        // RecyclerView creates view holders only during layout, so it must be measured and laid
        // out before findViewHolderForAdapterPosition returns rows.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Rows come newest first. The zone event names the tracker and the zone taken from its
        // meta.
        assertEquals("Car entered Home", first.findViewById<TextView>(R.id.event_text).text.toString())
        assertEquals("Mar 5, 09:05", first.findViewById<TextView>(R.id.event_time).text.toString())
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Low battery", second.findViewById<TextView>(R.id.event_text).text.toString())
        // Kept invisible rather than gone while there are events.
        assertEquals(View.INVISIBLE, view<View>(R.id.events_no_events).visibility)
    }

    @Test
    fun noEventsShowsText()
    {
        signIn()
        openTab(3)
        waitFor("Car's events") { view<RecyclerView>(R.id.event_history_list).adapter?.itemCount == 2 }
        // Bike has no events, so after the switch the list empties and the no-events text shows.
        pickTracker(1)
        waitFor("the no-events text") { view<View>(R.id.events_no_events).visibility == View.VISIBLE }
        assertEquals(0, view<RecyclerView>(R.id.event_history_list).adapter!!.itemCount)
    }

    @Test
    fun failedEventsLoadShowsError()
    {
        signIn()
        // The car tracker is also assigned to another account, and the events request for it is
        // expected to fail with DEVICE_NOT_FOUND.
        server.addAccount("other@example.com", "Other1234", "35987600000001")
        openTab(3)
        waitFor("the error") { ShadowToast.getTextOfLatestToast()?.trim() == "DEVICE_NOT_FOUND" }
        // The progress indicator is hidden again after the error.
        assertEquals(View.INVISIBLE, view<View>(R.id.event_progress).visibility)
    }
}
