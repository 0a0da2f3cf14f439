/*
 * Hosts a four-page tab screen for tracked devices. It keeps a header showing either the selected
 * device's nickname or an "N trackers" label, and offers a dialog to pick one device or "All". It
 * also shows a profile image taken from the camera or gallery, and a chain of numbered onboarding
 * tooltips. The tab fragments are built in onCreate and attached to the pager in onCreateView,
 * which also restores the saved device and the image. Static fields and preference keys (for
 * example "all_trackers_visible", "selectedDevice", "set" and "default") carry state across
 * callbacks. Each receiver is registered and unregistered in paired lifecycle callbacks (view
 * create/destroy, resume/pause).
 */
package com.weldalia.mykiauto2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.activities.Settings;
import com.weldalia.mykiauto2.adapters.DeviceListAdapter;
import com.weldalia.mykiauto2.adapters.TabsPageAdapter;
import com.weldalia.mykiauto2.datatype.MykiDevice;
import com.weldalia.mykiauto2.datatype.TrackerMode;
import com.weldalia.mykiauto2.networking.TrackerApi;
import com.weldalia.mykiauto2.util.HandToast;
import com.weldalia.mykiauto2.util.MyLog;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.Utils;
import com.google.android.material.tabs.TabLayout;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Owns the four page fragments for its whole life and switches header state and icons as the user
 * changes tab or device; an attaching context may optionally implement
 * OnFragmentInteractionListener.
 */
public class TabsFragment extends Fragment {

    /**
     * Index of the page currently shown (0 to 3); onCreateView resets it to 0 and the tab listener
     * updates it. The device dialog reads it to decide whether to prepend the "All" row and
     * whether to shift clicked positions by one.
     */
    public static int selectedTab = 1;
    /**
     * Position of the chosen device in the stored device list, or -1 until selectDevice first
     * runs; being static, it outlives any one fragment instance.
     */
    public static int mSelectedDevice = -1;
    /**
     * Zero means no tooltip is open; otherwise it holds the number of the tooltip on screen, which
     * stops showTip from stacking a second one.
     */
    public static int tipShow = 0;
    /**
     * The page fragments are created once in onCreate, so the same instances are added to the
     * pager and receive the selection callbacks below.
     */
    private Tab1Fragment tab1;
    private Tab2Fragment tab2;
    private ChartFragment tab3; // route fragment
    private EventsFragment tab4; // logs fragment

    private TabLayout tabs;
    private View mView;
    private TextView showAllText;
    /**
     * One shared fade used as tap feedback on the settings button, the nickname label and the
     * device-list icon.
     */
    private AlphaAnimation buttonClickAnim = new AlphaAnimation(2,0.7F);
    private Preferences prefs;
    private OnFragmentInteractionListener mListener;

    /**
     * Request codes for launches started from this fragment itself; onActivityResult dispatches on
     * them. Launches made through the host activity use other codes.
     */
    private final int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    private ImageView ivProfile, ivCamera;
    /**
     * Kept so a second tap while the device picker is still showing does not open another one.
     */
    private Dialog dialogAllTrakers;

    public TabsFragment() {
        // Required empty public constructor
    }


