/*
 * Shows one day of a tracked device's positions and trips on a Google map, with a calendar to pick
 * the day, a trip list, and a row of up to five safe zones that can be toggled, added, edited and
 * deleted. Loading runs updateEverything, then updatePositions, updateTrips and onTripsLoaded,
 * each trying TripCacher before TrackerApi, and ends in showTripsSummary and drawAllPositions,
 * which pass positions to drawMarkers. Server results reach the views by posting to the main
 * looper, and fields such as trips, allPositions, displayPositions and mapBounds are shared across
 * these steps. Nothing is drawn until getMapAsync has set the static mMap.
 */
package com.weldalia.mykiauto2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.adapters.TripListAdapter;
import com.weldalia.mykiauto2.datatype.Position;
import com.weldalia.mykiauto2.datatype.SafeZone;
import com.weldalia.mykiauto2.datatype.Trip;
import com.weldalia.mykiauto2.dialogs.ChooseSZColorDialog;
import com.weldalia.mykiauto2.dialogs.ChooseSZIconDialog;
import com.weldalia.mykiauto2.networking.TrackerApi;
import com.weldalia.mykiauto2.util.HandToast;
import com.weldalia.mykiauto2.util.MyLog;
import com.weldalia.mykiauto2.util.OnSwipeTouchListener;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.TripCacher;
import com.weldalia.mykiauto2.util.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapLoadedCallback only so the fragment can be registered in onMapReady; its
 * onMapLoaded body is empty.
 */
public class Tab2Fragment extends Fragment implements GoogleMap.OnMapLoadedCallback {
    private static final String TAG = "Tab2Fragment";
    /**
     * Static, so it is shared by every instance of this fragment; it stays null until onMapReady
     * runs, and drawMarkers returns early while it is null.
     */
    private static GoogleMap mMap;

    /**
     * Static flag that is true while a delayed tip is scheduled; only the trip-list tip checks it,
     * so that tip is not scheduled twice.
     */
    static boolean showHintPending = false;

    private Preferences prefs = null;
    /**
     * When true, drawMarkers skips zoomMap, so toggling the magnet redraws without moving the
     * camera; it stays true until a calendar date is picked.
     */
    private boolean magnetClicked = false;
    private ImageView magnetBtn;
    private MaterialCalendarView calendarView;
    private RecyclerView tripListView;
    private RecyclerView tripsDateList;

    private View tripListLayout;

    /**
     * Null stands for today and is also the key handed to TripCacher and TrackerApi for today; any
     * other day is held as a yyyy-MM-dd string.
     */
    private String selectedDate = null;
    /**
     * Gathers the LatLngs of drawn positions for zoomMap; drawMarkers sets it to null on a
     * clearing draw and rebuilds it, and the safe-zone editor replaces it with the zone's four
     * edge points.
     */
    private LatLngBounds.Builder mapBounds = new LatLngBounds.Builder();

    /**
     * Every position of the selected day, from the cache or the server; onTripsLoaded hands this
     * list to each trip through setPositions.
     */
    private ArrayList<Position> allPositions = new ArrayList<>();
    /**
     * After onTripsLoaded, index 0 holds the day-summary entry and the real trips follow, so
     * indexes 1 to size-1 are trips; TripsInteraction relies on this layout.
     */
    private ArrayList<Trip> trips = new ArrayList<>();

    /**
     * Dates in yyyy-MM-dd form that have data; the second calendar decorator enables only these
     * days.
     */
    private HashSet<String> tripDates = new HashSet<>();

    /**
     * The zone at index i is shown by safeZoneIcons.get(i); destroyed zones can stay in the list
     * until it is rebuilt.
     */
    private ArrayList<SafeZone> safeZones = new ArrayList<>();
    private View addSafeZoneButton;

    /**
     * Filled in onCreateView in the fixed order safe_zone1 to safe_zone5, which is the index order
     * safezoneClick and safezoneLongClick count back to.
     */
    private ArrayList<ImageView> safeZoneIcons = new ArrayList<>();
    private View safeZoneEditLayout;

    private View mView;

    /**
     * Last requested padding in dp; setMapPadding compares against these to skip repeated calls.
     */
    private int mapPaddingTop = 0;
    private int mapPaddingBottom = 0;

    /**
     * Mirrors whether the trip-details panel is shown; drawMarkers reads it to choose the
     * draggable start marker, and showHints reads it for tip 8.
     */
    private boolean trip_list_trip_layoutVisible = false;

    /**
     * Matches the five icon views collected in onCreateView.
     */
    private static final int maxSafeZones = 5;

    /**
     * Index into trips of the trip in the details panel, used as the base for next and previous;
     * -1 until a trip is opened.
     */
    private int tripDetailsPosition = -1;

    /**
     * Handles a row tap or a next/previous step by index, wrapping out-of-range values before
     * acting.
     */
    TripListAdapter.Interaction TripsInteraction = new TripListAdapter.Interaction() {
        @Override
        public void onClick(int position) {
            // Wraps past either end: with a summary and three trips (size 4), next from index 3
            // gives 4, which becomes 1, and -1 becomes 3; index 0 is skipped so stepping never
            // lands on the summary row.
            if (position >= trips.size()) {
                position = 1;
            } else if (position < 0) {
                position = (trips.size() - 1);
            }
            // Index 0 is the summary row, so tapping it expands or collapses the list instead of
            // opening details; with only the summary present (size 1), the wrapped index 1 is out
            // of range and the details panel is hidden.
            if (position > 0 && position < trips.size()) {
                tripDetailsPosition = position;
                showTripDetails(trips.get(position));
            } else if (position == 0) {
                if (mView.findViewById(R.id.trip_list_expander_up).getVisibility() == View.VISIBLE) {
                    showTripList();
                } else {
                    showTripsSummary();
                }
            } else {
                hideTripDetails();
            }
        }
    };

    /**
     * Bottom padding in force before the details panel set it to 80, restored by the close button;
     * 0 means nothing is saved.
     */
    private int mapPaddingBottomBeforeTripDetails = 0;
    /**
     * The day on which the calendar's maximum date was last moved; selectDate compares it with the
     * current day to notice that the date has rolled over.
     */
    private Date selectDateToday = new Date();

    /**
     * In the details view the visible start marker is paired with an invisible draggable one on
     * top of it; dragging the invisible one makes the visible one jump to the nearest drawn
     * position.
     */
    Marker movableMarker = null;
    Marker invisibleMarker = null;
    /**
     * Positions currently on the map, filled by drawMarkers; used for drag snapping and by zoomMap
     * to choose between a point zoom and a bounds fit.
     */
    ArrayList<Position> displayPositions = new ArrayList<>();

    /**
     * Index of the last synced, non-destroyed zone seen by redrawSafeZoneIcons, or -1; showHints
     * points tip 6 at that zone's icon.
     */
    private int lastSzIcon = -1;
    /**
     * Kept so showSafeZoneEditor can remove the watcher of the previously edited zone before
     * filling the name field for the next one.
     */
    private TextWatcher editSafeZoneNameTextWatcher = null;

    /**
     * Static; false while the editor's own camera animation runs, true after the camera next goes
     * idle, from which point panning moves the zone's centre.
     */
    static boolean editSafeZoneCameraIsSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the shared Preferences into TripCacher, Position and SafeZone statics before any
        // data is loaded through them.
        super.onCreate(savedInstanceState);
        prefs = new Preferences(getActivity());
        TripCacher.INSTANCE.setPreferences(prefs);

