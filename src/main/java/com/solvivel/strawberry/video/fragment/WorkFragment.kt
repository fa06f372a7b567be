/*
 * The companion's factories store in the arguments whether the fragment shows audio. loadData
 * reads that flag to pick the app's audio or video folder and refills works from it. It then tells
 * the inner adapter, which shows each file's name and formatted size. clearData empties the list
 * the same way.
 */
package com.solvivel.strawberry.video.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvivel.strawberry.video.App
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.base.BaseFragment
import com.solvivel.strawberry.video.util.FileUtils
import java.io.File

/**
 * Lists the files of one output folder: the videos' or the extracted audio's.
 */
class WorkFragment : BaseFragment() {
	/**
	 * Shared by the fragment and WorksAdapter; each change to it is followed by
	 * notifyDataSetChanged, so the list and the view stay in step.
	 */
	private val works = ArrayList<File>()

	private val worksAdapter = WorksAdapter()

	override fun getLayoutId() = R.layout.fragment_work

	override fun initView(view: View) {
		(view as RecyclerView).run {
			layoutManager = LinearLayoutManager(context)
			adapter = worksAdapter
		}
	}

	/** Newest first. */
	fun loadData() {
		// requireArguments throws when the fragment was not made through createVideoFragment or
		// createAudioFragment.
		val dir = if (requireArguments().getBoolean(AUDIO)) App.getContext().mediaDir else App.getContext().videoDir
		works.clear()
		// listFiles gives null for a folder it can't read, so the list stays empty after the clear
		// instead of keeping old entries.
		File(dir).listFiles()?.sortedByDescending { it.lastModified() }?.let { works.addAll(it) }
		worksAdapter.notifyDataSetChanged()
	}

	fun clearData() {
		works.clear()
		worksAdapter.notifyDataSetChanged()
	}

	fun refreshList() = loadData()

	/**
	 * Inner, so it reads the fragment's works directly rather than holding a copy.
	 */
	private inner class WorksAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
			LayoutInflater.from(parent.context).inflate(R.layout.item_work, parent, false)
		) {}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			holder.itemView.findViewById<TextView>(R.id.tv_work_name).text = works[position].name
			holder.itemView.findViewById<TextView>(R.id.tv_work_size).text = FileUtils.formatFileSize(works[position])
		}

		override fun getItemCount() = works.size
	}

	companion object {
		private const val AUDIO = "audio"

		fun createVideoFragment() = create(false)

		fun createAudioFragment() = create(true)

		private fun create(audio: Boolean) = WorkFragment().apply { arguments = Bundle().apply { putBoolean(AUDIO, audio) } }
	}
}
