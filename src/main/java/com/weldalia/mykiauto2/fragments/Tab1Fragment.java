/*
 * Shows one or all GPS trackers on a Google map, with status readouts, arm and mode controls, and
 * a compass that points from the phone to the selected tracker. updateStatus fetches data through
 * TrackerApi, picks a position per tracker from its GPS and geolocation fixes, and stores it in
 * lastPos or allPositions. It then posts drawMarkers to the main thread to redraw the map. A
 * repeating Timer, a broadcast receiver, the compass sensor listener and user taps all lead into
 * updateStatus, with time checks that keep them from firing too often. Preferences hold the view
 * mode, per-device lock timestamps and once-only flags that these paths share.
 */
package com.weldalia.mykiauto2.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykiauto2.Firebase.MyFirebaseMessagingService;
import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.datatype.MykiDevice;
import com.weldalia.mykiauto2.datatype.Position;
import com.weldalia.mykiauto2.datatype.TrackerMode;
import com.weldalia.mykiauto2.dialogs.ChooseModeDialog;
import com.weldalia.mykiauto2.networking.TrackerApi;
import com.weldalia.mykiauto2.util.HandToast;
import com.weldalia.mykiauto2.util.MyLog;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-loaded and marker-click callbacks, so markers are drawn once the map has
 * rendered and marker taps can select a device. Lifecycle order matters. onCreate builds prefs and
 * the sensor handles, and onCreateView builds the views and requests the map. Only after that can
 * onResume, the timers and drawMarkers use them.
 */
