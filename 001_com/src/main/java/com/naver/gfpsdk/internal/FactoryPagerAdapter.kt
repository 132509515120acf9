/*
 * Feeds a view pager with fragments built on demand: each addPage call appends a title and a
 * factory to two parallel lists, and the pager reads its page count, fragments and titles back by
 * position.
 */
package com.naver.gfpsdk.internal

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

internal class FactoryPagerAdapter(
    manager: FragmentManager,
    private var resources: Resources? = null
) : FragmentStatePagerAdapter(manager) {

    private val factories = ArrayList<Factory>()
    private val titles = ArrayList<String?>()

    constructor(hostFragment: Fragment) : this(
        manager = hostFragment.childFragmentManager,
        resources = hostFragment.resources
    )

    override fun getCount(): Int {
        return factories.size
    }

    override fun getItem(position: Int): Fragment {
        return factories[position].create()
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles.getOrNull(position)
    }

    fun addPage(@StringRes titleId: Int, factory: Factory) {
        // With no Resources, which is the primary constructor's default, the stored title is null,
        // but a slot is still added so that titles stay aligned with factories by index.
        titles.add(resources?.getString(titleId))
        factories.add(factory)
    }

    fun addPage(title: String, factory: Factory) {
        titles.add(title)
        factories.add(factory)
    }

    fun interface Factory {
        fun create(): Fragment
    }
}
