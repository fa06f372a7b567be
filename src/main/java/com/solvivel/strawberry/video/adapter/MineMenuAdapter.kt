/*
 * Binds each icon resource id to an inflated item view and forwards taps to the listener given to
 * setOnItemClickListener. The listener gets the adapter, the tapped view and its position.
 */
package com.solvivel.strawberry.video.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.solvivel.strawberry.video.R

/** The personal page's icon menu. */
class MineMenuAdapter(private val icons: ArrayList<Int>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	private var onItemClick: ((MineMenuAdapter, View, Int) -> Unit)? = null

	fun setOnItemClickListener(listener: (MineMenuAdapter, View, Int) -> Unit) {
		onItemClick = listener
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
		LayoutInflater.from(parent.context).inflate(R.layout.item_mine_menu, parent, false)
	) {}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder.itemView as ImageView).setImageResource(icons[position])
		// adapterPosition is read at tap time, so it stays current if items moved after binding;
		// without a listener a tap does nothing.
		holder.itemView.setOnClickListener { onItemClick?.invoke(this, it, holder.adapterPosition) }
	}

	override fun getItemCount() = icons.size
}
