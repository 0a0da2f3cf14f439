package com.weldalia.mykiauto2

import org.junit.Assert.assertEquals
import org.junit.Test

/** Sign-in jobs from MainActivity against the stand-in server. */
class SignInTest : AppTest()
{
    @Test
    fun logInStoresTokensAndOpensTabs()
    {
        signIn()
        assertEquals("demo@example.com", prefs.getString("email", ""))
    }
}
