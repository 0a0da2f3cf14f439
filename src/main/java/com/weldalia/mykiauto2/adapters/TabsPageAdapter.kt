package com.weldalia.mykiauto2.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The tabs screen's pages, in the order they are added to fragments. The pages rely on the
 * setUserVisibleHint calls this behaviour keeps.
 */
class TabsPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT)
{
    val fragments: MutableList<Fragment> = ArrayList()

    override fun getItem(position: Int): Fragment
    {
        return fragments[position]
    }

    override fun getCount(): Int
    {
        return fragments.size
    }
}
