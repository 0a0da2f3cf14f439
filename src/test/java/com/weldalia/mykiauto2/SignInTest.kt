/*
 * Checks sign-in on MainActivity against the TrackerServer run by AppTest: a good login, a wrong
 * or empty password, the first-run language picker, automatic login on a later start, forced
 * logout, password reset, back-button handling and the no-connection overlay. Each test starts
 * from the shared prefs, server, launch, signIn and waitFor helpers. It then checks what the app
 * wrote to prefs, the fragment that ends up current, the toasts and dialogs it showed, or what the
 * server recorded. Robolectric shadows stand in for connectivity and for task state.
 */
package com.weldalia.mykiauto2

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import android.widget.GridView
import com.weldalia.mykiauto2.fragments.LoginFragment
import com.weldalia.mykiauto2.fragments.TabsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** Sign-in from MainActivity against the stand-in server. */
class SignInTest : AppTest()
{
    private fun restart()
    {
        // Takes the activity through the end of its lifecycle before launch builds a new one, so
        // the next start can only use what sign-in left in prefs.
        controller.pause().stop().destroy()
        launch()
    }

    @Test
    fun logInStoresTokensAndOpensTabs()
    {
        signIn()
        // Sign-in keeps the account email, both tokens, the tracker list, which holds the second
        // tracker's id, and the user's phone.
        assertEquals("demo@example.com", prefs.getString("email", ""))
        assertTrue(prefs.getString("accessToken", "")!!.isNotEmpty())
        assertTrue(prefs.getString("refreshToken", "")!!.isNotEmpty())
        assertTrue(prefs.getString("devices", "")!!.contains("35987600000002"))
        assertEquals("38640123456", prefs.getString("userPhone", ""))
    }

    @Test
    fun firstRunLanguagePickerStoresLanguageAndRecreates()
    {
        // Launched with null, so no language is stored yet and the picker dialog opens first.
        launch(null)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The picker can't be dismissed with back; it stays up until a language is chosen.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        val grid = dialog.findViewById<GridView>(R.id.gv_flags_languages)
        // The test expects the flag at position 3 to choose German, which it checks through the
        // recreated activity's locale.
        grid.performItemClick(null, 3, 3L)
        // Choosing a language recreates the activity, so the test waits until the new
        // configuration reports "de".
        waitFor("the recreated activity") { activity.resources.configuration.locales[0].language == "de" }
        assertEquals("de", prefs.getString("user_prefered_language", ""))
        assertTrue(current() is LoginFragment)
    }

    @Test
    fun wrongPasswordOrEmptyFieldStaysOnLogin()
    {
        launch()
        view<EditText>(R.id.username).setText("demo@example.com")
        view<EditText>(R.id.password).setText("Wrong999")
        view<View>(R.id.loginButton).performClick()
        waitFor("the login-failed toast") { toast() == "Login failed" }
        // Clears the first toast, so the next wait can only pass on a new "Login failed" raised by
        // the empty password.
        ShadowToast.reset()
        view<EditText>(R.id.password).setText("")
        view<View>(R.id.loginButton).performClick()
        waitFor("the login-failed toast") { toast() == "Login failed" }
        assertTrue(current() is LoginFragment)
        // No access token may be written after a failed login.
        assertEquals("", prefs.getString("accessToken", ""))
    }

    @Test
    fun autoLoginRefreshesTokenAndOpensTabs()
    {
        signIn()
        val access = prefs.getString("accessToken", "")
        restart()
        waitFor("the tabs screen") { current() is TabsFragment }
        // The restart signs in again by itself, and its token refresh must swap in a different
        // access token.
        assertNotEquals(access, prefs.getString("accessToken", ""))
    }

    @Test
    fun refusedRefreshForcesLogout()
    {
        // Stale tokens stored by hand, for the server to refuse when the app starts and refreshes
        // them.
        prefs.putString("email", "demo@example.com")
        prefs.putString("refreshToken", "stale")
        prefs.putString("accessToken", "stale")
        prefs.putString("devices", "[{\"id\":\"35987600000001\"}]")
        launch()
        // When the refresh is refused, the app clears the stored session. The test waits for the
        // refresh token to go, then for the login screen to be resumed.
        waitFor("the forced logout") { prefs.getString("refreshToken", "") == "" }
        waitFor("login") { current() is LoginFragment && current()!!.isResumed }
        assertEquals("", prefs.getString("accessToken", ""))
        assertEquals("", prefs.getString("devices", ""))
    }

    @Test
    fun forgotPasswordSendsEmailAndLanguage()
    {
        launch()
        view<View>(R.id.btn_forgoten_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.get_email).setText("demo@example.com")
        dialog.findViewById<View>(R.id.btn_ok_email).performClick()
        waitFor("the confirmation") { toast() == "Please check your email" }
        assertFalse(dialog.isShowing)
        // The server records the language sent with the reset request, so "en" shows the app
        // passed its current language.
        assertEquals("en", server.account("demo@example.com")!!.optString("resetLang"))
    }

    @Test
    fun forgotPasswordWithEmptyEmailSendsNothing()
    {
        launch()
        view<View>(R.id.btn_forgoten_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_ok_email).performClick()
        // The wall-clock sleep gives background work time to send a request, if there were one.
        // The trivially true waitFor then drains the main looper, so both checks see the settled
        // state.
        Thread.sleep(300)
        waitFor("idle") { true }
        assertTrue(dialog.isShowing)
        // No reset request reached the server for this account.
        assertFalse(server.account("demo@example.com")!!.has("resetLang"))
    }

    @Test
    fun backOnLoginClosesTheApp()
    {
        launch()
        // On the login screen, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backTwiceOnTabsSendsAppToBack()
    {
        signIn()
        // The first back press on the tabs only shows a hint; the second moves the task to the
        // back.
        activity.onBackPressed()
        waitFor("the press-again hint") { toast() == "Press back again to exit" }
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun noInternetShowsOverlayUntilNetworkReturns()
    {
        launch()
        val cm = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A null active network, followed by the connectivity broadcast, makes the app see that it
        // is offline.
        cm.setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the overlay") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val overlay = ShadowDialog.getLatestDialog()
        // The overlay's text is read from its whole decor view, since it has no single known text
        // view.
        assertTrue(shadowOf(overlay.window!!.decorView.rootView as android.view.ViewGroup).innerText().contains("No internet connection"))
        // Reports a connected Wi-Fi network again; after the next broadcast the overlay must
        // close.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the overlay to go") { !overlay.isShowing }
    }
}
