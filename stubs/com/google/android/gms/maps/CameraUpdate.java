// Stand-in for Google Maps' CameraUpdate: a camera move, worked out by the stand-in GoogleMap
// against its own view size, padding and camera when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition from(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
