/*
 * Position holds a map point with speed, type, tag, two time strings and a lazily resolved street
 * address. It is built from a bare LatLng, from JSON keys lat/lon/timeStr/timeStrLocal/speed/type,
 * or from explicit values; toJSONObject writes those same keys back, leaving out tag and address.
 * getAddress tries the instance field, then the shared addressCache keyed by coordinates rounded
 * to four decimals, then the Geocoder, which needs setContext first. saveCache and loadCache move
 * that cache to and from Preferences on background coroutines.
 */
package com.weldalia.mykiauto2.datatype

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.util.ArrayMap
import com.weldalia.mykiauto2.util.MyLog
import com.weldalia.mykiauto2.util.Preferences
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class Position{
	var latLng: LatLng? = null
		private set

	var speed: Double = 0.0
		private set

	var type: Int = 0
	var tag: Int = 0

    var timeString: String? = null
        private set
    var timeStringLocal: String? = null
        private set

    private var address: String? = null

    // Key for the address cache: coordinates rounded to four decimals
    private val latLngString:String
        get() = String.format("%.4f", latLng!!.latitude) + "," +  String.format("%.4f", latLng!!.longitude)

    fun setAddress(address: String?) {
        this.address = address
    }

    fun getAddress(): String? {
        if (address == null) {
            // Nearby points share a key, e.g. latitudes 45.12341 and 45.12344 both format as
            // 45.1234.
            address = addressCache[latLngString]
            if (address == null) {
                try {
                    // If setContext was never called, reading myContext throws inside the try, so
                    // address stays null.
                    val geo = Geocoder(myContext, Locale.getDefault())
                    // This lookup runs synchronously on the calling thread and asks for at most
                    // one result.
                    val addresses = geo.getFromLocation(latLng!!.latitude, latLng!!.longitude, 1)
                    MyLog.inf("geo.getFromLocation", latLng!!.latitude.toString() + ", " + +latLng!!.longitude)
                    // An empty result is stored only on this instance, not in the cache, so a new
                    // Position at the same point queries again.
                    if (addresses.isEmpty()) {
                        address = ""
                    } else if (addresses.size > 0) {
                        address = addresses[0].getAddressLine(0).trim { it <= ' ' }
                        // Only non-empty lookups reach the shared cache.
                        addressCache[latLngString] = address!!
                    }
                } catch (e: Exception) {
                    // On failure address remains null, so the next getAddress call retries the
                    // whole lookup.
                    e.printStackTrace()
                }
            }
        }

        return address
    }


    constructor(latLng: LatLng) {
        this.latLng = latLng
    }

    @Throws(JSONException::class)
    constructor(j: JSONObject) {
        // Missing lat, lon, timeStr, timeStrLocal or type throws JSONException; only speed falls
        // back to 0.0.
        latLng = LatLng(j.getDouble("lat"), j.getDouble("lon"))
        timeString = j.getString("timeStr")
        timeStringLocal = j.getString("timeStrLocal")
        speed = j.optDouble("speed", 0.0)
        type = j.getInt("type")
    }

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        val j = JSONObject()
        j.put("lat", latLng!!.latitude)
        j.put("lon", latLng!!.longitude)
        j.put("timeStr", timeString)
        j.put("timeStrLocal", timeStringLocal)
        j.put("speed", speed)
        j.put("type", type)
        return j
    }

    constructor(latLng: LatLng, timeString: String, timeStringLocal: String, speed: Double, type: Int) {
        this.latLng = latLng
        this.timeString = timeString
        this.timeStringLocal = timeStringLocal
        this.speed = speed
        this.type = type
    }


    fun toLocation() : Location {
        // The Location has an empty provider and carries only latitude and longitude.
        val loc = Location("")
        loc.latitude = latLng!!.latitude
        loc.longitude = latLng!!.longitude
        return loc
    }

    companion object {
        private lateinit var myContext: Context
        private const val ADDRESS_CACHE_SIZE = 1000
        /**
         * ArrayMap iterates in key hash order, so "last" entries in saveCache follow that order
         * rather than insertion time.
         */
        var addressCache: ArrayMap<String, String> = ArrayMap()


        fun setContext(context: Context) {
            myContext = context
        }


        // Stores only the last ADDRESS_CACHE_SIZE entries of the cache
        fun saveCache(prefs: Preferences) {
            // Returns at once; the work runs on a GlobalScope coroutine and any exception is
            // silently dropped.
            GlobalScope.launch{
                try {
                    var count = 0
                    val jCache = JSONObject()

                    var i = 0
                    // With 1200 entries, cacheSize is 200, so the first 200 are skipped and 1000
                    // are saved; with 800 it is negative and all are saved.
                    val cacheSize = addressCache.size - ADDRESS_CACHE_SIZE
                    for ((key, value) in addressCache.entries) {
                        if (i++ < cacheSize) {
                            continue
                        }
                        jCache.put(key, value)
                        count++
                    }
                    prefs.putString("positionAddressCache", jCache.toString())
                    MyLog.inf("positionAddressCache","Saved " + count + " from " + addressCache.size + " addresses")
                } catch (e: Exception){}
            }
        }

        fun loadCache(prefs: Preferences) {
            GlobalScope.launch{
                try{
                    // For an empty object names() is null, the resulting exception is swallowed
                    // and nothing is loaded.
                    val jCache = JSONObject(prefs.getString("positionAddressCache", "{}"))
                    val count = jCache.names().length()
                    lateinit var key : String
                    for (i in 0 until count) {
                        key = jCache.names().getString(i)
                        // Loaded entries are merged into the existing map, replacing values with
                        // the same key.
                        addressCache[key] = jCache.getString(key)
                    }
                }catch (e: Exception){}
            }
        }
    }
}
