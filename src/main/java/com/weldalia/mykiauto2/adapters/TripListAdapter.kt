/*
 * Lists trips where each row is either a day summary or a regular trip. Both kinds share one
 * inflated trip_list_item view, and binding shows one inner layout and hides the other.
 * onBindViewHolder picks the layout from trip.type, formats speed, distance and duration, and
 * shows the footer only on the last row. Taps go to the Interaction callback by adapter position:
 * every row after the first gets a click listener, while the first row gets a swipe-touch listener
 * only when there is more than one trip.
 */
package com.weldalia.mykiauto2.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.datatype.Trip
import com.weldalia.mykiauto2.util.OnSwipeTouchListener

class TripListAdapter(
  private val tripList: List<Trip>,
  private val context: Context,
  private val interaction: Interaction
) : RecyclerView.Adapter<TripListAdapter.ViewHolder>() {

  /**
   * Receives the adapter position read when the event fires, not the position the row was bound
   * at.
   */
  interface Interaction {
    fun onClick(position: Int)
  }

  /**
   * Only the regular-layout views are cached here; the summary views are looked up again on each
   * bind.
   */
  inner class ViewHolder(internal var item: View) : RecyclerView.ViewHolder(item) {
    var date: TextView = item.findViewById(R.id.trip_list_item_date)
    var duration: TextView = item.findViewById(R.id.trip_list_item_duration)
    var distance: TextView = item.findViewById(R.id.trip_list_item_distance)
    internal var endAddress: TextView = item.findViewById(R.id.trip_list_item_end_address)
    internal var startAddress: TextView = item.findViewById(R.id.trip_list_item_start_address)
    internal var speed: TextView = item.findViewById(R.id.trip_list_item_speed)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.trip_list_item, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val trip = tripList[position]
    // Each branch sets the visibility of both layouts because a recycled view may last have shown
    // the other type. A trip whose type matches neither constant leaves the layouts as they were.
    if (trip.type == Trip.TYPE_DAY_SUMMARY) {

      holder.item.findViewById<View>(R.id.trip_list_item_regular_layout).visibility = View.GONE
      holder.item.findViewById<View>(R.id.trip_list_item_summary_layout).visibility = View.VISIBLE

      val speed = holder.item.findViewById<TextView>(R.id.trip_list_item_summary_speed)
      val distance = holder.item.findViewById<TextView>(R.id.trip_list_item_summary_distance)
      val trips = holder.item.findViewById<TextView>(R.id.trip_list_item_summary_trips)

      // String.format uses the default locale, so a speed of 42.345 and a distance of 3.14159 give
      // "42.3 km/h" and "3.14 km", or a comma separator in some locales.
      speed.text = String.format("%.1f", trip.speed) + " km/h"
      distance.text = String.format("%.2f", trip.distance) + " km"
      trips.text = trip.tripsCount.toString()
    } else if (trip.type == Trip.TYPE_REGULAR) {
      holder.item.findViewById<View>(R.id.trip_list_item_summary_layout).visibility = View.GONE
      holder.item.findViewById<View>(R.id.trip_list_item_regular_layout).visibility = View.VISIBLE
      holder.date.text =
        String.format(
          "%s - %s",
          trip.startTimeTimeStringLocal,
          trip.endTimeTimeStringLocal
        )
      // formatElapsedTime reads its argument as seconds, so 125 becomes "02:05"; an hour or more
      // adds an hours field.
      holder.duration.text =
        String.format(
          " | %s min", DateUtils.formatElapsedTime(trip.duration.toLong())
        )

      // Distances under 0.010 km show as "0 km"; for example, 0.004 would otherwise print "0.00
      // km".
      if (trip.distance < 0.010) {
        holder.distance.text = "0 km"
      } else {
        holder.distance.text = String.format("%.2f", trip.distance) + " km"
      }

      holder.endAddress.text = trip.endAddress
      holder.startAddress.text = trip.startAddress
      // Unlike the summary row, this speed is not rounded and shows all the digits toString gives.
      holder.speed.text = trip.speed.toString() + " km/h"

      // The footer is set both ways because recycled rows can move to and from the last position.
      if (position != tripList.size - 1) {
        holder.item.findViewById<View>(R.id.footer).visibility = View.GONE
      } else {
        holder.item.findViewById<View>(R.id.footer).visibility = View.VISIBLE
      }
    }


    // A recycled row may still hold the other kind of listener from its earlier position.
    if (position != 0) {
      holder.item.setOnTouchListener(null)
      holder.item.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          // adapterPosition is read at click time, so it stays correct after items shift; it is -1
          // if the row is being removed.
          interaction.onClick(holder.adapterPosition)
        }
      })
    } else {
      // Both listeners are cleared first so a row recycled from a later position keeps no click
      // handler.
      holder.item.setOnClickListener(null)
      holder.item.setOnTouchListener(null)
      // With a single trip, the first row gets no listener at all and reports no taps.
      if(tripList.size > 1) {
        holder.item.setOnTouchListener(object: OnSwipeTouchListener(context) {
          override fun onTouch(): Boolean {
            // The gesture that OnSwipeTouchListener routes to onTouch is reported through the same
            // callback as a click, and returning true marks it handled.
            interaction.onClick(holder.adapterPosition)
            return true
          }
        })
      }
    }

  }

  /**
   * Summary rows and regular trips both count, since they live in the same list.
   */
  override fun getItemCount(): Int {
    return tripList.size
  }

}
