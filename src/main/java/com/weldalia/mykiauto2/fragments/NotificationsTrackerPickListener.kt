/*
 * Opens the notifications dialog for the tracker at the tapped row's index in arr, using the view
 * context of outer.outer; a row past the end of arr passes null.
 */
package com.weldalia.mykiauto2.fragments

import android.view.View
import android.widget.AdapterView
import org.json.JSONArray

class NotificationsTrackerPickListener(
    private val outer: BaseSettingsItemClickListener,
    private val arr: JSONArray
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        outer.outer.showNotificationsDialog(
            outer.outer.myView.context,
            arr.optJSONObject(pos)
        )
    }

}
