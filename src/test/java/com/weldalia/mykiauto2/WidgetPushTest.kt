/*
 * Drives the ArmWidget home-screen widget and MyFirebaseMessagingService under Robolectric, signed
 * in against the test server. Widget tests start with place, then click views in the widget as it
 * is currently drawn. Replies redraw from another thread, so these tests poll with waitFor instead
 * of asserting at once. Push tests turn key-value pairs into a RemoteMessage, hand it to a freshly
 * set-up service and read the shadow NotificationManager. The car and bike ids tie both paths
 * together: they name trackers on the server, form prefs keys and serve as push ids and topics.
 */
package com.weldalia.mykiauto2

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.weldalia.mykiauto2.Firebase.MyFirebaseMessagingService
import com.weldalia.mykiauto2.activities.MainActivity
import com.weldalia.mykiauto2.util.Utils
import com.weldalia.mykiauto2.widgets.ArmWidget
import com.weldalia.stubserver.TrackerServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The home-screen widget and push messages, signed in against the stand-in server. */
class WidgetPushTest : AppTest()
{
    /**
     * Fourteen-digit tracker ids; a tracker's arm flag is stored under its id followed by "arm".
     */
    private val car = "35987600000001"
    private val bike = "35987600000002"
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use wraps the current AppWidgetManager in its Robolectric shadow.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    /** Places a widget (the provider's update for its new id) once the tracker arm states are read. */
    private fun place(): Int
    {
        signIn()
        val id = widgets.createWidget(ArmWidget::class.java, R.layout.arm_widget)
        // Waits on the bike's flag because the bike is expected armed. The car's flag reads false
        // both before the fetch and after it, so it cannot show that the states arrived.
        waitFor("the arm states") { prefs.getBoolean(bike + "arm", false) }
        return id
    }

    /**
     * The view is looked up on every call, so each check reads the widget as last drawn.
     */
    private fun <T : View> widgetView(id: Int, viewId: Int): T = widgets.getViewFor(id).findViewById(viewId)

    /** Replies redraw the widget from the network thread, so an image may be caught between two drawables. */
    private fun shows(iv: ImageView, res: Int) =
        (iv.drawable as? BitmapDrawable)?.bitmap?.sameAs((ctx.getDrawable(res) as BitmapDrawable).bitmap) == true

    private fun click(id: Int, viewId: Int) = widgetView<View>(id, viewId).performClick()

