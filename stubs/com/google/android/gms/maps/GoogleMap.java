// Stand-in for Google Maps' GoogleMap: draws no tiles. It keeps the markers, circles, polylines,
// padding, map type and camera the app sets, works camera moves and the visible region out with
// Web Mercator sums on its view's size, and calls the listeners the app registers. Tests act as
// the user through clickMarker and dragMarker, and read what is drawn through the getters.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final float MIN_ZOOM = 2;

    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface CancelableCallback { void onFinish(); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Rect padding = new Rect();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private View view, infoWindow;
    private OnMarkerClickListener markerClick;
    private OnMarkerDragListener markerDrag;
    private InfoWindowAdapter infoAdapter;
    private OnCameraMoveListener cameraMove;
    private OnCameraIdleListener cameraIdle;

    GoogleMap() {
    }

    void setView(View view) {
        this.view = view;
        setMapType(mapType);
    }

    public void setMapType(int type) {
        mapType = type;
        if (view != null) view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? 0xff33402e : 0xffe9e5dc);
    }

    public int getMapType() { return mapType; }
    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }
    public void setPadding(int left, int top, int right, int bottom) { padding.set(left, top, right, bottom); }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClick = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDrag = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoAdapter = adapter; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMove = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdle = listener; }

    /** The map counts as loaded once its view has been attached and laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback == null) return;
        if (view != null) view.post(callback::onMapLoaded);
        else new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::openInfoWindow);
        if (marker.getPosition() == null) throw new IllegalArgumentException("a marker needs a position");
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        return line;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        infoWindow = null;
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Moves at once; the move and idle listeners and the callback hear of it as after an animation. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition to = update.move.from(this);
        camera = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(maxZoom, to.zoom)), to.tilt, to.bearing);
        if (cameraMove != null) cameraMove.onCameraMove();
        if (cameraIdle != null) cameraIdle.onCameraIdle();
        if (callback != null) callback.onFinish();
    }

    public Projection getProjection() {
        double scale = tile() * Math.pow(2, camera.zoom), x = x(camera.target.longitude), y = y(camera.target.latitude);
        double halfW = Math.min(width() / 2 / scale, 0.5 - 1e-9), halfH = height() / 2 / scale;
        return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(lat(y + halfH), lng(x - halfW)), new LatLng(lat(y - halfH), lng(x + halfW)))));
    }

    /** The camera that shows the bounds as large as fits inside the padded map less another padding. */
    CameraPosition fit(LatLngBounds bounds, int pad) {
        double w = width() - 2 * pad, h = height() - 2 * pad;
        if (w <= 0 || h <= 0) throw new IllegalStateException("Map view too small for padding " + pad);
        double x0 = x(bounds.southwest.longitude), x1 = x(bounds.northeast.longitude);
        double y0 = y(bounds.northeast.latitude), y1 = y(bounds.southwest.latitude);
        if (x1 < x0) x1 += 1;
        double zoom = Math.min(Math.log(w / (x1 - x0) / tile()), Math.log(h / (y1 - y0) / tile())) / Math.log(2);
        return new CameraPosition(new LatLng(lat((y0 + y1) / 2), lng((x0 + x1) / 2)), (float) zoom, 0, 0);
    }

    /** Test hook, a tap on the marker: the app's listener first; unless it takes the tap, the info window opens and the camera centres on the marker. */
    public boolean clickMarker(Marker marker) {
        if (markerClick != null && markerClick.onMarkerClick(marker)) return true;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
        return false;
    }

    /** Test hook, a long press and drag of a draggable marker to the given point. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) return;
        if (markerDrag != null) markerDrag.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDrag != null) {
            markerDrag.onMarkerDrag(marker);
            markerDrag.onMarkerDragEnd(marker);
        }
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    /** The info window last opened, or null when none is open. */
    public View getShownInfoWindow() { return infoWindow; }

    private void openInfoWindow(Marker marker) {
        View v = infoAdapter == null ? null : infoAdapter.getInfoWindow(marker);
        if (v == null && infoAdapter != null) v = infoAdapter.getInfoContents(marker);
        if (v == null && marker.getTitle() != null && view != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            v = text;
        }
        infoWindow = v;
    }

    private DisplayMetrics metrics() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    private double width() {
        return (view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels) - padding.left - padding.right;
    }

    private double height() {
        return (view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels) - padding.top - padding.bottom;
    }

    /** Side of the whole world in pixels at zoom 0. */
    private double tile() { return 256 * metrics().density; }

    private static double x(double lng) { return (lng + 180) / 360; }
    private static double y(double lat) { return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI); }
    private static double lng(double x) { return x * 360 - 180; }
    private static double lat(double y) { return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2); }
}
