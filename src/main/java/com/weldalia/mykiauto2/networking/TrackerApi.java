/*
 * Wraps a remote tracker service in one method per command, and each method builds a URL, a header
 * map and a form-parameter map and passes them to sendRequest. sendRequest adds a bearer token
 * from the shared Preferences unless the command is on its exempt list, replaces the
 * %deviceApiUrl% placeholder with the selected device's host, and sends the call asynchronously
 * through OkHttp. The response handler stores tokens after auth or a refresh and hands the
 * unwrapped "data" object to the callback. On JWT_INVALID or DEVICE_WRONG_SRV it refreshes the
 * token and resends, and it raises FORCE_LOGOUT through the static event handler when that path
 * fails. Preferences, context, selected device and retry counters are static, so prefs must be set
 * before any request and the context before a progress dialog can appear.
 */
package com.weldalia.mykiauto2.networking;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.datatype.MykiDevice;
import com.weldalia.mykiauto2.datatype.SafeZone;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.Utils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold only the HTTP client, the progress flag and the dialog; every other field is
 * static and shared by all instances.
 */
public class TrackerApi {
	private static final String TAG = "TrackerApi";
	private static Preferences prefs;
	private final OkHttpClient client = new OkHttpClient();
	/**
	 * The seven-argument sendRequest overwrites this flag and never restores it, so one call with
	 * false also hides the dialog for later calls on the same instance.
	 */
	private boolean showProgress = true;
	private static MykiDevice selectedDevice;
	/**
	 * onSuccess receives the unwrapped payload (usually the response's "data" object, which may be
	 * null if absent). onError receives the server's err string or an exception message.
	 */
	public interface ApiResult {
		void onSuccess(JSONObject result);

		void onError(String message);
	}

	private static Context context;
	public static ApiEventHandler apiEventHandler;

	/**
	 * sendRequest calls onEvent only with "FORCE_LOGOUT". onError is called only by the
	 * showProgress constructor when no Preferences have been set.
	 */
	public interface ApiEventHandler {
		void onError(String message);

		void onEvent(String event);
	}

	/**
	 * The first registered handler wins: while one is set, a new one is rejected and false is
	 * returned.
	 */
	public static boolean setApiEventHandler(ApiEventHandler handler) {
		if (apiEventHandler != null) {
			return false;
		}

		apiEventHandler = handler;
		return true;
	}

	public static void setPrefs(Preferences preferences) {
		prefs = preferences;
	}

	public static void setContext(Context context) {
		TrackerApi.context = context;
	}

	public static MykiDevice getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * Persists the device id under "selectedDevice", so prefs must already be set and the device
	 * must be non-null.
	 */
	public static void setSelectedDevice(MykiDevice selectedDevice) {
		TrackerApi.selectedDevice = selectedDevice;
		prefs.putString("selectedDevice", selectedDevice.getId());
	}

	/**
	 * Returns an empty string when no device is selected, so URLs built from it get an empty id
	 * segment, such as "devices//events".
	 */
	public static String getSelectedDeviceId() {
		return selectedDevice == null ? "" : selectedDevice.getId();
	}

	public static String getSelectedDeviceApiUrl() {
		return selectedDevice == null ? "" : selectedDevice.getApiUrl();
	}

	/**
	 * A missing Preferences object is only reported to the event handler. Requests made later then
	 * fail in sendRequest with "Missing preferences".
	 */
	public TrackerApi(boolean showProgress) {
		this.showProgress = showProgress;
		if (prefs == null && apiEventHandler != null) {
			apiEventHandler.onError("Use TrackerApi(Preferences prefs,showProgress) or call setPrefs(Preferences prefs) before using TrackerApi(showProgress)!");
		}
	}


	/**
	 * A null argument keeps whatever Preferences object is already stored statically.
	 */
	public TrackerApi(Preferences prefs, boolean showProgress) {
		if(prefs != null) {
			TrackerApi.prefs = prefs;
		}
		this.showProgress = showProgress;
	}

	public TrackerApi(Preferences prefs) {
		if(prefs != null) {
			TrackerApi.prefs = prefs;
		}
	}


