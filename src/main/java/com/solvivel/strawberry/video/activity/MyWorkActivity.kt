/*
 * Lists the user's saved videos and audio in two tabs, each backed by a WorkFragment. initView
 * builds both fragments, binds them to a ViewPager and a TabLayout, then asks for storage
 * permission. The permission result decides whether the fragments load or clear their data. The
 * permission callback, the top bar button and onPermissionGranted all share the two fragment
 * fields, so those fields must be assigned before any of them runs.
 */
package com.solvivel.strawberry.video.activity

import androidx.viewpager.widget.ViewPager
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.adapter.WorkPagerAdapter
import com.solvivel.strawberry.video.base.BaseActivity
import com.solvivel.strawberry.video.base.BaseFragment
import com.solvivel.strawberry.video.fragment.WorkFragment
import com.google.android.material.tabs.TabLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

class MyWorkActivity : BaseActivity() {
	override fun getLayoutId() = R.layout.activity_my_work
	
	private lateinit var videoFragment: WorkFragment
	
	private lateinit var audioFragment: WorkFragment
	
	override fun initView() {
		findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("我的作品")
		findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
		findViewById<QMUITopBarLayout>(R.id.top_bar).addRightImageButton(
			R.mipmap.ic_my_work_delete,
			R.id.top_bar_right_image
		)
			.setOnClickListener {
				refreshCurrent()
			}
		
		videoFragment = WorkFragment.createVideoFragment()
		audioFragment = WorkFragment.createAudioFragment()
		
		// The fragment and title lists are matched by index, so page 0 is video and page 1 is
		// audio; refreshCurrent relies on that order.
		val pagerAdapter = WorkPagerAdapter(supportFragmentManager,
			arrayListOf<BaseFragment>(videoFragment, audioFragment),
			arrayListOf("视频", "音频")
		)
		val viewPager = findViewById<ViewPager>(R.id.vp_my_work)
		viewPager.adapter = pagerAdapter
		findViewById<TabLayout>(R.id.tab_my_work).setupWithViewPager(findViewById<ViewPager>(R.id.vp_my_work))
		
		// Storage permission: both lists load only when everything was granted, otherwise they are cleared
		val permissionRequest = XXPermissions.with(this)
		permissionRequest.permission(Permission.Group.STORAGE)
		permissionRequest.request(object : OnPermissionCallback {
			override fun onGranted(permissions: List<String>?, all: Boolean) {
				if (all) {
					videoFragment.loadData()
					audioFragment.loadData()
				} else {
					videoFragment.clearData()
					audioFragment.clearData()
				}
			}

			override fun onDenied(permissions: List<String>?, never: Boolean) {
				super.onDenied(permissions, never)
				videoFragment.clearData()
				audioFragment.clearData()
			}
		})
	}

	private fun refreshCurrent() {
		// Any page index other than 0 is treated as the audio tab.
		if(findViewById<ViewPager>(R.id.vp_my_work).currentItem==0){
			videoFragment.refreshList()
		}else{
			audioFragment.refreshList()
		}
	}

	/**
	 * Reloads both lists only if the whole storage group is granted when this hook is called;
	 * otherwise the lists keep their current state.
	 */
	override fun onPermissionGranted() {
		super.onPermissionGranted()
		if (XXPermissions.isGranted(this, Permission.Group.STORAGE)) {
			videoFragment.loadData()
			audioFragment.loadData()
		}
	}
}
