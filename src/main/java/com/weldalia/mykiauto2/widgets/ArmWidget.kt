/*
 * Drives a home-screen widget that shows one tracker from the "devices" JSON list kept in
 * Preferences and lets the user step through trackers and toggle a tracker's armed state. Each
 * widget keeps its own list index under "positionWidget" plus its widget id. The arrow and arm
 * buttons send broadcasts back to this provider whose action is the button constant, a space and
 * that id, and onReceive splits the id back out to find the index. Arming goes through
 * TrackerApi.setArm, with token-refresh retries on a JWT_INVALID error, and the result is cached
 * as a boolean under the tracker id plus "arm". A process-wide isClicable flag blocks new arm
 * presses while a request is outstanding, and handlers redraw all widgets through updateAllWidgets
 * after changing state.
 */
package com.weldalia.mykiauto2.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.RemoteViews

import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.activities.MainActivity
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.floor

/**
 * Implementation of App Widget functionality.
 */
class ArmWidget : AppWidgetProvider() {

    /**
     * Redraws each requested widget; updateAppWidget reads everything it needs from Preferences,
     * so nothing is passed between iterations.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        /* Perform this loop procedure for each App Widget that belongs to this provider */
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Runs when the first widget is placed: asks TrackerApi.getInfo for each stored tracker's
     * "arm" field and caches it under id + "arm", then redraws every widget of this provider.
     */
    override fun onEnabled(context: Context) {
        val applicationContext = context.applicationContext
        val myPreferences = Preferences(applicationContext)
        val devicesJson = myPreferences.getString("devices", "[]")
        val jDeviceList = JSONArray(devicesJson)
        val deviceCount = jDeviceList.length()

        for (i in 0 until deviceCount) {
            // A device without an id falls back to "000", so its cached flag is stored under
            // "000arm" and is shared with any other id-less device.
            val id = jDeviceList.getJSONObject(i).optString("id", "000")
            val api = TrackerApi(myPreferences)
            val host = jDeviceList.getJSONObject(i).optString("api", "auto02.myki.watch:3402")
            api.getInfo(id, host, object : TrackerApi.ApiResult {
                override fun onSuccess(response: JSONObject) {
                    // A missing "arm" field counts as disarmed.
                    val armed = response.optBoolean("arm", false)
                    myPreferences.putBoolean(id + "arm", armed)
                }

                override fun onError(errorMsg: String) {
                    HandToast(context, "Error initializing widget", HandToast.ERROR)
                }
            })

        }

        // The redraw below reads whatever arm flags are stored when it runs; flags written by the
        // callbacks above show up on the next redraw.
        val mmainAppWidgetManager =
            AppWidgetManager.getInstance(context.applicationContext)
        val mthisAppWidgetInfo = ComponentName(
            context.applicationContext,
            ArmWidget::class.java
        )
        val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
        updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled

    }

