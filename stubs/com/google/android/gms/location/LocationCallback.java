// Stand-in for Google Play services' LocationCallback: the app overrides onLocationResult to
// receive fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
