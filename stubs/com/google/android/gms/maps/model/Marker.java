// Stand-in for Google Maps' Marker: a point on the stand-in map with its title, snippet and icon;
// showInfoWindow asks the owning map to open the marker's info window.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private static int count;
    private final String id = "m" + count++;
    private final Consumer<Marker> infoWindow;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private final float alpha;
    private final boolean draggable;

    public Marker(MarkerOptions o, Consumer<Marker> infoWindow) {
        this.infoWindow = infoWindow;
        position = o.position;
        title = o.title;
        alpha = o.alpha;
        draggable = o.draggable;
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    /** Test hook: the image last set, or null for the default pin. */
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isDraggable() { return draggable; }
    public void showInfoWindow() { infoWindow.accept(this); }
}
