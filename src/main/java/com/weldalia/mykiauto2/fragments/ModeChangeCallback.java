package com.weldalia.mykiauto2.fragments;

import android.view.View;

import com.weldalia.mykiauto2.datatype.TrackerMode;
import com.weldalia.mykiauto2.dialogs.ChooseModeDialog;
import com.weldalia.mykiauto2.networking.TrackerApi;

import org.json.JSONObject;

// This class implements the ApiResult interface,
// which provides methods for handling the success or error of an API request.
class ModeChangeCallback implements TrackerApi.ApiResult {
    // declare final variables for the Tab1Fragment object and the ChooseModeDialog object
    final Tab1Fragment tab1Fragment;
    /**
     * The mode is read from this dialog when the response arrives, not when the request was made.
     */
    final ChooseModeDialog chooseModeDialog;

    // constructor to initialize the final fields
    ModeChangeCallback(Tab1Fragment fragment, ChooseModeDialog chooseModeDialog) {
        this.tab1Fragment = fragment;
        this.chooseModeDialog = chooseModeDialog;
    }

    // override the onSuccess method to handle the successful API request
    @Override
    public void onSuccess(JSONObject response) {
        // getActivity() is checked only when scheduling. The try covers only that scheduling;
        // exceptions thrown inside the runnable are not caught here.
        try {
            // check that the fragment is attached to an activity
            if (tab1Fragment.getActivity() != null) {
                // run the code on the UI thread
                tab1Fragment.getActivity().runOnUiThread(() -> {
                    // update the mMode variable with the new mode selected in the ChooseModeDialog
                    tab1Fragment.mMode = chooseModeDialog.getNewMode();
                    // update the ivMode image view with the icon associated with the new mode
                    tab1Fragment.ivMode.setImageResource(TrackerMode.Companion.getMODE().get(chooseModeDialog.getNewMode()).getIcon());
                    // make the ivRefresh image view visible
                    tab1Fragment.ivRefresh.setVisibility(View.VISIBLE);
                });
            }
        } catch (Exception ignored) {} // ignore any exceptions thrown
    }

    // override the onError method to handle the error of the API request
    @Override
    public void onError(String err) {}
}
