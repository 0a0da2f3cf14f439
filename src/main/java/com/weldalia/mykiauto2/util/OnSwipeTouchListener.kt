/*
 * Feeds each event given to onTouch(View, MotionEvent) to one GestureDetector, which calls the
 * open hooks: a down goes to onTouch(), a fling to at most one swipe hook. Every hook returns
 * false unless a subclass overrides it. What the detector reports is what the touch handler
 * returns.
 */
package com.weldalia.mykiauto2.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Turns a view's touches into onTouch() (a touch starting) and the swipes (a fling mostly along one
 * axis). What onTouch() returns decides whether the view's own handling of the gesture is skipped.
 */
open class OnSwipeTouchListener(context: Context?) : View.OnTouchListener
{
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener()
    {
        override fun onDown(e: MotionEvent): Boolean
        {
            return onTouch()
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
        {
            // The detector can hand over a null first event; such a fling is ignored.
            if (e1 == null) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            // The axis that moved more decides. A fling from x 500 to 200 with dy 20 has |dx| 300
            // > 20, passes both strict 100 thresholds and goes to onSwipeLeft.
            if (Math.abs(dx) > Math.abs(dy))
            {
                if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY)
                {
                    return if (dx > 0) onSwipeRight() else onSwipeLeft()
                }
            }
            else if (-dy > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY)
            {
                // Only upward flings count on this axis: -dy above 100 means y fell by more than
                // 100 px, so downward flings return false.
                return onSwipeUp()
            }
            return false
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean
    {
        return detector.onTouchEvent(event)
    }

    open fun onTouch(): Boolean
    {
        return false
    }

    open fun onSwipeUp(): Boolean
    {
        return false
    }

    open fun onSwipeLeft(): Boolean
    {
        return false
    }

    open fun onSwipeRight(): Boolean
    {
        return false
    }

    companion object
    {
        private const val SWIPE_DISTANCE = 100
        private const val SWIPE_VELOCITY = 100
    }
}