public class Tab1Fragment extends Fragment implements GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Both refresh timers wait delay milliseconds (10 s) before their first updateStatus call and
     * then repeat every period milliseconds (10 s).
     */
    private static final long period = 10000;
    private static final long delay = 10000;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to start
     * compass location updates after a grant.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private static final String TAG = "Tab1Fragment";

    /**
     * Static, so the map set by the getMapAsync callback is shared by every instance of this
     * fragment; drawMarkers returns early while it is still null.
     */
    private static GoogleMap mMap;

    /**
     * Kept so that a later arm success can dismiss an earlier arm dialog before showing a new one.
     */
    private Dialog notificationsDialog;
    /**
     * Set by setUserVisibleHint; onStart starts the refresh timer only when it is true.
     */
    private boolean isVisibleUser = false;
    /**
     * Marker layout inflated once in onCreateView; drawMarkers fills markerType and markerImg
     * inside it and renders the whole view to a bitmap for the single-tracker marker.
     */
    private View customMarker;
    /**
     * Last avatar bitmap, written by setImageAvatar and decodeStringToBitmap and reused by the
     * small-marker code in drawMarkers.
     */
    private Bitmap bitmap;
    private ImageView markerImg;
    private ImageView markerType;
    private Preferences prefs = null;
    /**
     * Collects tracker positions during a drawMarkers pass so the camera can fit them all; it is
     * replaced with a fresh builder at the start of each multi-marker pass.
     */
    private LatLngBounds.Builder mapBounds = new LatLngBounds.Builder();
    private View mView = null;
    ImageView ivRefresh;
    /**
     * Latest basic-info JSON per device id, filled by the all-trackers branch of updateStatus and
     * read by drawMarkers, including the single-tracker fallback used while lastPos is null.
     */
    private ArrayMap<String, JSONObject> allPositions;
    /**
     * Map marker per device id, used by onMarkerClick to find which device a tapped marker belongs
     * to.
     */
    private ArrayMap<String, Marker> allMarkers;
    private ImageView ivArm;
    ImageView ivMode;
    private TextView tvSpeed;
    /**
     * The repeating refresh timer; each place that creates a new one cancels the old one first,
     * and onPause cancels it as well.
     */
    private Timer refreshTask;
    /**
     * Current tracker mode id, as last reported by the server or as set after a successful mode
     * change; the SLEEP1 value blocks arming.
     */
    int mMode;
    /**
     * Armed state from the last status response or successful toggle; the arm click sends its
     * negation to the server.
     */
    private boolean mArm;

    /**
     * Position chosen for the selected tracker by the last single-tracker status update. It is
     * null until data arrives, after a device selection or marker tap, and after a failed parse.
     */
    private Position lastPos = null;
    /**
     * Radius in metres of the accuracy circle for the chosen position; 0 means a GPS fix or no
     * circle at all.
     */
    private int lastPosAcc = 0;

    // Compass
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Latest raw readings from each sensor; the orientation is only computed once both flags below
     * are set.
     */
    private float[] mLastMagnetometer = new float[3];
    private float[] mLastAccelerometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    /**
     * Reusable buffers for the 3x3 rotation matrix and the azimuth, pitch and roll output of
     * SensorManager, so no arrays are allocated per event.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];

    /**
     * Angle the compass arrow was last animated to; it is the start angle of the next animation,
     * so the arrow turns from where it is instead of jumping.
     */
    private float mCurrentDegree = 0f;
    private LocationRequest mLocationRequest;
    /**
     * Phone's last known location from the fused provider, compared with lastPos for bearing and
     * distance.
     */
    private Location myLocation = null;

    /**
     * Receives fused location batches and keeps only the last location of each batch, because
     * every pass of the loop overwrites myLocation.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
                myLocation = location;
            }
        }
    };


    /**
     * Combines accelerometer and magnetometer readings into a device heading and rotates the
     * compass arrow toward the tracker. While the compass runs, it also triggers a throttled
     * status refresh.
     */
    private SensorEventListener onSense = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Sensors are matched by identity with the handles from onCreate; values are copied
            // into the fragment's own arrays, so each reading stays available until the other
            // sensor reports.
            if (event.sensor == mAccelerometer) {
                System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                mLastAccelerometerSet = true;
            } else if (event.sensor == mMagnetometer) {
                System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                mLastMagnetometerSet = true;
            }
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
                // The null argument skips the inclination matrix; after getOrientation,
                // mOrientation[0] holds the azimuth in radians, which is turned into degrees and
                // shifted into the 0 to 359 range.
                SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                SensorManager.getOrientation(mR, mOrientation);
                // bearingInDegrees = 0-359
                float bearingInDegrees = (float) ((Math.toDegrees(mOrientation[0]) + 360) % 360);

                // States are checked in order: no tracker fix, then no phone fix, then a phone fix
                // under 60 s old, which moves the arrow. An older phone fix leaves both arrow and
                // text unchanged.
                if(lastPos == null){
                    ((TextView) mView.findViewById(R.id.compass_distance)).setText(R.string.tracker_not_located);
                }
                else if(myLocation == null){
                    ((TextView) mView.findViewById(R.id.compass_distance)).setText(R.string.waiting_for_location);
                }
                else if(myLocation.getTime() > new Date().getTime() - 60000 && lastPos != null){
                    Location destination = lastPos.toLocation();
                    float bearingToDesination = myLocation.bearingTo(destination);
                    float distance = myLocation.distanceTo(destination);

                    // Arrow angle is the bearing to the tracker minus the device heading, with a
                    // fixed 45-degree offset, rotated about the view centre. Example: heading 90
                    // and bearing 30 give -90 - 45 + 30 = -105 degrees.
                    RotateAnimation ra = new RotateAnimation(
                            mCurrentDegree,
                            -bearingInDegrees - 45 + bearingToDesination,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f);
                    // fillAfter keeps the arrow at its end angle after the 250 ms animation
                    // instead of snapping back to its layout angle.
                    ra.setDuration(250);
                    ra.setFillAfter(true);
                    mView.findViewById(R.id.compass_arrow).startAnimation(ra);
                    ((TextView) mView.findViewById(R.id.compass_distance)).setText(metersToHumanDistance(distance));
                    // The next animation starts from the angle the arrow was just animated to.
                    mCurrentDegree = -bearingInDegrees - 45 + bearingToDesination;
                }

                // Sensor events arrive many times a second, so a status refresh runs only when the
                // last updateStatus call was more than 10 s ago.
                if(lastUpdateStatusTime < new Date().getTime() - 10000)
                    updateStatus(false, false);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Listens for the arm/disarm refresh action. It is registered in onResume and removed in
     * onPause, and it triggers a refresh that pans the map if the tracker is off screen.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null)
                if(intent.getAction().equals("MyKiAuto_ARM_DISARM_Refresh"))
                    updateStatus(false, false, true);
        }
    };

    /**
     * Time of the last updateStatus call, used by the compass throttle and by onTabSelection.
     */
    private long lastUpdateStatusTime = 0L;
    /**
     * Time of the last accepted tap on the location time text, used for the 1 s debounce in
     * updateStatusFromClick.
     */
    private long lastRefreshClick;
    /**
     * Device that the last updateStatus call was made for; a null value makes onTabSelection
     * refresh without moving the camera.
     */
    private MykiDevice lastUpdatedDevice = null;
    /**
     * True until onTabSelection says otherwise; onResume and onDeviceSelection only refresh while
     * it is set.
     */
    boolean tabSelected = true;
    /**
     * Listeners that are told the total and visible tracker counts after each all-trackers redraw.
     */
    private ArrayList<TabsFragment> notifyList;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static Tab1Fragment newInstance() {
        Tab1Fragment fragment = new Tab1Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the list on first use; a listener added twice is notified twice.
     */
    public void subscribe(TabsFragment tabsFragment) {
        if(notifyList == null)
            notifyList = new ArrayList<>();
        notifyList.add(tabsFragment);
    }

    /**
     * Exceptions are swallowed, so unsubscribing before any subscribe, while the list is still
     * null, does nothing.
     */
    public void unsubscribe(TabsFragment tabsFragment) {
        try{
            notifyList.remove(tabsFragment);
        }catch (Exception ignored){}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepares preferences, sensor handles and the fused location client before any view
        // exists. The fragment must be attached here or requireNonNull throws, and
        // getDefaultSensor returns null on devices without that sensor.
        super.onCreate(savedInstanceState);
        prefs = new Preferences(getActivity());

        mSensorManager = (SensorManager) Objects.requireNonNull(getActivity()).getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        lastRefreshClick = 0L;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("MyFirebaseMsgService", "FB Token asking");

        // Requests the Firebase messaging token on every start and registers the user once the
        // token arrives.
        MyFirebaseMessagingService.getToken(getActivity(), () -> {
            Log.e("MyFirebaseMsgService", "FB Token arrived");

            Utils.registerFirebaseUser(getActivity());
        });
        // Restarts the refresh timer only when this page is the visible one, cancelling any
        // previous timer first so two never run together.
        if(isVisibleUser){
            if(refreshTask != null) {
                try{
                    refreshTask.cancel();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            refreshTask = new Timer();
            refreshTask.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateStatus(false, false, true);
                }
            }, delay, period);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes status if this tab is current; onTabSelection itself skips the refresh when
        // the last update was less than a second ago.
        if(tabSelected)
            onTabSelection(true);
        // The compass stays visible across a pause, so the location and sensor listeners removed
        // in onPause are added again here. A visible compass means showCompass has already built
        // mLocationRequest. A null looper makes the location client use the calling thread's
        // looper.
        if(mView.findViewById(R.id.compass).getVisibility() == View.VISIBLE) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
            mSensorManager.registerListener(onSense, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(onSense, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        // Registration is wrapped so that a missing context or any other failure is ignored.
        try{
            getContext().registerReceiver(refreshReceiver, new IntentFilter("MyKiAuto_ARM_DISARM_Refresh"));
        }catch (Exception ignored){}
        // Redraws from cached data at once, moving the camera and panning if the position is off
        // screen.
        drawMarkers(true, true);
    }

    @Override
    public void onPause() {
        // Listeners are removed inside a try block, so a pause with nothing registered does not
        // throw.
        try{
            mSensorManager.unregisterListener(onSense, mAccelerometer);
            mSensorManager.unregisterListener(onSense, mMagnetometer);
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }catch (Exception ignored){}
        if(refreshTask != null) {
            try{
                refreshTask.cancel();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // unregisterReceiver throws if the receiver is not registered, and the empty catch absorbs
        // that.
        try{
            getContext().unregisterReceiver(refreshReceiver);
        }catch (Exception ignored){}
        super.onPause();
    }

    /**
     * Starts location and sensor updates and shows the compass overlay. mLocationRequest is built
     * here, before onResume or onRequestPermissionsResult can pass it to the location client.
     */
    private void showCompass() {
        // --- Compass init ---
        ((TextView) mView.findViewById(R.id.compass_distance)).setText(R.string.waiting_for_location);

        mLocationRequest = new LocationRequest();

        // Set the desired interval for active location updates, in milliseconds.
        mLocationRequest.setInterval(10000);

        // Set the fastest rate for active location updates, in milliseconds.
        mLocationRequest.setFastestInterval(1000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Runtime permission checks exist only from Android M onward; below that the permission
        // granted at install is assumed. Without a grant, checkLocationPermission asks, and
        // updates start later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        Looper.myLooper());
            } else {
                checkLocationPermission();
            }
        } else {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper());
        }
        // Sensors are registered whatever the permission result, so until a phone location exists
        // the listener shows the waiting-for-location text.
        mSensorManager.registerListener(onSense, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(onSense, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        mView.findViewById(R.id.compass).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and stops location and sensor updates; errors from removing listeners are
     * ignored.
     */
    private void hideCompass() {
        mView.findViewById(R.id.compass).setVisibility(View.GONE);
        try{
            mSensorManager.unregisterListener(onSense, mAccelerometer);
            mSensorManager.unregisterListener(onSense, mMagnetometer);
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }catch (Exception ignored){}
    }

    /**
     * Asks for fine location only if it is not already granted. A rationale dialog comes first
     * when the system says one should be shown, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain first, then request the permission once the user confirms
                new AlertDialog.Builder(getContext())
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the location request code is handled. A grant starts compass updates with the
        // request built in showCompass. A denial, or a cancelled request with empty result arrays,
        // shows an error toast. The second permission check repeats the first so that the location
        // call sits inside an explicit check.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback,
                                Looper.myLooper());
                    }

                } else {
                    new HandToast(getContext(), "Location permission denied!", HandToast.ERROR);
                }
                return;
            }
        }
    }


    /**
     * Formats metres as kilometres with one decimal from 1000 upward, and as whole metres below
     * that. Example: 1234.5 gives "1.2 km" and 450.4 gives "450 m". The kilometre decimal
     * separator follows the default locale.
     */
    public static String metersToHumanDistance(float distance) {
        if (distance >= 1000.0f) {
            return String.format("%.1f km", distance / 1000.0f);
        } else {
            return Math.round(distance) + " m";
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, requests the map asynchronously, wires the refresh, mode, arm, time and
        // compass controls, and starts the first status update with a camera move.
        mView = inflater.inflate(R.layout.fragment_tab1, container, false);

        SupportMapFragment mapFragment = null;

        try {
            // The custom marker is inflated from the activity's inflater without a parent view; if
            // this fails, customMarker and its image views stay null.
            LayoutInflater mInflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            customMarker= mInflater.inflate(R.layout.custom_marker, null);
            markerType = customMarker.findViewById(R.id.iv_main_signal);
            markerImg = customMarker.findViewById(R.id.img_profile);
        } catch (Exception ignored) { }



        allMarkers = new ArrayMap<>();
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The lambda parameter has the same name as the static field, so the field is assigned
        // explicitly. The click listener and load callback are attached only when the map is
        // non-null.
        Objects.requireNonNull(mapFragment).getMapAsync(mMap -> {
            Tab1Fragment.mMap = mMap;
            if(mMap != null){
                mMap.setOnMarkerClickListener(this::onMarkerClick);
                // Any stored map type other than normal shows the satellite view.
                if(prefs.getInt("user_prefered_map_type", GoogleMap.MAP_TYPE_NORMAL)==GoogleMap.MAP_TYPE_NORMAL){
                    Tab1Fragment.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }else{
                    Tab1Fragment.mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }

                try{
                    // onMapLoaded then draws the markers once the map has rendered.
                    Tab1Fragment.mMap.setOnMapLoadedCallback(this);
                }catch (Exception ignored){
                }
            }
        });
        // Resets the static camera-fit flag and starts an empty position cache for this new view.
        firstMoveCheck = true;
        allPositions = new ArrayMap<>();

        ivArm = mView.findViewById(R.id.iv_arm);
        ivRefresh = mView.findViewById(R.id.iv_mode_refresh);

        ivMode = mView.findViewById(R.id.iv_mode);
        // The refresh icon opens a warning dialog whose OK button closes it and opens the mode
        // chooser through ivMode.performClick.
        ivRefresh.setOnClickListener(v -> {
            final Dialog warning = new Dialog(mView.getContext(), R.style.DialogTheme);
            warning.setContentView(R.layout.custom_dialog_warning_mode_refresh);
            warning.findViewById(R.id.btn_ok).setOnClickListener(view -> {
                warning.dismiss();
                ivMode.performClick();
            });
            warning.show();
        });
        tvSpeed = mView.findViewById(R.id.txt_speed);

        // Hides the information panel and controls in all-trackers mode; here a missing key means
        // single-tracker mode.
        setAllVisible(prefs.getBoolean("all_trackers_visible", false));

        ((TextView) mView.findViewById(R.id.txt_gprs)).setText("");
        ((TextView) mView.findViewById(R.id.txt_speed)).setText("");
        ((TextView) mView.findViewById(R.id.txt_battery)).setText("");
        ((ImageView) mView.findViewById(R.id.iv_speed)).setImageResource(R.drawable.info_radio_tower);
        ((ImageView) mView.findViewById(R.id.iv_signal)).setImageResource(R.drawable.signal_0);
        ((ImageView) mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_0);
        // Mode chooser: the callback acts only when a different mode was picked. Picking SLEEP1
        // needs a confirmation dialog first, while any other mode is sent at once.
        ivMode.setOnClickListener(v->{ // mode
            ChooseModeDialog dialog = new ChooseModeDialog();
            dialog.showDialog(getActivity(), mMode, dialog1 ->{
                if(mMode != dialog.getNewMode()){
                    if(dialog.getNewMode() == TrackerMode.SLEEP1){
                        final Dialog warning = new Dialog(v.getContext(), R.style.DialogTheme);
                        warning.setContentView(R.layout.custom_dialog_warning_mode);
                        warning.findViewById(R.id.btn_cancel).setOnClickListener(view -> warning.dismiss());
                        warning.findViewById(R.id.btn_activate).setOnClickListener(view -> {
                            // The server command and the mode id both come from TrackerMode's
                            // table for the chosen mode. The UI changes only on success; an error
                            // leaves mode and icon as they were.
                            new TrackerApi(prefs).setMode(TrackerMode.Companion.getMODE().get(dialog.getNewMode()).getServerCommand(), new TrackerApi.ApiResult() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    mMode = TrackerMode.Companion.getMODE().get(dialog.getNewMode()).getModeID();
                                    // Views may only be changed on the UI thread, so the icon
                                    // update goes through runOnUiThread.
                                    Tab1Fragment.this.getActivity().runOnUiThread(() -> {
                                        ivMode.setImageResource(TrackerMode.Companion.getMODE().get(mMode).getIcon());
                                    });
                                }

                                @Override
                                public void onError(String message) {

                                }
                            });
                            warning.dismiss();
                        });
                        warning.show();
                    }
                    else
                        new TrackerApi(prefs).setMode(TrackerMode.Companion.getMODE().get(dialog.getNewMode()).getServerCommand(), new TrackerApi.ApiResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                mMode = TrackerMode.Companion.getMODE().get(dialog.getNewMode()).getModeID();
                                Tab1Fragment.this.getActivity().runOnUiThread(() -> {
                                    ivMode.setImageResource(TrackerMode.Companion.getMODE().get(mMode).getIcon());
                                });
                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
                }
            });
        });
        // Arming is refused in three cases: a toggle of this device is still pending, the tracker
        // is in SLEEP1, or a mode change is pending, which shows as the visible refresh icon.
        ivArm.setOnClickListener(new View.OnClickListener() { // arm
            @Override
            public void onClick(View v) {

                // The per-device timestamp acts as a lock for 30 s. Example: a tap 12 s after the
                // lock was stamped gives 12000 < 30000 and is ignored.
                if(System.currentTimeMillis() - prefs.getLong("isChangeingInProgressArmDisarm"+TrackerApi.getSelectedDevice().getId(), 0L) < 30000)
                    return;

                if(mMode == TrackerMode.SLEEP1){
                    new HandToast(v.getContext(), R.string.ultra_long_battery_error, HandToast.ATTENTION);
                    return;
                }
                if(ivRefresh.getVisibility() == View.VISIBLE){
                    new HandToast(v.getContext(), R.string.refresh_err_toast, HandToast.ATTENTION);
                    return;
                }

                // Shows the in-progress icon and stamps the lock before sending the negated arm
                // state.
                ivArm.setImageResource(R.drawable.shield_on_off);
                prefs.putLong("isChangeingInProgressArmDisarm"+TrackerApi.getSelectedDevice().getId(), System.currentTimeMillis());
                new TrackerApi(prefs).setArm(!mArm, new TrackerApi.ApiResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The lock is reset to 0 so the next status update may set the shield icon
                        // from the server value again.
                        mArm = !mArm;
                        prefs.putLong("isChangeingInProgressArmDisarm"+TrackerApi.getSelectedDevice().getId(), 0L);
                        Tab1Fragment.this.getActivity().runOnUiThread(() -> {
                            ivArm.setImageResource(mArm ? R.drawable.shield_on : R.drawable.shield_off);

                            // The first time a device is armed, a dialog that cannot be cancelled
                            // asks whether alerts come once or continuously. Either choice sends
                            // the setting and stores the per-device flag, so the question is not
                            // asked again.
                            if(!prefs.getBoolean("arm_once_showed"+TrackerApi.getSelectedDeviceId(), false) && mArm){
                                try{
                                    if (notificationsDialog != null)
                                        try{
                                            notificationsDialog.dismiss();
                                        }catch (Exception ignored){}
                                    notificationsDialog = new Dialog(mView.getContext(), R.style.DialogTheme);
                                    notificationsDialog.setContentView(R.layout.custom_dialog_arm_moving_once);
                                    notificationsDialog.setCancelable(false);
                                    notificationsDialog.findViewById(R.id.btn_once).setOnClickListener(view -> {
                                        // false is sent for the once choice and true for the
                                        // continuous one, with no result callback.
                                        new TrackerApi(prefs).editSettingsAlertFlood(TrackerApi.getSelectedDeviceId(), TrackerApi.getSelectedDeviceApiUrl(), false, null);
                                        prefs.putBoolean("arm_once_showed"+TrackerApi.getSelectedDeviceId(), true);
                                        notificationsDialog.dismiss();
                                    });
                                    notificationsDialog.findViewById(R.id.btn_continuous).setOnClickListener(view -> {
                                        new TrackerApi(prefs).editSettingsAlertFlood(TrackerApi.getSelectedDeviceId(), TrackerApi.getSelectedDeviceApiUrl(), true, null);
                                        prefs.putBoolean("arm_once_showed"+TrackerApi.getSelectedDeviceId(), true);
                                        notificationsDialog.dismiss();
                                    });
                                    notificationsDialog.show();
                                }catch (Exception ignored){}
                            }

                            // Shows the next unseen hint tip after each successful arm change.
                            showHints();
                        });
                    }

                    @SuppressLint("HandlerLeak")
                    @Override
                    public void onError(String message) {
                        // A main-looper handler restores the icon from the unchanged mArm and
                        // releases the lock after a failed request.
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message inputMessage) {
                                super.handleMessage(inputMessage);
                                ivArm.setImageResource(mArm ? R.drawable.shield_on : R.drawable.shield_off);
                                prefs.putLong("isChangeingInProgressArmDisarm"+TrackerApi.getSelectedDevice().getId(), 0L);
                            }
                        }.sendEmptyMessage(1);


                    }
                });
            }
        });

        // Tapping the location time refreshes status with a camera move, at most once per second.
        mView.findViewById(R.id.txt_locationTime).setOnClickListener(v -> updateStatusFromClick(true, true));

        // The compass button opens the overlay and a tap on its background closes it again.
        mView.findViewById(R.id.compass_button).setOnClickListener(v -> showCompass());
        mView.findViewById(R.id.compass_background).setOnClickListener(v -> hideCompass());

        updateStatus(true, true);

        return mView;
    }

    /**
     * Switches between the single-tracker panel and the plain all-trackers map. INVISIBLE hides
     * the controls but keeps their layout space, so the rest of the screen does not shift.
     */
    public void setAllVisible(boolean allVisible) {
        if(allVisible){
            mView.findViewById(R.id.tl_information).setVisibility(View.INVISIBLE);
            ivMode.setVisibility(View.INVISIBLE);
            ivArm.setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.txt_locationTime).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.compass_button).setVisibility(View.INVISIBLE);
        }
        else{
            mView.findViewById(R.id.tl_information).setVisibility(View.VISIBLE);
            ivMode.setVisibility(View.VISIBLE);
            ivArm.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.txt_locationTime).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.compass_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMapLoaded() {
        drawMarkers();
    }

    /**
     * Shows the first tip not yet marked as shown, in the order 1, 2, 9, 3, 4, through the main
     * TabsFragment. A missing fragment or one of another type throws, and the error is only
     * logged.
     */
    private void showHints() {
        try{
            if(!prefs.getBoolean("tip1Shown", false)){
                ((TabsFragment)getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(1);
            }
            else if(!prefs.getBoolean("tip2Shown", false)){
                ((TabsFragment)getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(2);
            }
            else if(!prefs.getBoolean("tip9Shown", false)){
                ((TabsFragment)getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(9);
            }
            else if(!prefs.getBoolean("tip3Shown", false)){
                ((TabsFragment)getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(3);
            }
            else if(!prefs.getBoolean("tip4Shown", false)){
                ((TabsFragment)getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(4);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Short form that does not pan the map after the refresh.
     */
    private void updateStatus(boolean runBGThread, boolean isFirstStart){
        updateStatus(runBGThread, isFirstStart, false);
    }
    /**
     * Fetches fresh status and redraws the map. In single-tracker mode it reads full info for the
     * selected device, chooses lastPos and fills the panel. In all-trackers mode it requests basic
     * info for every stored device. runBGThread goes to TrackerApi's constructor; the other two
     * flags become drawMarkers' moveCamera and panIfOffScreen.
     */
    private void updateStatus(boolean runBGThread, boolean isFirstStart, boolean centerMapAfterRefresh){

        // Stamped before the request, so the compass throttle and onTabSelection count this call
        // even if the request fails.
        lastUpdateStatusTime = new Date().getTime();
        lastUpdatedDevice = TrackerApi.getSelectedDevice();

        // A missing all_trackers_visible key reads as true here, so single-tracker mode needs the
        // key stored as false.
        if(!prefs.getBoolean("all_trackers_visible", true) ) {
            new TrackerApi(runBGThread).getInfo(new TrackerApi.ApiResult() {
                @Override
                public void onSuccess(JSONObject result) {
                    // Cleared first, so a response without a usable fix leaves no position from
                    // the previous response.
                    lastPos = null;

                    try {
                        final JSONObject terminal = result.optJSONObject("terminal");
                        // terminal must be present: if it is null this line throws, and the catch
                        // below resets the panel to dashes.
                        final boolean isCharging = terminal.optBoolean("isCharging", false);
                        final int battery = result.optInt("battery");
                        final int speed = result.optJSONObject("gps") == null ? 0 : result.optJSONObject("gps").optInt("speed");
                        final int signal = result.optInt("signal");

                        JSONObject mode = result.optJSONObject("mode");
                        if(mode == null)
                            mode = new JSONObject();

                        final String curentMode = mode.optString("name", "unknown");
                        final boolean triggerChange = mode.optBoolean("triggerChange", false);
                        final boolean arm = result.optBoolean("arm", false);
                        // Updates the arm icon at once unless a toggle of this device is still
                        // pending, that is, the lock is under 30 s old.
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message inputMessage) {
                                super.handleMessage(inputMessage);
                                if(System.currentTimeMillis() - prefs.getLong("isChangeingInProgressArmDisarm"+TrackerApi.getSelectedDevice().getId(), 0L) > 30000)
                                    ivArm.setImageResource(arm ? R.drawable.shield_on : R.drawable.shield_off);
                            }
                        }.sendEmptyMessage(1);

                        // Set my main location
                        try {
                            JSONObject gpsObj = result.optJSONObject("gps");
                            JSONObject geolocationObj = result.optJSONObject("geolocation");

                            Position gps = null;
                            int gpsUnixTime = 0;
                            Position geolocation = null;
                            int geolocationUnixTime = 0;
                            int defAccuracy = 0;

                            // A GPS fix counts only when its count field is positive, and it gets
                            // type 0. A geolocation fix of type wifi gets 21 and any other gets
                            // 22; both times are kept in local and device time zone form.
                            if(gpsObj != null && gpsObj.optDouble("count", 0) > 0.d) {
                                gps = new Position(new LatLng(gpsObj.getDouble("lat"), gpsObj.getDouble("lon")),
                                        Utils.dateTimeStringTz(gpsObj.getJSONObject("time").getString("human"), 0d),
                                        Utils.dateTimeStringTz(gpsObj.getJSONObject("time").getString("human"), result.optDouble("tz", 0d)),
                                        0d, 0);
                                gpsUnixTime = gpsObj.getJSONObject("time").getInt("unix");
                            }
                            if(geolocationObj != null) {
                                geolocation = new Position(new LatLng(geolocationObj.getDouble("lat"), geolocationObj.getDouble("lon")),
                                        Utils.dateTimeStringTz(geolocationObj.getJSONObject("time").getString("human"), 0d),
                                        Utils.dateTimeStringTz(geolocationObj.getJSONObject("time").getString("human"), result.optDouble("tz", 0d)),
                                        0d, geolocationObj.optString("type", "lbs").equalsIgnoreCase("wifi") ? 21 : 22);
                                defAccuracy = geolocationObj.getInt("acc");
                                geolocationUnixTime = geolocationObj.getJSONObject("time").getInt("unix");
                            }

                            // Choice rule, in unix seconds. Example: GPS 1000 and geolocation 1010
                            // give 1000 > 995, so GPS wins. GPS 980 with accuracy 5 gives
                            // geolocation. GPS 990 with accuracy 50 passes the looser 30 s check.
                            // GPS 970 with accuracy 50 gives geolocation. With no geolocation its
                            // time stays 0, so any positive GPS time wins.
                            if(gps != null && gpsUnixTime > geolocationUnixTime - 15){ // GPS TIME OK
                                lastPos = gps;
                                lastPosAcc = 0;
                            }
                            else if(geolocation != null && defAccuracy <= 7) { // GEO TIME POOR & ACC OK
                                lastPos = geolocation;
                                lastPosAcc = defAccuracy;
                            }
                            else{
                                if(gps != null && gpsUnixTime > geolocationUnixTime - 30){ // GPS TIME NOT HORRIBLE
                                    lastPos = gps;
                                    lastPosAcc = 0;
                                }
                                else if(geolocation != null){
                                    lastPos = geolocation;
                                    lastPosAcc = defAccuracy;
                                }
                                else{
                                    // geolocation is null in this branch, so gps is used whatever
                                    // its time, and it may be null itself.
                                    lastPos = gps;
                                    lastPosAcc = 0;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Panel updates run on the main thread. A type below 20 shows the speed in
                        // km/h with the speed icon, 21 shows WiFi, and any other type shows the
                        // GSM label with the tower icon.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ((TextView)mView.findViewById(R.id.txt_battery)).setText(battery+"%");

                            if(lastPos != null) {
                                tvSpeed.setText(lastPos.getType() < 20 ? speed + " km/h" : lastPos.getType() == 21 ? "WiFi" : getText(R.string.gsm));
                                ((ImageView) mView.findViewById(R.id.iv_speed)).setImageResource(lastPos.getType() < 20 ? R.drawable.speed : lastPos.getType() == 21 ? R.drawable.info_wifi : R.drawable.info_radio_tower);
                            }
                            else
                                tvSpeed.setText("-");

                            ((TextView)mView.findViewById(R.id.txt_gprs)).setText(signal+"%");

                            // Battery icon bands: charging takes priority, then at most 10, 30, 55
                            // or 85 percent, and anything higher is full. Example: 40 percent
                            // picks battery_50.
                            if(isCharging)
                                ((ImageView)mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_charging);
                            else if(battery <= 10)
                                ((ImageView)mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_0);
                            else if(battery <= 30)
                                ((ImageView)mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_25);
                            else if(battery <= 55)
                                ((ImageView)mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_50);
                            else if(battery <= 85)
                                ((ImageView)mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_75);
                            else
                                ((ImageView)mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_100);


                            // Signal icon bands end at 5, 33 and 66 percent. Example: 20 percent
                            // shows signal_33.
                            if(signal <= 5)
                                ((ImageView)mView.findViewById(R.id.iv_signal)).setImageResource(R.drawable.signal_0);
                            else if(signal <= 33)
                                ((ImageView)mView.findViewById(R.id.iv_signal)).setImageResource(R.drawable.signal_33);
                            else if(signal <= 66)
                                ((ImageView)mView.findViewById(R.id.iv_signal)).setImageResource(R.drawable.signal_66);
                            else
                                ((ImageView)mView.findViewById(R.id.iv_signal)).setImageResource(R.drawable.signal_100);


                            // As above, a pending toggle keeps the in-progress icon.
                            if(System.currentTimeMillis() - prefs.getLong("isChangeingInProgressArmDisarm"+TrackerApi.getSelectedDevice().getId(), 0L) > 30000)
                                ivArm.setImageResource(arm ? R.drawable.shield_on : R.drawable.shield_off);


                            // Compares the server mode name with each known mode's command; a name
                            // that matches none leaves both the icon and mMode unchanged.
                            if(curentMode.equals(TrackerMode.Companion.getMODE().get(TrackerMode.TRACKING).getServerCommand())){
                                ivMode.setImageResource(TrackerMode.Companion.getMODE().get(TrackerMode.TRACKING).getIcon());
                                mMode = TrackerMode.Companion.getMODE().get(TrackerMode.TRACKING).getModeID();
                            }
                            else if(curentMode.equals(TrackerMode.Companion.getMODE().get(TrackerMode.GUARD).getServerCommand())){
                                ivMode.setImageResource(TrackerMode.Companion.getMODE().get(TrackerMode.GUARD).getIcon());
                                mMode = TrackerMode.Companion.getMODE().get(TrackerMode.GUARD).getModeID();
                            }
                            else if(curentMode.equals(TrackerMode.Companion.getMODE().get(TrackerMode.SLEEP1).getServerCommand())){
                                ivMode.setImageResource(TrackerMode.Companion.getMODE().get(TrackerMode.SLEEP1).getIcon());
                                mMode = TrackerMode.Companion.getMODE().get(TrackerMode.SLEEP1).getModeID();
                            }

                            // A mode change pending on the server shows the refresh icon, and
                            // while it is visible the arm click refuses to toggle.
                            if(triggerChange)
                                ivRefresh.setVisibility(View.VISIBLE);
                            else
                                ivRefresh.setVisibility(View.GONE);
                            // mArm follows the server value here, before the redraw and the hint
                            // display.
                            mArm = arm;
                            drawMarkers(isFirstStart, centerMapAfterRefresh);
                            showHints();
                        });
                    } catch (Exception e) {
                        // Any parse failure resets the panel to dashes and default icons but still
                        // redraws. lastPos was already cleared, so the redraw falls back to the
                        // cached positions.
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ((TextView)mView.findViewById(R.id.txt_battery)).setText("-");
                            tvSpeed.setText("-");
                            ((TextView)mView.findViewById(R.id.txt_gprs)).setText("-");
                            ((ImageView)mView.findViewById(R.id.iv_speed)).setImageResource(R.drawable.info_radio_tower);
                            ((ImageView)mView.findViewById(R.id.iv_signal)).setImageResource(R.drawable.signal_0);
                            ((ImageView)mView.findViewById(R.id.iv_battery)).setImageResource(R.drawable.battery_0);
                            drawMarkers(isFirstStart, centerMapAfterRefresh);
                        });
                    }
                }

                @Override
                public void onError(String message) {

                }
            });
        }
        else{ // all trackers mode
            // Reads the stored device list; a value that cannot be parsed leaves the empty array,
            // so no requests are sent. Each device is queried with its own id and API address,
            // with defaults when they are missing.
            JSONArray dev = new JSONArray();
            try {
                dev = new JSONArray(prefs.getString("devices", "[]"));
            } catch (Exception ignored) { }
            for(int i = 0; i < dev.length(); i++){
                JSONObject device  = dev.optJSONObject(i);
                String id = device.optString("id", "000");
                String apiUrl = device.optString("api", "auto02.tracker.example:3402");

                new TrackerApi(runBGThread).getLocationBasicInfo(id, apiUrl, new TrackerApi.ApiResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // Results are stored under the id inside the response, not the id that
                            // was requested. Each reply posts its own redraw, so the map updates
                            // once per device reply.
                            allPositions.put(result.optString("id", "000"), result);
                        }catch (Exception ignored){}
                        try{
                            new Handler(Looper.getMainLooper()).post(() -> drawMarkers(isFirstStart, centerMapAfterRefresh));
                        }catch (Exception e){
                            new Handler(Looper.getMainLooper()).post(() -> drawMarkers(isFirstStart, centerMapAfterRefresh));
                        }
                    }

                    @Override
                    public void onError(String message) {

                    }
                });
            }
        }
        // Fix position of zoom
        try {
            // Looks up a view by two fixed numeric ids inside the map fragment's view hierarchy; a
            // missing view or layout params of another type throws, and the error is ignored.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            View zoomControls = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("4"));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
            // Drops the top alignment and anchors to the bottom, so
            // the bottom margin set below takes effect.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The right margin is 30 px. The bottom margin is half the screen height in dp minus
            // 50 dp, converted back to pixels. Example: 1920 px at density 3 gives (320 - 50) x 3
            // = 810 px.
            layoutParams.setMargins(0, 0, 30, Math.round((metrics.heightPixels/metrics.density/2 - 50)*metrics.density));
        }catch (Exception ignored){
        }
    }

    /**
     * Static flag read by the all-trackers redraw to decide whether to fit the camera to every
     * marker. It is set true when a view is created, after each single-tracker redraw and on a
     * marker tap.
     */
    static boolean firstMoveCheck = true;

    /**
     * Default draw used by onMapLoaded: move the camera, with no pan check.
     */
    private void drawMarkers(){
        drawMarkers(true, false);
    }
    private void drawMarkers(boolean moveCamera){
        drawMarkers(moveCamera, false);
    }

    /**
     * Redraws the map on the main thread. With lastPos set it draws one marker and picks a camera
     * update; without it, it draws the selected tracker from allPositions. In all-trackers mode it
     * draws every visible cached tracker and notifies subscribers. mMap is checked again when the
     * posted runnable runs.
     */
    private void drawMarkers(boolean moveCamera, boolean panIfOffScreen) {
        if(mMap == null)
            return;

        new Handler(Looper.getMainLooper()).post(() -> {
            if (mMap == null)
                return;
            // Same default as updateStatus: a missing key means all-trackers mode.
            if (!prefs.getBoolean("all_trackers_visible", true)) {
                CameraUpdate cu = null;
                try {
                    mMap.clear();
                } catch (Exception ignored) {

                }
                try {
                    if (lastPos != null) {
                        // Default camera is the position at zoom 15, replaced below by a fit to
                        // the accuracy circle when there is one.
                        cu = CameraUpdateFactory.newLatLngZoom(lastPos.getLatLng(), 15f);
                        // The title drops the first 10 characters of the local time string, the
                        // part that the date check below compares as yyyy-MM-dd.
                        Marker marker = mMap.addMarker(new MarkerOptions().position(lastPos.getLatLng()).title(lastPos.getTimeStringLocal().substring(10)));
                        // From Android Q the avatar comes from the Base64 string in preferences;
                        // on earlier versions it comes from the picture file path stored for the
                        // device.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            decodeStringToBitmap();
                        } else
                            setImageAvatar();
                        // The type picks the badge: below 20 is GPS, 21 is WiFi, anything else is
                        // cell. The marker icon is the whole custom view rendered to a bitmap
                        // after the badge is set.
                        if (lastPos.getType() < 20) {
                            markerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.marker_gps_small_big));
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                        } else if (lastPos.getType() == 21) {
                            markerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.cell_wifi_location_big));
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                            // With an accuracy value, the circle's radius is lastPosAcc metres and
                            // the camera fits the four points that far north, east, south and
                            // west, with 65 dp padding. Example: 7 m gives a box about 14 m
                            // across.
                            if (lastPosAcc > 0) {
                                mMap.addCircle(new CircleOptions()
                                        .center(lastPos.getLatLng())
                                        .radius(lastPosAcc)
                                        .strokeColor(Color.TRANSPARENT)
                                        .fillColor(getContext().getResources().getColor(R.color.dark_red_map_accuracy)));
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 0));
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 90));
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 180));
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 270));
                                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                            }
                        } else {
                            markerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.marker_lbs_small_big));
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                            if (lastPosAcc > 0) {
                                mMap.addCircle(new CircleOptions()
                                        .center(lastPos.getLatLng())
                                        .radius(lastPosAcc)
                                        .strokeColor(Color.TRANSPARENT)
                                        .fillColor(getContext().getResources().getColor(R.color.dark_red_map_accuracy)));
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 0));
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 90));
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 180));
                                builder.include(SphericalUtil.computeOffset(lastPos.getLatLng(), lastPosAcc, 270));
                                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                            }
                        }

                        String timeText;
                        // Times from an earlier day show a locale pattern with month name, day,
                        // hour and minute; today's times show only the part after the date. Today
                        // is formatted as yyyy-MM-dd in the default locale for the comparison.
                        if (!lastPos.getTimeStringLocal().substring(0, 10).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date())))
                            timeText = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMdHHmm"), Locale.getDefault()).format(Utils.dateTimeStringToDate(lastPos.getTimeStringLocal()));
                        else
                            timeText = lastPos.getTimeStringLocal().substring(11);
                        ((TextView) mView.findViewById(R.id.txt_locationTime)).setText(timeText);
                    } else {
                        ((TextView) mView.findViewById(R.id.txt_locationTime)).setText(R.string.no_data);
                        // No own position yet: draw the selected tracker from the cached positions
                        try {
                            // An empty object is used when nothing is cached for the selected id,
                            // which leaves jsonPosition null so no marker is drawn.
                            mapBounds = new LatLngBounds.Builder();
                            try {
                                mMap.clear();
                            } catch (Exception ignored) {
                            }
                            String stId = TrackerApi.getSelectedDevice().getId();
                            JSONObject result = allPositions.containsKey(stId) ? allPositions.get(stId) : new JSONObject();
                            Position jsonPosition = null;
                            try {
                                Position gps = null;
                                int gpsUnixTime = 0;
                                Position geolocation = null;
                                int geolocationUnixTime = 0;
                                int defAccuracy = 0;
                                JSONObject gpsObj = result.optJSONObject("gps");
                                JSONObject geolocationObj = result.optJSONObject("geolocation");

                                if (gpsObj != null && gpsObj.optDouble("count", 0) > 0.d) {
                                    gps = new Position(new LatLng(gpsObj.getDouble("lat"), gpsObj.getDouble("lon")),
                                            Utils.dateTimeStringTz(gpsObj.getJSONObject("time").getString("human"), 0d),
                                            Utils.dateTimeStringTz(gpsObj.getJSONObject("time").getString("human"), result.optDouble("tz", 0d)),
                                            0d, 0);
                                    gpsUnixTime = gpsObj.getJSONObject("time").getInt("unix");
                                }
                                if (geolocationObj != null) {
                                    // Every geolocation fix is typed 21 here, so it is drawn with
                                    // the WiFi badge.
                                    geolocation = new Position(new LatLng(geolocationObj.getDouble("lat"), geolocationObj.getDouble("lon")),
                                            Utils.dateTimeStringTz(geolocationObj.getJSONObject("time").getString("human"), 0d),
                                            Utils.dateTimeStringTz(geolocationObj.getJSONObject("time").getString("human"), result.optDouble("tz", 0d)),
                                            0d, 21);
                                    defAccuracy = geolocationObj.getInt("acc");
                                    geolocationUnixTime = geolocationObj.getJSONObject("time").getInt("unix");
                                }

                                // Same selection rule as in updateStatus; it also overwrites the
                                // shared lastPosAcc, which is used for the circle below.
                                if (gps != null && gpsUnixTime > geolocationUnixTime - 15) { // GPS TIME OK
                                    jsonPosition = gps;
                                    lastPosAcc = 0;
                                } else if (geolocation != null && defAccuracy <= 7) { // GEO TIME POOR & ACC OK
                                    jsonPosition = geolocation;
                                    lastPosAcc = defAccuracy;
                                } else {
                                    if (gps != null && gpsUnixTime > geolocationUnixTime - 30) { // GPS TIME NOT HORRIBLE
                                        jsonPosition = gps;
                                        lastPosAcc = 0;
                                    } else if (geolocation != null) {
                                        jsonPosition = geolocation;
                                        lastPosAcc = defAccuracy;
                                    } else {
                                        jsonPosition = gps;
                                        lastPosAcc = 0;
                                    }
                                }
                                // Stores the same object again under its own id.
                                allPositions.put(result.optString("id", "000"), result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (jsonPosition != null) {
                                try {
                                    // The marker is kept in allMarkers so a later tap can be
                                    // traced back to this device.
                                    mapBounds.include(jsonPosition.getLatLng());
                                    Marker tracker = mMap.addMarker(new MarkerOptions().position(jsonPosition.getLatLng()));
                                    allMarkers.put(stId, tracker);
                                    View customMarker = null;
                                    ImageView smallMarkerType = null;
                                    ImageView smallMarkerImg = null;
                                    try {
                                        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        // Each tracker gets its own small marker layout, so
                                        // markers do not share one view.
                                        customMarker = mInflater.inflate(R.layout.custom_marker_small, null);
                                        smallMarkerType = customMarker.findViewById(R.id.iv_main_signal);
                                        smallMarkerImg = customMarker.findViewById(R.id.img_profile);
                                    } catch (Exception ignored) {
                                    }
                                    try {
                                        // A missing or blank picture path hides the avatar.
                                        // Otherwise, on Android Q and later the Base64 avatar is
                                        // used; on earlier versions the stored file is loaded and
                                        // cropped. A failed load also hides the avatar.
                                        String imgUrl = new Preferences(mView.getContext()).getString("picture_of_" + stId, "empty");
                                        if (imgUrl.equals("empty") || imgUrl.trim().isEmpty()) {
                                            if (smallMarkerImg != null) smallMarkerImg.setVisibility(View.GONE);
                                        } else {
                                            try {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    decodeStringToBitmap();
                                                    smallMarkerImg.setVisibility(View.VISIBLE);
                                                    smallMarkerImg.setImageBitmap(bitmap);
                                                } else {
                                                    setImageAvatar();
                                                    bitmap = MediaStore.Images.Media.getBitmap(
                                                            mView.getContext().getContentResolver(), Uri.parse("file:///" + imgUrl));
                                                    bitmap = Utils.getCroppedBitmap(bitmap);
                                                    smallMarkerImg.setVisibility(View.VISIBLE);
                                                    smallMarkerImg.setImageBitmap(bitmap);
                                                }
                                            } catch (Exception ignored) {
                                                try {
                                                    if (smallMarkerImg != null) smallMarkerImg.setVisibility(View.GONE);
                                                } catch (Exception ignored2) {
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    // Set texts and icon of this custom marker
                                    try {
                                        ((TextView) customMarker.findViewById(R.id.text_marker_name)).setText(result.optString("name", " "));
                                        String timeText;
                                        // Same date rule as for the main marker, with an
                                        // abbreviated month pattern.
                                        if (!jsonPosition.getTimeStringLocal().substring(0, 10).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date())))
                                            timeText = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMddHHmm"), Locale.getDefault()).format(Utils.dateTimeStringToDate(jsonPosition.getTimeStringLocal()));
                                        else
                                            timeText = jsonPosition.getTimeStringLocal().substring(11);
                                        ((TextView) customMarker.findViewById(R.id.text_marker_time)).setText(timeText);
                                        if (jsonPosition.getType() < 20) {
                                            smallMarkerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.marker_gps_small_big));
                                            tracker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                                        } else if (jsonPosition.getType() == 21) {
                                            smallMarkerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.cell_wifi_location_big));
                                            tracker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                                            if (lastPosAcc > 0) {
                                                mMap.addCircle(new CircleOptions()
                                                        .center(jsonPosition.getLatLng())
                                                        .radius(lastPosAcc)
                                                        .strokeColor(Color.TRANSPARENT)
                                                        .fillColor(getContext().getResources().getColor(R.color.dark_red_map_accuracy)));
                                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 0));
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 90));
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 180));
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 270));
                                            }
                                        } else {
                                            smallMarkerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.marker_lbs_small_big));
                                            tracker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                                            if (lastPosAcc > 0) {
                                                mMap.addCircle(new CircleOptions()
                                                        .center(jsonPosition.getLatLng())
                                                        .radius(lastPosAcc)
                                                        .strokeColor(Color.TRANSPARENT)
                                                        .fillColor(getContext().getResources().getColor(R.color.dark_red_map_accuracy)));
                                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 0));
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 90));
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 180));
                                                builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 270));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    ((TextView) mView.findViewById(R.id.txt_locationTime)).setText(R.string.no_data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                // Fits the camera to the collected positions with 65 dp padding.
                                // Building bounds with no points throws, and the catch absorbs
                                // that when nothing was drawn.
                                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics())));
                            } catch (Exception ignored) {
                            }
                            // The panel shows a loading state with question marks, because no full
                            // status for this device is available yet.
                            try {
                                ((TextView) mView.findViewById(R.id.txt_locationTime)).setText(R.string.loading_title);
                                ((TextView) mView.findViewById(R.id.txt_battery)).setText("?");
                                ((TextView) mView.findViewById(R.id.txt_speed)).setText("?");
                                ((TextView) mView.findViewById(R.id.txt_gprs)).setText("?");
                            } catch (Exception ignored) {
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // cu is non-null only when lastPos was set, so the pan check below can read
                    // lastPos.
                    if (moveCamera && cu != null) {
                        mMap.animateCamera(cu);
                    }
                    // If the position lies outside the visible region, the map pans there in 300
                    // ms and keeps its zoom, tilt and bearing.
                    if (panIfOffScreen && cu != null) {
                        if (!mMap.getProjection().getVisibleRegion().latLngBounds.contains(lastPos.getLatLng())) {
                            final LatLng newPoint = lastPos.getLatLng();
                            final float currentZoomLevel = mMap.getCameraPosition().zoom;
                            final float animationDuration = 300; //in ms

                            final CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(newPoint, currentZoomLevel, mMap.getCameraPosition().tilt, mMap.getCameraPosition().bearing));
                            mMap.animateCamera(update, (int) animationDuration, null);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                firstMoveCheck = true;
            } else { // ALL POSITIONS MODE
                // All-trackers redraw: clears the map and bounds, then draws every cached tracker
                // not hidden by its per-device visibility preference.
                mapBounds = new LatLngBounds.Builder();
                try {
                    mMap.clear();
                } catch (Exception ignored) {

                }
                JSONArray dev = null;
                int visibleCount = 0;
                try {
                    dev = new JSONArray(prefs.getString("devices", "[]"));
                    // visibleCount starts at the stored device count and drops by one for each
                    // hidden cached tracker. Example: 3 devices with one hidden give 2.
                    visibleCount = dev.length();
                } catch (Exception ignored) {
                }
                for (Map.Entry<String, JSONObject> positionsEntry : allPositions.entrySet()) {
                    String stId = positionsEntry.getKey();
                    // A tracker whose visibility flag was never set counts as shown.
                    if (!prefs.getBoolean("tracker_visible_in_tab1_map" + stId, true)) {
                        visibleCount--;
                        continue;
                    }

                    JSONObject result = positionsEntry.getValue();
                    // Set my main location
                    Position jsonPosition = null;
                    try {
                        Position gps = null;
                        int gpsUnixTime = 0;
                        Position geolocation = null;
                        int geolocationUnixTime = 0;
                        int defAccuracy = 0;
                        JSONObject gpsObj = result.optJSONObject("gps");
                        JSONObject geolocationObj = result.optJSONObject("geolocation");

                        if (gpsObj != null && gpsObj.optDouble("count", 0) > 0.d) {
                            gps = new Position(new LatLng(gpsObj.getDouble("lat"), gpsObj.getDouble("lon")),
                                    Utils.dateTimeStringTz(gpsObj.getJSONObject("time").getString("human"), 0d),
                                    Utils.dateTimeStringTz(gpsObj.getJSONObject("time").getString("human"), result.optDouble("tz", 0d)),
                                    0d, 0);
                            gpsUnixTime = gpsObj.getJSONObject("time").getInt("unix");
                        }
                        if (geolocationObj != null) {
                            geolocation = new Position(new LatLng(geolocationObj.getDouble("lat"), geolocationObj.getDouble("lon")),
                                    Utils.dateTimeStringTz(geolocationObj.getJSONObject("time").getString("human"), 0d),
                                    Utils.dateTimeStringTz(geolocationObj.getJSONObject("time").getString("human"), result.optDouble("tz", 0d)),
                                    0d, 21);
                            defAccuracy = geolocationObj.getInt("acc");
                            geolocationUnixTime = geolocationObj.getJSONObject("time").getInt("unix");
                        }

                        // Same selection rule as in updateStatus, again writing the shared
                        // lastPosAcc for this tracker's circle.
                        if (gps != null && gpsUnixTime > geolocationUnixTime - 15) { // GPS TIME OK
                            jsonPosition = gps;
                            lastPosAcc = 0;
                        } else if (geolocation != null && defAccuracy <= 7) { // GEO TIME POOR & ACC OK
                            jsonPosition = geolocation;
                            lastPosAcc = defAccuracy;
                        } else {
                            if (gps != null && gpsUnixTime > geolocationUnixTime - 30) { // GPS TIME NOT HORRIBLE
                                jsonPosition = gps;
                                lastPosAcc = 0;
                            } else if (geolocation != null) {
                                jsonPosition = geolocation;
                                lastPosAcc = defAccuracy;
                            } else {
                                jsonPosition = gps;
                                lastPosAcc = 0;
                            }
                        }
                        allPositions.put(result.optString("id", "000"), result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jsonPosition != null) {
                        try {
                            mapBounds.include(jsonPosition.getLatLng());
                            View customMarker = null;
                            ImageView smallMarkerType;
                            ImageView smallMarkerImg = null;
                            // The marker is added first and stored by id before its icon is built,
                            // so a tap works even if building the icon fails.
                            Marker tracker = mMap.addMarker(new MarkerOptions().position(jsonPosition.getLatLng()));
                            allMarkers.put(stId, tracker);
                            try {
                                LayoutInflater mInflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                customMarker = mInflater.inflate(R.layout.custom_marker_small, null);
                                smallMarkerType = customMarker.findViewById(R.id.iv_main_signal);
                                smallMarkerImg = customMarker.findViewById(R.id.img_profile);
                            } catch (Exception ignored) {
                                smallMarkerType = null;
                            }
                            try {
                                String imgUrl = new Preferences(mView.getContext()).getString("picture_of_" + stId, "empty");

                                // Only hides the avatar when no picture is stored; in this mode no
                                // picture is loaded into the small marker.
                                if ((imgUrl.equals("empty") || imgUrl.trim().isEmpty()) && smallMarkerImg != null) {
                                    smallMarkerImg.setVisibility(View.GONE);
                                }
                            } catch (Exception ignored) {
                            }
                            // Set texts and icon of this custom marker
                            try {
                                ((TextView) customMarker.findViewById(R.id.text_marker_name)).setText(result.optString("name", " "));
                                String timeText;
                                if (!jsonPosition.getTimeStringLocal().substring(0, 10).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date())))
                                    timeText = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMddHHmm"), Locale.getDefault()).format(Utils.dateTimeStringToDate(jsonPosition.getTimeStringLocal()));
                                else
                                    timeText = jsonPosition.getTimeStringLocal().substring(11);
                                ((TextView) customMarker.findViewById(R.id.text_marker_time)).setText(timeText);
                                if (jsonPosition.getType() < 20) {
                                    smallMarkerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.marker_gps_small_big));
                                    tracker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                                } else if (jsonPosition.getType() == 21) {
                                    smallMarkerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.cell_wifi_location_big));
                                    tracker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                                    if (lastPosAcc > 0) {
                                        mMap.addCircle(new CircleOptions()
                                                .center(jsonPosition.getLatLng())
                                                .radius(lastPosAcc)
                                                .strokeColor(Color.TRANSPARENT)
                                                .fillColor(getContext().getResources().getColor(R.color.dark_red_map_accuracy)));
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 0));
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 90));
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 180));
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 270));
                                    }
                                } else {
                                    smallMarkerType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.marker_lbs_small_big));
                                    tracker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mView.getContext(), customMarker)));
                                    if (lastPosAcc > 0) {
                                        mMap.addCircle(new CircleOptions()
                                                .center(jsonPosition.getLatLng())
                                                .radius(lastPosAcc)
                                                .strokeColor(Color.TRANSPARENT)
                                                .fillColor(getContext().getResources().getColor(R.color.dark_red_map_accuracy)));
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 0));
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 90));
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 180));
                                        builder.include(SphericalUtil.computeOffset(jsonPosition.getLatLng(), lastPosAcc, 270));
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            ((TextView) mView.findViewById(R.id.txt_locationTime)).setText(R.string.no_data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Fits all markers with 120 dp padding, then after 5 s runs the attention
                // animations once. The panel shows question marks because it describes no single
                // tracker.
                if (firstMoveCheck) {
                    try {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics())));
                        final Timer shakeTimer = new Timer();
                        shakeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                shakeThemIfTheyNeedIt();
                                // One run only, so the timer's thread ends here.
                                shakeTimer.cancel();
                            }
                        }, 5000);
                    } catch (Exception ignored) {
                    }
                    ((TextView) mView.findViewById(R.id.txt_battery)).setText("?");
                    tvSpeed.setText("?");
                    ((TextView) mView.findViewById(R.id.txt_gprs)).setText("?");
                }
                // Each subscriber gets the stored device count and the visible count.
                if (notifyList != null)
                    for (TabsFragment tabsFragment : notifyList)
                        tabsFragment.notifyMe(dev.length(), visibleCount);
            }

        });
    }

    /**
     * Called when another device is chosen. It clears the previous device's position so the next
     * redraw cannot show it, then fetches status with a camera move. It does nothing before the
     * view exists or while the tab is not selected.
     */
    public void onDeviceSelection(){
        MyLog.Companion.inf(TAG, "onDeviceSelection"+(prefs == null ? " no prefs!" : ""));
        if(tabSelected){
            if (mView != null){
                lastUpdatedDevice = null;
                lastPos = null;
                lastPosAcc = 0;
                updateStatus(true, true);
            }
        }
    }

    /**
     * Records whether this tab is current. If it is, status is refreshed when the last update is
     * over a second old or another device was selected since then, and a device change also moves
     * the camera.
     */
    public void onTabSelection(boolean tSelected) {
        if(tSelected) {
            MyLog.Companion.inf(TAG, "Tab Selected");
            tabSelected = true;
        } else {
            tabSelected = false;
        }

        try {
            if (tabSelected && mView != null) {
                // A recent update is only repeated when another device has been selected since
                if(lastUpdateStatusTime < new Date().getTime() - 1000 || (TrackerApi.getSelectedDevice() != null && lastUpdatedDevice != null && !lastUpdatedDevice.getId().equals(TrackerApi.getSelectedDevice().getId()))){
                    // With no previous device recorded, the refresh runs without moving the
                    // camera.
                    if(lastUpdatedDevice != null)
                        updateStatus(false, !lastUpdatedDevice.getId().equals(TrackerApi.getSelectedDevice().getId()));
                    else
                        updateStatus(false, false);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Debounces taps. Example: a tap 600 ms after the last accepted one is ignored, and one 1200
     * ms after it runs.
     */
    private void updateStatusFromClick(boolean runBGThread, boolean isFirstStart) {
        if(System.currentTimeMillis() - lastRefreshClick > 1000){
            updateStatus(runBGThread, isFirstStart);
            lastRefreshClick = System.currentTimeMillis();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleUser = isVisibleToUser;
        if(isVisibleToUser){
            if(this.refreshTask != null) {
                try{
                    this.refreshTask.cancel();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            try{
                drawMarkers(true, true);
            }catch (Exception ignored){}
            this.refreshTask = new Timer();
            this.refreshTask.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateStatus(false, false, true);
                }
            }, delay, period);
        } else {
            if(this.refreshTask != null) {
                try{
                    this.refreshTask.cancel();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the selected device's picture from its stored file path and shows it cropped in the
     * single-tracker marker; a missing or blank path hides the avatar.
     */
    private void setImageAvatar() {
        try {
            String imgUrl = new Preferences(mView.getContext()).getString("picture_of_" + TrackerApi.getSelectedDeviceId(), "empty");
            if (imgUrl.equals("empty") || imgUrl.trim().isEmpty()) {
                markerImg.setVisibility(View.GONE);
            } else {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                            mView.getContext().getContentResolver(), Uri.parse("file:///" + imgUrl));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An unreadable picture shows like no picture, not the previous device's.
                    markerImg.setVisibility(View.GONE);
                    return;
                }
                bitmap = Utils.getCroppedBitmap(bitmap);
                markerImg.setVisibility(View.VISIBLE);
                markerImg.setImageBitmap(bitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the Base64 avatar stored under the "default" preference key, crops it, and puts it
     * in the single-tracker marker's image.
     */
    private void decodeStringToBitmap() {
        String imgBase64 = new Preferences(requireContext()).getString("default", "default");
        byte[] imageAsBytes = Base64.decode(imgBase64, Base64.DEFAULT);
        bitmap = Utils.getCroppedBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
        markerImg.setImageBitmap(bitmap);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        JSONArray dev = null;
        try {
            // A device list that cannot be parsed falls back to an empty array.
            dev = new JSONArray(prefs.getString("devices", "[]"));
        } catch (JSONException e) {
            try {
                dev = new JSONArray("[]");
            } catch (JSONException jsonException) {
            }
        }

        if(dev != null && dev.length() > 1) {
            for (Map.Entry<String, Marker> markerEntry : allMarkers.entrySet()) {
                // The tapped marker is found by equality with the markers stored per device id.
                if (markerEntry.getValue().equals(marker)) {
                    firstMoveCheck = true;
                    lastUpdatedDevice = null;
                    lastPos = null;
                    lastPosAcc = 0;
                    Intent intent = new Intent();
                    intent.setAction("set_map_click_auto_myki");
                    intent.putExtra("id", markerEntry.getKey());
                    mView.getContext().sendBroadcast(intent);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs on a timer thread, so the animations are posted to the main-thread handler. The refresh
     * icon and the arm icon each shake four times, at 200, 800, 1400 and 2000 ms; the stored flag
     * limits each to one series.
     */
    private void shakeThemIfTheyNeedIt() {
        // The refresh shake happens only while a mode change is pending, and its flag is stored
        // only when the shakes were scheduled.
        if(ivRefresh.getVisibility() == View.VISIBLE){
            if (!prefs.getBoolean("shown_refresh_shake", false)){
                myHandler.postDelayed(() -> ivRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake)), 200);
                myHandler.postDelayed(() -> ivRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake)), 800);
                myHandler.postDelayed(() -> ivRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake)), 1400);
                myHandler.postDelayed(() -> ivRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake)), 2000);
                prefs.putBoolean("shown_refresh_shake", true);
            }
        }
        // The arm shake happens only while the tracker is armed, as recorded in mArm.
        if(mArm){
            if (!prefs.getBoolean("shown_arm_shake", false))
            {
                myHandler.postDelayed(() ->
                        {ivArm.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));},
                        200);
                myHandler.postDelayed(() ->
                        {ivArm.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));}
                        , 800);
                myHandler.postDelayed(() ->
                        {ivArm.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));}
                        , 1400);
                myHandler.postDelayed(() ->
                        {ivArm.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));}
                        , 2000);
                prefs.putBoolean("shown_arm_shake", true);
            }
        }
    }

    /**
     * Main-thread handler for the delayed shake animations; although declared last, it is set up
     * when the instance is created, before any method can run.
     */
    Handler myHandler = new Handler(Looper.getMainLooper());
}
