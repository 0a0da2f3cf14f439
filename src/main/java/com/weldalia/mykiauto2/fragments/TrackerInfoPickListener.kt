/*
 * Opens tracker details for a tapped list row, passing that row's JSON object and its position.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View
import android.widget.AdapterView
import org.json.JSONArray

class TrackerInfoPickListener(
    private val outer: BaseSettingsItemClickListener,
    private val arr: JSONArray
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // optJSONObject gives null when the position holds no JSON object.
        outer.outer.showTrackerInfo(
            outer.outer.myView.context,
            arr.optJSONObject(pos),
            pos
        )
    }
}
