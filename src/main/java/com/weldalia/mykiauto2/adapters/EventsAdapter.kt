/*
 * Supplies a RecyclerView with rows of Event data. onCreateViewHolder inflates events_item, and
 * ViewHolder finds its text, time and icon views once per row. onBindViewHolder then fills those
 * views from the event at the given position and picks the icon from the event's type string. The
 * row count follows the public events list.
 */
package com.weldalia.mykiauto2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.datatype.Event

class EventsAdapter(events: ArrayList<Event>?) :
  RecyclerView.Adapter<EventsAdapter.ViewHolder>() {
  /**
   * A null argument becomes an empty list, so getItemCount returns 0 instead of failing.
   */
  var events: ArrayList<Event> = events ?: ArrayList()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventsAdapter.ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.events_item, parent, false)
    return ViewHolder(view)
  }

  inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var eventText: TextView = itemView.findViewById(R.id.event_text)
    var eventTime: TextView = itemView.findViewById(R.id.event_time)
    var eventIcon: ImageView = itemView.findViewById(R.id.event_icon)
  }

  override fun onBindViewHolder(holder: EventsAdapter.ViewHolder, position: Int) {
    holder.eventText.text = events[position].text
    holder.eventTime.text = events[position].timeString

    // alarm-tamper, arm-moving and alarm-vibration share the SOS icon. A type not listed here sets
    // no icon, so a recycled row keeps the icon its previous event set.
    when (events[position].type) {
      "alarm-tamper" -> holder.eventIcon.setImageResource(R.drawable.sos_icon)
      "arm-on" -> holder.eventIcon.setImageResource(R.drawable.shield_on)
      "arm-off" -> holder.eventIcon.setImageResource(R.drawable.shield_off)
      "low-battery" -> holder.eventIcon.setImageResource(R.drawable.battery_low)
      "arm-moving" -> holder.eventIcon.setImageResource(R.drawable.sos_icon)
      "zone-in" -> holder.eventIcon.setImageResource(R.drawable.zone_in_event)
      "zone-out" -> holder.eventIcon.setImageResource(R.drawable.zone_out_event)
      "alarm-vibration" -> holder.eventIcon.setImageResource(R.drawable.sos_icon)
    }
  }

  override fun getItemCount(): Int {
    return events.size
  }
}
