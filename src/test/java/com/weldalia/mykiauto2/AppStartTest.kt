/*
 * Launches MainActivity in English through AppTest's helpers and checks that the login fragment
 * and its button are shown. It then renders the whole window into a PNG under target. NATIVE
 * graphics mode makes draw produce real pixels.
 */
package com.weldalia.mykiauto2

import android.graphics.Bitmap
import android.graphics.Canvas
import com.weldalia.mykiauto2.fragments.LoginFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: MainActivity against the stand-in server shows the login screen, saved as target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest()
{
    @Test
    fun startShowsLoginScreen()
    {
        launch()
        assertTrue(current() is LoginFragment)
        assertTrue(view<android.view.View>(R.id.loginButton).isShown)
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the saved image covers the whole
        // window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
