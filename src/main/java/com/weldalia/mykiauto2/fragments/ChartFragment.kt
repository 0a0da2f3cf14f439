/*
 * Shows a driving-history summary and a seven-bar chart for one device. On resume it fetches
 * history through TrackerApi and sums the monthly records into an extra "overall" record. It
 * stores every record in historyData, keyed by the raw "_ym" string or by the overall label, and
 * puts the display labels in keysList: overall first, then months from newest to oldest. Picking a
 * label turns it back into a key with dataToKey, and setChart sets the bar weights from T1..T7
 * (duration mode) or M1..M7 (mileage mode). Touching a bar opens a small non-modal popup with that
 * bar's value. setChart and showBarClickInfo read selected, keysList and historyData, so they only
 * work after a successful load.
 */
package com.weldalia.mykiauto2.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.MyLog
import com.weldalia.mykiauto2.util.Preferences
import java.util.Calendar
import kotlin.math.roundToInt
import org.json.JSONObject

class ChartFragment : Fragment() {
    /**
     * Root view inflated in onCreateView; the touch listeners, onResume and onError dereference it
     * with !!, so it must be set before they run.
     */
    var myView: View? = null
    /**
     * Time in milliseconds of the last history request, compared in onResume so that reloads at
     * most one second apart are skipped.
     */
    private var timer: Long = 0
    /**
     * Current bar popup, or the placeholder made in onCreateView; showBarClickInfo replaces it and
     * closeDialog dismisses whichever one is showing.
     */
    private var dialog: Dialog? = null
    /**
     * Labels shown in the month list: index 0 is the overall label, then readable month names such
     * as "January 2024", newest first; positions match the ListView adapter.
     */
    var keysList = mutableListOf<String>()
    /**
     * Records by key: each month's copied JSON under its "_ym" string plus the summed record under
     * the overall label; replaced on each load.
     */
    var historyData = HashMap<String, JSONObject>()
    /**
     * Index into keysList of the record shown now; 0 (overall) after each load.
     */
    var selected = 0
    /**
     * True draws the T1..T7 values (durations), false draws M1..M7 (mileage); it also picks which
     * value the bar popup shows.
     */
    var isDurationChart = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must supply seven bars, each with a touch area (chart_bar_touch_n), an empty
        // part (chart_bar_w_n) and a filled part (chart_bar_r_n).
        myView = inflater.inflate(R.layout.fragment_chart, container, false)
        // Placeholder dialog that is never shown, so closeDialog has an object to check before the
        // first bar touch.
        dialog = Dialog(requireContext())
        // Style the two mode buttons from the current isDurationChart, so a recreated view keeps
        // the mode chosen earlier; the click handlers set in onResume apply the same two styles.
        if (isDurationChart) {
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_time)
                .setTextColor(Color.BLACK)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_time)
                .setTypeface(null, Typeface.BOLD)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_time)
                .background =
                resources.getDrawable(R.drawable.chart_left_selected)

            myView!!.findViewById<TextView>(R.id.chart_shape_btn_speed)
                .setTextColor(Color.WHITE)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_speed)
                .setTypeface(null, Typeface.NORMAL)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_speed)
                .background =
                resources.getDrawable(R.drawable.chart_right_unselected)
        } else {
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_time)
                .setTextColor(Color.WHITE)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_time)
                .setTypeface(null, Typeface.NORMAL)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_time)
                .background =
                resources.getDrawable(R.drawable.chart_left_unselected)

            myView!!.findViewById<TextView>(R.id.chart_shape_btn_speed)
                .setTextColor(Color.BLACK)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_speed)
                .setTypeface(null, Typeface.BOLD)
            myView!!.findViewById<TextView>(R.id.chart_shape_btn_speed)
                .background =
                resources.getDrawable(R.drawable.chart_right_selected)
        }

        // The seven listeners differ only in the bar number passed to showBarClickInfo, 1 to 7,
        // which picks the key T1..T7 or M1..M7.
        myView!!.findViewById<View>(R.id.chart_bar_touch_1)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    // Only the press opens the popup; move and release events fall through without
                    // reopening it.
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        showBarClickInfo(1, event.rawX.toInt(), event.rawY.toInt())
                    }
                    // Returning false leaves the event unconsumed so the view's own handling still
                    // runs; performClick keeps the click reported for accessibility.
                    v.performClick()
                    return false
                }
            })

        myView!!.findViewById<View>(R.id.chart_bar_touch_2)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        showBarClickInfo(2, event.rawX.toInt(), event.rawY.toInt())
                    }
                    v.performClick()
                    return false
                }
            })

        myView!!.findViewById<View>(R.id.chart_bar_touch_3)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        showBarClickInfo(3, event.rawX.toInt(), event.rawY.toInt())
                    }
                    v.performClick()
                    return false
                }
            })

        myView!!.findViewById<View>(R.id.chart_bar_touch_4)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        showBarClickInfo(4, event.rawX.toInt(), event.rawY.toInt())
                    }
                    v.performClick()
                    return false
                }
            })

        myView!!.findViewById<View>(R.id.chart_bar_touch_5)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        showBarClickInfo(5, event.rawX.toInt(), event.rawY.toInt())
                    }
                    v.performClick()
                    return false
                }
            })

        myView!!.findViewById<View>(R.id.chart_bar_touch_6)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        showBarClickInfo(6, event.rawX.toInt(), event.rawY.toInt())
                    }
                    v.performClick()
                    return false
                }
            })
        myView!!.findViewById<View>(R.id.chart_bar_touch_7)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        showBarClickInfo(7, event.rawX.toInt(), event.rawY.toInt())
                    }
                    v.performClick()
                    return false
                }
            })
        return myView
    }

    override fun onResume() {
        super.onResume()
        // Current time in milliseconds, checked against the last request time.
        var curr = Calendar.getInstance().timeInMillis
        // Skip reloading when resumed again within one second
        if (curr - timer > 1000) {
            // Stamp the time before the request, so a second call within one second is skipped
            // even while the first request is still running.
            timer = Calendar.getInstance().timeInMillis
            // Preferences built from the application context, read by TrackerApi for the request.
            val prefs = Preferences(myView!!.context.applicationContext)
            TrackerApi(prefs, true).getHistoryChart(object : TrackerApi.ApiResult {
                override fun onSuccess(response: JSONObject) {
                    // Logs the whole response text before any parsing.
                    MyLog.err(response.toString())
                    // The UI work is posted to a handler on the main looper, so it runs on the
                    // main thread whichever thread calls onSuccess; the response is captured by
                    // the closure, not passed in the message.
                    @SuppressLint("HandlerLeak")
                    val myHandler = object : Handler(Looper.getMainLooper()) {
                        @SuppressLint("SetTextI18n")
                        override fun handleMessage(msg: Message) {

                            try {
                                var avg = 0.0
                                var travel = 0.0
                                // Start a fresh map so months from an earlier load or an earlier
                                // device do not stay in the list.
                                historyData = HashMap<String, JSONObject>()
                                var totalKm = requireView().findViewById<TextView>(R.id.chart_total_km)
                                // The header shows the server's totals at once; the list click
                                // handler later replaces them with the selected record's values.
                                totalKm.setText(format(response.optDouble("totalMileage", 0.0), 2) + " " +
                                        resources.getString(R.string.chart_km))
                                var totalTrips = requireView().findViewById<TextView>(R.id.chart_total_trips)
                                totalTrips.setText(response.optInt("totalTrips", 0).toString())


                                // Running sums of the seven M and T values across all months,
                                // stored in the overall record so it can be charted like a month.
                                var M1 = 0.0
                                var M2 = 0.0
                                var M3 = 0.0
                                var M4 = 0.0
                                var M5 = 0.0
                                var M6 = 0.0
                                var M7 = 0.0
                                var T1 = 0.0
                                var T2 = 0.0
                                var T3 = 0.0
                                var T4 = 0.0
                                var T5 = 0.0
                                var T6 = 0.0
                                var T7 = 0.0

                                var obj: JSONObject
                                val arrMonthly = response.optJSONArray("monthly")
                                // Throws if "monthly" is missing, and the outer catch then only
                                // logs it. Example for avg: months at 50 km/h over 100 km and 30
                                // km/h over 300 km with totalMileage 400 give 50*100/400 +
                                // 30*300/400 = 12.5 + 22.5 = 35. A totalMileage of 0 makes each
                                // term a double division by zero, so avg becomes NaN or infinite.
                                for (i in 0 until arrMonthly!!.length()) {
                                    obj = arrMonthly.optJSONObject(i)
                                    // Average speed weighted by each month's share of the total mileage
                                    avg += obj.optDouble("avgSpeed", 0.0) * obj.optDouble(
                                        "mileage",
                                        0.0
                                    ) / response.optDouble(
                                        "totalMileage",
                                        0.0
                                    )
                                    // travelTime is summed as seconds; the time display below
                                    // splits it into hours, minutes and seconds.
                                    travel += obj.optDouble("travelTime", 0.0)
                                    // The month is stored as a fresh object parsed from its text,
                                    // keyed by "_ym"; months with the same "_ym" overwrite each
                                    // other, so the last one wins.
                                    historyData.put(obj.optString("_ym"), JSONObject(arrMonthly.get(i).toString()))

                                    M1 += obj.optDouble("M1", 0.0)
                                    M2 += obj.optDouble("M2", 0.0)
                                    M3 += obj.optDouble("M3", 0.0)
                                    M4 += obj.optDouble("M4", 0.0)
                                    M5 += obj.optDouble("M5", 0.0)
                                    M6 += obj.optDouble("M6", 0.0)
                                    M7 += obj.optDouble("M7", 0.0)
                                    T1 += obj.optDouble("T1", 0.0)
                                    T2 += obj.optDouble("T2", 0.0)
                                    T3 += obj.optDouble("T3", 0.0)
                                    T4 += obj.optDouble("T4", 0.0)
                                    T5 += obj.optDouble("T5", 0.0)
                                    T6 += obj.optDouble("T6", 0.0)
                                    T7 += obj.optDouble("T7", 0.0)
                                }
                                // Summed record with the same keys that setChart, showBarClickInfo
                                // and the list handler read from a month, using the server's
                                // totals for trips and mileage.
                                var overall = JSONObject()
                                overall.put("avgSpeed", avg)
                                overall.put("trips", response.optInt("totalTrips", 0))
                                overall.put("mileage", response.optDouble("totalMileage", 0.0))
                                overall.put("travelTime", travel)

                                overall.put("M1", M1)
                                overall.put("M2", M2)
                                overall.put("M3", M3)
                                overall.put("M4", M4)
                                overall.put("M5", M5)
                                overall.put("M6", M6)
                                overall.put("M7", M7)
                                overall.put("T1", T1)
                                overall.put("T2", T2)
                                overall.put("T3", T3)
                                overall.put("T4", T4)
                                overall.put("T5", T5)
                                overall.put("T6", T6)
                                overall.put("T7", T7)
                                keysList = mutableListOf()
                                // Sorting the keys as strings and reversing puts the newest month
                                // first when keys have the form year-month, e.g. "2024-01",
                                // "2023-12", "2023-11".
                                historyData.keys.toList().sorted().reversed().forEach {
                                    keysList.add(transformData(it))
                                }
                                // Overall goes in front after the month labels are built; it is
                                // put into historyData only afterwards, so it is never passed
                                // through transformData or listed twice.
                                keysList.add(0, resources.getString(R.string.overall))
                                selected = 0
                                historyData.put(resources.getString(R.string.overall), overall)
                                try {
                                    var totalTime = requireView().findViewById<TextView>(R.id.chart_total_time)
                                    // travel in seconds to hh:mm:ss, e.g. 3725 gives 3725/3600 =
                                    // 1, 3725/60 % 60 = 2, 3725 % 60 = 5, shown as "01:02:05";
                                    // hours above 99 show all their digits.
                                    totalTime.setText(time((travel / 60 / 60).toInt()) + ":"
                                            + time(((travel / 60) % 60).toInt()) + ":"
                                            + time((travel % 60).toInt()))
                                    var avgSpeed = requireView().findViewById<TextView>(R.id.chart_avg_speed)
                                    avgSpeed.setText(
                                        format(
                                            avg,
                                            2
                                        ) + " " + resources.getString(R.string.chart_km_h)
                                    )

                                    try {
                                        var monthPick = requireView().findViewById<TextView>(R.id.chart_month_picker)
                                        // keysList always holds at least the overall label here,
                                        // so this shows "Overall" after each load.
                                        monthPick.setText(keysList.get(0))
                                    } catch (e: Exception) {
                                        var monthPick = requireView().findViewById<TextView>(R.id.chart_month_picker)
                                        monthPick.setText(" ")
                                    }
                                    requireView().findViewById<TextView>(R.id.chart_month_picker)
                                        .setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View?) {
                                                var monthsList = requireView().findViewById<ListView>(R.id.chart_list_months)
                                                monthsList.visibility = View.VISIBLE
                                                closeDialog()
                                            }
                                        })
                                    var myMonthsList = requireView().findViewById<ListView>(R.id.chart_list_months)
                                    // The adapter holds this load's keysList; the list click
                                    // handler indexes that same list by position.
                                    myMonthsList.adapter = ArrayAdapter(
                                        requireContext(),
                                        R.layout.month_spinner_item,
                                        keysList
                                    )
                                    var monthsList = requireView().findViewById<ListView>(R.id.chart_list_months)
                                    monthsList.onItemClickListener =
                                        object : AdapterView.OnItemClickListener {
                                            override fun onItemClick(
                                                parent: AdapterView<*>?,
                                                view: View?,
                                                position: Int,
                                                id: Long
                                            ) {
                                                // The chosen row becomes the record used by the mode
                                                // buttons and by the bar popup.
                                                selected = position
                                                // The label is mapped back to its historyData key;
                                                // an unknown key gives an empty object, so each
                                                // field shows zero.
                                                var data = historyData.get(dataToKey(keysList[position])) ?: JSONObject()
                                                var totalKm = requireView().findViewById<TextView>(R.id.chart_total_km)
                                                totalKm?.setText(
                                                    format(
                                                        data.optDouble(
                                                            "mileage", 0.0
                                                        ), 2
                                                    ) + " " + resources.getString(R.string.chart_km)
                                                )

                                                var totalTrips = requireView().findViewById<TextView>(R.id.chart_total_trips)
                                                totalTrips?.setText(data.optInt("trips", 0).toString())


                                                var totalTime = requireView().findViewById<TextView>(R.id.chart_total_time)
                                                // Here travelTime is read with optInt, so the
                                                // seconds are truncated to a whole number before the
                                                // hh:mm:ss split.
                                                totalTime?.setText(time(data.optInt("travelTime", 0) / 60 / 60) + ":" +
                                                        time(data.optInt("travelTime", 0) / 60 % 60) + ":" +
                                                        time(data.optInt("travelTime", 0) % 60))

                                                var avgSpeed = requireView().findViewById<TextView>(R.id.chart_avg_speed)
                                                avgSpeed?.setText(
                                                    format(
                                                        data.optDouble(
                                                            "avgSpeed",
                                                            0.0
                                                        ), 2
                                                    ) + " " + resources.getString(R.string.chart_km_h)
                                                )

                                                var monthsList = requireView().findViewById<ListView>(R.id.chart_list_months)
                                                monthsList?.visibility = View.INVISIBLE

                                                var monthPick = requireView().findViewById<TextView>(R.id.chart_month_picker)
                                                monthPick?.setText(keysList.get(position))

                                                // Redraw the bars for the chosen record in the
                                                // current mode.
                                                setChart(historyData.get(dataToKey(keysList[position]))!!)
                                                closeDialog()
                                            }
                                        }

                                    requireView().findViewById<TextView>(R.id.chart_shape_btn_time)
                                        .setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View?) {
                                                // Mode change redraws the currently selected record
                                                // rather than going back to overall.
                                                isDurationChart = true
                                                setChart(historyData.get(dataToKey(keysList[selected]))!!)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_time)
                                                    .setTextColor(Color.BLACK)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_time)
                                                    .setTypeface(null, Typeface.BOLD)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_time)
                                                    .setBackground(resources.getDrawable(R.drawable.chart_left_selected))

                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_speed)
                                                    .setTextColor(Color.WHITE)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_speed)
                                                    .setTypeface(null, Typeface.NORMAL)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_speed)
                                                    .setBackground(resources.getDrawable(R.drawable.chart_right_unselected))
                                                closeDialog()
                                            }

                                        })

                                    requireView().findViewById<TextView>(R.id.chart_shape_btn_speed)
                                        .setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View?) {
                                                // Same as the duration button with the flag and the
                                                // two button styles swapped.
                                                isDurationChart = false
                                                setChart(historyData.get(dataToKey(keysList[selected]))!!)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_time)
                                                    .setTextColor(Color.WHITE)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_time)
                                                    .setTypeface(null, Typeface.NORMAL)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_time)
                                                    .setBackground(resources.getDrawable(R.drawable.chart_left_unselected))

                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_speed)
                                                    .setTextColor(Color.BLACK)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_speed)
                                                    .setTypeface(null, Typeface.BOLD)
                                                requireView().findViewById<TextView>(R.id.chart_shape_btn_speed)
                                                    .setBackground(resources.getDrawable(R.drawable.chart_right_selected))
                                                closeDialog()
                                            }

                                        })


                                    // Draw the overall record first, matching selected = 0 and the
                                    // picker text.
                                    setChart(historyData.get(dataToKey(keysList.get(0)))!!)

                                } catch (e: Exception) {
                                    // Catches failures after the header totals are already shown,
                                    // such as the view being gone; these are only logged.
                                    e.printStackTrace()
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    myHandler.sendEmptyMessage(1)
                }

                override fun onError(errorMsg: String) {
                    HandToast(myView!!.context, errorMsg, HandToast.ERROR)
                }
            })
        }
    }

    /**
     * Turns a key like "2024-03" into "March 2024" using the localized month name. It splits on
     * "-", uses the second part as the month number and the first four characters of the first
     * part as the year. A key without "-" or with a first part shorter than four characters
     * throws, and the catch returns the key unchanged.
     */
    fun transformData(data: String): String {
        var ret = data

        try {
            var d = data.split("-")
            var month: String? = null
            when (d[1]) {
                "01" -> month = getString(R.string.january)
                "02" -> month = getString(R.string.february)
                "03" -> month = getString(R.string.march)
                "04" -> month = getString(R.string.april)
                "05" -> month = getString(R.string.may)
                "06" -> month = getString(R.string.june)
                "07" -> month = getString(R.string.july)
                "08" -> month = getString(R.string.august)
                "09" -> month = getString(R.string.september)
                "10" -> month = getString(R.string.october)
                "11" -> month = getString(R.string.november)
                "12" -> month = getString(R.string.december)
            }
            ret = month + " " + d[0].substring(0, 4)
        } catch (e: Exception) {
        }

        return ret
    }

    /**
     * Reverses transformData: "March 2024" becomes "2024-03" when the first word equals a
     * localized month name. A label with no space makes d[1] throw, and the input is returned as
     * is; that is how the overall label, stored under its own text, is found, as long as it holds
     * no space.
     */
    fun dataToKey(data: String): String {
        var ret = ""
        try {
            var d = data.split(" ")
            // The year goes first and the month number is added only on a name match; an unmatched
            // name leaves just the year.
            ret += d[1]
            if (d[0] == getString(R.string.january)) ret += "-" + "01"
            else if (d[0] == getString(R.string.february)) ret += "-" + "02"
            else if (d[0] == getString(R.string.march)) ret += "-" + "03"
            else if (d[0] == getString(R.string.april)) ret += "-" + "04"
            else if (d[0] == getString(R.string.may)) ret += "-" + "05"
            else if (d[0] == getString(R.string.june)) ret += "-" + "06"
            else if (d[0] == getString(R.string.july)) ret += "-" + "07"
            else if (d[0] == getString(R.string.august)) ret += "-" + "08"
            else if (d[0] == getString(R.string.september)) ret += "-" + "09"
            else if (d[0] == getString(R.string.october)) ret += "-" + "10"
            else if (d[0] == getString(R.string.november)) ret += "-" + "11"
            else if (d[0] == getString(R.string.december)) ret += "-" + "12"
        } catch (e: Exception) {
            return data
        }
        return ret
    }

    /**
     * Reuses onResume to reload the data, so a call within one second of the last request does
     * nothing.
     */
    fun onDeviceSelection() {
        onResume()
    }

    /**
     * Reads the seven values for the current mode, rounds them to whole numbers and turns them
     * into layout weights, so each bar's filled height is relative to the largest bar.
     */
    fun setChart(data: JSONObject) {
        var M1 = 0
        var M2 = 0
        var M3 = 0
        var M4 = 0
        var M5 = 0
        var M6 = 0
        var M7 = 0
        // Duration mode reads T keys and mileage mode reads M keys; both fill the same seven
        // locals.
        if (isDurationChart) {
            M1 = data.optDouble("T1", 0.0).roundToInt()
            M2 = data.optDouble("T2", 0.0).roundToInt()
            M3 = data.optDouble("T3", 0.0).roundToInt()
            M4 = data.optDouble("T4", 0.0).roundToInt()
            M5 = data.optDouble("T5", 0.0).roundToInt()
            M6 = data.optDouble("T6", 0.0).roundToInt()
            M7 = data.optDouble("T7", 0.0).roundToInt()
        } else {
            M1 = data.optDouble("M1", 0.0).roundToInt()
            M2 = data.optDouble("M2", 0.0).roundToInt()
            M3 = data.optDouble("M3", 0.0).roundToInt()
            M4 = data.optDouble("M4", 0.0).roundToInt()
            M5 = data.optDouble("M5", 0.0).roundToInt()
            M6 = data.optDouble("M6", 0.0).roundToInt()
            M7 = data.optDouble("M7", 0.0).roundToInt()
        }

        // Starts at 0, so negative values never become the maximum. Example: values 4, 2, 0 give
        // max 4; bar 1 gets empty 0 and filled 4 (full), bar 2 gets 2 and 2 (half), bar 3 gets 4
        // and 0 (empty).
        var max = 0

        if (M1 > max) max = M1
        if (M2 > max) max = M2
        if (M3 > max) max = M3
        if (M4 > max) max = M4
        if (M5 > max) max = M5
        if (M6 > max) max = M6
        if (M7 > max) max = M7


        // Each bar is split by weight into an empty part (w) and a filled part (r)
        var w1 = requireView().findViewById<View>(R.id.chart_bar_w_1)
        // The params are changed and assigned back; assigning layoutParams makes the view lay out
        // again with the new weight.
        var para = w1.layoutParams as LinearLayout.LayoutParams
        para.weight = (max - M1).toFloat()
        w1.layoutParams = para
        var r1 = requireView().findViewById<View>(R.id.chart_bar_r_1)
        para = r1.layoutParams as LinearLayout.LayoutParams
        para.weight = M1.toFloat()
        r1.layoutParams = para

        var w2 = requireView().findViewById<View>(R.id.chart_bar_w_2)
        para = w2.layoutParams as LinearLayout.LayoutParams
        para.weight = (max - M2).toFloat()
        w2.layoutParams = para
        var r2 = requireView().findViewById<View>(R.id.chart_bar_r_2)
        para = r2.layoutParams as LinearLayout.LayoutParams
        para.weight = M2.toFloat()
        r2.layoutParams = para

        var w3 = requireView().findViewById<View>(R.id.chart_bar_w_3)
        para = w3.layoutParams as LinearLayout.LayoutParams
        para.weight = (max - M3).toFloat()
        w3.layoutParams = para
        var r3 = requireView().findViewById<View>(R.id.chart_bar_r_3)
        para = r3.layoutParams as LinearLayout.LayoutParams
        para.weight = M3.toFloat()
        r3.layoutParams = para

        var w4 = requireView().findViewById<View>(R.id.chart_bar_w_4)
        para = w4.layoutParams as LinearLayout.LayoutParams
        para.weight = (max - M4).toFloat()
        w4.layoutParams = para
        var r4 = requireView().findViewById<View>(R.id.chart_bar_r_4)
        para = r4.layoutParams as LinearLayout.LayoutParams
        para.weight = M4.toFloat()
        r4.layoutParams = para

        var w5 = requireView().findViewById<View>(R.id.chart_bar_w_5)
        para = w5.layoutParams as LinearLayout.LayoutParams
        para.weight = (max - M5).toFloat()
        w5.layoutParams = para
        var r5 = requireView().findViewById<View>(R.id.chart_bar_r_5)
        para = r5.layoutParams as LinearLayout.LayoutParams
        para.weight = M5.toFloat()
        r5.layoutParams = para

        var w6 = requireView().findViewById<View>(R.id.chart_bar_w_6)
        para = w6.layoutParams as LinearLayout.LayoutParams
        para.weight = (max - M6).toFloat()
        w6.layoutParams = para
        var r6 = requireView().findViewById<View>(R.id.chart_bar_r_6)
        para = r6.layoutParams as LinearLayout.LayoutParams
        para.weight = M6.toFloat()
        r6.layoutParams = para

        var w7 = requireView().findViewById<View>(R.id.chart_bar_w_7)
        para = w7.layoutParams as LinearLayout.LayoutParams
        para.weight = (max - M7).toFloat()
        w7.layoutParams = para
        var r7 = requireView().findViewById<View>(R.id.chart_bar_r_7)
        para = r7.layoutParams as LinearLayout.LayoutParams
        para.weight = M7.toFloat()
        r7.layoutParams = para
    }

    /**
     * Shows a popup near the touch with the value of bar number bar (1..7) for the selected
     * record. It closes any previous popup first, so only one is open. It reads historyData with
     * !!, so it expects a loaded record for keysList[selected].
     */
    private fun showBarClickInfo(bar: Int, x: Int, y: Int) {
        closeDialog()
        dialog = Dialog(requireContext())
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the chart behind it, and
        // clearing FLAG_DIM_BEHIND keeps the chart undimmed.
        dialog!!.setCanceledOnTouchOutside(true)
        dialog!!.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        dialog!!.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog!!.setContentView(R.layout.custom_dialog_chart_info)

        var tv = dialog!!.findViewById<TextView>(R.id.chart_info_text)
        var text = ""
        if (isDurationChart) {
            // Bar duration in seconds shown as hh:mm:ss, split the same way as the total time.
            text = time((historyData.get(dataToKey(keysList[selected]))!!.optDouble("T" + bar, 0.0) / 60 / 60).toInt()) + ":" +
                    time((historyData.get(dataToKey(keysList[selected]))!!.optDouble("T" + bar, 0.0) / 60 % 60).toInt()) + ":" +
                    time((historyData.get(dataToKey(keysList[selected]))!!.optDouble("T" + bar, 0.0) % 60).toInt())
        } else {
            // Bar mileage shown with two decimals and the km unit.
            text = format(
                historyData.get(dataToKey(keysList[selected]))!!.optDouble("M" + bar, 0.0),
                2
            ) + " " +
                    resources.getString(R.string.chart_km)
        }
        tv?.setText(
            text
        )

        // Tapping the popup text closes it; a touch outside closes it through
        // setCanceledOnTouchOutside.
        dialog!!.findViewById<TextView>(R.id.chart_info_text)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    closeDialog()
                }
            })

        // Place the popup at the touch position
        val wmlp = dialog!!.window!!.attributes
        // With TOP|START gravity, x and y become offsets from the top-left of the screen, matching
        // the rawX and rawY values; the popup starts 50 pixels left of the finger.
        wmlp.gravity = Gravity.TOP or Gravity.START
        wmlp.x = x - 50
        wmlp.y = y
        dialog!!.show()

    }

    /**
     * Dismisses the popup only if one is showing; any exception from dismiss, such as one thrown
     * after the window is gone, is ignored.
     */
    fun closeDialog() {
        try {
            if (dialog != null && dialog!!.isShowing())
                dialog!!.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Fixed decimals in the default locale, e.g. 3.14159 with dec 2 gives "3.14"; some locales use
     * a comma as the separator.
     */
    fun format(number: Double, dec: Int): String {
        return "%.${dec}f".format(number)
    }

    /**
     * Pads to two digits for the hh:mm:ss fields, e.g. 7 gives "07" and 42 stays "42".
     */
    fun time(time: Int): String {
        return if (time < 10) "0$time" else time.toString()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Closes the bar popup when the fragment is hidden, so it does not stay over another page.
        if (!isVisibleToUser) closeDialog()
        super.setUserVisibleHint(isVisibleToUser)
    }
}