    /**
     * A resize can cross the cell thresholds that pick the layout and padding in updateAppWidget,
     * so a redraw is handed off to Utils.updateWidgets.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
       Utils.updateWidgets(context)
    }

    /**
     * Dispatches on substrings of the action, because each action carries the widget id after a
     * space (for example "myOnClickArm_MyKiAuto 12"). The left and right arrow branches are
     * ignored while isClicable is false, so the shown tracker cannot change during an arm request.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if (context == null || intent == null || intent.action == null) {
            return
        }
        // Left arrow: steps the widget's index back by one and wraps to the last tracker. For
        // example, index 0 with 3 trackers becomes 2.
        if (intent.action?.contains(myOnClickLeftArrow) == true) {
            var devicePosition: Int = 0
            try {
                val myPreferences =
                    Preferences(context)

                // If the action has no space, split yields one element and [1] throws; the catch
                // keeps the index at 0.
                devicePosition =
                    myPreferences.getInt("positionWidget" + (intent.action!!.split(" ")[1]), 0)
            } catch (e: java.lang.Exception) {
            }
            if (isClicable) {
                devicePosition--
                if (devicePosition < 0) {
                    val myPreferences =
                        Preferences(context)
                    val jDeviceList =JSONArray(myPreferences.getString("devices", "[]"))
                    // With an empty device list this becomes -1. updateAppWidget then finds no
                    // object, shows "No Devices" and the neutral shield.
                    devicePosition = jDeviceList.length() - 1
                }
                val myPreferences =
                    Preferences(context)
                // If the id cannot be split out, the index is written under the bare key
                // "positionWidget", which no widget reads.
                myPreferences.putInt("positionWidget" + (try {
                    intent.action!!.split(" ")[1]
                } catch (e: java.lang.Exception) {
                    ""
                }),  devicePosition)
                val mmainAppWidgetManager =
                    AppWidgetManager.getInstance(context.applicationContext)
                val mthisAppWidgetInfo = ComponentName(
                    context.applicationContext,
                    ArmWidget::class.java
                )
                val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
                updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
            }

        } else if (intent.action?.contains(myOnClickRightArrow) == true) {
            var devicePosition: Int = 0
            try {
                val myPreferences =
                    Preferences(context)
                devicePosition =
                    myPreferences.getInt("positionWidget" + (intent.action!!.split(" ")[1]), 0)
            } catch (e: java.lang.Exception) {
            }
            // Right arrow: advances the index and wraps with modulo the list length. For example,
            // index 2 with 3 trackers becomes 0.
            if (isClicable) {
                val myPreferences =
                    Preferences(context)
                val jDeviceList =
                    JSONArray(myPreferences.getString("devices", "[]"))
                devicePosition = (devicePosition + 1) % jDeviceList.length()
                val myPreferences1 =
                    Preferences(context)
                myPreferences1.putInt("positionWidget" + (try {
                    intent.action!!.split(" ")[1]
                } catch (e: java.lang.Exception) {
                    ""
                }), devicePosition)
                val mmainAppWidgetManager =
                    AppWidgetManager.getInstance(context.applicationContext)
                val mthisAppWidgetInfo = ComponentName(
                    context.applicationContext,
                    ArmWidget::class.java
                )
                val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
                updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
            }
        } else if (intent.action?.contains(ACTION_UPDATE_ARM_WIDGET) == true) {
            // Update action: only redraws every widget of this provider.
            val mmainAppWidgetManager =
                AppWidgetManager.getInstance(context.applicationContext)
            val mthisAppWidgetInfo = ComponentName(
                context.applicationContext,
                ArmWidget::class.java
            )
            val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
            updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
        } else if (intent.action?.contains(myOnClickArm) == true) {
            val myPreferences =
                Preferences(context.applicationContext)
            // Starts at 100 so that, if the stored index cannot be read, the length check below
            // fails unless the list holds more than 100 trackers.
            var devicePosition = 100
            try {
                devicePosition =
                    myPreferences.getInt("positionWidget" + (intent.action!!.split(" ")[1]), 0)
            } catch (e: java.lang.Exception) {
            }
            if (isClicable) {

                // Set only when the index points inside the current list; a list that cannot be
                // parsed leaves it false.
                var is_device = false
                try {

                    // The widget's stored position must still hold a tracker.
                    if (JSONArray(myPreferences.getString("devices", "[]")).length() > devicePosition) {
                        is_device = true
                    }

                } catch (e: Exception) {
                }

                if (is_device) {
                    // Locking first and redrawing makes every widget show the neutral
                    // shield_on_off icon until setArm or the retry chain sets isClicable back to
                    // true.
                    isClicable = false
                    val mmainAppWidgetManager =
                        AppWidgetManager.getInstance(context.applicationContext)
                    val mthisAppWidgetInfo = ComponentName(
                        context.applicationContext,
                        ArmWidget::class.java
                    )
                    val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
                    updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
                    val jDeviceList = JSONArray(myPreferences.getString("devices", "[]"))
                    val dev = jDeviceList.optJSONObject(devicePosition)
                    // The request sends the opposite of the cached flag, so a stale cache toggles
                    // in the wrong direction; the cache is corrected from the server's reply on
                    // success.
                    val isArm = myPreferences.getBoolean(dev.optString("id", "000") + "arm", false)
                    setArm(myPreferences, dev, isArm, context)
                }
            }
        } else if (intent.action?.contains(REFRESH_WIDGET) == true) {
            // External unlock: clears a stuck arm lock and redraws, so the arm button works again
            // even if no callback ever arrived.
            isClicable = true
            val mmainAppWidgetManager =
                AppWidgetManager.getInstance(context.applicationContext)
            val mthisAppWidgetInfo = ComponentName(
                context.applicationContext,
                ArmWidget::class.java
            )
            val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
            updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
        }
    }
    /**
     * Refreshes the session token for the stored email and retries setArm after each success.
     * Every refresh failure triggers another refresh. The counter goes up by one per step and the
     * chain stops at 10.
     */
    private fun refreshTokenFromArm(myPreferences:Preferences, dev : JSONObject, isArm:Boolean, context: Context, retriesNumber:Int) {
        // setArm starts the chain with 1, so at most nine refresh requests (counts 1 through 9)
        // are made before giving up.
        if (retriesNumber<10) {
            val api = TrackerApi(myPreferences)
            val email = myPreferences.getString("email", "no user")
            api.refreshToken(email,  object : TrackerApi.ApiResult {
                override fun onSuccess(response: JSONObject) {

                    // The retried setArm carries the raised count, so a second JWT_INVALID
                    // continues the count instead of restarting it.
                    setArm(myPreferences, dev, isArm, context, retriesNumber+1)
                }

                override fun onError(errorMsg: String) {
                    refreshTokenFromArm(myPreferences, dev, isArm, context, retriesNumber+1 )
                }
            })
        } else {
            // Giving up only unlocks and redraws; the cached arm flag is left unchanged, so the
            // widget shows the previous state.
            isClicable = true
            val mmainAppWidgetManager =
                AppWidgetManager.getInstance(context.applicationContext)
            val mthisAppWidgetInfo = ComponentName(
                context.applicationContext,
                ArmWidget::class.java
            )
            val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
            updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
        }
    }

