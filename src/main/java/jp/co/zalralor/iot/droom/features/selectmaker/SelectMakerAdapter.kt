/*
 * Shows each maker's name in a row and passes the tapped maker to the callback supplied by
 * SelectMakerActivity; updateData replaces the whole list at once.
 */
package jp.co.zalralor.iot.droom.features.selectmaker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Maker

import kotlinx.android.synthetic.main.item_select_maker.view.*

class SelectMakerAdapter(private val mItemClickListener: (Maker) -> Unit) :
    RecyclerView.Adapter<SelectMakerAdapter.ItemViewHolder>() {

    private val mMakers: MutableList<Maker> = mutableListOf()
    override fun getItemCount(): Int = mMakers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_select_maker,
                parent,
                false
            ),
            mItemClickListener
        )

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) =
        holder.bindData(mMakers[position])

    // The elements are copied into mMakers, so later changes to the caller's list do not show; an
    // empty list clears all rows, and notifyDataSetChanged redraws every row.
    fun updateData(makers: List<Maker>) {
        mMakers.clear()
        mMakers.addAll(makers)
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View, private val itemClickListener: (Maker) -> Unit) :
        RecyclerView.ViewHolder(view) {

        fun bindData(maker: Maker) {
            with(itemView) {
                tvMaker.text = maker.maker

                // The listener is set again at each bind, so a recycled holder reports the maker
                // it now shows rather than the one it held before.
                setOnClickListener { itemClickListener(maker) }
            }
        }
    }
}
