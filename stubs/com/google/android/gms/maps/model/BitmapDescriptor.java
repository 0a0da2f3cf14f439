// Stand-in for Google Maps' BitmapDescriptor: a marker image, given as a bitmap or a drawable
// resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Test hook: the drawable resource it was made from, 0 for a bitmap. */
    public int getResourceId() { return resourceId; }
}
