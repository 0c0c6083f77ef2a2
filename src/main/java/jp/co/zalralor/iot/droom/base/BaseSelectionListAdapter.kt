/*
 * Keeps its own copy of the rows and one selected position. It draws each row by giving the holder
 * its item and whether that row's position is the selected one. updateData replaces the rows and
 * updateSelectedItem moves the mark, and both redraw every row.
 */
package jp.co.zalralor.iot.droom.base

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A list of [T] rows of which at most one is selected. Given a listener, a tap on a row reports
 * its position and item.
 */
abstract class BaseSelectionListAdapter<T>(private val itemClickListener: ((Int, T) -> Unit)? = null) :
    RecyclerView.Adapter<BaseSelectionListAdapter.BaseRecyclerViewHolder<*>>() {

    private val items = ArrayList<T>()

    /**
     * NO_POSITION means no row is selected, and a position past the last row also marks none.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    fun updateData(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun updateSelectedItem(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseRecyclerViewHolder<*>, position: Int) {
        (holder as BaseRecyclerViewHolder<T>).bindItem(items[position], position == selectedPosition)
    }

    abstract class BaseRecyclerViewHolder<T>(itemView: View, itemClickListener: ((Int, T) -> Unit)? = null) :
        RecyclerView.ViewHolder(itemView) {

        private var item: T? = null

        /**
         * A tap before the first bind finds item null and reports nothing; later taps report the
         * holder's current adapter position with the last bound item.
         */
        init {
            itemClickListener?.let { listener ->
                itemView.setOnClickListener { item?.let { listener(adapterPosition, it) } }
            }
        }

        internal fun bindItem(model: T, isSelected: Boolean) {
            item = model
            bind(model, isSelected)
        }

        abstract fun bind(model: T, isSelected: Boolean)
    }
}
