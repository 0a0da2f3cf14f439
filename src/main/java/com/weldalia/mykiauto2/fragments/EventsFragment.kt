/*
 * Shows the event history of the selected tracker device as a list, loading it from TrackerApi
 * only while this tab is selected. onCreateView must run first, since it finds the views and
 * creates prefs. onTabSelection and onDeviceSelection both lead to updateViews, which shows the
 * spinner and starts the request. The request's callbacks switch back to the UI thread, turn each
 * event in the JSON into an Event, and put the result in a new adapter. An empty result shows the
 * no-events text.
 */
package com.weldalia.mykiauto2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.adapters.EventsAdapter
import com.weldalia.mykiauto2.datatype.Event
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.MyLog
import com.weldalia.mykiauto2.util.Preferences

import org.json.JSONArray
import org.json.JSONObject

class EventsFragment : Fragment() {
    private var mView: View? = null
    private var eventsRecycler: RecyclerView? = null
    private var textNoEvents: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Set in onCreateView; updateViews reads it, so loading can only start after the view is
     * created.
     */
    private lateinit var prefs: Preferences

    /**
     * Holds the last value passed to onTabSelection and decides whether a device change triggers a
     * reload.
     */
    private var tabSelected: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_events, container, false)
        eventsRecycler = mView?.findViewById(R.id.event_history_list)

        // Uses the inflated view's context, falling back to the fragment's context, which throws
        // if the fragment is not attached.
        prefs = Preferences(mView?.context ?: context!!)

        progressBar = mView?.findViewById(R.id.event_progress)

        textNoEvents = mView?.findViewById(R.id.events_no_events)

        return mView
    }

    fun onTabSelection(isSelected: Boolean) {
        tabSelected = isSelected
        if(isSelected) {
            MyLog.inf("EventsFragment", "Tab Selected")
            updateViews()
        }
    }

    /**
     * A device change while another tab is showing does not fetch anything; the fetch happens when
     * this tab is next selected.
     */
    fun onDeviceSelection() {
        if(tabSelected) {
            updateViews()
        }
    }

    private fun updateViews(){
        // Hides the no-events text and shows the spinner before the request; the callbacks undo
        // this.
        textNoEvents?.visibility = View.INVISIBLE
        progressBar?.visibility  = View.VISIBLE
        try {
            TrackerApi(prefs, false).getEvents(object : TrackerApi.ApiResult {
                override fun onSuccess(response: JSONObject) {
                    // When the fragment has no activity (it is detached), the result is dropped
                    // and the views are left untouched.
                    activity?.runOnUiThread {
                        progressBar?.visibility  = View.INVISIBLE
                        try {
                            val org_context = mView?.context ?: context
                            val recycle_manager = LinearLayoutManager(org_context)
                            eventsRecycler!!.layoutManager = recycle_manager

                            // A new adapter for each load, so earlier results are replaced rather
                            // than added to.
                            var eventsAdapter = EventsAdapter(null)

                            val jAllEvs = response.optJSONArray("events")
                            if (jAllEvs != null) {
                                var i = 0
                                val length = jAllEvs.length()
                                while (i < length) {
                                    val ev = jAllEvs.optJSONObject(i)
                                    if (ev != null) {
                                        val jMetaData = ev.optJSONArray("meta")
                                        var metaData: JSONArray? = jMetaData
                                        // An empty meta array counts as missing; for example
                                        // "meta": [] gives "", and otherwise only the first
                                        // element is used.
                                        if (metaData != null && metaData!!.length() == 0)
                                            metaData = null

                                        val event = Event(
                                                ev.optInt("time", 0),
                                                ev.optInt("tz", 0),
                                                ev.optString("type", ""),
                                                if (metaData == null) "" else metaData!!.optString(0, ""),
                                                TrackerApi.getSelectedDevice().nickname ?: "",
                                                mView!!.context
                                        )

                                        // Events whose text comes out empty are left out of the
                                        // list.
                                        if (event.text.length > 0)
                                            eventsAdapter.events.add(event)
                                    }
                                    i++
                                }
                            }
                            // Shown when no event is kept, also when the array is missing.
                            if (eventsAdapter.events.isEmpty()) {
                                textNoEvents?.visibility = View.VISIBLE
                            }
                            eventsAdapter.notifyDataSetChanged()
                            eventsRecycler!!.adapter = eventsAdapter
                        } catch (exception: Exception) {
                        }
                    }
                }

                // On error the spinner is hidden and the previous list stays as it was.
                override fun onError(errorMsg: String) {
                    activity?.runOnUiThread {
                        HandToast(mView!!.context, errorMsg, HandToast.ERROR)
                        progressBar?.visibility  = View.INVISIBLE
                    }
                }
            })
        } catch (exception: Exception) {
        }
    }
}
