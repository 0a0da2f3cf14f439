package com.weldalia.mykiauto2.fragments

import android.view.View
import android.widget.AdapterView
import org.json.JSONArray

class DeleteItemClickListener : AdapterView.OnItemClickListener{
    private val arr: JSONArray
    private val outer: SettingsActions

    constructor(outer: SettingsActions, arr: JSONArray) {
        this.outer = outer
        this.arr = arr
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // optJSONObject returns null for an out-of-range or non-object entry, and that null is
        // passed on.
        outer.fragment.showDeleteDialog(outer.fragment.myView.context, arr.optJSONObject(position))
    }
}
