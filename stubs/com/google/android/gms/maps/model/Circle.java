// Stand-in for Google Maps' Circle: a circle (centre, radius in metres, colours) held in the list
// of the stand-in map that drew it; remove takes it off that map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private LatLng center;
    private double radius;
    private final int strokeColor;
    private int fillColor;

    public Circle(CircleOptions o, List<Circle> map) {
        this.map = map;
        center = o.center;
        radius = o.radius;
        strokeColor = o.strokeColor;
        fillColor = o.fillColor;
    }

    public void remove() { map.remove(this); }
    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; }
}