    /**
     * Sends the toggled state for dev and, on success, stores the server's "enable" value as the
     * new cached flag. JWT_INVALID starts a token refresh. Any other error unlocks the widgets
     * without changing the cache.
     */
    private fun setArm(myPreferences:Preferences, dev : JSONObject, isArm:Boolean, context: Context, retriesNumber:Int = 1) {
        val api = TrackerApi(myPreferences)
        api.setArm(dev, !isArm, object : TrackerApi.ApiResult {
            override fun onSuccess(response: JSONObject) {
                isClicable = true
                // Only enable == 1 counts as armed; a missing field or any other number stores
                // false.
                val enable =response.optInt("enable", 0)
                if (enable==1) {
                    myPreferences.putBoolean(dev.optString("id", "000") + "arm", true)
                } else {
                    myPreferences.putBoolean(dev.optString("id", "000") + "arm", false)
                }
                val mmainAppWidgetManager =
                    AppWidgetManager.getInstance(context.applicationContext)
                val mthisAppWidgetInfo = ComponentName(
                    context.applicationContext,
                    ArmWidget::class.java
                )
                val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
                updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
            }

            override fun onError(errorMsg: String) {

                // Only this exact error text leads to a token refresh; isClicable stays false
                // while the refresh chain runs.
                if (errorMsg.isNotEmpty() && errorMsg == "JWT_INVALID") {
                    refreshTokenFromArm(myPreferences, dev, isArm, context, retriesNumber)
                } else {
                    // Unlocks and redraws so that the icon drops the neutral shield and shows the
                    // cached state again.
                    isClicable = true
                    val mmainAppWidgetManager =
                        AppWidgetManager.getInstance(context.applicationContext)
                    val mthisAppWidgetInfo = ComponentName(
                        context.applicationContext,
                        ArmWidget::class.java
                    )
                    val mappWidgetIds = mmainAppWidgetManager.getAppWidgetIds(mthisAppWidgetInfo)
                    updateAllWidgets(context, mmainAppWidgetManager, mappWidgetIds)
                }
            }
        })

    }

