/*
 * Handles the reply to a tracker mode change made through ChooseModeDialog. On success, if the
 * fragment is still attached, it switches to the UI thread to store the dialog's new mode in
 * mMode, show that mode's icon looked up in TrackerMode's MODE map, and reveal the refresh icon.
 * Errors are ignored. The try covers only posting the lambda, not its later run.
 */
package com.weldalia.mykiauto2.fragments;

import android.view.View;

import com.weldalia.mykiauto2.datatype.TrackerMode;
import com.weldalia.mykiauto2.dialogs.ChooseModeDialog;
import com.weldalia.mykiauto2.networking.TrackerApi;

import org.json.JSONObject;

class ModeChangeCallbackAlt implements TrackerApi.ApiResult {
    final Tab1Fragment tab1Fragment;
    final ChooseModeDialog chooseModeDialog;

    ModeChangeCallbackAlt(Tab1Fragment fragment, ChooseModeDialog chooseModeDialog) {
        this.tab1Fragment = fragment;
        this.chooseModeDialog = chooseModeDialog;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            if (tab1Fragment.getActivity() != null) {
                tab1Fragment.getActivity().runOnUiThread(() -> {
                    tab1Fragment.mMode = chooseModeDialog.getNewMode();
                    tab1Fragment.ivMode.setImageResource(TrackerMode.Companion.getMODE().get(chooseModeDialog.getNewMode()).getIcon());
                    tab1Fragment.ivRefresh.setVisibility(View.VISIBLE);
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onError(String err) {
    }
}
