package com.weldalia.mykiauto2.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store. Every instance opens the same SharedPreferences file through the
 * application context, and each write is committed before it returns, so the next read sees it
 * from any instance or thread.
 */
class Preferences(context: Context)
{
    private val sp: SharedPreferences = (context.applicationContext ?: context).getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(key: String, def: String?): String?
    {
        return sp.getString(key, def)
    }

    fun putString(key: String, value: String?)
    {
        sp.edit().putString(key, value).commit()
    }

    fun getBoolean(key: String, def: Boolean): Boolean
    {
        return sp.getBoolean(key, def)
    }

    fun putBoolean(key: String, value: Boolean)
    {
        sp.edit().putBoolean(key, value).commit()
    }

    fun getInt(key: String, def: Int): Int
    {
        return sp.getInt(key, def)
    }

    fun putInt(key: String, value: Int)
    {
        sp.edit().putInt(key, value).commit()
    }

    fun getLong(key: String, def: Long): Long
    {
        return sp.getLong(key, def)
    }

    fun putLong(key: String, value: Long)
    {
        sp.edit().putLong(key, value).commit()
    }

    fun deleteKey(key: String)
    {
        sp.edit().remove(key).commit()
    }

    companion object
    {
        private const val NAME = "mykiauto2_prefs"
    }
}
