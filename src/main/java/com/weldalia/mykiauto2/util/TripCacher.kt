/*
 * Caches a device's trips and positions for past days in Preferences as JSON arrays, one entry per
 * day and device. setPreferences must be called first; until then every load returns an empty list
 * and every save does nothing. Loads run on the caller's thread and return an empty list on a
 * miss, while saves are launched on the IO dispatcher and return at once. Entries that fail to
 * parse are deleted so the next load misses cleanly.
 */
package com.weldalia.mykiauto2.util

import com.weldalia.mykiauto2.datatype.Position
import com.weldalia.mykiauto2.datatype.Trip
import com.weldalia.mykiauto2.networking.TrackerApi
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray

object TripCacher {

    private var prefs: Preferences? = null
    private const val TAG = "TripCacher"

    fun setPreferences(prefs: Preferences) {
        this.prefs = prefs
    }

    /**
     * Keys combine the day with the currently selected device, so each device has its own cache;
     * changing the selection changes which entry is read or written.
     */
    internal fun tripsKey(date: String): String {
        return "tripsOn${date}@${TrackerApi.getSelectedDeviceId()}"
    }

    internal fun positionsKey(date: String): String {
        return "positionsOn${date}@${TrackerApi.getSelectedDeviceId()}"
    }

    /**
     * Returns cached trips for date, or an empty list for a null or empty date, for today or
     * later, or when no entry is stored.
     */
    fun loadTrips(date: String?): ArrayList<Trip> {
        MyLog.inf(TAG, "loadTrips() "+(date ?: "null date"))
        if (date == null || date.isEmpty()) {
            return arrayListOf()
        }

        if (!checkPrefs())
            return arrayListOf()

        val todayDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // Both strings are zero-padded yyyy-MM-dd, so string order equals calendar order; only
        // days strictly before today are cached, so today's data is never served from here.
        if (date < todayDate) {
            val tripsJSON = prefs!!.getString(tripsKey(date), "")
            if (tripsJSON!= null && tripsJSON.isNotEmpty() && tripsJSON != "") {
                try {
                    val result = arrayListOf<Trip>()
                    val tripsJSONArray = JSONArray(tripsJSON)
                    val recordsCount = tripsJSONArray.length()
                    for (i in 0 until recordsCount) {
                        val trip = Trip(tripsJSONArray.optJSONObject(i))
                        // Trips without a start address or with a duration of zero or less are
                        // dropped on load.
                        if (trip.startAddress != null && trip.duration > 0) {
                            result.add(trip)
                        }
                    }
                    return result
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                    // Removing the bad entry makes later loads return empty instead of failing
                    // again.
                    prefs!!.deleteKey(tripsKey(date))
                    MyLog.err(TAG, "loadTrips() exception! Can't load.")
                }
            }
        }
        return arrayListOf()
    }

    fun saveTrips(date: String?, trips: ArrayList<Trip>) {
        try {
            // Serialisation and writing happen on a background coroutine; the key is built when it
            // runs, using the device selected at that moment.
            GlobalScope.launch(Dispatchers.IO) {
                MyLog.inf(TAG, "saveTrips() "+(date ?: "null date"))
                if (date == null || date.isEmpty()) {
                    return@launch
                }

                if (!checkPrefs())
                    return@launch

                val todayDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
                // Today, future days and empty lists are not written, so an existing entry is
                // never overwritten with an empty array.
                if (date < todayDate && trips.size > 0) {
                    val tripsJSONArray = JSONArray()
                    try {
                        for (trip in trips) {
                            tripsJSONArray.put(trip.toJSONObject())
                        }
                        prefs!!.putString(tripsKey(date), tripsJSONArray.toString())
                    }
                    catch (ex: Exception) {
                        MyLog.err(TAG, "saveTrips() exception! Trips not saved.")
                    }
                }
                else MyLog.inf(TAG, "saveTrips() skipped saving")
            }
        }
        catch (ex: Exception) {

        }
    }

    fun loadPositions(date: String?): ArrayList<Position> {
        MyLog.inf(TAG, "loadPositions() "+(date ?: "null date"))
        if (date == null || date.isEmpty()) {
            return arrayListOf()
        }

        if (!checkPrefs())
            return arrayListOf()

        val todayDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        if (date < todayDate) {
            val positionsJSON = prefs!!.getString(positionsKey(date), "")
            if (positionsJSON!= null && positionsJSON.isNotEmpty() && positionsJSON != "") {
                try {
                    val result = arrayListOf<Position>()
                    val positionsJSONArray = JSONArray(positionsJSON)
                    val recordsCount = positionsJSONArray.length()
                    for (i in 0 until recordsCount) {
                        // Unlike trips, every stored position is kept, and an element that is not
                        // an object throws, which deletes the whole entry.
                        result.add(Position(positionsJSONArray.getJSONObject(i)))
                    }
                    return result
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                    prefs!!.deleteKey(positionsKey(date))
                    MyLog.err(TAG, "loadPositions() exception! Can't load.")
                }
            }
        }
        return arrayListOf()
    }

    fun savePositions(date: String?, positions: ArrayList<Position>) {
        try {
            GlobalScope.launch(Dispatchers.IO) {
                MyLog.inf(TAG, "savePositions() "+(date ?: "null date"))
                if (date == null || date.isEmpty()) {
                    return@launch
                }

                if (!checkPrefs())
                    return@launch

                val todayDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
                if (date < todayDate && positions.size > 0) {
                    val positionsJSONArray = JSONArray()
                    for (position in positions) {
                        try {
                            positionsJSONArray.put(position.toJSONObject())
                        }
                        catch (ex: Exception) {
                            ex.printStackTrace()
                            MyLog.err(TAG, "savePositions() exception! Positions not saved.")
                            // One position that fails to serialise aborts the whole save, so
                            // nothing is written for that day.
                            return@launch
                        }
                    }
                    prefs!!.putString(positionsKey(date), positionsJSONArray.toString())
                }
                else MyLog.inf(TAG, "savePositions() skipped saving")
            }
        }
        catch (ex: Exception) {

        }
    }

    /**
     * False until setPreferences has been called.
     */
    internal fun checkPrefs(): Boolean {
        return prefs != null
    }
}