	/**
	 * Starts from the "tracker.api" system property or its built-in default. It switches to the
	 * development host only when both isDebug and isDevVersion are true. Any exception, such as
	 * prefs still being null, keeps the first value.
	 */
	private static String apiBaseUrl() {
		String url = System.getProperty("tracker.api", "https://api.tracker.example:3000/api/v1/");

		try {
			if(prefs.getBoolean("isDebug",false) ) {
				if(prefs.getBoolean("isDevVersion", false)) {
					url = "https://dev-api.tracker.example:3000/api/v1/";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Shared by the show and dismiss runnables; it is nulled after each dismiss so that a second
	 * dismiss does nothing.
	 */
	ProgressDialog progress = null;

	private void showProgress() {
		try {
			// Dialogs must be created and shown on the main thread, while sendRequest runs on the
			// caller's thread or an OkHttp worker. The dialog is built only when a context has
			// been set.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (context != null) {
						progress = new ProgressDialog(context);
						progress.setTitle(R.string.loading_title);
						progress.setCancelable(false);
						progress.setMessage(context.getResources().getString(R.string.loading_message));

						try {
							if (context != null)
								progress.show();
						} catch (Throwable t) {
						}
					}
				}
			});

			// Handler() binds to the calling thread's Looper, which sendRequest prepares
			// beforehand. This timer dismisses the dialog after 5 * 1000 = 5000 ms even if no
			// response arrives.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (progress != null) {
							progress.dismiss();
							progress = null;
						}
					} catch (Exception ex) {
						progress = null;
					}
				}
			}, 5 * 1000); //5sec
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the main thread because the response handlers that call this run on OkHttp worker
	 * threads.
	 */
	private void dismissProgress() {
		try {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						if (progress != null) {
							progress.dismiss();
							progress = null;
						}
					} catch (Exception ex) {
						progress = null;

					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * auth is exempt from the bearer header. On success the response handler stores email, both
	 * tokens, the device list and the phone number in prefs, and keeps the body out of the log.
	 */
	public void auth(final String user, final String pass, final ApiResult callback) {
		logCmd("auth", user);
		sendRequest(callback, "auth",
				apiBaseUrl() + "auth",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("email", user);
					put("password", pass);
				}});
	}

	/**
	 * Time in milliseconds of the last refresh triggered by a failed request. A second failure
	 * within 10000 ms of it retries the command instead of refreshing again.
	 */
	private static long lastRefresh = 0;

	/**
	 * sendRequest sends the stored refreshToken as the bearer for this command, and a successful
	 * reply stores new tokens exactly as auth does.
	 */
	public void refreshToken(String user, final ApiResult callback) {
		logCmd("refreshToken");
		sendRequest(callback, "refreshToken",
				apiBaseUrl() + "token/refresh",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("email", user);
				}});
	}

	/**
	 * Same endpoint as refreshToken, plus action=refresh. It is chosen when a server answers
	 * DEVICE_WRONG_SRV, and JWT_INVALID on this command forces a logout.
	 */
	public void fullRefreshToken(final String user, final ApiResult callback) {
		logCmd("fullRefreshToken", user);
		sendRequest(callback, "fullRefreshToken",
				apiBaseUrl() + "token/refresh",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("email", user);
					put("action", "refresh");
				}});
	}

	public void refreshToken(boolean fullRefreshToken, String user, final ApiResult callback) {
		if(fullRefreshToken) {
			fullRefreshToken(user, callback);
		} else {
			refreshToken(user, callback);
		}
	}

	/**
	 * Sends an empty form body rather than null so the POST still carries a body, and the command
	 * is exempt from the token. Callers read the device's host from data.server.api.
	 */
	private void findTrackerUrl(final String deviceId, final ApiResult callback) {
		logCmd("findTrackerUrl", deviceId);
		sendRequest(callback, "findTrackerUrl",
				apiBaseUrl() + "find/" + deviceId,
				"POST",
				null,
				new ArrayMap<String, String>() {{
				}});
	}

	/**
	 * Two steps: look up the server that owns trackerID, then register the account on that host.
	 * Phone numbers pass through Utils.removePlus, and the language falls back to "en".
	 */
	public void createAccount(final String user, final String pass, final String trackerID, final String trackerName, final String userPhone, final String trackerPhone, final ApiResult callback) {
		logCmd("createAccount", user, trackerID, trackerName);
		findTrackerUrl(trackerID, new ApiResult() {
			@Override
			public void onSuccess(JSONObject result) {
				// result is the lookup reply's "data" object. A missing server object and an empty
				// api both go to this anonymous onError, which forwards "Server not found" to the
				// caller.
				JSONObject server = result.optJSONObject("server");
				if (server == null) {
					onError("Server not found");
					return;
				}
				String api = server.optString("api", "");
				if (api.equals("")) {
					onError("Server not found");
					return;
				}

				sendRequest(callback, "createAccount",
						"https://" + api + "/api/v1/users/register",
						"POST",
						new ArrayMap<String, String>() {{
							put("Content-Type", "application/x-www-form-urlencoded");
						}},
						new ArrayMap<String, String>() {{
							put("email", user);
							put("password", pass);
							put("passmatch", pass);
							put("userPhoneNumber", Utils.removePlus(userPhone));
							put("deviceId", trackerID);
							put("deviceName", trackerName);
							put("devicePhoneNumber", Utils.removePlus(trackerPhone));
							put("lang", prefs.getString("user_prefered_language","en"));
						}});
			}

			@Override
			public void onError(String err) {
				callback.onError(err);
			}
		});
	}

	/**
	 * The server's "data" here is an array, so the response handler wraps it as {"events": [...]}
	 * before calling onSuccess.
	 */
	public void getEvents(ApiResult callback) {
		logCmd("getEvents");
		sendRequest(callback, "getEvents",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/events",
				"GET",
				null,
				null);
	}

	/**
	 * A null day is replaced by today's local date formatted as yyyy-MM-dd.
	 */
	public void getTrips(String day, ApiResult callback) {
		logCmd("getTrips", day);
		sendRequest(callback, "getTrips",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/history/trips?day="
						+ ((day == null) ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : day), "GET",
				null,
				null);
	}

	/**
	 * Only when day is null, "&getDays=1" is appended after today's date. A given day string is
	 * inserted verbatim, so it may carry extra query parameters of its own.
	 */
	public void getPositions(String day, ApiResult callback) {
		logCmd("getPositions", day);
		sendRequest(callback, "getPositions",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/history/positions?day="
						+ ((day == null) ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "&getDays=1" : day), "GET",
				null,
				null);
	}

	public void getInfo(final ApiResult callback) {
		logCmd("getInfo");
		sendRequest(callback, "getInfo",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/",
				"GET",
				null,
				null);
	}


	/**
	 * Uses an explicit host and id instead of the selected device, so no placeholder substitution
	 * is involved.
	 */
	public void getInfo(final String devId, final String host, final ApiResult callback) {
		logCmd("getInfo");
		sendRequest(callback, "getInfo",
				"https://" + host + "/api/v1/devices/" + devId + "/",
				"GET",
				null,
				null);
	}

	/**
	 * Sent under the command name "getInfo", so it gets the same bearer token and default "data"
	 * unwrapping as getInfo.
	 */
	public void getLocationBasicInfo(final String deviceId, final String host, final ApiResult callback) {
		logCmd("getInfo");
		sendRequest(callback, "getInfo",
				"https://" + host + "/api/v1/devices/" + deviceId + "/location",
				"GET",
				null,
				null);
	}

	/**
	 * Authenticates with Basic credentials built from the stored email and the given password; the
	 * command is exempt from the bearer header. Passing false also turns off the dialog for this
	 * instance's later calls.
	 */
	public void setTrackerInfo(final String host, final String devID, final String devName, final String devPhone, final String pass, final ApiResult callback) {
		logCmd("setTrackerInfo");
		sendRequest(callback, "setTrackerInfo",
				"https://" + host + "/api/v1/devices/" + devID,
				"PUT",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
					put("Authorization", "Basic " + basicAuth(pass));

				}},
				new ArrayMap<String, String>() {{
					put("deviceId", devID);
					put("deviceName", devName);
					put("devicePhoneNumber", Utils.removePlus(devPhone));
				}}, false);
	}


	/**
	 * Uses the same two-step lookup as createAccount, then registers the device on the host the
	 * lookup returned.
	 */
	public void addNewTracker(final String devID, final String devName, final String devPhone, final String pass, final ApiResult callback) {
		logCmd("addNewTracker", devID);
		findTrackerUrl(devID, new ApiResult() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONObject server = result.optJSONObject("server");
				if (server == null) {
					onError("Server not found");
					return;
				}
				String api = server.optString("api", "");
				if (api.equals("")) {
					onError("Server not found");
					return;
				}

				sendRequest(callback, "addNewTracker",
						"https://" + api + "/api/v1/devices/",
						"POST",
						new ArrayMap<String, String>() {{
							put("Content-Type", "application/x-www-form-urlencoded");
							put("Authorization", "Basic " + basicAuth(pass));

						}},
						new ArrayMap<String, String>() {{
							put("deviceId", devID);
							put("deviceName", devName);
							put("devicePhoneNumber", Utils.removePlus(devPhone));
						}}, false);
			}

			@Override
			public void onError(String err) {
				callback.onError(err);
			}
		});

	}

	/**
	 * Host and id come from the device JSON, with a fixed default host and the id "000" when keys
	 * are missing. Null params send the DELETE without a body.
	 */
	public void deleteTracker(final JSONObject device, final ApiResult callback, final String pass) {
		logCmd("deleteTracker");
		sendRequest(callback, "deleteTracker",
				"https://" + device.optString("api", "auto02.tracker.example:3402") + "/api/v1/devices/" + device.optString("id", "000"),
				"DELETE",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
					put("Authorization", "Basic " + basicAuth(pass));
				}},
				null);
	}

	/**
	 * Sends an empty form body for the POST. Basic credentials are the only Authorization, because
	 * resetTracker is on the exempt list.
	 */
	public void resetTracker(final JSONObject device, final ApiResult callback, final String pass) {
		logCmd("resetTracker");
		sendRequest(callback, "resetTracker",
				"https://" + device.optString("api", "auto02.tracker.example:3402") + "/api/v1/devices/" + device.optString("id", "000") + "/factory",
				"POST",
				new ArrayMap<String, String>() {{
					put("Authorization", "Basic " + basicAuth(pass));
				}},
				new ArrayMap<String, String>() {{
				}});
	}

	/**
	 * The old password is sent as Basic credentials. editAcc is not exempt, so a stored access
	 * token is also required, or the call fails with "No access token".
	 */
	public void editAcc(final String oldPass, final String newPass, final String phone, final ApiResult callback) {
		logCmd("editAcc");
		sendRequest(callback, "editAcc",
				apiBaseUrl() + "users",
				"PUT",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
					put("Authorization", "Basic " + basicAuth(oldPass));
				}},
				new ArrayMap<String, String>() {{
					put("password", newPass);
					put("passmatch", newPass);
					put("userPhoneNumber", Utils.removePlus(phone));
				}});
	}
	/**
	 * Exempt from the bearer token, so only the Basic header built from the stored email and pass
	 * authenticates.
	 */
	public void deleteAcc(final ApiResult callback, final String pass) {
		logCmd("deleteAcc");
		sendRequest(callback, "deleteAcc",
				apiBaseUrl() + "users",
				"DELETE",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
					put("Authorization", "Basic " + basicAuth(pass));
				}},
				null);
	}

	public void getSafeZones(ApiResult callback) {
		logCmd("getSafeZones");
		sendRequest(callback, "getSafeZones",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/safezone",
				"GET",
				null,
				null);
	}

	public void resetPass(final String email, final String lang, final ApiResult callback) {
		logCmd("resetPass");
		sendRequest(callback, "resetPass",
				apiBaseUrl() + "password/reset/request",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("email", email);
					put("lang",lang);
				}});
	}

	/**
	 * oldName is sent only when the name changed, which lets the server rename instead of adding.
	 * The radius is divided by 1000.0, e.g. 1500 becomes "1.5", and active is sent as "1" or "0".
	 */
	public void setSafeZone(final SafeZone safeZone, ApiResult callback) {
		logCmd("setSafeZone", safeZone.toString());
		sendRequest(callback, "setSafeZone",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/safezone",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("name", safeZone.getName());
					if (!safeZone.getName().equals(safeZone.getOldName()))
						put("oldName", safeZone.getOldName());
					put("lat", "" + safeZone.getLatLng().latitude);
					put("lon", "" + safeZone.getLatLng().longitude);
					put("radius", "" + safeZone.getRadius() / 1000.0);
					put("active", safeZone.isEnabled() ? "1" : "0");
					put("iconId", "" + safeZone.getIcon());
				}});
	}

	/**
	 * The caller's params map is sent as the form body unchanged.
	 */
	public void setNotifications(final JSONObject device, ArrayMap<String, String> params, final ApiResult callback) {
		logCmd("setNotifications");
		sendRequest(callback, "setNotifications",
				"https://" + device.optString("api", "auto02.tracker.example:3402") + "/api/v1/devices/" + device.optString("id", "000") + "/notifications/push",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				params);
	}

	public void deleteSafeZone(String name, ApiResult callback) {
		logCmd("deleteSafeZone", name);
		// URLEncoder.encode writes spaces as "+", which a path segment would not read as a space,
		// so they become %20: "Home Zone" becomes "Home%20Zone". A literal plus is already encoded
		// as %2B and stays intact.
		sendRequest(callback, "deleteSafeZone",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/safezone/" + URLEncoder.encode(name).replace("+", "%20"),
				"DELETE",
				null,
				null);
	}

	/**
	 * Uses the same name encoding as deleteSafeZone; the flag travels in the path and the form
	 * body is empty.
	 */
	public void enableSafeZone(final String name, final boolean enable, ApiResult callback) {
		logCmd("enableSafeZone", name, enable ? "true" : "false");
		sendRequest(callback, "enableSafeZone",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/safezone/" + URLEncoder.encode(name).replace("+", "%20") + "/active/" + (enable ? "1" : "0"),
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{

				}});
	}
	public void getSettings(final JSONObject device, ApiResult callback) {
		logCmd("getSettings");
		sendRequest(callback, "getSettings",
				"https://" + device.optString("api", "auto02.tracker.example:3402") + "/api/v1/devices/" + device.optString("id", "000") + "/settings",
				"GET",
				null,
				null);
	}

	/**
	 * Runs without a progress dialog, which also stays off for later calls on this instance.
	 */
	public void getHistoryChart(ApiResult callback) {
		logCmd("getHistoryChart");
		sendRequest(callback, "getHistoryChart",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/stats",
				"GET",
				null,
				null, false);
	}

	public void setMode(final String mode, ApiResult callback) {
		logCmd("setMode", mode);
		sendRequest(callback, "setMode",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/mode",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("mode", mode);
				}});
	}

	/**
	 * Sent under "setArm", whose errors skip token refresh and retry and go straight to the
	 * callback.
	 */
	public void setArm(final boolean enable, ApiResult callback) {
		logCmd("setArm", enable ? "true" : "false");
		sendRequest(callback, "setArm",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/arm",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("enable", enable ? "1" : "0");
				}}, false);
	}

	/**
	 * Also sent under the command "setArm", so its errors are reported directly, with no token
	 * refresh or retry.
	 */
	public void editSettingsSmartMode( String devId, String host, final boolean enableSmartMode, ApiResult callback) {
		logCmd("editSettings");
		sendRequest(callback, "setArm",
				"https://" + host + "/api/v1/devices/" + devId + "/at4/settings",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("smartMode", enableSmartMode ? "1" : "0");
				}}, false);
	}

	public void editSettingsAlertFlood(String devId, String host, final boolean enableAlertFlood, ApiResult callback) {
		logCmd("editSettings");
		sendRequest(callback, "setArm",
				"https://" + host + "/api/v1/devices/" + devId + "/at4/settings",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("armAlertFlood", enableAlertFlood ? "1" : "0");
				}}, false);
	}

	/**
	 * Sets both flags in one POST; it shares the "setArm" command name and therefore its error
	 * handling.
	 */
	public void editSettings(String devId, String host, final boolean enableSmartMode, final boolean enableAlertFlood, ApiResult callback) {
		logCmd("editSettings");
		sendRequest(callback, "setArm",
				"https://" + host + "/api/v1/devices/" + devId + "/at4/settings",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("smartMode", enableSmartMode ? "1" : "0");
					put("armAlertFlood", enableAlertFlood ? "1" : "0");
				}}, false);
	}
	/**
	 * Takes host and id from the device JSON, with the same defaults as deleteTracker, instead of
	 * the selected device.
	 */
	public void setArm(final JSONObject device, final boolean enable, ApiResult callback) {
		logCmd("setArm", enable ? "true" : "false");
		sendRequest(callback, "setArm",
				"https://" + device.optString("api", "auto02.tracker.example:3402") + "/api/v1/devices/" + device.optString("id", "000") + "/arm",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("enable", enable ? "1" : "0");
				}}, false);
	}

	/**
	 * The empty map gives the POST a body even though nothing is sent.
	 */
	public void armReset(ApiResult callback) {
		logCmd("armReset");
		sendRequest(callback, "armReset",
				"https://%deviceApiUrl%/api/v1/devices/" + getSelectedDeviceId() + "/arm/reset",
				"POST",
				null,
				new ArrayMap<String, String>() {{
				}}, false);
	}

	/**
	 * Sent under the command "lang", so it needs an access token and gets default unwrapping.
	 */
	public void setLang(final String lang, ApiResult callback) {
		logCmd("lang", lang);
		sendRequest(callback, "lang",
				apiBaseUrl() + "users/set/lang",
				"POST",
				new ArrayMap<String, String>() {{
					put("Content-Type", "application/x-www-form-urlencoded");
				}},
				new ArrayMap<String, String>() {{
					put("lang", lang);
				}}, false);
	}


	/**
	 * "test" is not exempt, so it still needs an access token. On success it yields an empty
	 * object, and on error an empty message.
	 */
	public void test(ApiResult callback) {
		sendRequest(callback, "test",
				"http://publicobject.com/helloworld.txt",
				"GET",
				null,
				null);
	}

	private void log(String str) {
		// Everything is logged at error level.
		Log.e(TAG, str);
	}

	/**
	 * Builds the log line with a trailing separator: logCmd("getTrips", "x") logs "Command:
	 * getTrips(x, )".
	 */
	private void logCmd(String cmd, String... params) {
		String str = "Command: " + cmd + "(";
		for (String param : params) {
			str += param + ", ";
		}
		log(str + ")");
	}

	private void logResp(String cmd, String resp) {
		log("Response(" + cmd + "): " + resp);
	}

	public void sendRequest(final ApiResult callback, final String cmd, final String url, String method, Map<String, String> headers, Map<String, String> params, Boolean showProgressDialog) {
		this.showProgress = showProgressDialog;
		sendRequest(callback, cmd, url, method, headers, params);
	}

	public void sendRequest(final ApiResult callback, final String cmd, final String url, String method, Map<String, String> headers, Map<String, String> params) {
		sendRequest(callback, cmd, url, method, headers, params, 0);
	}

	/**
	 * Counts responses received across all instances; the count is appended to the logged command,
	 * as in "getInfo#3".
	 */
	private static int cmdCount = 0;
	/**
	 * Static copy of the current attempt number. Every sendRequest call overwrites it, so the
	 * retry limit checks read whichever request set it last.
	 */
	private static int tryNum = 0;

	public void sendRequest(final ApiResult callback, final String cmd, final String url, String method, Map<String, String> headers, Map<String, String> params, int tryNum) {
		TrackerApi.tryNum = tryNum;

		try {
			// Gives this thread a Looper so that Handler() in showProgress can be created. On a
			// thread that already has one, prepare throws, and that is ignored.
			Looper.prepare();
		} catch (Exception e) {

		}
		if (showProgress) {
			try {
				showProgress();
			} catch (Exception e) {
			}
		}
		// The dialog may already be showing, so it is dismissed before reporting.
		if (prefs == null) {
			dismissProgress();
			if (callback != null)
				callback.onError("Missing preferences");
			return;
		}

		Request.Builder builder = new Request.Builder();

		try {
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					builder.addHeader(entry.getKey(), entry.getValue());
				}
			}

			// Null params mean no body, as for GET or DELETE. An empty map still yields an empty
			// form body, which POST and PUT calls need because OkHttp rejects those methods
			// without a body.
			if (params == null) {
				builder.method(method, null);
			} else {
				FormEncodingBuilder builderForm = new FormEncodingBuilder();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// add form-encodes keys and values, so "&", "=", "%" and "+" arrive as typed.
					builderForm.add(entry.getKey(), entry.getValue());
				}
				builder.method(method, builderForm.build());
			}
		} catch (Exception e) {
			dismissProgress();
			e.printStackTrace();
			if (callback != null)
				callback.onError(e.getMessage());
			return;
		}

		// Refresh commands authenticate with the refresh token, exempt commands add nothing here,
		// and every other command needs a stored access token.
		switch (cmd) {
			case "refreshToken":
			case "fullRefreshToken":
				builder.addHeader("Authorization", "Bearer " + prefs.getString("refreshToken", ""));
				break;
			case "auth":
			case "createAccount":
			case "findTrackerUrl":
			case "addNewTracker":
			case "setTrackerInfo":
			case "deleteTracker":
			case "resetTracker":
			case "deleteAcc":
			case "resetPass":
				break;

			default:
				final String at = prefs.getString("accessToken", "");

				// With no access token the request fails locally without touching the network.
				if (at == null || at.isEmpty() || at.equals("")) {
					dismissProgress();
					if (callback != null)
						callback.onError("No access token");
					return;
				}

				builder.addHeader("Authorization", "Bearer " + prefs.getString("accessToken", ""));
				break;
		}
		Request request = builder.url(url.replace("%deviceApiUrl%", getSelectedDeviceApiUrl())).build();

		// OkHttp runs these callbacks on a worker thread, so ApiResult callbacks arrive off the
		// main thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				logResp(cmd, e.getMessage());

				dismissProgress();

				if (callback != null)
					callback.onError(e.getMessage());
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					int rc = response.code();
					// string() consumes the body, so strResp is the only copy, and it is parsed
					// again below.
					String strResp = response.body().string();
					cmdCount++;
					// token responses are kept out of the log
					boolean hideBody = cmd.equals("auth") || cmd.equals("refreshToken") || cmd.equals("fullRefreshToken");
					logResp(cmd + "#" + cmdCount, rc + "/" + (hideBody ? "<hidden>" : strResp));

					JSONObject res;
					// A body that is not JSON becomes a synthetic failure object, so the error
					// branch reports "Invalid response".
					try {
						res = new JSONObject(strResp);
					} catch (Exception e) {
						res = new JSONObject();
						res.put("isok", false);
						res.put("data", new JSONObject().put("err", "Invalid response"));
					}

					// Success requires both an HTTP 2xx status and "isok": true in the body.
					if (response.isSuccessful() && res.optBoolean("isok", false)) {
						JSONObject data;

						switch (cmd) {
							case "test":
								data = new JSONObject();
								break;
							case "auth":
							case "refreshToken":
							case "fullRefreshToken":
								// A reply without a user object throws here, and the outer catch
								// reports the exception through onError.
								data = new JSONObject(strResp).optJSONObject("data");

								prefs.putString("email", data.optJSONObject("user").optString("email"));
								prefs.putString("accessToken", data.optString("accessToken"));
								prefs.putString("refreshToken", data.optString("refreshToken"));
								prefs.putString("devices", data.optJSONObject("user").optString("devices"));
								prefs.putString("userPhone", data.optJSONObject("user").optString("phone", ""));
								break;
							case "getEvents":
								JSONArray eventArray = new JSONObject(strResp).optJSONArray("data");
								data = new JSONObject();
								data.put("events", eventArray);
								break;
							default:
								data = new JSONObject(strResp).optJSONObject("data");
								break;
						}
						// An exception thrown by the caller's onSuccess is printed and swallowed,
						// not routed to onError.
						try {
							dismissProgress();

							if (callback != null)
								callback.onSuccess(data);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.e(TAG, "cmd: -> " + cmd);

						String err = "";
						switch (cmd) {
							case "test":
								break;
							case "setArm":
								// If the body has no "data" object this throws, and the outer
								// catch reports it as an error.
								err = res.optJSONObject("data").optString("err", "Error");
								break;
							default:
								err = res.optJSONObject("data").optString("err", "Error");

								// Enters for JWT_INVALID unless the command is refreshToken, or
								// for DEVICE_WRONG_SRV unless it is fullRefreshToken. So
								// refreshToken with JWT_INVALID, and fullRefreshToken with
								// DEVICE_WRONG_SRV, fall through to the forced logout below.
								if ((!cmd.equals("refreshToken") && err.equals("JWT_INVALID")) || (!cmd.equals("fullRefreshToken") && err.equals("DEVICE_WRONG_SRV"))) {
									dismissProgress();

									// The caller's callback is not invoked on this path; only the
									// logout event is sent.
									if (cmd.equals("fullRefreshToken") && err.equals("JWT_INVALID")) {
										if (apiEventHandler != null) {
											apiEventHandler.onEvent("FORCE_LOGOUT");
										}

										return;
									}

									// Within 10 seconds of the last refresh, the command is resent
									// instead of refreshing again, unless refreshToken got
									// DEVICE_WRONG_SRV. The attempt that starts with tryNum 4 and
									// fails here forces a logout.
									if ((lastRefresh > new Date().getTime() - 10000 ) && (!cmd.equals("refreshToken") || !err.equals("DEVICE_WRONG_SRV"))) {
										if(TrackerApi.tryNum > 3) {
											if (apiEventHandler != null) {
												apiEventHandler.onEvent("FORCE_LOGOUT");
											}

											return;
										}

										// If no access token is stored, neither a retry nor a
										// callback happens.
										if(!prefs.getString("accessToken","").equals("")) {
											if (showProgress) {
												try {
													Looper.prepare();
												} catch (Exception e) {

												}
												showProgress();
											}
											// Blocks this OkHttp worker thread for 1000 ms before
											// resending.
											SystemClock.sleep(1000);
											Log.e(TAG, "Retry(" + (TrackerApi.tryNum + 1) + ") cmd " + cmd);
											dismissProgress();
											sendRequest(callback, cmd, url, method, headers, params, TrackerApi.tryNum + 1);
										}
									} else {
										// Recorded before the refresh starts, so failures during
										// the next 10 s take the retry branch instead.
										lastRefresh = new Date().getTime();
										// A full refresh is used when the device is on another
										// server, otherwise a plain refresh, both with the stored
										// email.
										refreshToken((err.equals("DEVICE_WRONG_SRV")), prefs.getString("email", ""), new ApiResult() {
											@Override
											public void onSuccess(JSONObject resp) {
												if(TrackerApi.tryNum > 3) {
													if (apiEventHandler != null) {
														apiEventHandler.onEvent("FORCE_LOGOUT");
													}

													return;
												}

												// When the failed command was itself refreshToken,
												// the full refresh's data is passed straight back
												// instead of being resent.
												if (cmd.equals("refreshToken")) {
													callback.onSuccess(resp);
												} else if (!prefs.getString("accessToken","").equals("")) {
													Log.e(TAG, "Retry(" + (TrackerApi.tryNum + 1) + ") cmd " + cmd);
													sendRequest(callback, cmd, url, method, headers, params, TrackerApi.tryNum + 1);
												}
											}

											@Override
											public void onError(String err) {
												if (callback != null)
													callback.onError(err);
											}
										});
									}

									return;
								}

								// Any other failure of a refresh command ends the session, and the
								// callback is not invoked.
								if (cmd.equals("refreshToken") || cmd.equals("fullRefreshToken")) {
									dismissProgress();

									if (apiEventHandler != null) {
										apiEventHandler.onEvent("FORCE_LOGOUT");
									}

									return;
								}

								break;
						}

						dismissProgress();

						if (callback != null)
							callback.onError(err);
					}
				} catch (Exception e) {
					logResp(cmd, e.getMessage());

					dismissProgress();

					if (callback != null)
						callback.onError(e.getMessage());
				}
			}
		});
	}

	/**
	 * Parses the device list JSON stored under "devices". Non-object entries are skipped, and
	 * unparseable input yields an empty list after logging.
	 */
	public static ArrayList<MykiDevice> getDevices(String jsDevices) {
		ArrayList<MykiDevice> arr = new ArrayList<>();
		try {
			JSONArray devices = new JSONArray(jsDevices);

			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.optJSONObject(i);
				if (device != null) {
					arr.add(new MykiDevice(device.optString("id"), device.optString("name"), device.optString("api"), device.optString("phone", "")));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return arr;
	}

	/**
	 * Joins the stored email and the password as "email:pass" before encoding, as Basic
	 * authentication expects.
	 */
	private String basicAuth(String pass) {
		String key = prefs.getString("email", "") + ":" + pass;
		return encodeToBase64(key);
	}

	/**
	 * Uses UTF-8 bytes and falls back to the platform charset only if that encoding throws.
	 */
	private String encodeToBase64(String toEncode) {
		byte[] ba;
		try {
			ba = toEncode.getBytes("UTF-8");
		} catch (Exception ex) {
			ba = toEncode.getBytes();
			ex.printStackTrace();
		}
		// NO_WRAP adds no line breaks, which would be invalid inside a header, even for long
		// credentials.
		return Base64.encodeToString(ba, Base64.NO_WRAP).trim();
	}

	/**
	 * DEFAULT decoding accepts line breaks in the input, and the bytes are turned into a String
	 * with the platform default charset.
	 */
	private String decodeFronBase64(String toDecode) {
		byte[] ba;
		try {
			ba = Base64.decode(toDecode.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (Exception ex) {
			ba = Base64.decode(toDecode.getBytes(), Base64.DEFAULT);
			ex.printStackTrace();
		}
		return new String(ba);
	}
}