    companion object {
        private const val myOnClickLeftArrow = "myOnClickLeftArrow_MyKiAuto"
        private const val myOnClickRightArrow = "myOnClickRightArrow_MyKiAuto"
        private const val myOnClickArm = "myOnClickArm_MyKiAuto"
        /**
         * Companion-level, so it is shared by every widget instance and every broadcast in the
         * process, and it resets to true when the process starts again.
         */
        private var isClicable = true
        const val REFRESH_WIDGET = "refresh_my_MyKiAuto_Widget"
        /**
         * Matched with contains in onReceive, so any action string that includes this text also
         * triggers a full redraw.
         */
        const val ACTION_UPDATE_ARM_WIDGET = "android.ArmWidget.action.APPWIDGET_UPDATE"


        /**
         * Builds the complete RemoteViews for one widget from Preferences. It sets the tracker
         * name, the shield icon, an optional car picture, size-dependent padding and visibility,
         * click intents and arrow visibility, then pushes the result. Any index outside the list
         * falls back to "No Devices" and the neutral shield.
         */
        internal fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {

            val myPreferences =
                Preferences(context)
            var devicePosition = myPreferences.getInt("positionWidget" + appWidgetId, 0)
            val m_options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Minimum width and height in dp become approximate cell counts; these choose the
            // layout and the padding below.
            val cols = getCellCount(m_options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
            val rows = getCellCount(m_options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))

            var deviceName = "No Devices"
            try {
                val jDeviceList =  JSONArray(myPreferences.getString("devices", "[]"))
                // optJSONObject returns null for an out-of-range index, so the optString call
                // throws and the catch keeps "No Devices".
                val dev = jDeviceList.optJSONObject(devicePosition)
                deviceName = dev.optString("name", "No Devices")
            } catch (e: Exception) {
            }


            // Heights under two cells use the compact layout; taller widgets use arm_widget_big.
            val views = if (rows < 2) {
                RemoteViews(context.packageName, R.layout.arm_widget)
            } else {
                RemoteViews(context.packageName, R.layout.arm_widget_big)
            }
            views.setTextViewText(R.id.appwidget_text, deviceName)

            try {
                val jDeviceList = JSONArray(myPreferences.getString("devices", "[]"))
                val dev = jDeviceList.optJSONObject(devicePosition)
                val isArm = myPreferences.getBoolean(dev.optString("id", "000") + "arm", false)
                // While an arm request is pending, every widget shows the neutral icon, whatever
                // each widget's own cached state is.
                if (!isClicable) {
                    views.setImageViewResource(
                        R.id.widget_left_img_arm,
                        R.drawable.shield_on_off
                    )
                } else {
                    if (isArm) {
                        views.setImageViewResource(R.id.widget_left_img_arm, R.drawable.shield_on)
                    } else {
                        views.setImageViewResource(R.id.widget_left_img_arm, R.drawable.shield_off)
                    }
                }
            } catch (e: Exception) {
                // Reached when there is no tracker at the index or the device list cannot be
                // parsed.
                views.setImageViewResource(R.id.widget_left_img_arm, R.drawable.shield_on_off)
            }


            var strPicture = "empty"
            try {
                val jDeviceList = JSONArray(myPreferences.getString("devices", "[]"))
                val dev = jDeviceList.optJSONObject(devicePosition)

                // The picture path is stored per tracker under "picture_of_" plus its id; "empty"
                // marks that no picture exists.
                strPicture = myPreferences.getString(
                    "picture_of_" + dev?.optString("id", "000"),
                    "empty"
                ) ?: "empty"
            } catch (e: Exception) {
            }
            try {
                if (strPicture != "empty" && strPicture.isNotEmpty()) {
                    var bitmapSizeIcon: Bitmap? = null

                    try {
                        // The stored value is treated as a filesystem path and turned into a file
                        // URI. If loading fails, the bitmap stays null and is still passed on to
                        // the cropping step.
                        bitmapSizeIcon =
                            MediaStore.Images.Media.getBitmap(
                                context.contentResolver,
                                Uri.parse("file:///$strPicture")
                            )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Utils.getCroppedBitmap receives the loaded bitmap, or null if loading
                    // failed; any exception it raises is swallowed by the outer catch.
                    bitmapSizeIcon = Utils.getCroppedBitmap(bitmapSizeIcon)
                    views.setViewVisibility(R.id.car_pic, View.VISIBLE)
                    views.setImageViewBitmap(
                        R.id.car_pic,
                        bitmapSizeIcon
                    )
                } else {
                    views.setViewVisibility(R.id.car_pic, View.INVISIBLE)
                }
            } catch (e: Exception) {
            }

            val densityPixel = context.resources.displayMetrics.density
            // Narrow widgets (under two columns) get 7 dp side padding and hide widget_icon; the
            // car picture shows only if the widget is at least two rows tall. Wider widgets get 31
            // dp and show both views.
            if (cols < 2 ) {
                // Converts dp to pixels with the screen density. For example, density 2.0 gives 14
                // px here and 62 px in the wide case.
                val padding = (densityPixel * 7).toInt()
                views.setViewPadding(R.id.appwidget_text, padding, 0, padding, 0)
                views.setViewVisibility(R.id.widget_icon, View.INVISIBLE)
                if (rows < 2 ) {
                    views.setViewVisibility(R.id.car_pic, View.INVISIBLE)
                } else {
                    views.setViewVisibility(R.id.car_pic, View.VISIBLE)
                }
            } else {
                val padding = (densityPixel * 31).toInt()
                views.setViewPadding(R.id.appwidget_text, padding, 0, padding, 0)
                views.setViewVisibility(R.id.car_pic, View.VISIBLE)
                views.setViewVisibility(R.id.widget_icon, View.VISIBLE)
            }

            // Runs after the size rules because they may have set car_pic visible; a missing or
            // blank picture must still hide it.
            if (strPicture.isEmpty() || strPicture == "empty") {
                views.setViewVisibility(R.id.car_pic, View.INVISIBLE)

            } else if (strPicture.trim().isEmpty()) {
                views.setViewVisibility(R.id.car_pic, View.INVISIBLE)
            }


            // Each button intent carries its own widget id in the action; getPendingSelfIntent
            // also writes devicePosition back under this widget's key.
            views.setOnClickPendingIntent(
                R.id.widget_left_arrow,
                getPendingSelfIntent(context, myOnClickLeftArrow, appWidgetId, devicePosition)
            )
            views.setOnClickPendingIntent(
                R.id.widget_right_arrow,
                getPendingSelfIntent(
                    context,
                    myOnClickRightArrow,
                    appWidgetId,
                    devicePosition
                )
            )
            views.setOnClickPendingIntent(
                R.id.widget_left_img_arm,
                getPendingSelfIntent(context, myOnClickArm, appWidgetId, devicePosition)
            )


            // A tap on the top area opens MainActivity.
            val configIntent = Intent(context, MainActivity::class.java)
            val configPendingIntent = PendingIntent.getActivity(
                context, 0, configIntent, 0
            )
            views.setOnClickPendingIntent(
                R.id.widget_top,
                configPendingIntent
            )


            val jDeviceList =JSONArray(myPreferences.getString("devices", "[]"))
            // With fewer than two trackers there is nothing to step to, so both arrows are removed
            // from the layout.
            if (jDeviceList.length() < 2) {
                views.setViewVisibility(R.id.widget_left_arrow, View.GONE)
                views.setViewVisibility(R.id.widget_right_arrow, View.GONE)
            } else {
                views.setViewVisibility(R.id.widget_left_arrow, View.VISIBLE)
                views.setViewVisibility(R.id.widget_right_arrow, View.VISIBLE)
            }
            // Nothing reaches the home screen until this push; the view edits above only change
            // the local RemoteViews.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // Approximate number of widget cells for a size in dp (about 70 dp per cell)
        private fun getCellCount(sizeDp: Int): Int {
            // Integer division already truncates, so floor changes nothing. For example, 110 dp
            // gives 140 / 70 = 2 cells and 109 dp gives 139 / 70 = 1.
            return floor(((sizeDp + 30) / 70).toDouble()).toInt()
        }

        /**
         * Builds a broadcast back to this provider for one button. The widget id goes into the
         * action so that onReceive can recover it, and so that intents for different widgets and
         * buttons differ by action.
         */
        private fun getPendingSelfIntent(
            context: Context,
            action: String,
            appWidgetId: Int,
            position: Int
        ): PendingIntent {
            val myPreferences =
                Preferences(context)
            // Saves the index that updateAppWidget just read back under the same key.
            myPreferences.putInt("positionWidget$appWidgetId", position)
            val intent = Intent(context, ArmWidget::class.java)
            // The single space is the separator that onReceive splits on; the action constants
            // must not contain a space.
            intent.action = "$action $appWidgetId"
            return PendingIntent.getBroadcast(context, 0, intent, 0)
        }

        /**
         * Redraws each id in turn. Callers pass every id registered for this provider, so one
         * change refreshes all of its widgets.
         */
        fun updateAllWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            // Perform this loop procedure for each App Widget that belongs to this provider
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }

    }


}