        Position.Companion.setContext(getContext().getApplicationContext());
        SafeZone.setPrefs(prefs);
        SafeZone.setContext(getContext());
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume returns to today and drops the old day's positions; a reload follows only
        // when this tab is the selected one.
        selectDate(null);
        allPositions.clear();
        if (tabSelected) {
            onTabSelection(true);
        }
    }

    /**
     * Linear scan over displayPositions; returns null when it is empty.
     */
    private Position getNearestDisplayPosition(LatLng latlng) {
        double dist = 0;
        Position nearest = null;
        for (Position dp : displayPositions) {
            double d = SphericalUtil.computeDistanceBetween(latlng, dp.getLatLng());
            // A distance of 0 doubles as the not-yet-set mark, so the first position always
            // becomes the candidate.
            if (dist == 0 || d < dist) {
                nearest = dp;
                dist = d;
            }
        }
        return nearest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map is created asynchronously below, so mMap may still be null, or left from an
        // earlier view, when the rest of this method runs.
        mView = inflater.inflate(R.layout.fragment_tab2, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // No zoom here because nothing has been drawn yet; the first call always applies
                // because the stored padding starts at 0 and 0.
                setMapPadding(100, 60, false);
                mMap.setMaxZoomPreference(21);
                // Any stored map type other than normal gives satellite.
                if (prefs.getInt("user_prefered_map_type", GoogleMap.MAP_TYPE_NORMAL) == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                SafeZone.setMap(mMap);
                mMap.setOnMapLoadedCallback(Tab2Fragment.this);
                mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                        // Only drags of the invisible marker are followed; the visible one is
                        // moved to the nearest drawn position and its info window shows time and
                        // whole km/h.
                        if (marker.getId().equals(invisibleMarker.getId())) {
                            Position dp = getNearestDisplayPosition(marker.getPosition());
                            if (dp != null) {
                                movableMarker.setPosition(dp.getLatLng());
                                // Keeps characters 11 to 18 of the local time string for the
                                // title.
                                movableMarker.setTitle(dp.getTimeStringLocal().substring(11, 19));
                                movableMarker.setSnippet(((int) dp.getSpeed()) + " km/h");
                                movableMarker.showInfoWindow();
                            }
                        }
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // Puts the invisible marker back under the snapped visible one, so the
                        // next drag starts from the chosen point.
                        invisibleMarker.setPosition(movableMarker.getPosition());
                    }
                });
                Context mContext = getContext();
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning null keeps the map's default window frame and lets
                        // getInfoContents supply only the inside.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        LinearLayout info = new LinearLayout(mContext);
                        try {
                            // The moving start marker gets a bold 16 sp title when it has one,
                            // plus a grey 12 sp snippet; other markers get a bold 13 sp title
                            // only.
                            if (marker.getId().equals(movableMarker.getId())) {
                                info.setOrientation(LinearLayout.VERTICAL);
                                if (marker.getTitle() != null) {
                                    TextView title = new TextView(mContext);
                                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    title.setTextColor(Color.BLACK);
                                    title.setGravity(Gravity.CENTER);
                                    title.setTypeface(null, Typeface.BOLD);
                                    title.setText(marker.getTitle());
                                    info.addView(title);
                                }
                                TextView snippet = new TextView(mContext);
                                snippet.setTextColor(Color.GRAY);
                                snippet.setText(marker.getSnippet());
                                snippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                info.addView(snippet);
                            } else {
                                info.setOrientation(LinearLayout.VERTICAL);
                                TextView title = new TextView(mContext);
                                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                title.setTextColor(Color.BLACK);
                                title.setGravity(Gravity.CENTER);
                                title.setTypeface(null, Typeface.BOLD);
                                title.setText(marker.getTitle());
                                info.addView(title);
                            }
                        } catch (Exception e) {
                            // Reached when movableMarker is still null, since getId on it throws,
                            // so markers drawn outside the details view fall back to the plain
                            // title layout.
                            info.setOrientation(LinearLayout.VERTICAL);
                            TextView title = new TextView(mContext);
                            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            title.setTextColor(Color.BLACK);
                            title.setGravity(Gravity.CENTER);
                            title.setTypeface(null, Typeface.BOLD);
                            title.setText(marker.getTitle());
                            info.addView(title);
                        }
                        return info;
                    }
                });
            }
        });

        tripListLayout = mView.findViewById(R.id.trip_list_layout);

        safeZoneEditLayout = mView.findViewById(R.id.safezone_edit_layout);
        // An empty listener makes the editor panel clickable, so taps on it are taken by the panel
        // rather than passing to the views beneath.
        safeZoneEditLayout.setOnClickListener((v -> {

        }));

        magnetBtn = mView.findViewById(R.id.iv_magnet_tab2);
        updateMagnetBtn();

        // The magnet setting is kept per device under a key ending in the device id, defaulting to
        // on; a tap flips it and redraws with or without filterMagnet.
        magnetBtn.setOnClickListener((view -> {
            if (prefs.getBoolean("magnet_on_of" + TrackerApi.getSelectedDevice().getId(), true)) {
                magnetBtn.setImageDrawable(getResources().getDrawable(R.drawable.magnet_off));
                prefs.putBoolean("magnet_on_of" + TrackerApi.getSelectedDevice().getId(), false);
            } else {
                magnetBtn.setImageDrawable(getResources().getDrawable(R.drawable.magnet_on));
                prefs.putBoolean("magnet_on_of" + TrackerApi.getSelectedDevice().getId(), true);
            }
            // Set before the redraw so drawMarkers leaves the camera where it is.
            magnetClicked = true;
            drawAllPositions();
        }));

        tripListView = mView.findViewById(R.id.trip_list);
        tripListView.setHasFixedSize(true);
        tripListView.setLayoutManager(new LinearLayoutManager(getContext()));

        tripsDateList = mView.findViewById(R.id.trips_date_list);
        tripsDateList.setHasFixedSize(true);
        tripsDateList.setLayoutManager(new LinearLayoutManager(getContext()));

        View tripListExpanderUp = mView.findViewById(R.id.trip_list_expander_up);

        // The up arrow is visible while the list is collapsed, so a tap on the expander opens the
        // list when collapsed and collapses it otherwise.
        mView.findViewById(R.id.trip_list_expander).setOnClickListener((v -> {
            if (tripListExpanderUp.getVisibility() == View.VISIBLE) {
                showTripList();
            } else {
                showTripsSummary();
            }
        }));

        View.OnClickListener safezoneClick = this::safezoneClick;
        View.OnLongClickListener safezoneLongClick = this::safezoneLongClick;

        // The order added here fixes which zone index each icon shows.
        safeZoneIcons.add(mView.findViewById(R.id.safe_zone1));
        safeZoneIcons.add(mView.findViewById(R.id.safe_zone2));
        safeZoneIcons.add(mView.findViewById(R.id.safe_zone3));
        safeZoneIcons.add(mView.findViewById(R.id.safe_zone4));
        safeZoneIcons.add(mView.findViewById(R.id.safe_zone5));
        for (ImageView icon : safeZoneIcons) {
            icon.setOnClickListener(safezoneClick);
            icon.setOnLongClickListener(safezoneLongClick);
        }

        // Shares safezoneClick with the zone icons; that method tells them apart by view id.
        addSafeZoneButton = mView.findViewById(R.id.add_safe_zone);
        addSafeZoneButton.setOnClickListener(safezoneClick);

        mView.findViewById(R.id.trip_list).setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public boolean onTouch() {
                // A touch only expands the list while it is collapsed; a swipe up always expands
                // it.
                if (tripListExpanderUp.getVisibility() == View.VISIBLE) {
                    showTripList();
                    return true;
                }
                return false;
            }

            public boolean onSwipeUp() {
                showTripList();
                return true;
            }
        });

        calendarView = mView.findViewById(R.id.cv_calendar);
        calendarView.setArrowColor(Color.WHITE);
        // Weeks start on Monday; selectDate's Monday handling relies on this.
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();
        // Decorators are added in this order: every day disabled, then days in tripDates enabled
        // again, then today in bold, so only days with data can be picked.
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public void decorate(DayViewFacade view) {
                view.setDaysDisabled(true);
            }

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return true;
            }
        });
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return tripDates.contains((new SimpleDateFormat("yyyy-MM-dd")).format(day.getDate()));
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setDaysDisabled(false);
            }
        });
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Compares formatted strings, so only the calendar day counts, not the time.
                return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()).equals((new SimpleDateFormat("yyyy-MM-dd")).format(day.getDate()));
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.addSpan(new StyleSpan(Typeface.BOLD));
            }
        });
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView materialCalendarView, @NonNull CalendarDay calendarDay, boolean b) {
                // A new day clears the magnet flag so the new positions are zoomed to.
                magnetClicked = false;
                // Passes false because the user has already selected the day in the calendar.
                selectDate((new SimpleDateFormat("yyyy-MM-dd")).format(calendarDay.getDate()), false);
                allPositions.clear();
                hideTripDetails();

                updatePositions();
            }
        });

        return mView;
    }

    /**
     * Shows the off image only when a device is selected and its stored flag is false; otherwise
     * on. Any exception, for example before resources are available, leaves the image as it was.
     */
    private void updateMagnetBtn() {
        try {
            magnetBtn.setImageDrawable(getResources().getDrawable(TrackerApi.getSelectedDevice() != null
                    && !prefs.getBoolean("magnet_on_of" + TrackerApi.getSelectedDevice().getId(), true)
                            ? R.drawable.magnet_off
                            : R.drawable.magnet_on));
        } catch (Exception e) {
        }
    }

    private void setMapPadding(int PaddingTopDp, int PaddingBottomDp) {
        setMapPadding(PaddingTopDp, PaddingBottomDp, true);
    }

    /**
     * Takes padding in dp and converts it with the screen density, so 100 dp at density 2.0 gives
     * 200 px; an unchanged pair returns at once and then also skips the zoom.
     */
    private void setMapPadding(int PaddingTopDp, int PaddingBottomDp, boolean zoomMap) {
        if (PaddingTopDp == mapPaddingTop && PaddingBottomDp == mapPaddingBottom) {
            return;
        }
        MyLog.Companion.inf("setMapPadding " + PaddingTopDp + " " + PaddingBottomDp);
        mapPaddingTop = PaddingTopDp;
        mapPaddingBottom = PaddingBottomDp;
        // The catch also covers mMap still being null before onMapReady.
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mMap.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PaddingTopDp, metrics), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PaddingBottomDp, metrics));
            if (zoomMap) {
                zoomMap();
            }
        } catch (Exception e) {
        }
    }

    private void showTripList() {
        // The adapter gets its own copy, so later changes to the field do not alter the rows it
        // shows.
        final ArrayList<Trip> trips = new ArrayList<>(this.trips);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            TripListAdapter adapter = new TripListAdapter(trips, mView.getContext(), TripsInteraction);
            tripListView.setAdapter(adapter);
            Handler handler2 = new Handler();
            // A second post with no delay runs after the adapter has been set, then resizes the
            // list.
            handler2.postDelayed(() -> {
                ViewGroup.LayoutParams layoutParams = tripListView.getLayoutParams();
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
                // Row counts include the summary row: 4 or more rows get the expanded height and
                // 180 dp bottom padding, 1 row the collapsed height and 60 dp, and 0, 2 or 3 rows
                // wrap content with 120 dp.
                if (trips.size() >= 4) {
                    linearLayoutParams.height = (int) getResources().getDimension(R.dimen.trip_list_expanded_hight);
                    setMapPadding(100, 180);
                } else if (trips.size() == 1) {
                    linearLayoutParams.height = (int) getResources().getDimension(R.dimen.trip_list_collapsed_hight);
                    setMapPadding(100, 60);
                } else {
                    linearLayoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    if (trips.size() <= 3) {
                        setMapPadding(100, 120);
                    } else {
                        setMapPadding(100, 150);
                    }
                }
                // The delayed transition animates the height change and the swap of the up and
                // down arrows.
                TransitionManager.beginDelayedTransition((ConstraintLayout) mView.findViewById(R.id.fragment_tab2));
                tripListView.setLayoutParams(linearLayoutParams);
                mView.findViewById(R.id.trip_list_expander_up).setVisibility(View.GONE);
                mView.findViewById(R.id.trip_list_expander_down).setVisibility(View.VISIBLE);
                tripListView.scrollToPosition(0);
            }, 0);
        });
    }

    private void showTripsSummary() {
        // Keeps only the first entry whose type is 1, leaving a one-row list.
        final ArrayList<Trip> trips = new ArrayList<>();
        for (Trip trip : this.trips) {
            if (trip.getType() == 1) {
                trips.add(trip);
                break;
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Padding the map must run on the main thread, like the list changes.
                setMapPadding(100, 60);
                TripListAdapter adapter = new TripListAdapter(trips, mView.getContext(), TripsInteraction);
                ViewGroup.LayoutParams layoutParams = tripListView.getLayoutParams();
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
                // Freezes the list at its current measured height before the adapter swap, so the
                // collapse below starts from the shown size.
                linearLayoutParams.height = tripListView.getMeasuredHeight();
                tripListView.setLayoutParams(linearLayoutParams);
                tripListView.setAdapter(adapter);
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams layoutParams = tripListView.getLayoutParams();
                        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
                        linearLayoutParams.height = (int) getResources().getDimension(R.dimen.trip_list_collapsed_hight);
                        // When the details panel is open it is closed without a transition;
                        // otherwise the collapse is animated.
                        if (mView.findViewById(R.id.trip_list_trip_layout).getVisibility() == View.VISIBLE) {
                            trip_list_trip_layoutVisible = false;
                            mView.findViewById(R.id.trip_list_trip_layout).setVisibility(View.GONE);
                        } else {
                            TransitionManager.beginDelayedTransition((ConstraintLayout) mView.findViewById(R.id.fragment_tab2));
                        }
                        tripListView.setLayoutParams(linearLayoutParams);
                        mView.findViewById(R.id.trip_list_expander_up).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.trip_list_expander_down).setVisibility(View.GONE);
                    }
                }, 1);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void updateTrips() {
        // An empty or missing cached list counts as a miss and triggers a fetch.
        trips = TripCacher.INSTANCE.loadTrips(selectedDate);
        if (trips != null && trips.size() > 0) {
            onTripsLoaded(true);
        } else {
            // The field is replaced before the request, and the callbacks below fill this new
            // list.
            trips = new ArrayList<>();
            TrackerApi tapi = new TrackerApi(true);
            tapi.getTrips(selectedDate, new TrackerApi.ApiResult() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Today's answer uses the key today, falling back to day.
                    JSONArray arr = response.optJSONArray("today");
                    if (arr == null) {
                        arr = response.optJSONArray("day");
                    }

                    if (arr != null) {
                        trips.clear();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject td = arr.optJSONObject(i);
                            if (td != null) {
                                // Each trip keeps both the raw start and end strings and versions
                                // adjusted by their own time zone offsets; a missing number
                                // becomes 0 and a missing string becomes empty.
                                Trip trip = new Trip(td.optDouble("speed_average", 0),
                                        td.optDouble("distance", 0),
                                        td.optDouble("speed_max", 0),
                                        td.optInt("duration", 0),
                                        td.optString("time_start", ""),
                                        td.optString("time_end", ""),
                                        Utils.dateTimeStringTz(td.optString("time_start", ""), td.optDouble("time_start_tz", 0)),
                                        Utils.dateTimeStringTz(td.optString("time_end", ""), td.optDouble("time_end_tz", 0)));
                                trips.add(trip);
                            }
                        }
                    }

                    // Only a successful fetch passes false, so only server data is written to the
                    // cache.
                    onTripsLoaded(false);
                }

                @Override
                public void onError(String error) {
                    trips.clear();
                    // An error is treated like an empty cached result, so nothing is saved and the
                    // summary row still appears.
                    onTripsLoaded(true);
                }
            });
        }
    }

    private void onTripsLoaded(boolean fromCache) {
        // Average speed is weighted by distance: 10 km at 60 plus 30 km at 40 gives (600 + 1200) /
        // 40 = 45 km/h; no distance gives 0.
        double distance = 0;
        double sumDistanceForSpeed = 0;
        double speed = 0;
        for (Trip trip : trips) {
            // Each trip takes its own positions out of allPositions, which must be loaded before
            // this runs.
            trip.setPositions(allPositions, mView.getContext());
            distance += trip.getDistance();
            sumDistanceForSpeed += trip.getSpeed() * trip.getDistance();
        }

        // save cache
        if (!fromCache) {
            // Saved before the summary row is inserted, so the cache holds only real trips.
            TripCacher.INSTANCE.saveTrips(selectedDate, trips);
        }

        speed = distance > 0 ? sumDistanceForSpeed / distance : 0;
        // The summary carries the day, or today's date when none is selected, in the start-time
        // slot and its trip count separately.
        Trip totalTrip = new Trip(speed, distance, 0, 0, selectedDate != null ? selectedDate: (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()),
                "",
                "",
                "");
        totalTrip.setTripsCount(trips.size());
        totalTrip.setType(Trip.TYPE_DAY_SUMMARY);
        // Inserted at index 0, which TripsInteraction and the list code depend on.
        trips.add(0, totalTrip);

        showTripsSummary();
        drawAllPositions();
    }

    private void drawAllPositions() {
        // A local list distinct from the field of the same name; drawMarkers fills the field.
        ArrayList<Position> displayPositions = new ArrayList<>();
        for (Position position : allPositions) {
            try {
                // Only non-null positions with tag 0 are drawn as loose points; an exception while
                // reading one skips just that position.
                if (position == null || position.getTag() != 0) {
                    continue;
                }
                displayPositions.add(position);
            } catch (Exception e) {
            }
        }
        // Loose points are drawn with clear set, wiping the map first; each trip is then drawn on
        // top as a line without clearing, so the trips also extend the zoom bounds.
        drawMarkers(filterMagnet(displayPositions), false, true);
        if (trips != null && trips.size() > 0) {
            for (Trip trip : trips) {
                drawMarkers(trip.getPositions(), true, false);
            }
        }
    }

    /**
     * When the magnet is on for the selected device, removes crowded points, with earlier points
     * winning ties; when off, or with fewer than two points, the same list is returned.
     */
    private ArrayList<Position> filterMagnet(ArrayList<Position> input) {
        if (TrackerApi.getSelectedDevice() == null || !prefs.getBoolean("magnet_on_of" + TrackerApi.getSelectedDevice().getId(), true)) {
            return input;
        }

        if (input == null || input.size() <= 1) {
            return input;
        }

        ArrayList<Position> output = new ArrayList<>();

        boolean[] output_marks = new boolean[input.size()];

        for (int i = 0; i < input.size(); i++) {
            if (output_marks[i]) {
                continue;
            }
            Position p1 = input.get(i);
            for (int j = i + 1; j < input.size(); j++) {
                if (output_marks[j]) {
                    continue;
                }
                Position p2 = input.get(j);

                // Two points both below type 20 that are closer than 70 m drop the later one; a
                // pair with one below 20 and one 20 or above never drops either.
                if (p1.getType() < 20 && p2.getType() < 20 && p1.toLocation().distanceTo(p2.toLocation()) < 70) {
                    output_marks[j] = true;
                } else if (p1.getType() >= 20 && p2.getType() >= 20) {
                    if (p1.getType() < p2.getType() && p1.toLocation().distanceTo(p2.toLocation()) < 2100) {
                        output_marks[j] = true;
                    } else if (p1.getType() > p2.getType() && p1.toLocation().distanceTo(p2.toLocation()) < 2100) {
                        output_marks[i] = true;
                    } else if (p1.toLocation().distanceTo(p2.toLocation()) < 700) {
                        output_marks[j] = true;
                    }
                }
            }
        }

        // Unmarked points are copied out in their original order.
        for (int i = 0; i < input.size(); i++) {
            if (!output_marks[i]) {
                output.add(input.get(i));
            }
        }
        return output;
    }

    private void showNextTripDetails() {
        TransitionManager.beginDelayedTransition((ViewGroup) mView.findViewById(R.id.trip_list_layout));
        // Steps past the last trip are wrapped by TripsInteraction.
        TripsInteraction.onClick(tripDetailsPosition + 1);
    }

    private void showPrevTripDetails() {
        TransitionManager.beginDelayedTransition((ViewGroup) mView.findViewById(R.id.trip_list_layout));
        // From the first trip, -1 wraps to the last trip instead of reaching the summary row at
        // index 0.
        if (tripDetailsPosition == 1) {
            TripsInteraction.onClick(-1);
        } else {
            TripsInteraction.onClick(tripDetailsPosition - 1);
        }
    }

    public void hideTripDetails() {
        TransitionManager.beginDelayedTransition((ViewGroup) mView.findViewById(R.id.trip_list_layout));
        mView.findViewById(R.id.trip_list_trip_layout).setVisibility(View.GONE);
        trip_list_trip_layoutVisible = false;
        mView.findViewById(R.id.trip_list_list_layout).setVisibility(View.VISIBLE);

        // Redraws the whole day, which clears the trip-only view and zooms back out unless the
        // magnet flag is set.
        drawAllPositions();
    }

    public void showTripDetails(final Trip trip) {
        // Saves the padding only when it is not already 80, so stepping between trips keeps the
        // value from before the panel opened.
        if (mapPaddingBottom != 80) {
            mapPaddingBottomBeforeTripDetails = mapPaddingBottom;
        }
        setMapPadding(100, 80, false);
        // drawMarkers only posts its drawing, so when this runs on the main thread the flag set
        // below is already true when markers are drawn, giving the draggable start marker.
        drawMarkers(trip.getPositions(), true, true);

        ((TextView) mView.findViewById(R.id.trip_layout_trip_distance)).setText(String.format("%.2f", trip.getDistance()) + " km");
        ((TextView) mView.findViewById(R.id.trip_layout_trip_start_time)).setText(trip.getStartTimeTimeStringLocal());
        ((TextView) mView.findViewById(R.id.trip_layout_trip_end_time)).setText(trip.getEndTimeTimeStringLocal());

        ((TextView) mView.findViewById(R.id.trip_layout_trip_average_speed)).setText(String.format("%.0f", trip.getSpeed()) + " km/h");
        ((TextView) mView.findViewById(R.id.trip_layout_trip_maximum_speed)).setText(String.format("%.0f", trip.getMaxSpeed()) + " km/h");
        ((TextView) mView.findViewById(R.id.trip_layout_trip_duration)).setText(DateUtils.formatElapsedTime(trip.getDuration()) + " min");

        ((TextView) mView.findViewById(R.id.trip_layout_trip_start_address)).setText(trip.getStartAddress());
        ((TextView) mView.findViewById(R.id.trip_layout_trip_end_address)).setText(trip.getEndAddress());

        TransitionManager.beginDelayedTransition((ViewGroup) mView.findViewById(R.id.trip_list_layout));
        mView.findViewById(R.id.trip_list_list_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.trip_list_trip_layout).setVisibility(View.VISIBLE);

        trip_list_trip_layoutVisible = true;

        showHints();

        // Listeners are set again on each call and replace the earlier ones.
        mView.findViewById(R.id.trip_layout_trip_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTripDetails();
                // Restores the padding from before the panel opened, then forgets it.
                if (mapPaddingBottomBeforeTripDetails != 0) {
                    setMapPadding(100, mapPaddingBottomBeforeTripDetails);
                    mapPaddingBottomBeforeTripDetails = 0;
                }
            }
        });
        // This and the next empty listener make the panel areas clickable, so taps there are taken
        // by the panel rather than passing through.
        mView.findViewById(R.id.shape_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mView.findViewById(R.id.trip_list_trip_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A swipe right goes back a trip and a swipe left goes forward, the same as the buttons
        // below.
        mView.findViewById(R.id.trip_list_trip_background).setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            public boolean onSwipeRight() {
                showPrevTripDetails();
                return true;
            }

            public boolean onSwipeLeft() {
                showNextTripDetails();
                return true;
            }
        });
        mView.findViewById(R.id.prev_trip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevTripDetails();
            }
        });
        mView.findViewById(R.id.next_trip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextTripDetails();
            }
        });
    }

    public void selectDate(String date) {
        selectDate(date, true);
    }

    /**
     * Today's date is stored as null, so today is always loaded under the today key. The calendar
     * page is moved to the day, and autoMakeSelected also marks it selected.
     */
    public void selectDate(String date, boolean autoMakeSelected) {
        if (date == null) {
            this.selectedDate = null;
        } else {
            if (date.equals((new SimpleDateFormat("yyyy-MM-dd")).format(new Date()))) {
                this.selectedDate = null;
            } else {
                this.selectedDate = date;
            }
        }

        Date shownDate = null;
        try {
            if (this.selectedDate == null) {
                shownDate = new Date();
            } else {
                // Parses the date argument, which equals selectedDate on this path; a parse
                // failure skips all calendar changes below.
                shownDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(date);

            }
            calendarView.setCurrentDate(shownDate);
            if (autoMakeSelected) {
                calendarView.setSelectedDate(shownDate);
            }

            // When the day has changed since the last check, the maximum date is moved to now so
            // the new day can be chosen.
            if (!(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).equals((new SimpleDateFormat("yyyy-MM-dd").format(selectDateToday)))) {
                selectDateToday = new Date();
                calendarView.state().edit()
                        .setMaximumDate(Calendar.getInstance())
                        .commit();
            }

            Calendar c = Calendar.getInstance();
            c.setTime(shownDate);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // Only the page shown moves; the selected date stays where set above.
            if (dayOfWeek == Calendar.MONDAY) {
                c.add(Calendar.DAY_OF_MONTH, 1); // on Mondays, move the shown date one day ahead
                calendarView.setCurrentDate(c);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void updatePositions() {
        // An empty or missing cached list counts as a miss and is fetched from the server.
        allPositions = TripCacher.INSTANCE.loadPositions(selectedDate);
        if (allPositions != null && allPositions.size() > 0) {
            updateTrips();
        } else {
            // The field is replaced before the request, and the callbacks below fill this new
            // list.
            allPositions = new ArrayList<>();
            TrackerApi tapi = new TrackerApi(true);
            tapi.getPositions(selectedDate, new TrackerApi.ApiResult() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The days array fills tripDates, and today is always added even when the
                    // server leaves it out, so today stays selectable.
                    JSONArray dates = response.optJSONArray("days");
                    if (dates != null) {
                        tripDates.clear();
                        MyLog.Companion.inf("TrackerApi", "got " + dates.length() + " dates");
                        String today = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
                        for (int i = 0; i < dates.length(); i++) {
                            String date = dates.optString(i, "");
                            if (date.length() > 0) {
                                tripDates.add(date);
                                if (date.equals(today)) {
                                    today = null;
                                }
                            }
                        }
                        if (today != null) {
                            tripDates.add(today);
                        }
                        // Decorators are rerun on the main looper so the calendar picks up the new
                        // set of enabled days.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                calendarView.invalidateDecorators();
                            }
                        });
                    }

                    JSONArray currentDayJSA = null;

                    // For today the data comes under today, falling back to day, and the calendar
                    // is then marked on today; another day's data comes under day.
                    if (selectedDate == null) {
                        currentDayJSA = response.optJSONArray("today");
                        if (currentDayJSA == null) {
                            currentDayJSA = response.optJSONArray("day");
                        }
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectDate((new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));
                            }
                        });
                    } else {
                        currentDayJSA = response.optJSONArray("day");
                    }
                    // With no day array nothing further happens and updateTrips is not called.
                    if (currentDayJSA != null) {
                        allPositions.clear();
                        for (int i = 0; i < currentDayJSA.length(); i++) {
                            try {
                                // An entry missing lat or lon throws inside the try and is
                                // skipped; the other fields fall back to defaults.
                                JSONObject posTime = currentDayJSA.getJSONObject(i);
                                Position position = new Position(new LatLng(posTime.getDouble("lat"), posTime.getDouble("lon")),
                                        posTime.optString("time"),
                                        Utils.dateTimeStringTz(posTime.optString("time", ""), posTime.optLong("tz", 0)),
                                        posTime.optDouble("speed", 0),
                                        posTime.optInt("type")
                                );
                                allPositions.add(position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The positions are cached before updateTrips, which hands them to the
                        // trips.
                        TripCacher.INSTANCE.savePositions(selectedDate, allPositions);
                        updateTrips();
                    }
                }

                @Override
                public void onError(String error) {
                    // On error both the dates and positions are emptied, and trip loading still
                    // runs so the list shows an empty summary.
                    tripDates.clear();
                    allPositions.clear();
                    updateTrips();
                }
            });
        }
    }

    private void drawMarkers(final ArrayList<Position> positions, final boolean isTrip, final boolean clear) {
        if (mMap == null) {
            return;
        }
        // displayPositions is updated at once on the calling thread, while the map work is posted
        // to the main looper.
        if (clear) {
            displayPositions.clear();
        }
        displayPositions.addAll(positions);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A fragment detached before the post runs has no context, so nothing is drawn.
                if (getContext() == null) {
                    return;
                }
                // Clearing the map also removes the safe-zone circles, so each one is drawn again
                // and the bounds start over.
                if (clear) {
                    mMap.clear();
                    mapBounds = null;
                }

                if (clear) {
                    for (SafeZone safezone : safeZones) {
                        safezone.setCircle();
                    }
                }

                float width = getResources().getDimension(R.dimen.map_line_width);
                int color = getResources().getColor(R.color.dark_red_transperant);
                // One line is built per call and is added to the map only for a trip.
                PolylineOptions line = new PolylineOptions().color(color).width(width);

                for (int i = 0; i < positions.size(); i++) {
                    try {
                        Position position = positions.get(i);

                        if (mapBounds == null) {
                            mapBounds = new LatLngBounds.Builder();
                        }
                        // Every position widens the bounds, including trip points between the ends
                        // that get no marker.
                        mapBounds.include(position.getLatLng());


                        if (isTrip) {
                            line.add(position.getLatLng());
                        }

                        // trips only get markers at their first and last position
                        if (!isTrip || i == 0 || i == positions.size() - 1) {
                            // Titles keep the local time string from character 10 onward.
                            Marker marker = mMap.addMarker(new MarkerOptions().position(position.getLatLng()).title(position.getTimeStringLocal().substring(10)));
                            if (isTrip && i == 0) {
                                // Outside the details view the start marker gets the plain start
                                // icon.
                                if (!trip_list_trip_layoutVisible) {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.start_location));
                                } else {
                                    // In the details view the start marker gets a 1.5 times icon
                                    // with the hold-to-drag hint, and an invisible draggable
                                    // marker with a 1.8 times icon sits over it; a 40 by 40 icon
                                    // gives 60 by 60 and 72 by 72, so a press lands on the
                                    // invisible one.
                                    movableMarker = marker;
                                    invisibleMarker = mMap.addMarker(new MarkerOptions().position(position.getLatLng()).alpha(0).draggable(true));

                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.start_location);
                                    int width_ = (int) (bitmap.getWidth() * 1.5);
                                    int height_ = (int) (bitmap.getHeight() * 1.5);
                                    Bitmap scaledIcon = Bitmap.createScaledBitmap(bitmap, width_, height_, true);
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledIcon));
                                    marker.setTitle(null);
                                    marker.setSnippet(getString(R.string.hold_to_drag));
                                    marker.showInfoWindow();

                                    width_ = (int) (bitmap.getWidth() * 1.8);
                                    height_ = (int) (bitmap.getHeight() * 1.8);
                                    scaledIcon = Bitmap.createScaledBitmap(bitmap, width_, height_, false);
                                    invisibleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledIcon));
                                }
                            } else if (isTrip && i == positions.size() - 1) {
                                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_end));
                            } else {
                                // Loose points are iconed by type: below 20, exactly 21, and any
                                // other value.
                                if (position.getType() < 20) {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gps_small));
                                } else if (position.getType() == 21) {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.cell_wifi_location));
                                } else {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_lbs));
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }
                if (isTrip) {
                    mMap.addPolyline(line);
                }
                // A magnet toggle redraws without moving the camera.
                if (!magnetClicked) {
                    zoomMap();
                    magnetClicked = false;
                }
            }
        });
    }

    private void zoomMap() {
        try {
            // Building bounds with nothing included throws; the catch below covers that case as
            // well as mMap being null.
            LatLngBounds bounds = (mapBounds == null ? null : mapBounds.build());
            int padding_ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
            CameraUpdate cu = null;
            // One position gives a zoom-15 view centred on it, several give a bounds fit with 65
            // dp padding, and none leaves the camera alone.
            if (displayPositions.size() == 1) {
                cu = CameraUpdateFactory.newLatLngZoom(displayPositions.get(0).getLatLng(), 15);
            } else if (displayPositions.size() > 1 && bounds != null) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, padding_);
            }
            if (cu != null) {
                mMap.animateCamera(cu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSafeZones() {
        TrackerApi tapi = new TrackerApi(false);
        tapi.getSafeZones(new TrackerApi.ApiResult() {
            @Override
            public void onSuccess(JSONObject response) {
                Handler handler = new Handler(Looper.getMainLooper());
                // On the main looper, after 5 ms, every existing zone is destroyed and the list is
                // rebuilt from the response.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        for (SafeZone sz : safeZones) {
                            sz.destroy();
                        }
                        safeZones.clear();

                        // Each key of the response is a zone name whose value holds lat, lon,
                        // radius, active and an optional iconId.
                        JSONArray names = response.names();
                        if (names != null) {
                            try {
                                for (int i = 0; i < names.length(); i++) {
                                    String name = names.getString(i);
                                    JSONObject sz = response.optJSONObject(name);
                                    safeZones.add(new SafeZone(name,
                                            new LatLng(sz.getDouble("lat"), sz.getDouble("lon")),
                                            (int) (sz.getDouble("radius") * 1000f),
                                            sz.getInt("active") == 1,
                                            sz.optInt("iconId", SafeZone.ICON_HOME_RED),
                                            true)
                                    );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        redrawSafeZoneIcons();
                    }
                }, 5);
            }

            @Override
            public void onError(String error) {
                // An error empties the zone list and its icons.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SafeZone sz : safeZones) {
                            sz.destroy();
                        }
                        safeZones.clear();
                        redrawSafeZoneIcons();
                    }
                });
            }
        });
    }

    public void redrawSafeZoneIcons() {
        TransitionManager.beginDelayedTransition((ViewGroup) mView.findViewById(R.id.ll_safe_zones));
        // Hides all five icons first, so a zone without a slot, or a destroyed zone, leaves its
        // icon hidden.
        for (int i = 0; i < maxSafeZones; i++) {
            safeZoneIcons.get(i).setVisibility(View.GONE);
        }
        lastSzIcon = -1;

        int destroyedCount = 0;
        for (int i = 0; i < safeZones.size(); i++) {
            if (safeZones.get(i).isDestroyed()) {
                destroyedCount++;
                continue;
            }
            if (safeZones.get(i).isSynced()) {
                lastSzIcon = i;
            }
            // The zone at index i is bound to icon i, which is why the slot order matters.
            safeZones.get(i).setImageViewIcon(safeZoneIcons.get(i));
            safeZones.get(i).drawIcon();
        }
        // Destroyed zones do not count towards the limit, so deleting one brings the add button
        // back.
        if (safeZones.size() - destroyedCount >= maxSafeZones) {
            addSafeZoneButton.setVisibility(View.GONE);
        } else {
            addSafeZoneButton.setVisibility(View.VISIBLE);
        }

        showHints();
    }

    private boolean syncSafeZones() {
        //test for name duplicates first
        for (int i = 0; i < safeZones.size(); i++) {
            for (int x = 0; x < safeZones.size(); x++) {
                if (i != x) {
                    if (safeZones.get(i).getName().equals(safeZones.get(x).getName())) {
                        new HandToast(getContext(), getResources().getString(R.string.safezone_duplicate_names), HandToast.ATTENTION);
                        return false;
                    }
                }
            }
        }
        // Only zones that are not destroyed are sent.
        for (SafeZone safezone : safeZones) {
            if (!safezone.isDestroyed()) {
                safezone.sync();
            }
        }
        Handler handler = new Handler();
        // The icons are redrawn 3 seconds later, whether or not the syncs have finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                redrawSafeZoneIcons();
            }
        }, 3000);
        return true;
    }

    public void editSafeZone(SafeZone sz, boolean editable) {
        // While the editor is open, further requests are ignored.
        if (safeZoneEditLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // Passes true as showSafeZoneEditor's second argument, so the name field is always enabled
        // from here. This method's editable becomes isEdit, which picks the delete icon over the
        // close icon.
        showSafeZoneEditor(sz, true, editable);
    }

    public void showSafeZoneEditor(SafeZone sz, boolean editable, boolean isEdit) {
        try {
            setMapPadding(100, 100);
        } catch (Exception e) {
        }

        // Cleared so the camera animation below cannot move the zone before the first idle.
        editSafeZoneCameraIsSet = false;

        safeZoneEditLayout.setVisibility(View.VISIBLE);
        TextView tvRadius = mView.findViewById(R.id.safezone_edit_radius);
        SeekBar seekBar = mView.findViewById(R.id.safezone_edit_radius_seekbar);
        EditText etName = mView.findViewById(R.id.safezone_edit_name);
        etName.setEnabled(editable);
        ImageView iconTitle = mView.findViewById(R.id.safezone_edit_icon);
        ImageView iconButton = mView.findViewById(R.id.safezone_edit_icon_button);
        ImageView ivColorButton = mView.findViewById(R.id.safezone_edit_color_button);

        ImageView ivDelete = mView.findViewById(R.id.safezone_edit_delete);
        ivDelete.setImageResource(isEdit ? R.drawable.ic_delete_white : R.drawable.ic_close_white);

        // Old listeners are removed before any field is filled; otherwise setText on the name
        // would fire the previous zone's watcher and rename that zone, and setProgress would fire
        // the old radius handler.
        mMap.setOnCameraMoveListener(null);
        mMap.setOnCameraIdleListener(null);
        seekBar.setOnSeekBarChangeListener(null);
        if (editSafeZoneNameTextWatcher != null) {
            etName.removeTextChangedListener(editSafeZoneNameTextWatcher);
        }
        mView.findViewById(R.id.safezone_edit_delete).setOnClickListener(null);
        mView.findViewById(R.id.safezone_edit_save).setOnClickListener(null);

        iconTitle.setImageDrawable(sz.getSmallIconDrawable());
        iconButton.setImageDrawable(sz.getSmallIconDrawable());
        etName.setText(sz.getName());
        
        // A colour not in this list leaves the button image as it was.
        switch (sz.getColorID()) {
            case R.color.sz_blue:
                ivColorButton.setImageResource(R.drawable.round_shape_sz_blue);
                break;
            case R.color.sz_green:
                ivColorButton.setImageResource(R.drawable.round_shape_sz_green);
                break;
            case R.color.sz_orange:
                ivColorButton.setImageResource(R.drawable.round_shape_sz_orange);
                break;
            case R.color.sz_red:
                ivColorButton.setImageResource(R.drawable.round_shape_sz_red);
                break;
            case R.color.sz_violet:
                ivColorButton.setImageResource(R.drawable.round_shape_sz_violet);
                break;
        }

        etName.addTextChangedListener(
                editSafeZoneNameTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        final int cursor = etName.getSelectionStart();
                        // Cuts names longer than 16 characters and keeps the cursor within them;
                        // the setText reenters this watcher, which then finds 16 or fewer and only
                        // copies the name into the zone.
                        if (s.toString().length() > 16) {
                            etName.setText(s.subSequence(0, 16));
                            etName.setSelection((cursor > 16 ? 16 : cursor));
                        }
                        sz.setName(etName.getText().toString());
                    }
                }
        );

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                LatLng newLatLng;
                // After the first idle, panning moves the zone's centre with the camera target, so
                // the user places the zone by moving the map.
                if(editSafeZoneCameraIsSet) {
                    newLatLng= mMap.getCameraPosition().target;
                    sz.setLatLng(newLatLng);
                }
            }
        });
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Only an unsynced zone is moved and shown on idle; a synced one changes centre
                // only through camera moves.
                if(!sz.isSynced()) {
                    LatLng newLatLng = mMap.getCameraPosition().target;
                    sz.setLatLng(newLatLng);
                    sz.showCircle();
                }
                editSafeZoneCameraIsSet = true;
            }
        });

        // The four points one radius north, east, south and west of the centre frame the whole
        // circle.
        mapBounds = new LatLngBounds.Builder();
        mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 0));
        mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 90));
        mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 180));
        mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 270));

        int padding_ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), padding_));

        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.dark_red), PorterDuff.Mode.SRC_IN);
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.dark_red), PorterDuff.Mode.SRC_IN);
        if (sz.getRadius() < 1000) {
            tvRadius.setText(sz.getRadius() + " m");
        } else {
            tvRadius.setText(String.format("%.1f km", sz.getRadius() / 1000d));
        }
        // progress and radius are mapped through a cubic curve
        seekBar.setProgress((int) (21.618d * Math.pow((((double) sz.getRadius()) - 50d) * 0.02d, 1d / 3d)));
        // Attached after setProgress above, so the initial position does not change the radius.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                double p = i;
                // Radius is 50 plus 50 times (progress / 21.618) cubed: progress 0 gives 50 m, and
                // 100 gives 50 plus 50 times 98.98, about 4999 m.
                p = Math.pow(p / 21.618d, 3);
                p = p / 100d * 5000d;
                p += 50d;
                sz.setRadius((int) Math.round(p));

                // Under 1000 m the radius is shown in metres, otherwise in km with one decimal, so
                // 1234 shows as 1.2 km.
                if (sz.getRadius() < 1000) {
                    tvRadius.setText(sz.getRadius() + " m");
                } else {
                    tvRadius.setText(String.format("%.1f km", sz.getRadius() / 1000d));
                }

                mapBounds = new LatLngBounds.Builder();
                mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 0));
                mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 90));
                mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 180));
                mapBounds.include(SphericalUtil.computeOffset(sz.getLatLng(), sz.getRadius(), 270));

                int padding_ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                // The reframing animation must not drag the centre, so camera-move handling waits
                // for the next idle.
                editSafeZoneCameraIsSet = false;
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), padding_));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mView.findViewById(R.id.safezone_edit_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // A zone not yet synced is removed locally at once without asking.
                if (!sz.isSynced()) {
                    try {
                        setMapPadding(100, 0);
                    } catch (Exception e) {
                    }
                    safeZoneEditLayout.setVisibility(View.GONE);
                    mMap.setOnCameraMoveListener(null);
                    mMap.setOnCameraIdleListener(null);
                    safeZones.remove(sz);
                    sz.destroy();
                    redrawSafeZoneIcons();
                    return;
                }
                AlertDialog dialog = (new AlertDialog.Builder(getContext())
                        .setMessage(R.string.delete_zone_prompt)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { //answering y
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    setMapPadding(100, 0);
                                } catch (Exception e) {
                                }
                                safeZoneEditLayout.setVisibility(View.GONE);  // yes button exits
                                mMap.setOnCameraMoveListener(null);
                                mMap.setOnCameraIdleListener(null);
                                // The local zone is removed only after the server confirms the
                                // delete. The panel is already closed, and on error the zone
                                // stays.
                                // The server knows the zone by its last synced name.
                                new TrackerApi(prefs).deleteSafeZone(sz.getOldName(), new TrackerApi.ApiResult() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Removal runs on the main looper because it changes
                                                // the list and icons.
                                                safeZones.remove(sz);
                                                sz.destroy();
                                                redrawSafeZoneIcons();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { //answering no
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }))
                        .create();
                dialog.show();
            }
        });

        mView.findViewById(R.id.safezone_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A duplicate name keeps the editor open; syncSafeZones shows why.
                if (!syncSafeZones()) return;
                // Reached only when every name is unique.
                sz.setSaved(true);
                Utils.hideKeyboard(getActivity());
                try {
                    setMapPadding(100, 0);
                } catch (Exception e) {
                }
                safeZoneEditLayout.setVisibility(View.GONE);
                redrawSafeZoneIcons();
                mMap.setOnCameraMoveListener(null);
                mMap.setOnCameraIdleListener(null);
                // Runs the sync and the delayed icon redraw a second time, now with the editor
                // closed.
                syncSafeZones();
            }
        });

        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the dialog closes, the editor's icons and the zone row are refreshed.
                new ChooseSZIconDialog().showDialog(getActivity(), sz, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        iconTitle.setImageDrawable(sz.getSmallIconDrawable());
                        iconButton.setImageDrawable(sz.getSmallIconDrawable());
                        redrawSafeZoneIcons();
                    }
                });
            }
        });

        ivColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the dialog closes, the colour button, icons and zone row are refreshed.
                new ChooseSZColorDialog().showDialog(getActivity(), sz, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        switch (sz.getColorID()) {
                            case R.color.sz_blue:
                                ivColorButton.setImageResource(R.drawable.round_shape_sz_blue);
                                break;
                            case R.color.sz_green:
                                ivColorButton.setImageResource(R.drawable.round_shape_sz_green);
                                break;
                            case R.color.sz_orange:
                                ivColorButton.setImageResource(R.drawable.round_shape_sz_orange);
                                break;
                            case R.color.sz_red:
                                ivColorButton.setImageResource(R.drawable.round_shape_sz_red);
                                break;
                            case R.color.sz_violet:
                                ivColorButton.setImageResource(R.drawable.round_shape_sz_violet);
                                break;
                        }
                        iconTitle.setImageDrawable(sz.getSmallIconDrawable());
                        iconButton.setImageDrawable(sz.getSmallIconDrawable());
                        redrawSafeZoneIcons();
                    }
                });
            }
        });
    }

    /**
     * Long-pressing a zone icon opens the editor in edit mode.
     */
    public boolean safezoneLongClick(View v)
    {
        int vID=v.getId();
        int number=0;
        // Cases fall through, so each icon adds one per case below it: safe_zone5 counts to 5 and
        // safe_zone1 to 1, giving the list index number - 1.
        switch (vID) {
            default:
                break;
            case R.id.safe_zone5:
                number++;
            case R.id.safe_zone4:
                number++;
            case R.id.safe_zone3:
                number++;
            case R.id.safe_zone2:
                number++;
            case R.id.safe_zone1:
                number++;
                // Long presses come only from visible icons, and redrawSafeZoneIcons shows icon i
                // only for a zone at index i.
                editSafeZone(safeZones.get(number - 1), true);
                break;
        }
        return true;
    }

    public void safezoneClick(View v) {
        int vID = v.getId();
        int number = 0;
        // Same falling count as safezoneLongClick; ids of neither kind return at once.
        switch (vID) {
            default:
                return;
            case R.id.safe_zone5:
                number++;
            case R.id.safe_zone4:
                number++;
            case R.id.safe_zone3:
                number++;
            case R.id.safe_zone2:
                number++;
            case R.id.safe_zone1:
                number++;
                // The bounds check keeps a press on an icon whose zone is gone from reaching the
                // list.
                if (safeZones == null || safeZones.size() <= number - 1 || number - 1 < 0) {
                    return;
                }
                // Toggling is asked of the zone; on success the icons are redrawn and on error the
                // message is shown, both on the main looper.
                safeZones.get(number - 1).toggleEnabled(new TrackerApi.ApiResult() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            redrawSafeZoneIcons();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            new HandToast(mView.getContext(), error, HandToast.ERROR);
                        });
                    }
                });
                return;
            case R.id.add_safe_zone:
                if (safeZoneEditLayout.getVisibility() == View.VISIBLE) {
                    return;
                }

                // This count includes destroyed zones still in the list.
                if (safeZones.size() >= maxSafeZones) {
                    return;
                }
                // Picks the lowest free SafeZoneN name: with SafeZone1 and SafeZone3 taken, it
                // stops at 2; the loop tries at most five numbers.
                int sznum = 1;
                for (int i = 0; i < maxSafeZones; i++) {
                    boolean exists = false;
                    for (SafeZone sz : safeZones) {
                        if (sz.getName().equals("SafeZone" + sznum)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        break;
                    }
                    sznum++;
                }

                final int zoneNumberFinal = sznum;
                new TrackerApi(true).getInfo(new TrackerApi.ApiResult() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Position lastPosition = null;
                        try {
                            JSONObject gpsINFO = response.optJSONObject("gps");
                            JSONObject geoINFO = response.optJSONObject("geolocation");

                            Position gpsPos = null;
                            Position geoPos = null;
                            int gpsTS = 0;
                            int geoTS = 0;
                            int geoAcc = 99999;

                            // A GPS fix is used only when its count is above 0; a geolocation
                            // needs no count and is typed 21.
                            if (gpsINFO != null) {
                                if (gpsINFO.optDouble("count", 0) > 0) {
                                    gpsPos = new Position(new LatLng(gpsINFO.getDouble("lat"), gpsINFO.getDouble("lon")), "", "", 0, 0);
                                    gpsTS = gpsINFO.getJSONObject("time").getInt("unix");
                                }
                            }
                            if (geoINFO != null) {
                                geoPos = new Position(new LatLng(geoINFO.getDouble("lat"), geoINFO.getDouble("lon")), "", "", 0, 21);
                                geoAcc = geoINFO.getInt("acc");
                                geoTS = geoINFO.getJSONObject("time").getInt("unix");
                            }
                            // prefer a recent GPS fix, then an accurate geolocation, then an older GPS fix
                            if (gpsPos != null && gpsTS > geoTS - 15) {
                                lastPosition = gpsPos;
                            } else if (geoPos != null && geoAcc <= 7) {
                                lastPosition = geoPos;
                            } else if (gpsPos != null && gpsTS > geoTS - 30) {
                                lastPosition = gpsPos;
                            } else if (geoPos != null) {
                                lastPosition = geoPos;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Position fLastPos = lastPosition;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fLastPos != null) {
                                    // The new zone starts unsynced, and editSafeZone with false
                                    // shows a close button instead of delete.
                                    safeZones.add(new SafeZone("SafeZone" + zoneNumberFinal, fLastPos.getLatLng(), false));
                                } else {
                                    safeZones.add(new SafeZone("SafeZone" + zoneNumberFinal, mMap.getCameraPosition().target, false));
                                }
                                SafeZone safezone = safeZones.get(safeZones.size() - 1);
                                editSafeZone(safezone, false);
                                redrawSafeZoneIcons();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When the info request fails, the zone is placed at the current
                                // camera centre.
                                safeZones.add(new SafeZone("SafeZone" + zoneNumberFinal, mMap.getCameraPosition().target, false));
                                SafeZone safezone = safeZones.get(safeZones.size() - 1);
                                editSafeZone(safezone, false);
                                redrawSafeZoneIcons();
                            }
                        });
                    }
                });
                return;
        }
    }

    /**
     * Set by onTabSelection; delayed tips and the reload in onResume run only while this tab is
     * selected.
     */
    boolean tabSelected = false;

    /**
     * Shows at most one tip per call, choosing the first that applies of tips 5, 6, 7 and 8, and
     * only when TabsFragment.tipShow is 0. Each tip shows after a delay, and only if the tab is
     * still selected then.
     */
    public void showHints() {
        if (TabsFragment.tipShow != 0) {
            return;
        }
        try {
            // Tip 5 needs the add button to be visible.
            if (!prefs.getBoolean("tip5Shown", false) && addSafeZoneButton.getVisibility() == View.VISIBLE) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHintPending = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tabSelected && getFragmentManager() != null) {
                                    ((TabsFragment) getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(5);
                                }
                                showHintPending = false;
                            }
                        }, 1000);
                    }
                });

            } else if (lastSzIcon >= 0 && !prefs.getBoolean("tip6Shown", false)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Index taken when the runnable runs, so the delayed tip points at that
                        // zone's icon.
                        final int iconIndex = lastSzIcon;
                        showHintPending = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tabSelected && getFragmentManager() != null) {
                                    ((TabsFragment) getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(6, safeZones.get(iconIndex).getImageViewIcon());
                                }
                                showHintPending = false;
                            }
                        }, 800);
                    }
                });

            } else if (trips.size() > 1 && !prefs.getBoolean("tip7Shown", false) &&
                    safeZoneEditLayout.getVisibility() != View.VISIBLE) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tip 7 expands a collapsed list first and is skipped while another tip is
                        // pending; if the list is already expanded, the tip is recorded as shown
                        // without showing it.
                        if (mView.findViewById(R.id.trip_list_expander_up).getVisibility() == View.VISIBLE) {
                            if (tabSelected && !showHintPending) {
                                showTripList();
                                showHintPending = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (tabSelected && getFragmentManager() != null) {
                                            ((TabsFragment) getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(7);
                                        }
                                        showHintPending = false;
                                    }
                                }, 1200);
                            }
                        } else {
                            prefs.putBoolean("tip7Shown", true);
                        }
                    }
                });
            } else if (!prefs.getBoolean("tip8Shown", false) && trips.size() > 2 && trip_list_trip_layoutVisible) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHintPending = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tabSelected && getFragmentManager() != null) {
                                    ((TabsFragment) getFragmentManager().findFragmentById(R.id.layout_activity_main)).showTip(8);
                                }
                                showHintPending = false;
                            }
                        }, 1500);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEverything() {
        // Closes any open trip details, then refreshes the magnet button and reloads positions.
        hideTripDetails();
        // The magnet setting is kept per device, so the button shows the selected device's setting.
        updateMagnetBtn();

        updatePositions();
        Handler handler = new Handler(Looper.getMainLooper());
        // Zones and the default padding follow one second after the reload starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSafeZones();
                setMapPadding(100, 60);
            }
        }, 1000);
    }

    public void onDeviceSelection() {
        MyLog.Companion.inf(TAG, "onDeviceSelection" + (prefs == null ? " no prefs!" : ""));

        // A visible tab closes the editor and reloads today for the new device; otherwise only the
        // map is cleared, and onTabSelection reloads later.
        if (tabSelected && mView != null) {
            safeZoneEditLayout.setVisibility(View.GONE);

            selectDate(null);
            allPositions.clear();
            updateEverything();
        } else {
            if (mView != null) {
                if (mMap != null) {
                    mMap.clear();
                }
            }
        }
    }

    public void onTabSelection(boolean selected) {
        MyLog.Companion.inf(TAG, "Tab Selected -> " + selected);
        tabSelected = selected;
        // Leaving the tab clears the map.
        if (!selected) {
            if (mMap != null) {
                mMap.clear();
            }
        }
        if (!selected) {
            return;
        }
        // An open zone editor keeps its state, so no reload runs then.
        if (mView == null || safeZoneEditLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        MyLog.Companion.inf(TAG, "bla Tab Selected & updating");
        updateEverything();
    }
}
