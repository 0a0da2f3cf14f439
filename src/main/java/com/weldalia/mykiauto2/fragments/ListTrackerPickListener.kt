/*
 * Maps a tap on a tracker list row to the fragment's delete dialog for the tracker at the same
 * index in arr, so the list and arr must share their order.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View
import android.widget.AdapterView
import org.json.JSONArray

class ListTrackerPickListener : AdapterView.OnItemClickListener{
    private val arr: JSONArray
    internal val outer: BaseSettingsItemClickListener

    constructor(outer: BaseSettingsItemClickListener, arr: JSONArray) {
        this.outer = outer
        this.arr = arr
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // optJSONObject gives null for an index outside arr or for a non-object entry, and that
        // null is passed on.
        outer.fragment.showDeleteDialog(outer.fragment.myView.context, arr.optJSONObject(position))
    }
}
