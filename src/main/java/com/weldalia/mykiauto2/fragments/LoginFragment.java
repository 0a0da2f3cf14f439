/*
 * Runs the login screen and keeps its state in Preferences. onCreate tries a silent auto-login
 * through TrackerApi.refreshToken when a saved email and refresh token both exist. onCreateView
 * wires the login, create-account and forgot-password buttons, fills in the last username, and
 * shows a one-time language picker. It also hides the login controls for five seconds while that
 * auto-login may be running. The host activity must implement OnFragmentInteractionListener, which
 * onAttach enforces; every callback checks mListener for null because onDetach clears it.
 */
package com.weldalia.mykiauto2.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.networking.TrackerApi;
import com.weldalia.mykiauto2.util.HandToast;
import com.weldalia.mykiauto2.util.Language;
import com.weldalia.mykiauto2.util.MyLog;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever an API callback arrives
     * after the fragment has been detached; each use is guarded.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created in onCreate, which the fragment lifecycle runs before onCreateView, so the view
     * setup and click handlers below can use it without a null check.
     */
    private Preferences prefs;

    public LoginFragment() {
        // Required empty public constructor
    }


    /**
     * No arguments Bundle is set, so the fragment reads everything it needs from Preferences.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Preferences(getActivity());
        // Resets the flag on every creation; the login button clears it again before
        // authenticating.
        prefs.putBoolean("all_trackers_visible", false);

    //  Use of saved credentials for faster entrance
        String username = prefs.getString("email", "");
        String refreshToken = prefs.getString("refreshToken", "");
        // Auto-login needs both values to be non-empty; onError is empty, so a failed refresh just
        // leaves the user on the login form.
        if(!username.equals("") && !refreshToken.equals("") ) {
            TrackerApi trackerApi = new TrackerApi(prefs);
            trackerApi.refreshToken(username, new TrackerApi.ApiResult() {
                @Override
                public void onSuccess(JSONObject response) {
                    // May run after detach, hence the null check; success skips the widget update
                    // done by the manual login path.
                    if (mListener != null) mListener.onLogin();
                }

                @Override
                public void onError(String err) {
                }
            });

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View mView = inflater.inflate(R.layout.fragment_login, container, false);
        // Only debuggable builds expose the switch; in other builds it is hidden and the stored
        // flag is left as it is.
        if(MyLog.Companion.isDebuggable()) {
            // Show the developer-version switch
            final Switch sw = mView.findViewById(R.id.isDev);
            sw.setVisibility(View.VISIBLE);
            sw.setChecked(prefs.getBoolean("isDevVersion", false));
            sw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saved on each click and read back as the switch's initial state the next
                    // time the view is created.
                    prefs.putBoolean("isDevVersion", sw.isChecked());
                }
            });
        } else {
            mView.findViewById(R.id.isDev).setVisibility(View.GONE);
        }

        mView.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putBoolean("all_trackers_visible", false);
                onLoginButtonPressed();
            }
        });

        mView.findViewById(R.id.btn_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateAccountButtonPressed();
            }
        });

        // Remember last login
        ((EditText) mView.findViewById(R.id.username)).setText(prefs.getString("email", ""), TextView.BufferType.EDITABLE);

        // The try swallows failures such as a null TelephonyManager or a null operator name, which
        // would throw on equals.
        try {
            // Remember the cellular network name
            String operatorName = ((TelephonyManager) mView.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            // Only a non-empty operator name overwrites the stored one.
            if (!operatorName.equals("")) {
                prefs.putString("lastKnownOperator", operatorName);
            } else
            {
                operatorName = prefs.getString("lastKnownOperator", " ");
            }
        }
        catch (Exception ex) {
        }

        //Recognize if the lng has already been selected
        if (prefs.getString("user_prefered_language", "first").equalsIgnoreCase("first"))
        {
            // The default "first" means no language has been stored yet, so the picker appears
            // only until one flag has been chosen.
            final ArrayList<Language> languages = Language.Companion.getLanguages();
            Dialog dialog = new Dialog(mView.getContext(), R.style.DialogTheme);
            dialog.setContentView(R.layout.custom_dialog_select_language);
            // Not cancelable, so the user must pick a flag before continuing.
            dialog.setCancelable(false);
            GridView gv = dialog.findViewById(R.id.gv_flags_languages);
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent,	View v, int position, long id)
                {
                    // Position indexes the same languages list the adapter draws from, so the
                    // tapped flag maps to its Language; recreate() then rebuilds the activity.
                    prefs.putString("user_prefered_language", languages.get(position).getStringRepresentation());

                    dialog.dismiss();
                    ((Activity) mView.getContext()).recreate();
                }
            });

            // getItem and getItemId both return the position itself rather than the Language,
            // which is why the click handler looks the language up by position.
            BaseAdapter adapter = new BaseAdapter() {
                LayoutInflater inflator;

                {
                    inflator = (LayoutInflater) mView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public int getCount()
                {
                    return languages.size();
                }

                @Override
                public Object getItem(int position)
                {
                    return position;
                }

                @Override
                public long getItemId(int position)
                {
                    return position;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent)
                {
                    // A new row is inflated on every call and convertView is not reused, which is
                    // acceptable for a small flag grid.
                    View view = inflator.inflate(R.layout.grid_elem_lang, null);

                    ImageView flagIcon = view.findViewById(R.id.grid_flag);
                    flagIcon.setImageResource(languages.get(position).getFlagDrawableInt());

                    return view;
                }
            };

            gv.setAdapter(adapter);
            dialog.show();
        }

        //Send remind password mail
        mView.findViewById(R.id.btn_forgoten_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog forgotPasswordDialog = new Dialog(mView.getContext(), R.style.DialogTheme);
                forgotPasswordDialog.setContentView(R.layout.custom_dialog_forgot_passwod);

                forgotPasswordDialog.findViewById(R.id.btn_cancel_email).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (forgotPasswordDialog.isShowing()) {
                            forgotPasswordDialog.dismiss();
                        }

                    }
                });
                forgotPasswordDialog.findViewById(R.id.btn_ok_email).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String email = ((EditText) forgotPasswordDialog.findViewById(R.id.get_email)).getText().toString();
                        // An empty email sends nothing and leaves the dialog open.
                        if (email.isEmpty()){
                            return;
                        }
                        // The stored language is passed along and defaults to "en" when the key is
                        // absent.
                        new TrackerApi(prefs, true).resetPass(email, prefs.getString("user_prefered_language", "en"), new TrackerApi.ApiResult() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Success is posted to the main looper before touching the toast
                                // and dialog; onError, by contrast, builds its toast directly
                                // without posting.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new HandToast(mView.getContext(), "Please check your email", HandToast.INFO);
                                        if (forgotPasswordDialog.isShowing()) {
                                            forgotPasswordDialog.dismiss();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(String err) {
                                new HandToast(mView.getContext(), err, HandToast.ERROR);
                            }
                        });
                    }
                });

                forgotPasswordDialog.show();
            }
        });

        //If saved credentials exist, show the header for 5 seconds while the auto-login runs
        if ((!prefs.getString("email", "").isEmpty()) && (!prefs.getString("email", "").trim().equals("")) &&
                (!prefs.getString("refreshToken", "").isEmpty())
        ) {
            // This needs a non-blank email plus the refresh token that the auto-login uses. The
            // login and create-account buttons are hidden for 5000 ms, which is 5 seconds, while
            // the header shows; the runnable below restores them.
            mView.findViewById(R.id.rl_header1).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.loginButton).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_create_account).setVisibility(View.GONE);
            // After 5000 ms the header is hidden and both buttons reappear; any exception raised
            // by the view updates is swallowed.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mView.findViewById(R.id.rl_header1).setVisibility(View.GONE);
                        mView.findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.btn_create_account).setVisibility(View.VISIBLE);
                    } catch (Exception ignore) {}
                }
            }, 5000);
        } else {
            // Without saved credentials the header is hidden and both buttons are shown at once.
            mView.findViewById(R.id.rl_header1).setVisibility(View.GONE);
            mView.findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_create_account).setVisibility(View.VISIBLE);
        }

        return mView;
    }

    /**
     * Forwards to the host, or does nothing if the fragment is detached.
     */
    public void onCreateAccountButtonPressed() {
        if (mListener != null) {
            mListener.onCreateAccount();
        }
    }

    /**
     * Reads the username and password from getView(), so it must run while the view exists; the
     * button click guarantees that.
     */
    public void onLoginButtonPressed() {
        // The activity is captured before the request so the error toast has a context even if the
        // fragment is detached by the time the callback arrives.
        final Activity activity = this.getActivity();
        TrackerApi api = new TrackerApi(prefs);
        api.auth(((EditText) getView().findViewById(R.id.username)).getText().toString(), ((EditText) getView().findViewById(R.id.password)).getText().toString(), new TrackerApi.ApiResult() {
            @Override
            public void onSuccess(JSONObject response) {
                if (mListener != null) {
                    mListener.onLogin();
                }
                // After notifying the host, home-screen widgets are refreshed through Utils using
                // the fragment's current context.
                Utils.updateWidgets(getContext());
            }

            @Override
            public void onError(String err) {
                new HandToast(activity, R.string.login_fail, HandToast.ERROR);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails immediately with a RuntimeException
        // rather than silently losing login events.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Called after a successful auto-login refresh or manual authentication.
         */
        void onLogin();

        /**
         * Called when the create-account button is pressed.
         */
        void onCreateAccount();
    }
}
