package com.cylatra.behave

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

/**
 * One page per kid plus a trailing add page.
 */
class KidAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), KidHolder {
    private var listener: Listener? = null
    /**
     * Loaded from the database once, when the adapter is built; after that it changes only through
     * addKid and removeKid.
     */
    private val kids: ArrayList<Kid> = Kid.getAll()

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Example: three kids give four pages, with the add page at position 3.
     */
    override fun getCount(): Int = kids.size + 1

    override fun getItem(position: Int): Fragment {
        if (position < kids.size) {
            return KidFragment(kids[position])
        }
        return AddKidFragment()
    }

    override fun addKid(kid: Kid) {
        kids.add(kid)
        notifyDataSetChanged()
        listener?.onKidsChanged()
    }

    override fun getKid(position: Int): Kid {
        return kids[position]
    }

    override fun getKidPosition(kid: Kid): Int {
        // Kid does not override equals, so lookup and removal match the same instance only, giving
        // −1 for a copy.
        return kids.indexOf(kid)
    }

    override fun removeKid(kid: Kid) {
        kids.remove(kid)
        notifyDataSetChanged()
        listener?.onKidsChanged()
    }

    /**
     * POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so shifted
     * positions get fresh fragments.
     */
    override fun getItemPosition(item: Any): Int  = POSITION_NONE

    interface Listener {
        fun onKidsChanged()
    }
}
