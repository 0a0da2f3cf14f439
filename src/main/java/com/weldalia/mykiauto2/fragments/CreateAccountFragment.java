/*
 * Runs a two-step sign-up screen: part one takes an email and password twice and requires the
 * terms dialog to be accepted, part two takes a tracker ID, typed or scanned with the camera, and
 * a tracker nickname. Pressing connect checks part one's values again, sends everything to
 * TrackerApi.createAccount, and on success signs in with the same credentials on the main thread.
 * After sign-in the chosen avatar path is moved from a temporary preference key to one keyed by
 * tracker ID and the host activity is told to go on. The avatar itself arrives through a local
 * broadcast that makes the screen reload the picture from the temporary key.
 */
package com.weldalia.mykiauto2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.dialogs.ImageAvatarDialog;
import com.weldalia.mykiauto2.networking.TrackerApi;
import com.weldalia.mykiauto2.util.HandToast;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.Utils;
import com.weldalia.tcpp.TCAndPP;

import org.json.JSONObject;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class CreateAccountFragment extends Fragment {

    /**
     * These static values are shared by every instance and outlive a recreated fragment; userPhone
     * is reset to "000" on each next step and trackerPhone is sent as "000" unchanged.
     */
    private static String userPhone = "000";
    private static String trackerPhone = "000";
    private static String confirmUser = "";
    private static String confirmPass = "";
    private static String trackerName = "";
    Preferences prefs = null;

    private View mView;
    private ScrollView part1Register;
    private ScrollView part2Register;
    private TextView nextStepBtn;
    private TextView connectTrackerBtn;
    private TextView fragmentLabel;
    private ImageView cameraAvatar;
    private LinearLayout warningLayout;
    private TextView warningText;
    /**
     * Kept on the fragment instance so a recreated view reopens on part two instead of part one.
     */
    private boolean isSecondPartOpend = false;

    /**
     * Alpha tap feedback started on each tapped button before its action runs.
     */
    private AlphaAnimation buttonClickAnim = new AlphaAnimation(2.5F, 0.6F);

    private Bitmap bitmap = null;

    TCAndPP tcAndPP;

    /**
     * Static so the credentials typed in part one are still there when connect and the later
     * sign-in read them.
     */
    static String trackerID = "";
    static String user = "";
    static String pass = "";

    OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onCreateAccountBackPressed();
        void onCreateAccountAddTrackers(String userToken);
        void onAccountCreated();
    }

    public CreateAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored; the fragment gets an empty arguments bundle.
     */
    public static CreateAccountFragment newInstance(String param1, String param2) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Preferences(getActivity());

        // The terms helper is built once per fragment; its agreement state gates the step to part
        // two below.
        tcAndPP = new TCAndPP();
        tcAndPP.setColorAgree("#AB001C", "#FFFFFF");
        tcAndPP.setColorBorderAndClose("#AB001C", "#FFFFFF");
        tcAndPP.setColorDecline("#333333", "#FFFFFF");
        if (getActivity() != null) {
            // Shows the terms for the user's preferred language, lower-cased, with "en" when none
            // is stored.
            tcAndPP.startTCAndPPOnStartRegister(getActivity(), prefs.getString("user_prefered_language", "en").toLowerCase());
        }

    }

    private void showErrorMsg(int resId) {
        showErrorMsg(getString(resId));
    }

    /**
     * Both overloads share one visible banner; it is hidden again at the start of each connect
     * attempt.
     */
    private void showErrorMsg(String text) {
        warningLayout.setVisibility(View.VISIBLE);
        warningText.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_create_account, container, false);
        // Each new view starts with no temporary avatar, so a picture picked for an earlier view
        // is dropped.
        prefs.putString("picture_of_tracker_temp_pic", "empty");
        fragmentLabel = mView.findViewById(R.id.txt_create_acc_label);

        nextStepBtn = mView.findViewById(R.id.btn_next);
        nextStepBtn.setVisibility(View.VISIBLE);

        connectTrackerBtn = mView.findViewById(R.id.btn_connect_tracker_register);

        part1Register = mView.findViewById(R.id.register_part1_layout);
        part2Register = mView.findViewById(R.id.register_part2_layout);
        part2Register.setVisibility(View.INVISIBLE);

        cameraAvatar = mView.findViewById(R.id.camera_avatar);

        warningLayout = mView.findViewById(R.id.layout_warning);
        warningText = mView.findViewById(R.id.warning_txt_add);

        if (isSecondPartOpend) {
            part1Register.setVisibility(View.INVISIBLE);
            part2Register.setVisibility(View.VISIBLE);
            nextStepBtn.setVisibility(View.INVISIBLE);
            fragmentLabel.setText(getString(R.string.add_tracker));
        }

        mView.findViewById(R.id.iv_goBack).setOnClickListener(v -> {
            v.startAnimation(buttonClickAnim);
            if (mListener != null) {
                mListener.onCreateAccountBackPressed();
            }
        });
        mView.findViewById(R.id.iv_scan).setOnClickListener(v -> {
            v.startAnimation(buttonClickAnim);
            Utils.hideKeyboard((Activity) mView.getContext());
            // Without camera permission the scanner is not opened; the tap only asks for
            // permission and the user must tap again once it is granted.
            if (ContextCompat.checkSelfPermission(mView.getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] permission = {Manifest.permission.CAMERA};
                try {
                    ActivityCompat.requestPermissions(((Activity) mView.getContext()), permission, 12333);
                } catch (Exception e) {
                    new HandToast(mView.getContext(), R.string.camera_failed, HandToast.ERROR);
                }
            } else {
                ZBarScannerView mScannerView = mView.findViewById(R.id.scanner);
                mScannerView.setVisibility(View.VISIBLE);
                mScannerView.setHapticFeedbackEnabled(true);
                // On a decode the camera is stopped, the ID field is filled and the scanner
                // hidden, in that order.
                mScannerView.setResultHandler(rawResult -> {
                    String result = rawResult.getContents();
                    // Scanned codes are cut to their first 14 characters, so a 20-character code
                    // keeps characters 0 to 13.
                    if (result.length() > 14) {
                        result = result.substring(0,14);
                    }
                    mScannerView.stopCamera();
                    ((EditText) mView.findViewById(R.id.fr_create_account_et_tracker_id)).setText(result);
                    mScannerView.setVisibility(View.GONE);
                });
                mScannerView.startCamera();
            }
        });

        cameraAvatar.setOnClickListener(v -> {
            v.startAnimation(buttonClickAnim);
            // The callback does nothing; the avatar view changes only when the broadcast receiver
            // below fires.
            ImageAvatarDialog.Companion.showDialog((Activity) mView.getContext(), true, dialog -> {
            });
        });

        nextStepBtn.setOnClickListener(v -> {
            v.startAnimation(buttonClickAnim);

            // Values are trimmed before checking, so surrounding spaces neither fail nor reach the
            // server.
            user = ((EditText) mView.findViewById(R.id.fr_create_account_et_username)).getText().toString().trim();
            confirmUser = ((EditText) mView.findViewById(R.id.fr_create_account_et_confirm_username)).getText().toString().trim();
            pass = ((EditText) mView.findViewById(R.id.fr_create_account_et_password)).getText().toString().trim();
            confirmPass = ((EditText) mView.findViewById(R.id.fr_create_account_et_confirm_password)).getText().toString().trim();
            userPhone = "000";

            // Checks run in order and stop at the first failure, which puts an error on its own
            // field: email format, email match, password strength, password match, then password
            // differing from the email.
            if (!Utils.isValidEmail(user)) {
                ((EditText) mView.findViewById(R.id.fr_create_account_et_username)).setError(getString(R.string.invalid_email));
                return;
            }

            if (!user.equals(confirmUser)) {
                ((EditText) mView.findViewById(R.id.fr_create_account_et_confirm_username)).setError(getString(R.string.emails_dont_match));
                return;
            }

            if (!Utils.isValidPass(pass)) {
                ((EditText) mView.findViewById(R.id.fr_create_account_et_password)).setError(getString(R.string.weak_pass));
                return;
            }

            if (!pass.equals(confirmPass)) {
                ((EditText) mView.findViewById(R.id.fr_create_account_et_confirm_password)).setError(getString(R.string.passwords_dont_match));
                return;
            }

            if (pass.equals(user)) {
                ((EditText) mView.findViewById(R.id.fr_create_account_et_password)).setError(getString(R.string.pass_err_mail));
                return;
            }

            // Without agreement the terms dialog is shown again and the screen stays on part one.
            if (!tcAndPP.isNewUserAgreed()) {
                if (getActivity() != null) {
                    tcAndPP.startTCAndPPOnStartRegister(getActivity(), prefs.getString("user_prefered_language", "en").toLowerCase());
                }
                return;
            }

            // Set before swapping panels so a later view recreation restores part two.
            isSecondPartOpend = true;
            part1Register.setVisibility(View.INVISIBLE);
            nextStepBtn.setVisibility(View.INVISIBLE);
            part2Register.setVisibility(View.VISIBLE);
            fragmentLabel.setText(getString(R.string.add_tracker));

        });

        connectTrackerBtn.setOnClickListener(v -> {
            v.startAnimation(buttonClickAnim);

            trackerID = ((EditText) mView.findViewById(R.id.fr_create_account_et_tracker_id)).getText().toString().trim();
            trackerName = ((EditText) mView.findViewById(R.id.fr_create_account_et_tracker_name)).getText().toString().trim();


            // Clears any banner from an earlier attempt before checking again.
            warningLayout.setVisibility(View.GONE);

            // Each part-one failure here switches back to part one, restores its title and next
            // button, and flags the field that failed.
            if (!Utils.isValidEmail(user)) {
                part1Register.setVisibility(View.VISIBLE);
                part2Register.setVisibility(View.INVISIBLE);
                fragmentLabel.setText(getString(R.string.create_account_title));
                nextStepBtn.setVisibility(View.VISIBLE);
                ((EditText) mView.findViewById(R.id.fr_create_account_et_username)).setError(getString(R.string.invalid_email));
                return;
            }

            if (!user.equals(confirmUser)) {
                part1Register.setVisibility(View.VISIBLE);
                part2Register.setVisibility(View.INVISIBLE);
                fragmentLabel.setText(getString(R.string.create_account_title));
                nextStepBtn.setVisibility(View.VISIBLE);
                ((EditText) mView.findViewById(R.id.fr_create_account_et_confirm_username)).setError(getString(R.string.emails_dont_match));
                return;
            }

            if (pass.equals("")) {
                part1Register.setVisibility(View.VISIBLE);
                part2Register.setVisibility(View.INVISIBLE);
                fragmentLabel.setText(getString(R.string.create_account_title));
                nextStepBtn.setVisibility(View.VISIBLE);
                ((EditText) mView.findViewById(R.id.fr_create_account_et_password)).setError(getString(R.string.invalid_password));
                return;
            }
            // Passwords of one to five characters stop here; an empty one was caught just above.
            if (pass.length() < 6) {
                part1Register.setVisibility(View.VISIBLE);
                part2Register.setVisibility(View.INVISIBLE);
                fragmentLabel.setText(getString(R.string.create_account_title));
                nextStepBtn.setVisibility(View.VISIBLE);
                ((EditText) mView.findViewById(R.id.fr_create_account_et_password)).setError(getString(R.string.pass_lenght_err));
                return;
            }

            if (!pass.equals(confirmPass)) {
                part1Register.setVisibility(View.VISIBLE);
                part2Register.setVisibility(View.INVISIBLE);
                fragmentLabel.setText(getString(R.string.create_account_title));
                nextStepBtn.setVisibility(View.VISIBLE);
                ((EditText) mView.findViewById(R.id.fr_create_account_et_confirm_password)).setError(getString(R.string.passwords_dont_match));
                return;
            }

            // The nickname hint text doubles as the error shown on an empty name.
            if (trackerName.isEmpty()) {
                ((EditText) mView.findViewById(R.id.fr_create_account_et_tracker_name)).setError(getString(R.string.hint_tracker_nickname));
                return;
            }

            // A bad tracker ID shows in the banner rather than on its field.
            if (!Utils.isValid14dig(trackerID)) {
                showErrorMsg(getString(R.string.invalid_tracker_id));
                return;
            }

            TrackerApi api = new TrackerApi(prefs);
            api.createAccount(user, pass, trackerID, trackerName, userPhone, trackerPhone, new TrackerApi.ApiResult() {
                @Override
                public void onError(String msg) {

                    // The callback posts to a main-looper handler so the banner is updated on the
                    // main thread whatever thread the reply arrives on.
                    Handler mHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            // The server code "NOT_ONLINE" maps to a localized message; any other
                            // message is shown as received.
                            if (msg.equals("NOT_ONLINE")) {
                                showErrorMsg(R.string.create_account_error_not_online);
                            } else {
                                showErrorMsg(msg);
                            }
                        }
                    };
                    mHandler.sendEmptyMessage(1);
                }

                @Override
                public void onSuccess(JSONObject json) {

                    Handler mHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            // The user has left the screen, so there is nothing to sign in to.
                            if (getActivity() == null) return;
                            // A non-cancellable progress dialog blocks the screen until the
                            // sign-in below answers either way.
                            ProgressDialog dialog = new ProgressDialog(getActivity());
                            dialog.setTitle(R.string.loading_title);
                            dialog.setMessage(getResources().getString(R.string.loading_message));
                            dialog.setCancelable(false);
                            dialog.show();

                            TrackerApi api = new TrackerApi(prefs);
                            // Signs in with the credentials just registered; both outcomes dismiss
                            // the dialog first.
                            api.auth(user, pass, new TrackerApi.ApiResult() {
                                @Override
                                public void onError(String msg) {
                                    dialog.dismiss();
                                    showErrorMsg(msg);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    dialog.dismiss();
                                    // Records the new user's acceptance of the terms with the
                                    // helper.
                                    tcAndPP.onConfirmRegistration(getActivity(), user);
                                    // Moves the temporary avatar path to the tracker's own key,
                                    // e.g. tracker ID "12345678901234" gives
                                    // "picture_of_12345678901234", then resets the temporary key
                                    // to "empty".
                                    prefs.putString("picture_of_" + trackerID, prefs.getString("picture_of_tracker_temp_pic", "empty"));
                                    prefs.putString("picture_of_tracker_temp_pic", "empty");
                                    if (mListener != null) {
                                        // The password is what is passed on as the argument here.
                                        mListener.onCreateAccountAddTrackers(pass);
                                    }
                                }
                            });
                        }
                    };
                    mHandler.sendEmptyMessage(1);
                }
            });
        });

        // Registered on every view creation and unregistered in onDestroyView, keeping the two
        // paired per view.
        IntentFilter temp_picture = new IntentFilter();
        temp_picture.addAction("temp_img_changed_vvv");

        if (getActivity() != null) {
            getActivity().registerReceiver(receiver, temp_picture);
        } else {
            mView.getContext().registerReceiver(receiver, temp_picture);
        }

        return mView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets no callbacks; each call site checks
        // for null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Any failure while unregistering is ignored so the view teardown still goes on.
            mView.getContext().unregisterReceiver(receiver);
        } catch (Exception ignored) {}
        // A scanner left open releases the camera with the view.
        ((ZBarScannerView) mView.findViewById(R.id.scanner)).stopCamera();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left.
        mListener = null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this one action reloads the avatar; other intents are ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("temp_img_changed_vvv")) {
                setImageAvatar();
            }
        }
    };

    private void setImageAvatar() {
        try {
            Preferences prefs = new Preferences(mView.getContext());
            String picturePath = prefs.getString("picture_of_tracker_temp_pic", "empty");
            // "empty" marks that no picture has been chosen, so the avatar is left as it is.
            if (!picturePath.equals("empty")) {
                // A failed load must not show the previous picture again.
                bitmap = null;
                try {
                    // The stored value is a file path, turned into a file URI before loading; any
                    // load error leaves bitmap null and the view unchanged.
                    bitmap = MediaStore.Images.Media.getBitmap(mView.getContext().getContentResolver(), Uri.parse("file:///" + picturePath));
                } catch (Exception ignored) {}
                if (bitmap != null) {
                    bitmap = Utils.getCroppedBitmap(bitmap);
                    // Padding is removed so the cropped picture fills the avatar view.
                    cameraAvatar.setPadding(0,0,0,0);
                    cameraAvatar.setImageBitmap(bitmap);
                }
            }
        } catch (Exception ignored) {}
    }
}
