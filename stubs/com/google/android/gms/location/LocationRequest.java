// Stand-in for Google Play services' LocationRequest: how often and how precisely fixes are
// wanted. High accuracy is served by the GPS provider, anything else by the network provider.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval, fastestInterval = -1;
    private int priority;

    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    String provider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /** The shortest time between two fixes handed to the app. */
    long minTime() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }
}
