/*
 * Forwards a tap on a tracker list row to the settings fragment's reset dialog, passing the JSON
 * object at the tapped position of the array given when the listener was built.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View
import android.widget.AdapterView
import org.json.JSONArray

class TrackerPickListener : AdapterView.OnItemClickListener{
    private val arr: JSONArray
    private val outer: BaseSettingsItemClickListener

    constructor(outer: BaseSettingsItemClickListener, arr: JSONArray) {
        this.outer = outer
        this.arr = arr
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // optJSONObject yields null for an out-of-range position, and showResetDialog receives
        // that null.
        outer.fragment.showResetDialog(outer.fragment.myView.context, arr.optJSONObject(position))
    }
}
