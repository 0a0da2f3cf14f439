package com.weldalia.mykiauto2.util

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.firebase.messaging.FirebaseMessaging
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.widgets.ArmWidget
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Utils
{
    /** Tracker times as the server sends them, in UTC. */
    private const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    /** The push topics (one per tracker id) this phone is subscribed to. */
    private const val TOPICS = "fbTopics"

    /** Set when a settings row changed the account, so leaving Settings refreshes it. */
    @JvmField
    var refresh = false

    @JvmStatic
    fun hideKeyboard(activity: Activity?)
    {
        val act = activity ?: return
        val view = act.currentFocus ?: View(act)
        (act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun isValidEmail(email: String?): Boolean
    {
        return !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /** At least 6 characters, with at least one letter and one digit. */
    @JvmStatic
    fun isValidPass(pass: String?): Boolean
    {
        return pass != null && pass.length >= 6 && pass.any { it.isLetter() } && pass.any { it.isDigit() }
    }

    /** A tracker id is exactly 14 digits. */
    @JvmStatic
    fun isValid14dig(id: String?): Boolean
    {
        return id != null && id.matches(Regex("\\d{14}"))
    }

    /** The server takes phone numbers without "+"; no number is sent as "". */
    @JvmStatic
    fun removePlus(phone: String?): String
    {
        return phone?.replace("+", "") ?: ""
    }

    /** The largest centred square of the bitmap. */
    @JvmStatic
    fun getQuadradBitmap(bitmap: Bitmap?): Bitmap?
    {
        if (bitmap == null) return null
        val size = Math.min(bitmap.width, bitmap.height)
        return Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
    }

    /** The centred square cut to a circle, transparent outside it (round avatars). */
    @JvmStatic
    fun getCroppedBitmap(bitmap: Bitmap?): Bitmap?
    {
        val square = getQuadradBitmap(bitmap) ?: return null
        val out = Bitmap.createBitmap(square.width, square.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = square.width / 2f
        canvas.drawCircle(r, r, r, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(square, 0f, 0f, paint)
        return out
    }

    /** Lays the view out at its wrapped size (at most the screen's) and draws it to a bitmap. */
    @JvmStatic
    fun createDrawableFromView(context: Context, view: View): Bitmap
    {
        val dm = context.resources.displayMetrics
        view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(Math.max(1, view.measuredWidth), Math.max(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun utcFormat(pattern: String, locale: Locale): SimpleDateFormat
    {
        val format = SimpleDateFormat(pattern, locale)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format
    }

    /**
     * A server time ("yyyy-MM-dd HH:mm:ss", UTC) moved by tz hours, in the same format: the
     * tracker's local time for its zone, or the UTC time for 0. A time that doesn't parse comes
     * back as it is.
     */
    @JvmStatic
    fun dateTimeStringTz(time: String?, tz: Double): String
    {
        return try
        {
            val format = utcFormat(TIME_FORMAT, Locale.US)
            format.format(Date(format.parse(time!!)!!.time + (tz * 3600000).toLong()))
        }
        catch (e: Exception)
        {
            time ?: ""
        }
    }

    /** A local time string from dateTimeStringTz as a Date showing the same clock time here. */
    @JvmStatic
    fun dateTimeStringToDate(time: String?): Date
    {
        return SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time!!)!!
    }

    /** Unix seconds shown in the given pattern at the tracker's zone, tz hours east of UTC. */
    @JvmStatic
    fun dateTimeUnixTzToString(time: Int, tz: Int, format: String): String
    {
        return utcFormat(format, Locale.getDefault()).format(Date((time + tz * 3600L) * 1000L))
    }

    /** Redraws every ArmWidget through the widget update broadcast. */
    @JvmStatic
    fun updateWidgets(context: Context?)
    {
        val ctx = context ?: return
        val ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, ArmWidget::class.java))
        ctx.sendBroadcast(Intent(ctx, ArmWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
    }

    private fun topics(prefs: Preferences): MutableSet<String>
    {
        val arr = JSONArray(prefs.getString(TOPICS, "[]"))
        return (0 until arr.length()).mapTo(LinkedHashSet()) { arr.getString(it) }
    }

    /** Subscribes the phone to the push topic of every stored tracker and keeps the list. */
    @JvmStatic
    fun registerFirebaseUser(context: Context?)
    {
        val prefs = Preferences(context ?: return)
        val topics = topics(prefs)
        for (device in TrackerApi.getDevices(prefs.getString("devices", "[]")))
        {
            val id = device.id ?: continue
            FirebaseMessaging.getInstance().subscribeToTopic(id)
            topics.add(id)
        }
        prefs.putString(TOPICS, JSONArray(topics).toString())
    }

    /** Drops every topic subscribed here; the tracker list may already be gone. */
    @JvmStatic
    fun unregisterFirebaseUser(context: Context?)
    {
        val prefs = Preferences(context ?: return)
        for (topic in topics(prefs))
        {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        }
        prefs.deleteKey(TOPICS)
    }

    /** Drops the push topic of one tracker. */
    @JvmStatic
    fun unregisterFirebaseDevice(context: Context?, id: String)
    {
        val prefs = Preferences(context ?: return)
        FirebaseMessaging.getInstance().unsubscribeFromTopic(id)
        val topics = topics(prefs)
        topics.remove(id)
        prefs.putString(TOPICS, JSONArray(topics).toString())
    }
}
