package com.solvivel.strawberry.video.activity

import androidx.viewpager.widget.ViewPager
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.ViewIds
import com.solvivel.strawberry.video.adapter.WorkPagerAdapter
import com.solvivel.strawberry.video.base.BaseActivity
import com.solvivel.strawberry.video.base.BaseFragment
import com.solvivel.strawberry.video.fragment.WorkFragment
import com.google.android.material.tabs.TabLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import g.b.a.e_2
import g.b.a.f_2
import g.b.a.k_2

/**
 * Saved works split into video and audio tabs, each backed by its own WorkFragment.
 */
class MyWorkActivity : BaseActivity() {
	override fun getLayoutId() = R.layout.activity_my_work
	
	private lateinit var videoFragment: WorkFragment
	
	private lateinit var audioFragment: WorkFragment
	
	override fun initView() {
		findViewById<QMUITopBarLayout>(ViewIds.top_bar).t("我的作品")
		findViewById<QMUITopBarLayout>(ViewIds.top_bar).f().setOnClickListener { finish() }
		findViewById<QMUITopBarLayout>(ViewIds.top_bar).q(
			R.mipmap.ic_my_work_delete,
			R.id.top_bar_right_image
		)
			.setOnClickListener {
				// Refreshes only the list of the tab currently shown.
				refreshCurrent()
			}
		
		videoFragment = WorkFragment.createVideoFragment()
		audioFragment = WorkFragment.createAudioFragment()
		
		// Fragments and titles are paired by index, so both lists must keep the same order and
		// length.
		val pagerAdapter = WorkPagerAdapter(supportFragmentManager,
			arrayListOf<BaseFragment>(videoFragment, audioFragment),
			arrayListOf("视频", "音频")
		)
		val viewPager = findViewById<ViewPager>(ViewIds.vp_my_work)
		viewPager.adapter = pagerAdapter
		findViewById<TabLayout>(ViewIds.tab_my_work).setupWithViewPager(findViewById<ViewPager>(ViewIds.vp_my_work))
		
		// Storage permission: both lists load only when everything was granted, otherwise they are cleared
		val permissionRequest = k_2.n(this)
		permissionRequest.h(f_2.a.a)
		permissionRequest.i(object : e_2 {
			override fun a(permissions: List<String>?, all: Boolean) {
				if (all) {
					videoFragment.loadData()
					audioFragment.loadData()
				} else {
					videoFragment.clearData()
					audioFragment.clearData()
				}
			}

			// Denial also clears both lists so no stale entries remain visible.
			override fun b(permissions: List<String>?, never: Boolean) {
				super.b(permissions, never)
				videoFragment.clearData()
				audioFragment.clearData()
			}
		})
	}

	private fun refreshCurrent() {
		// Page 0 is the video tab, matching the order given to the pager adapter.
		if(findViewById<ViewPager>(ViewIds.vp_my_work).currentItem==0){
			videoFragment.refreshList()
		}else{
			audioFragment.refreshList()
		}
	}

	/**
	 * Reloads both lists when the permission is already held, without asking again.
	 */
	override fun reloadFragmentsIfGranted() {
		super.reloadFragmentsIfGranted()
		if (k_2.d(this, f_2.a.a)) {
			videoFragment.loadData()
			audioFragment.loadData()
		}
	}
}