    /**
     * The two parameters are not stored; the fragment gets an empty argument bundle.
     */
    public static TabsFragment newInstance(String param1, String param2) {
        TabsFragment fragment = new TabsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the tracker-count label, e.g. amount 3 gives "3 " followed by the trackers string;
     * intentID is not read. Any failure, such as being called before onCreateView has found the
     * label, is swallowed.
     */
    public void notifyMe(int intentID, int amount){
        try{
            showAllText.setText(String.valueOf(amount) + " " + getString(R.string.trackers));
        }catch (Exception e){}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView reads preferences before anything else.
        prefs = new Preferences(getActivity());

        tab1 = new Tab1Fragment();
        tab2 = new Tab2Fragment();
        tab3 = new ChartFragment();
        tab4 = new EventsFragment();
        // Subscribing before the view exists lets tab1 report counts from the start; the tab
        // listener re-subscribes on page 0 and unsubscribes on the others.
        tab1.subscribe(this);
   }

    /**
     * Records the index and makes the device the selection held by TrackerApi. It then tells only
     * the page currently shown to refresh, and writes the nickname into the header found under
     * view. Requires tabs to be set, which onCreateView does before restoring the saved device.
     */
    private void selectDevice(int index, MykiDevice device, View view) {
        mSelectedDevice = index;
        TrackerApi.setSelectedDevice(device);
        // Only the visible page is notified here; other pages are not called by this method.
        switch (tabs.getSelectedTabPosition()) {
            case 0:
                tab1.onDeviceSelection();
                break;
            case 1:
                tab2.onDeviceSelection();
                break;
            case 2:
                tab3.onDeviceSelection();
                break;
            case 3:
                tab4.onDeviceSelection();
                break;
        }
        ((TextView)view.findViewById(R.id.txt_nickname)).setText(device.getNickname());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_tabs, container, false);
        // When all-trackers mode is saved as on, the count label shows and the nickname is
        // INVISIBLE (its space kept). Otherwise the count label is GONE and the nickname visible.
        showAllText = mView.findViewById(R.id.txt_bar_all);
        showAllText.setVisibility(prefs.getBoolean("all_trackers_visible", false) ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.txt_nickname).setVisibility(prefs.getBoolean("all_trackers_visible", false) ? View.INVISIBLE : View.VISIBLE);

        // The pager starts on its first page, so the shared index is reset to match.
        selectedTab = 0;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Page order here fixes the meaning of positions 0 to 3 used by every switch on tab
        // position in this class.
        TabsPageAdapter pagerAdapter = new TabsPageAdapter(fragmentManager);
        pagerAdapter.getFragments().add(tab1);
        pagerAdapter.getFragments().add(tab2);
        pagerAdapter.getFragments().add(tab3);
        pagerAdapter.getFragments().add(tab4);

        ViewPager tabsContainer = mView.findViewById(R.id.tabsContainer);
        tabsContainer.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page alive, so selection callbacks always
        // reach fragments whose views exist.
        tabsContainer.setOffscreenPageLimit(3);

        tabs = mView.findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per adapter page, so getTabAt(0) to getTabAt(3) exist.
        // Custom views must be set after this call.
        tabs.setupWithViewPager(tabsContainer);
        // Tab Item1
        View v1 = getLayoutInflater().inflate(R.layout.tab_icon, null);
        // Page 0 is selected first, so it starts with its "on" icon and the others with their
        // "off" icons; the listener swaps icons from then on.
        v1.findViewById(R.id.icon).setBackgroundResource(R.drawable.tab1icon_on);
        tabs.getTabAt(0).setCustomView(v1);

        View v2 = getLayoutInflater().inflate(R.layout.tab_icon, null);
        v2.findViewById(R.id.icon).setBackgroundResource(R.drawable.tab2icon_off);
        tabs.getTabAt(1).setCustomView(v2);

        View v3 = getLayoutInflater().inflate(R.layout.tab_icon, null);
        v3.findViewById(R.id.icon).setBackgroundResource(R.drawable.tabs_3_off);
        tabs.getTabAt(2).setCustomView(v3);
// Events
        View v4 = getLayoutInflater().inflate(R.layout.tab_icon, null);
        v4.findViewById(R.id.icon).setBackgroundResource(R.drawable.log_events_off);
        tabs.getTabAt(3).setCustomView(v4);


        // Only one of these two views is visible at a time (see setImageAvatar and the result
        // handlers), and both open the same source chooser.
        ivProfile = mView.findViewById(R.id.iv_picture);
        ivCamera = mView.findViewById(R.id.iv_camera);

        ivCamera.setOnClickListener(v -> {
            openDialogChooseImageSource();
        });
        ivProfile.setOnClickListener(v -> {
            openDialogChooseImageSource();
        });
        // Opens Settings and then finishes the hosting activity; a failed cast of the view's
        // context is only logged.
        mView.findViewById(R.id.iv_settings).setOnClickListener(v -> {
            v.startAnimation(buttonClickAnim);
            Intent intent = new Intent(getActivity(), Settings.class);
            startActivity(intent);
            try{
                ((Activity) mView.getContext()).finish();
            } catch (Exception e){e.printStackTrace(); }
        });

        // Keeps icons, header labels, subscription to tab1 and the static selectedTab in step with
        // the tab the user picks. onTabUnselected restores the "off" icon of the tab being left.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                MyLog.Companion.err("bla ", "selected + " + tab.getPosition());
                // tab3 is not called with onTabSelection in any branch; only tab1, tab2 and tab4
                // are.
                switch (tab.getPosition()) {
                    case 0:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.tab1icon_on);
                        tab1.onTabSelection(true);
                        tab2.onTabSelection(false);
                        tab4.onTabSelection(false);
                        // Page 0 is the only page where the count label may show, so tab1 is
                        // subscribed only while it is selected.
                        tab1.subscribe(TabsFragment.this);
                        showAllText.setVisibility(prefs.getBoolean("all_trackers_visible", false) ? View.VISIBLE : View.GONE);
                        mView.findViewById(R.id.txt_nickname).setVisibility(prefs.getBoolean("all_trackers_visible", false) ? View.GONE : View.VISIBLE);
                        try {
                            // An exception from setAllVisible is ignored so the rest of the switch
                            // still runs and selectedTab is still updated.
                            tab1.setAllVisible(prefs.getBoolean("all_trackers_visible", false));
                        } catch (Exception e) {}
                        selectedTab = 0;
                        break;
                    case 1:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.tab2icon_on);
                        tab1.onTabSelection(false);
                        tab2.onTabSelection(true);
                        tab4.onTabSelection(false);
                        // Leaving page 0 ends the subscription, hides the count label and forces
                        // the nickname visible, because all-trackers mode only applies to page 0.
                        tab1.unsubscribe(TabsFragment.this);
                        mView.findViewById(R.id.txt_nickname).setVisibility(View.VISIBLE);
                        showAllText.setVisibility(View.GONE);
                        selectedTab = 1;
                        break;
                    case 2:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.tab_3);
                        tab1.onTabSelection(false);
                        tab2.onTabSelection(false);
                        tab4.onTabSelection(false);
                        tab1.unsubscribe(TabsFragment.this);
                        showAllText.setVisibility(View.GONE);
                        mView.findViewById(R.id.txt_nickname).setVisibility(View.VISIBLE);
                        selectedTab = 2;
                        break;
                    case 3:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.log_events_on);
                        tab1.onTabSelection(false);
                        tab2.onTabSelection(false);
                        tab4.onTabSelection(true);
                        tab1.unsubscribe(TabsFragment.this);
                        showAllText.setVisibility(View.GONE);
                        mView.findViewById(R.id.txt_nickname).setVisibility(View.VISIBLE);
                        selectedTab = 3;
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.tab1icon_off);
                        break;
                    case 1:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.tab2icon_off);
                        break;
                    case 2:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.tabs_3_off);
                        break;
                    case 3:
                        tab.getCustomView().findViewById(R.id.icon).setBackgroundResource(R.drawable.log_events_off);
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // selectDevice
        String devicesList = prefs.getString("devices", "[]");
        // The stored list defaults to "[]" when nothing is saved. With an empty list the whole
        // block is skipped: no device is selected and the picker is never wired.
        ArrayList<MykiDevice> devices = TrackerApi.getDevices(devicesList);
        if (!devices.isEmpty()) {
            // Restores the saved device by exact id match. If no id matches, for example when the
            // saved device is no longer in the list, the first device is selected instead.
            String savedSelectedDevice = prefs.getString("selectedDevice", "");
            boolean found = false;
            for (int i = 0; i < devices.size(); i++) {
                if (savedSelectedDevice.equals(devices.get(i).getId())) {
                    selectDevice(i, devices.get(i), mView);
                    found = true;
                    break;
                }
            }
            if (!found) {
                selectDevice(0, devices.get(0), mView);
            }

            ImageView allWatchesIcon = mView.findViewById(R.id.iv_all_watches);
            mView.findViewById(R.id.txt_nickname).setOnClickListener(v -> {
                // A nickname tap only opens the picker when there is something to choose, i.e. two
                // or more devices; a tap on the count label always forwards.
                if (  devices.size()>1){
                v.startAnimation(buttonClickAnim);
                allWatchesIcon.performClick();}
            });
            showAllText.setOnClickListener(v->{allWatchesIcon.performClick(); });
            // With exactly one device the picker icon is hidden; a list of two or more shows it.
            if (devices.size() == 1) {
                allWatchesIcon.setVisibility(View.GONE);
            } else {
                allWatchesIcon.setVisibility(View.VISIBLE);
            }

            allWatchesIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View btn) {
                    btn.startAnimation(buttonClickAnim);
                    // A new dialog is built only when none exists or the last one is no longer
                    // showing, so repeated taps do not stack dialogs.
                    if (dialogAllTrakers == null || (dialogAllTrakers != null && !dialogAllTrakers.isShowing())) {
                        dialogAllTrakers = new Dialog(getActivity(), R.style.DialogTheme);
                        dialogAllTrakers.setContentView(R.layout.custom_dialog_all_watches);

                        WindowManager.LayoutParams wlp = dialogAllTrakers.getWindow().getAttributes();

                        // The dialog window is pinned to the top-left corner, and the dim behind
                        // it is cleared further down.
                        wlp.gravity = Gravity.LEFT | Gravity.TOP;

                        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                        // Row count used for the list height: one per device, plus one for the
                        // "All" row whenever there are two or more devices.
                        int deviceCount = devices.size();
                        //add "all" soft button
                        if (deviceCount > 1) {
                            deviceCount += 1;
                        }

                        dialogAllTrakers.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialogAllTrakers.getWindow().setAttributes(wlp);


                        ListView listView =  dialogAllTrakers.findViewById(R.id.lv_all_watches);

                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        //devices.size() * 70: position in a list
                        params.height = Math.round(deviceCount * 70 * metrics.density); //density: from dp to px

                        double max_byscreen = 0.6;

                        // Caps the list at 60% of the screen height. Example: on a 1920 px screen
                        // the cap is 1152 px, so 20 devices (21 × 70 × 2 = 2940 px) are clipped to
                        // 1152 px and the list scrolls.
                        if (params.height > metrics.heightPixels * max_byscreen)
                            params.height = (int) Math.round(metrics.heightPixels * max_byscreen);
                        listView.setLayoutParams(params);
                        // Pairs of (id, nickname) in the same order as devices, so a list position
                        // maps straight to a devices index, apart from the one-row shift when
                        // "All" is prepended.
                        final ArrayList<Pair<String, String>> deviceNames = new ArrayList<>();
                        for (MykiDevice device : devices) {
                            deviceNames.add(new Pair<>(device.getId(), device.getNickname()));
                        }

                        if (selectedTab == 0) {
                            // The "All" row exists only while page 0 is selected; its id and label
                            // are both the localized "all" string.
                            deviceNames.add(0, new Pair<>(getString(R.string.all), getString(R.string.all)));
                        }
                        DeviceListAdapter deviceListAdapter = new DeviceListAdapter(getActivity(), R.layout.custom_dialog_all_watches, deviceNames);
                        RelativeLayout rlDialogBackground = dialogAllTrakers.findViewById(R.id.rl_dialog_background);
                        // Tapping the dialog's background outside the list closes it.
                        rlDialogBackground.setOnClickListener(v -> {
                            if (dialogAllTrakers != null && dialogAllTrakers.isShowing())
                                dialogAllTrakers.dismiss();
                        });
                        listView.setAdapter(deviceListAdapter);
                        listView.setDivider(null);
                        listView.setDividerHeight(0);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int selectedDevice, long id) {
                                MyLog.Companion.inf("clicked " + selectedDevice );
                                // On page 0 the "All" row is always prepended, so position 0 there
                                // means all-trackers mode. The flag is saved, and the header is
                                // switched only if the pager is still on page 0.
                                if (selectedTab == 0 && selectedDevice == 0 && deviceNames.size() > 1) {
                                    prefs.putBoolean("all_trackers_visible", true);

                                    if (tabs.getSelectedTabPosition() == 0) {
                                        showAllText.setVisibility(View.VISIBLE);
                                        mView.findViewById(R.id.txt_nickname).setVisibility(View.INVISIBLE);
                                    }
                                    try {
                                        tab1.setAllVisible(true);
                                        // tab1 is switched to show all devices and told to
                                        // refresh; any exception from it is ignored.
                                        tab1.onDeviceSelection();
                                    } catch (Exception e) {}
                                } else {
                                    if (selectedTab == 0 && deviceNames.size() > 1) {
                                        // Removes the "All" row offset. Example: on page 0 with
                                        // devices A and B the rows are All, A, B, so tapping
                                        // position 2 selects index 1 (B). On other pages the rows
                                        // are A, B and position 1 is already B.
                                        selectedDevice = selectedDevice - 1;
                                    }
                                    selectDevice(selectedDevice, devices.get(selectedDevice), mView);
                                    // Choosing one device always leaves all-trackers mode, both in
                                    // preferences and in the header.
                                    prefs.putBoolean("all_trackers_visible", false);
                                    showAllText.setVisibility(View.INVISIBLE);
                                    mView.findViewById(R.id.txt_nickname).setVisibility(View.VISIBLE);
                                    try{
                                        tab1.setAllVisible(false);
                                    } catch (Exception e) {}
                                }
                                // The dialog closes after either branch, so one tap both applies
                                // the choice and dismisses.
                                dialogAllTrakers.dismiss();
                            }
                        });

                        dialogAllTrakers.show();
                    }
                }

            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("image_changed_myki_auto");
        // Registered on the view's context each time the view is created, and unregistered when it
        // is destroyed. The broadcast reloads the Base64 avatar and refreshes the widgets.
        mView.getContext().registerReceiver(receiver, filter);


        // From Android Q onward the image is the single Base64 bitmap saved under "default", shown
        // once "set" is true, with a plus placeholder before that. Earlier versions load a
        // per-device file path through setImageAvatar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (prefs.getBoolean("set", false)) {
                //If it was set - Show the set preferences
                decodeStringToBitmap();

            } else {
                ivProfile.setImageResource(R.drawable.v_camera_bkg_plus);

            } }else
                setImageAvatar(); // for all others

        return mView;
    }

    /**
     * Selects the device whose id matches ignoring case, e.g. "ab12" matches "AB12". It then
     * reloads that device's image and leaves all-trackers mode. A null or unknown id matches
     * nothing and changes nothing.
     */
    private void changeTracker(String id) {
        String devicesList = prefs.getString("devices", "[]");
        ArrayList<MykiDevice> devices = TrackerApi.getDevices(devicesList);
            for (int selectedDevice = 0; selectedDevice < devices.size(); selectedDevice++ ) {
                MykiDevice device = devices.get(selectedDevice);
                if (device.getId().equalsIgnoreCase(id)){
                    selectDevice(selectedDevice, device, mView);
                    setImageAvatar();
                    prefs.putBoolean("all_trackers_visible", false);
                    showAllText.setVisibility(View.INVISIBLE);
                    mView.findViewById(R.id.txt_nickname).setVisibility(View.VISIBLE);
                    try {
                        tab1.setAllVisible(false);
                    } catch (Exception e) {}
                    break;
                }
            }
    }

    /**
     * Shorthand with no anchor view; of all the tips, only tip 6 uses the passed view.
     */
    public void showTip(Integer tip){
        showTip(tip, null);
    }
    public void showTip(Integer tip, View view)
    {
        // Lets one tooltip open at a time. tipShow is set before the tooltip is built, so nested
        // calls return until a dismiss resets it to 0.
        if (tipShow != 0){
            return;
        }else{  tipShow = tip;}

        // 250 dp converted to pixels is the maximum width for most tips; tips 7 and 8 use 280 dp.
        float width = SimpleTooltipUtils.pxFromDp(250);
        try {
            switch (tip){
                case 1:
                    // A demo icon is laid over the mode button showing the first mode's icon, and
                    // the refresh icon is hidden; a missing refresh view is ignored.
                    final ImageView mButton1  = mView.findViewById(R.id.iv_mode_demo);
                    try {
                        mView.findViewById(R.id.iv_mode_refresh).setVisibility(View.GONE);
                    } catch (Exception e){}
                    mButton1.setVisibility(View.VISIBLE);
                    mButton1.setImageResource(TrackerMode.Companion.getMODE().get(0).getIcon());
                    SimpleTooltip tooltip1 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    // Each dismiss saves "tip<N>Shown" as true (e.g. "tip1Shown").
                                    // It then resets tipShow before calling the next tip, because
                                    // the guard above would otherwise return at once. The chain
                                    // runs 1 → 2 → 9 → 3 → 4.
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    mButton1.setVisibility(View.GONE);
                                    tipShow = 0;
                                    showTip(2);
                                }
                            })
                            .maxWidth(width)
                            .dismissOnOutsideTouch(true)
                            .focusable(true)
                            .anchorView(mView.findViewById(R.id.iv_mode))
                            .contentView(R.layout.custom_tooltip_layout_12, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint1))
                            .gravity(Gravity.END)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .build();

                    tooltip1.show();
                    break;


                case 2:
                    final ImageView mButton2  = mView.findViewById(R.id.iv_mode_demo);
                    try {
                        mView.findViewById(R.id.iv_mode_refresh).setVisibility(View.GONE);
                    } catch (Exception e){}
                    mButton2.setVisibility(View.VISIBLE);
                    // Tip 2 shows the second mode's icon on the same demo view and hands on to tip
                    // 9 when dismissed.
                    mButton2.setImageResource(TrackerMode.Companion.getMODE().get(1).getIcon());
                    SimpleTooltip tooltip2 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    mButton2.setVisibility(View.GONE);
                                    tipShow = 0;
                                    showTip(9);
                                }
                            })
                            .maxWidth(width)
                            .dismissOnOutsideTouch(true)
                            .focusable(true)
                            .anchorView(mView.findViewById(R.id.iv_mode))
                            .contentView(R.layout.custom_tooltip_layout_12, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint2))
                            .gravity(Gravity.END)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .build();

                    tooltip2.show();
                    break;
                case 3:
                    // Tips 3 and 4 show the shield demo beside the arm button, first in its "on"
                    // state and then in its "off" state; tip 4 ends the chain.
                    final ImageView armButton1  = mView.findViewById(R.id.iv_arm_demo);
                    armButton1.setVisibility(View.VISIBLE);
                    armButton1.setImageResource(R.drawable.shield_on);
                    SimpleTooltip tooltip3 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    armButton1.setVisibility(View.GONE);
                                    tipShow = 0;
                                    showTip(4);
                                }
                            })
                            .maxWidth(width)
                            .dismissOnOutsideTouch(true)
                            .focusable(true)
                            .anchorView(mView.findViewById(R.id.iv_arm))
                            .contentView(R.layout.custom_tooltip_layout_34, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint3))
                            .gravity(Gravity.END)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .build();

                    tooltip3.show();
                    break;
                case 4:
                    final ImageView armButton2  = mView.findViewById(R.id.iv_arm_demo);
                    armButton2.setVisibility(View.VISIBLE);
                    armButton2.setImageResource(R.drawable.shield_off);
                    SimpleTooltip tooltip4 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    armButton2.setVisibility(View.GONE);
                                    tipShow = 0;
                                }
                            })
                            .maxWidth(width)
                            .dismissOnOutsideTouch(true)
                            .focusable(true)
                            .anchorView(mView.findViewById(R.id.iv_arm))
                            .contentView(R.layout.custom_tooltip_layout_34, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint4))
                            .gravity(Gravity.END)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .build();

                    tooltip4.show();
                    break;
                case 5:
                    // Tips 5 to 8 point at views belonging to the second page; on dismiss each one
                    // calls tab2.showHints() instead of calling showTip directly.
                    SimpleTooltip tooltip5 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    tipShow = 0;
                                    tab2.showHints();
                                }
                            })
                            .maxWidth(width)
                            .dismissOnOutsideTouch(true)
                            .anchorView(mView.findViewById(R.id.add_safe_zone))
                            .contentView(R.layout.custom_tooltip_layout_56, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint5))
                            .gravity(Gravity.START)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .margin(SimpleTooltipUtils.pxFromDp(0))
                            .build();

                    tooltip5.show();
                    break;
                case 6:
                     // Tip 6 is anchored on the caller's view, which is null when it is reached
                     // through the one-argument overload.
                     SimpleTooltip tooltip6 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    tipShow = 0;
                                    tab2.showHints();
                                }
                            })
                            .maxWidth(width)
                            .dismissOnOutsideTouch(true)
                            .anchorView(view)
                            .contentView(R.layout.custom_tooltip_layout_56, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint6))
                            .gravity(Gravity.START)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .margin(SimpleTooltipUtils.pxFromDp(0))
                            .build();

                    tooltip6.show();
                    break;
                case 7:
                    // Tip 7 sits above the trip list with a 10 dp margin and a highlight around
                    // its anchor.
                    SimpleTooltip tooltip7 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    tipShow = 0;
                                    tab2.showHints();
                                }
                            })
                            .maxWidth(SimpleTooltipUtils.pxFromDp(280))
                            .dismissOnOutsideTouch(true)
                            .anchorView(mView.findViewById(R.id.trip_list_layout))
                            .contentView(R.layout.custom_tooltip_layout_78, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint7))
                            .gravity(Gravity.TOP)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .margin(SimpleTooltipUtils.pxFromDp(10))
                            .highlightShape(1)
                            .build();

                    tooltip7.show();
                    break;
                case 8:
                    // Tip 8 makes two overlay views visible and ends any running transitions on
                    // the trip list before the tooltip is built. Its dismiss hides the overlays
                    // and ends transitions again.
                    mView.findViewById(R.id.tip8_overlay_1).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.tip8_overlay_2).setVisibility(View.VISIBLE);
                    TransitionManager.endTransitions(mView.findViewById(R.id.trip_list_layout));
                    SimpleTooltip tooltip8 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    mView.findViewById(R.id.tip8_overlay_1).setVisibility(View.GONE);
                                    mView.findViewById(R.id.tip8_overlay_2).setVisibility(View.GONE);
                                    TransitionManager.endTransitions(mView.findViewById(R.id.trip_list_layout));
                                    tipShow = 0;
                                    tab2.showHints();
                                }
                            })
                            .maxWidth(SimpleTooltipUtils.pxFromDp(280))
                            .dismissOnOutsideTouch(true)
                            .anchorView(mView.findViewById(R.id.trip_layout_trip_hr))
                            .contentView(R.layout.custom_tooltip_layout_78, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint8))
                            .gravity(Gravity.TOP)
                            .animated(true)
                            .transparentOverlay(true)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .margin(SimpleTooltipUtils.pxFromDp(85))
                            .highlightShape(1)
                            .build();

                    tooltip8.show();
                    break;
                case 9:
                    // Tip 9 reuses the mode demo view with the third mode's icon and hands on to
                    // tip 3 when dismissed.
                    final ImageView mButton3  = mView.findViewById(R.id.iv_mode_demo);

                    try {
                        mView.findViewById(R.id.iv_mode_refresh).setVisibility(View.GONE);
                    } catch (Exception e){
                    }

                    mButton3.setVisibility(View.VISIBLE);
                    mButton3.setImageResource(TrackerMode.Companion.getMODE().get(2).getIcon());
                    SimpleTooltip tooltip9 = new SimpleTooltip.Builder(mView.getContext())
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    prefs.putBoolean("tip" + tip + "Shown", true);
                                    mButton3.setVisibility(View.GONE);
                                    tipShow = 0;
                                    showTip(3);
                                }
                            })
                            .maxWidth(width)
                            .dismissOnOutsideTouch(true)
                            .focusable(true)
                            .anchorView(mView.findViewById(R.id.iv_mode))
                            .contentView(R.layout.custom_tooltip_layout_12, R.id.txt_tooltip_information)
                            .text(getResources().getString(R.string.hint_ultra_long))
                            .gravity(Gravity.END)
                            .animated(true)
                            .transparentOverlay(false)
                            .arrowColor(Color.WHITE)
                            .backgroundColor(Color.WHITE)
                            .build();

                    tooltip9.show();
                    break;
            }
        } catch (Exception e)
        {
            // Any exception while building or showing a tooltip is printed and not rethrown to the
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * Reacts to the map-click action by selecting the device named in the "id" extra; other
     * actions and null intents are ignored.
     */
    private BroadcastReceiver changeTrackerFromMapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("set_map_click_auto_myki")) {
                    String id = intent.getStringExtra("id");
                    changeTracker(id);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so map clicks only switch devices while
        // the fragment is resumed; the two calls must stay paired.
        mView.getContext().registerReceiver(changeTrackerFromMapReceiver, new IntentFilter("set_map_click_auto_myki"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mView.getContext().unregisterReceiver(changeTrackerFromMapReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Forwards to the host only if the attached context implements the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface leave mListener null, which onButtonPressed
        // checks.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Asks whether the image comes from the camera or the gallery. The dialog cannot be cancelled
     * by back or an outside touch, so only Cancel or a successful launch closes it. When a
     * permission is missing it is requested through the activity and the dialog stays open.
     */
    private void openDialogChooseImageSource() {
        Dialog dialog = new Dialog(mView.getContext(), R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_select_pic);

        ImageView ivCamera = dialog.findViewById(R.id.iv_camera);
        ImageView ivGallery = dialog.findViewById(R.id.iv_gallery);
        TextView cancel = dialog.findViewById(R.id.btn_cancel);

        cancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        ivCamera.setOnClickListener(v -> {
            String[] permissionCamera = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // On a device without a camera feature the camera tap does nothing.
            if (mView.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    cameraIntent();
                    dialog.dismiss();

                } else {
                    // Permission results for this request go to the activity's callback, because
                    // requestPermissions is called on the activity.
                    ActivityCompat.requestPermissions((Activity) mView.getContext(), permissionCamera, 12345);
                }
            }
        });

        ivGallery.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] galleryPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions((Activity) mView.getContext(), galleryPermission, 8885);
            } else {
                galleryIntent();

                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Like the chooser's camera branch, but it launches the capture through the activity with code
     * 55, so the result is delivered to the activity rather than to this fragment. A device
     * without a camera gets an error toast.
     */
    private void makePicture() {
        String[] permissionCamera = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (mView.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (getActivity() != null) {
                    getActivity().startActivityForResult(intent, 55);
                } else {
                    ((Activity) mView.getContext()).startActivityForResult(intent, 55);
                }
            } else {
                ActivityCompat.requestPermissions((Activity) mView.getContext(), permissionCamera, 12345);
            }
        } else {
            new HandToast(getContext(), "Camera problem", HandToast.ERROR);
        }
    }

    /**
     * Asks for storage permission if needed; otherwise it opens the media picker through the
     * activity with code 56, so the result is delivered to the activity.
     */
    private void getPictureFromGallery() {
        if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] galleryPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions((Activity) mView.getContext(), galleryPermission, 8885);
        } else {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (getActivity() != null) {
                getActivity().startActivityForResult(pickPhoto, 56);
            } else {
                ((Activity) mView.getContext()).startActivityForResult(pickPhoto, 56);
            }
        }
    }

    /**
     * Reads the file path stored under "picture_of_" plus the selected device id; the default
     * "empty" means no image, and the camera placeholder is shown instead. A load failure leaves
     * the bitmap null before cropping, and any thrown exception also falls back to the
     * placeholder.
     */
    private void setImageAvatar() {
        try {
            String path = new Preferences(mView.getContext()).getString("picture_of_" + TrackerApi.getSelectedDeviceId(), "empty");
            if (path.equals("empty")) {
                ivCamera.setVisibility(View.VISIBLE);
                ivProfile.setVisibility(View.GONE);
            } else {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(mView.getContext().getContentResolver(), Uri.parse("file:///" + path));
                } catch (Exception e) {
                }
                bitmap = Utils.getCroppedBitmap(bitmap);
                ivCamera.setVisibility(View.GONE);
                ivProfile.setVisibility(View.VISIBLE);
                ivProfile.setImageBitmap(bitmap);
            }


        } catch (Exception e) {
            ivCamera.setVisibility(View.VISIBLE);
            ivProfile.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        mView.getContext().unregisterReceiver(receiver);

    }

    /**
     * Reacts to the image-changed action by decoding the stored bitmap again and refreshing the
     * widgets; widget errors are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("image_changed_myki_auto")) {
                        //If an image changed
                        decodeStringToBitmap();
                        try {
                            Utils.updateWidgets(context);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    };

    private Uri mCapturedImageURI = null;
    private Uri mTargetImageURI = null;
    private File mCapturedImageFile = null;

    /**
     * Started from the fragment itself, so the result returns to this fragment's onActivityResult
     * with SELECT_FILE.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }


    /**
     * No output location is given, so the camera app returns only a small bitmap in the "data"
     * extra, which onCaptureImageResult reads.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick or capture does nothing. From Q onward the
     * returned data is applied. Below Q the activity-based helpers are started instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    onSelectFromGalleryResult(data);
                } else {
                    getPictureFromGallery();
                }
            } else if (requestCode == REQUEST_CAMERA) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    onCaptureImageResult(data);
                } else {
                    makePicture();
                }
            }
        }
    }

    /**
     * Reused by convertImageToBitmap, which resets it before each compression so only the newest
     * image's bytes are encoded.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    /**
     * Shows the thumbnail, then stores it. setImageBitmap must run before convertImageToBitmap,
     * which reads the image back from ivProfile. Setting "set" makes the next onCreateView on Q or
     * later decode the stored image.
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        ivCamera.setVisibility(View.GONE);
        ivProfile.setVisibility(View.VISIBLE);
        ivProfile.setImageBitmap(thumbnail);
        convertImageToBitmap();
        prefs.putBoolean("set", true);
    }

    /**
     * Loads the picked content URI into a bitmap; an IOException is printed and leaves bm null.
     */
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm = null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(Objects.requireNonNull(getActivity()).getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An unreadable pick leaves the avatar as it was.
        if (bm == null) return;
        ivCamera.setVisibility(View.GONE);
        ivProfile.setVisibility(View.VISIBLE);
        ivProfile.setImageBitmap(bm);
        convertImageToBitmap();
        prefs.putBoolean("set", true);
    }

    /**
     * Needs ivProfile to hold a BitmapDrawable, which setImageBitmap provides. Compresses at JPEG
     * quality 100, encodes with Base64 DEFAULT flags and saves the text under "default".
     */
    private void convertImageToBitmap() {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ivProfile.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        // Drop the bytes of any previously stored image
        baos.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String bitmapString = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
        new Preferences(requireContext()).putString("default", bitmapString);
    }

    /**
     * Reverses convertImageToBitmap with the same Base64 flags, crops the result and shows it in
     * place of the camera placeholder. Called when "set" is true on Q or later, and on every
     * image-changed broadcast.
     */
    private Bitmap decodeStringToBitmap() {
        String encoded = new Preferences(requireContext()).getString("default", "default");

        byte[] bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        bitmap = Utils.getCroppedBitmap(bitmap);

        ivCamera.setVisibility(View.GONE);
        ivProfile.setVisibility(View.VISIBLE);
        ivProfile.setImageBitmap(bitmap);
        return bitmap;
    }

    /**
     * Implemented by the host activity to receive URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
