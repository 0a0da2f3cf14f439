/*
 * Checks Utils' input validators and time-zone helpers against fixed inputs. It also checks that
 * Preferences instances share one store across threads.
 */
package com.weldalia.mykiauto2.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the app rests on: input checks, tracker time zones and the shared store. */
@RunWith(RobolectricTestRunner::class)
class UtilsTest
{
    @Test
    fun inputChecks()
    {
        assertTrue(Utils.isValidEmail("a.b@example.com"))
        assertFalse(Utils.isValidEmail("a.b@"))
        assertFalse(Utils.isValidEmail(""))
        // A password needs at least six characters with both letters and digits. abc123 passes at
        // six; abc12, all letters and all digits fail.
        assertTrue(Utils.isValidPass("abc123"))
        assertFalse(Utils.isValidPass("abc12"))
        assertFalse(Utils.isValidPass("abcdefgh"))
        assertFalse(Utils.isValidPass("12345678"))
        assertTrue(Utils.isValid14dig("35987600000001"))
        assertFalse(Utils.isValid14dig("3598760000000"))
        assertFalse(Utils.isValid14dig("3598760000000a"))
        assertEquals("38640123456", Utils.removePlus("+38640123456"))
        assertEquals("", Utils.removePlus(null))
    }

    @Test
    fun trackerTimeZones()
    {
        // The offset in hours is added: 23:30 plus 1.0 gives 00:30 the next day, and minus 5.5
        // gives 18:00.
        assertEquals("2024-03-02 00:30:00", Utils.dateTimeStringTz("2024-03-01 23:30:00", 1.0))
        assertEquals("2024-03-01 18:00:00", Utils.dateTimeStringTz("2024-03-01 23:30:00", -5.5))
        assertEquals("", Utils.dateTimeStringTz("", 1.0))
        assertEquals("1970-01-01 02:00", Utils.dateTimeUnixTzToString(0, 2, "yyyy-MM-dd HH:mm"))
    }

    @Test
    fun everyInstanceSharesOneStore()
    {
        val app = RuntimeEnvironment.getApplication()
        // The write happens on another thread and join waits for it. Reading through new instances
        // shows that all instances share one store.
        val writer = Thread { Preferences(app).putString("email", "a@b.c") }
        writer.start()
        writer.join()
        val reader = Preferences(app)
        assertEquals("a@b.c", reader.getString("email", ""))
        reader.deleteKey("email")
        assertEquals("none", Preferences(app).getString("email", "none"))
    }
}
