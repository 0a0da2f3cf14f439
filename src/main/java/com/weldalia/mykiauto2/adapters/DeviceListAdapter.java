/*
 * Builds each row of a tracker dropdown from pairs whose first value is a tracker key and whose
 * second value is the name shown. The static TabsFragment.selectedTab and
 * TabsFragment.mSelectedDevice decide which row is highlighted, whether visibility toggles appear,
 * and whether row 0 shows a picture. On tab 0 with several entries, rows are offset by one from
 * the device index, and row 0 has no toggle or picture. Visibility flags and picture paths are
 * stored in Preferences under keys built from the tracker key.
 */
package com.weldalia.mykiauto2.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.fragments.TabsFragment;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends ArrayAdapter {
    private Context context;
    private List<Pair<String,String>> list;
    private Preferences prefs;

    /**
     * The context must be an Activity, because getView casts it to Activity.
     */
    public DeviceListAdapter(@NonNull Context context, int resource, ArrayList<Pair<String,String>> list) {
        super(context, resource, list);
        this.context = context;
        this.list = list;
        prefs = new Preferences(context);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {

        View focused = ((Activity)context).getCurrentFocus();
        if(null != focused) focused.clearFocus();

        int totalSize = list.size();

        String device_name = list.get(position).second;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.row_select_tracker, parent, false);
        }

        // Example: on tab 0 with three entries and mSelectedDevice 1, position 2 is highlighted
        // because of the offset. On other tabs the position must equal mSelectedDevice, and a
        // single-entry list highlights its only row. Both background colors are set explicitly so
        // a recycled view loses a stale highlight.
        if ((totalSize > 1 && TabsFragment.selectedTab == 0 && position == (TabsFragment.mSelectedDevice + 1))
                || (totalSize > 1 && TabsFragment.selectedTab != 0 && position == TabsFragment.mSelectedDevice)
                || (totalSize == 1)) {
        // selected tracker in the dropdown
            view.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        ImageView picture_tracker = view.findViewById(R.id.iv_picture_tracker_small);
        TextView txt_drop_name = view.findViewById(R.id.txt_drop_name);


        ImageView toggle = view.findViewById(R.id.fake_toogle);

        // A toggle is shown only on tab 0, only while "all_trackers_visible" is on (it defaults to
        // true), only with at least four entries, and never on row 0. INVISIBLE keeps the toggle's
        // space in the layout.
        if (prefs.getBoolean("all_trackers_visible",true) && TabsFragment.selectedTab == 0 && totalSize >= 4 && position != 0) {
            toggle.setVisibility(View.VISIBLE);
            toggle.setImageDrawable(prefs.getBoolean("tracker_visible_in_tab1_map" + list.get(position).first, true) ? view.getContext().getResources().getDrawable(R.drawable.toggle_on) : view.getContext().getResources().getDrawable(R.drawable.toggle_off));

            // The click reads the preference again instead of using the state drawn earlier. A
            // missing key counts as visible, so the first tap on a new tracker turns it off.
            toggle.setOnClickListener(view1 -> {

                if (prefs.getBoolean("tracker_visible_in_tab1_map" + list.get(position).first, true)) {
                    toggle.setImageDrawable(view1.getContext().getResources().getDrawable(R.drawable.toggle_off));
                    prefs.putBoolean("tracker_visible_in_tab1_map" + list.get(position).first, false);

                } else {
                    toggle.setImageDrawable(view1.getContext().getResources().getDrawable(R.drawable.toggle_on));
                    prefs.putBoolean("tracker_visible_in_tab1_map" + list.get(position).first, true);
                }
            });
        } else {
            toggle.setVisibility(View.INVISIBLE);
        }

        try {
            // "empty" means no picture was saved. A failed load or a null bitmap shows the camera
            // placeholder, and the outer catch gives the same placeholder if cropping or anything
            // else throws.
            String picturePath = prefs.getString("picture_of_"+list.get(position).first,"empty");

            if(!picturePath.equals("empty")) {
                Bitmap picture = null;

                try {
                    picture = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse("file:///" + picturePath));
                } catch (Exception e) {

                }

                if(picture != null) {
                    Bitmap rounded = Utils.getCroppedBitmap(picture);
                    picture_tracker.setVisibility(View.VISIBLE);
                    picture_tracker.setImageBitmap(rounded);
                }
                else {
                    picture_tracker.setImageDrawable(context.getResources().getDrawable(R.drawable.v_camera_bkg));
                }
            }
            else {
                picture_tracker.setImageDrawable(context.getResources().getDrawable(R.drawable.v_camera_bkg));
            }
        }
        catch (Exception e) {

            picture_tracker.setImageDrawable(context.getResources().getDrawable(R.drawable.v_camera_bkg));
        }

        txt_drop_name.setText(device_name);

        // This is the same tab-0 offset row that never gets a highlight or a toggle, so its
        // picture is hidden.
        if (TabsFragment.selectedTab == 0 && list.size() >= 2 && position == 0) {
            picture_tracker.setVisibility(View.INVISIBLE);
        } else {
            // A recycled row 0 view may still have its picture hidden.
            picture_tracker.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
