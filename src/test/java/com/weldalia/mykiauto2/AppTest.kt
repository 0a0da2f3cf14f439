package com.weldalia.mykiauto2

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.weldalia.mykiauto2.activities.MainActivity
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.stubserver.TrackerServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController

/** Runs the app against a fresh stand-in tracker server, pointed at it by the tracker.api setting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest
{
    lateinit var server: TrackerServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val prefs: Preferences get() = Preferences(RuntimeEnvironment.getApplication())

    @Before
    fun startServer()
    {
        server = TrackerServer.start("stubs/tracker-data.json")
        System.setProperty("tracker.api", server.url())
        TrackerApi.apiEventHandler = null
    }

    /**
     * Lets replies still on their way reach the screens that asked for them, then ends the activity
     * as the system would, so its timers and late replies don't reach the next test.
     */
    @After
    fun stopServer()
    {
        repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        server.stop()
    }

    /** Runs the main looper until the condition holds; background replies post to it. */
    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean)
    {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(20)
        }
    }

    fun launch(language: String? = "en"): MainActivity
    {
        if (language != null) prefs.putString("user_prefered_language", language)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.layout_activity_main)

    fun <T : android.view.View> view(id: Int): T = activity.findViewById<T>(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()?.trim()

    /** Signs in through the login screen with the stand-in's demo account. */
    fun signIn(email: String = "demo@example.com", password: String = "Demo1234"): MainActivity
    {
        launch()
        view<EditText>(R.id.username).setText(email)
        view<EditText>(R.id.password).setText(password)
        view<android.view.View>(R.id.loginButton).performClick()
        waitFor("the tabs screen") { current() is com.weldalia.mykiauto2.fragments.TabsFragment }
        return activity
    }
}
