/*
 * Inflates the subclass's layout without attaching it to the container, then hands the view to
 * initView before returning it as the fragment's view.
 */
package com.solvivel.strawberry.video.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
	abstract fun getLayoutId(): Int

	abstract fun initView(view: View)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
		inflater.inflate(getLayoutId(), container, false).also { initView(it) }
}