    /**
     * Each call sets up a new service and calls onMessageReceived on the test thread, so
     * notifications can be asserted right after it.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))

    @Test
    fun widgetShowsTrackerAndResizes()
    {
        val id = place()
        assertEquals("Car", widgetView<TextView>(id, R.id.appwidget_text).text.toString())
        waitFor("the disarmed shield") { shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_off) }
        assertEquals(View.INVISIBLE, widgetView<View>(id, R.id.car_pic).visibility)

        // Writes a 40 by 20 PNG and stores its path under picture_of_ plus the car id, so the big
        // layout has an avatar to load.
        val file = File.createTempFile("avatar", ".png")
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file)
        prefs.putString("picture_of_$car", file.path)
        // A minimum of 250 by 180 dp should select the big layout; updateWidgets then redraws.
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        })
        Utils.updateWidgets(ctx)
        // The big layout is recognised by car_pic being 64 dp tall in pixels: 64 at density 1.0,
        // 128 at density 2.0.
        waitFor("the big layout") { widgetView<View>(id, R.id.car_pic).layoutParams.height == (64 * ctx.resources.displayMetrics.density).toInt() }
        assertEquals(View.VISIBLE, widgetView<View>(id, R.id.car_pic).visibility)
        // The avatar has loaded once car_pic holds a bitmap that is not the camera placeholder.
        waitFor("the avatar") { widgetView<ImageView>(id, R.id.car_pic).drawable is BitmapDrawable && !shows(widgetView(id, R.id.car_pic), R.drawable.v_camera_bkg) }
    }

    @Test
    fun arrowsStepThroughTrackers()
    {
        val id = place()
        // With two trackers the arrows wrap around: right goes Car to Bike to Car, and left from
        // Car goes to Bike.
        click(id, R.id.widget_right_arrow)
        waitFor("Bike, armed") { widgetView<TextView>(id, R.id.appwidget_text).text.toString() == "Bike" && shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_on) }
        click(id, R.id.widget_right_arrow)
        waitFor("Car again") { widgetView<TextView>(id, R.id.appwidget_text).text.toString() == "Car" }
        click(id, R.id.widget_left_arrow)
        waitFor("Bike from the left") { widgetView<TextView>(id, R.id.appwidget_text).text.toString() == "Bike" }
    }

    @Test
    fun shieldArmsTrackerRefreshingToken()
    {
        val id = place()
        // Expiring the tokens first means the arm request has to refresh its token before it can
        // succeed. The wait checks both the server flag and the stored flag.
        server.expireTokens()
        click(id, R.id.widget_left_img_arm)
        waitFor("the tracker armed") { server.tracker(car)!!.getBoolean("arm") && prefs.getBoolean(car + "arm", false) }
        waitFor("the armed shield") { shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_on) }
        click(id, R.id.widget_left_img_arm)
        waitFor("the tracker disarmed") { !server.tracker(car)!!.getBoolean("arm") && shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_off) }
    }

    @Test
    fun refusedShieldKeepsState()
    {
        val id = place()
        // Registers the car under a second account. The tap should show the waiting shield, then
        // fall back to shield_off with the server still disarmed.
        server.addAccount("other@example.com", "Other1234", car)
        click(id, R.id.widget_left_img_arm)
        waitFor("the shield waiting") { shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_on_off) }
        waitFor("the shield back") { shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_off) }
        assertTrue(!server.tracker(car)!!.getBoolean("arm"))
    }

    @Test
    fun shieldTapsAgainAfterTokenRefreshKeepsFailing()
    {
        val id = place()
        // Tapped from the home screen: the paused app's own status refresh stays out of the token rounds.
        controller.pause()
        server.expireTokens()
        // Points tracker.api at the URL of a server that is already stopped, so the first tap's
        // requests fail. The saved value is restored before the second tap, which must arm.
        val central = System.getProperty("tracker.api")
        System.setProperty("tracker.api", TrackerServer.start("stubs/tracker-data.json").apply { stop() }.url())
        click(id, R.id.widget_left_img_arm)
        waitFor("the shield back after the last refresh") { shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_off) }
        System.setProperty("tracker.api", central)
        click(id, R.id.widget_left_img_arm)
        waitFor("the tracker armed") { server.tracker(car)!!.getBoolean("arm") }
    }

    @Test
    fun shieldOnARemovedTrackerLeavesWidgetWorking()
    {
        val id = place()
        click(id, R.id.widget_right_arrow)
        waitFor("Bike") { widgetView<TextView>(id, R.id.appwidget_text).text.toString() == "Bike" }
        // Drops the second stored device while the widget shows Bike; the arm tap and the left
        // arrow must still leave a working widget.
        prefs.putString("devices", JSONArray(prefs.getString("devices", "[]")).apply { remove(1) }.toString())
        click(id, R.id.widget_left_img_arm)
        click(id, R.id.widget_left_arrow)
        waitFor("Car") { widgetView<TextView>(id, R.id.appwidget_text).text.toString() == "Car" }
    }

    @Test
    fun topOpensApp()
    {
        val id = place()
        click(id, R.id.widget_top)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun silentPushStoresArmAndRedraws()
    {
        val id = place()
        // The flag is asserted without waiting: the silent push stores it during the call, redraws
        // the shield and posts no notification.
        push("id" to car, "silent" to "1", "arm" to "1")
        assertTrue(prefs.getBoolean(car + "arm", false))
        waitFor("the armed shield") { shows(widgetView(id, R.id.widget_left_img_arm), R.drawable.shield_on) }
        assertEquals(0, shadowOf(ctx.getSystemService(NotificationManager::class.java)).size())
    }

    @Test
    fun alarmPushShowsNotification()
    {
        signIn()
        // notification_id picks the id, 12. audio selects the channel with the alarm sound, and
        // the event picks the small icon.
        push("id" to bike, "message" to "Bike moved", "audio" to "1", "event" to "battery-charged", "notification_id" to "12")
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(12)
        assertEquals("Bike", shadowOf(n).contentTitle)
        assertEquals("Bike moved", shadowOf(n).contentText)
        assertEquals("mykiauto_default_channel2", n.channelId)
        assertEquals("android.resource://com.weldalia.mykiauto2/" + R.raw.alarm, ctx.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId).sound.toString())
        assertEquals(R.drawable.battery_charging, n.smallIcon.resId)
    }

    @Test
    fun eachShownAlertOpensTheApp()
    {
        signIn()
        // Each push has its own id. The loop sends each tap intent, requires it to be immutable
        // and expects MainActivity to start.
        push("id" to car, "notification_id" to "1")
        push("id" to bike, "notification_id" to "2")
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        for (n in listOf(1, 2))
        {
            val tap = shown.getNotification(n).contentIntent
            assertTrue(tap.isImmutable)
            tap.send()
            assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun plainPushShowsDefaultAlert()
    {
        signIn()
        // A push carrying only a tracker id falls back to id 7, the text ALERT!, the default
        // channel and the logo icon.
        push("id" to car)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("Car", shadowOf(n).contentTitle)
        assertEquals("ALERT!", shadowOf(n).contentText)
        assertEquals("mykiauto_default_channel", n.channelId)
        assertEquals(R.drawable.logo_notif, n.smallIcon.resId)
    }

    @Test
    fun newTokenIsStoredAndRegistered()
    {
        signIn()
        // The token is stored under fbToken, and the service subscribes to a topic named by each
        // tracker id.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        assertEquals("token-1", prefs.getString("fbToken", ""))
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.containsAll(listOf(car, bike)))
    }
}
