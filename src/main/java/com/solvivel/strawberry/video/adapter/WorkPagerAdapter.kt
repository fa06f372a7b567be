/*
 * Gives a ViewPager the fragments and their titles by index, resuming only the current page;
 * titles needs at least as many entries as fragments.
 */
package com.solvivel.strawberry.video.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.solvivel.strawberry.video.base.BaseFragment

/** The pages and their tab titles, paired by index. */
class WorkPagerAdapter(
	fm: FragmentManager,
	private val fragments: ArrayList<BaseFragment>,
	private val titles: ArrayList<String>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
	override fun getCount() = fragments.size

	override fun getItem(position: Int) = fragments[position]

	override fun getPageTitle(position: Int) = titles[position]
}
