/*
 * Profile screen with a shortcut to the user's works and a four-icon menu grid; tapping a grid
 * cell opens the screen that matches its position.
 */
package com.solvivel.strawberry.video.activity

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.adapter.MineMenuAdapter
import com.solvivel.strawberry.video.base.BaseActivity
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity

class MineActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_mine

    override fun initView() {
        findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("我的")
        findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<QMUIAlphaImageButton>(R.id.btn_my_work).setOnClickListener {
            startActivity<MyWorkActivity>()
        }
        // Icon order is the contract for the click handler below: index 0 is feedback, 1 about us,
        // 2 user agreement and 3 privacy policy. Reordering this list needs the same change in the
        // when branches.
        val imageList = ArrayList<Int>()
        imageList.add(R.mipmap.icon_set_feedback)
        imageList.add(R.mipmap.icon_set_about_us)
        imageList.add(R.mipmap.icon_set_user_agreement)
        imageList.add(R.mipmap.icon_set_privacy_policy)
        val mineMenuAdapter = MineMenuAdapter(imageList)
        mineMenuAdapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> startActivity<FeedbackActivity>()
                1 -> startActivity<AboutUsActivity>()
                // PrivacyActivity treats type 1 as its default branch, the user agreement, while
                // type 0 shows the privacy policy.
                2 -> PrivacyActivity.launch(this@MineActivity, 1)
                3 -> PrivacyActivity.launch(this@MineActivity, 0)
            }
        }
        findViewById<RecyclerView>(R.id.recycler_mine).run {
            // A span count of 4 fits all four icons in one row.
            layoutManager = GridLayoutManager(this@MineActivity, 4)
            adapter = mineMenuAdapter
        }
    }


}
