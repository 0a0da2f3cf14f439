/*
 * Holds one recorded drive: its speed, distance, duration, maximum speed and UTC and local start
 * and end times, plus the GPS positions that fall inside it and readable start and end addresses.
 * A trip is built either from raw values or from a JSON object, and toJSONObject writes back the
 * same keys so the two round-trip. setPositions picks the trip's own points out of a larger list
 * and then fills both addresses by reverse geocoding the first and last point. The local time
 * getters cut date and clock parts out of fixed-position timestamp strings.
 */
package com.weldalia.mykiauto2.datatype;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip {

    /**
     * The type field defaults to 0, so every trip counts as TYPE_REGULAR until setType is called.
     */
    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_DAY_SUMMARY = 1;

    private int type;

    private final double speed;
    private final double distance;
    private final int duration;
    private final double maxSpeed;
    private final String startTimeString;
    private final String endTimeString;
    private final String startTimeStringLocal;
    private final String endTimeStringLocal;

    private String startAddress = null;
    private String endAddress = null;

    /**
     * Only set and read through its accessors; nothing in this class derives it.
     */
    private int tripsCount = 0;

    /**
     * Filled by addPosition and setPositions and never cleared here; getPositions hands out this
     * same live list.
     */
    private final ArrayList<Position> positions = new ArrayList<>();

    public Trip(double speed, double distance, double maxSpeed, int duration, String startTimeString, String endTimeString, String startTimeStringLocal, String endTimeStringLocal) {
        this.speed = speed;
        this.distance = distance;
        this.duration = duration;
        this.maxSpeed = maxSpeed;
        this.startTimeString = startTimeString;
        this.endTimeString = endTimeString;
        this.startTimeStringLocal = startTimeStringLocal;
        this.endTimeStringLocal = endTimeStringLocal;
    }

    /**
     * Missing keys do not throw: optDouble gives NaN, optInt gives 0 and optString gives "", so
     * addresses read this way are "" rather than null, and setPositions will then not fall back to
     * Position.getAddress for them.
     */
    public Trip(JSONObject item) {
        speed = item.optDouble("speed");
        distance = item.optDouble("distance");
        duration = item.optInt("duration");
        maxSpeed = item.optDouble("maxSpeed");
        startAddress = item.optString("startAddr");
        endAddress = item.optString("endAddr");
        startTimeString = item.optString("startTime");
        endTimeString = item.optString("endTime");
        startTimeStringLocal = item.optString("startTimeLocal");
        endTimeStringLocal = item.optString("endTimeLocal");
    }

    /**
     * Writes the same keys the JSON constructor reads; type, tripsCount and positions are not
     * stored. A null address leaves its key out, which the constructor then reads back as "".
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject resultObj = new JSONObject();
        resultObj.put("speed", speed);
        resultObj.put("distance", distance);
        resultObj.put("duration", duration);
        resultObj.put("maxSpeed", maxSpeed);
        resultObj.put("startAddr", startAddress);
        resultObj.put("endAddr", endAddress);
        resultObj.put("startTime", startTimeString);
        resultObj.put("endTime", endTimeString);
        resultObj.put("startTimeLocal", startTimeStringLocal);
        resultObj.put("endTimeLocal", endTimeStringLocal);
        return resultObj;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTripsCount() {
        return tripsCount;
    }

    public void setTripsCount(int tripsCount) {
        this.tripsCount = tripsCount;
    }

    public void addPosition(Position position) {
        positions.add(position);
    }

    /**
     * Appends every point whose time lies inside the trip and tags it, then resolves addresses
     * from the first and last kept point. Geocoder lookups run synchronously on the calling
     * thread. Points added earlier through addPosition stay in the list and also count as first or
     * last.
     */
    public void setPositions(ArrayList<Position> positions, Context context) {
        for (Position p : positions) {
            if (p.getTimeString() != null) {
                // Plain string comparison, inclusive at both ends, so it orders correctly only
                // when point and trip times share one sortable format such as
                // "YYYY-MM-DDTHH:MM:SS"; a point exactly at the end time is kept.
                if (p.getTimeString().compareTo(startTimeString) >= 0 && p.getTimeString().compareTo(endTimeString) <= 0) {
                    addPosition(p);
                    // Tag 1 marks the point as claimed by a trip in the caller's shared list.
                    p.setTag(1);
                }
            }
        }
        if (this.positions.size() > 0) {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = new ArrayList<>();
            try {
                // A lookup failure leaves the empty list from above, so the start address falls to
                // the fallback below.
                addresses = gcd.getFromLocation(this.positions.get(0).getLatLng().latitude, this.positions.get(0).getLatLng().longitude, 1);
            } catch (Exception ignored) {}
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    String subThoroughfare = addresses.get(i).getSubThoroughfare();
                    String thoroughfare = addresses.get(i).getThoroughfare();
                    String locality = addresses.get(i).getLocality();
                    // An address is used only when house number, street and locality are all
                    // present, giving a form like "12 Main St, Springfield".
                    if (subThoroughfare != null && thoroughfare != null && locality != null) {
                        startAddress = subThoroughfare + " " + thoroughfare + ", " + locality;
                        break;
                    }
                }
            }
            // Fallback to the point's own stored address when geocoding gave nothing usable.
            if (startAddress == null) {
                startAddress = this.positions.get(0).getAddress();
            }
            try {
                addresses = gcd.getFromLocation(this.positions.get(this.positions.size() - 1).getLatLng().latitude, this.positions.get(this.positions.size() - 1).getLatLng().longitude, 1);
            } catch (Exception ignored) {
                addresses = new ArrayList<>();
            }
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    String subThoroughfare = addresses.get(i).getSubThoroughfare();
                    String thoroughfare = addresses.get(i).getThoroughfare();
                    String locality = addresses.get(i).getLocality();
                    if (subThoroughfare != null && thoroughfare != null && locality != null) {
                        endAddress = subThoroughfare + " " + thoroughfare + ", " + locality;
                        break;
                    }
                }
            }
            if (endAddress == null) {
                endAddress = this.positions.get(this.positions.size() - 1).getAddress();
            }
        } else {
            // With no matching points both addresses become "" rather than staying null.
            startAddress = "";
            endAddress = "";
        }
    }

    public ArrayList<Position> getPositions() {
        return positions;
    }

    public double getSpeed() {
        return speed;
    }

    public double getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public String getStartTimeString() {
        return startTimeString;
    }

    /**
     * The first 10 characters are the date part of a "YYYY-MM-DD..." string; anything shorter
     * yields "".
     */
    public String getStartTimeDateStringLocal() {
        if (startTimeStringLocal.length() < 10) {
            return "";
        }
        return startTimeStringLocal.substring(0,10);
    }

    /**
     * Characters 11 to 15 are "HH:MM" in "YYYY-MM-DDTHH:MM:SS"; a string shorter than 18
     * characters yields "" even though only 16 are read.
     */
    public String getStartTimeTimeStringLocal() {
        if (startTimeStringLocal.length() < 18) {
            return "";
        }
        return startTimeStringLocal.substring(11,16);
    }

    public String getEndTimeTimeStringLocal() {
        if (endTimeStringLocal.length() < 18) {
            return "";
        }
        return endTimeStringLocal.substring(11,16);
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public String getEndTimeString() {
        return endTimeString;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }
}
