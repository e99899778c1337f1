/*
 * Shows LevelData entries as toggleable filter rows in a RecyclerView, where any number can be
 * selected at once. Each bind reloads the list stored by Paper under "levelidlist", so rows follow
 * the saved list rather than the one passed in. A tap flips that item's isSelect flag, redraws
 * every row and passes the whole list to the ItemListener. update() resets the selection to the
 * first item only.
 */
package com.syrovel.NewImageFitness.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.models.LevelData

import io.paperdb.Paper

import java.util.ArrayList

class FilterLevelAdapter(
    results: ArrayList<LevelData>,
    private val context: Context,
    private var level_id: String,
    val listener: ItemListener
) : RecyclerView.Adapter<FilterLevelAdapter.ViewHolder>()
{
    /**
     * Starts as the constructor list but is replaced on every bind by the stored list;
     * getItemCount reads its size, so the row count follows whatever was last loaded.
     */
    var results = results
    var selectedItems: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.filter_product_adapter,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // If the stored list is absent or of another type, the read or cast throws, the exception
        // is dropped, and binding goes on with the list already held.
        try {
            results = Paper.book().read("levelidlist") as ArrayList<LevelData>
            val lastIndex = results.size - 1
            // On an empty list lastIndex is -1, and 0..-1 runs no iterations.
            for (x in 0..lastIndex) {
                if (results[x].isSelect) {
                    holder.layout.setBackgroundDrawable(
                        context.resources.getDrawable(R.drawable.meals_item_bg_selected))
                    holder.label.setTextColor(context.resources.getColor(R.color.white))
                    holder.tick.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) { }

        // Both branches below set background, text colour and tick, so the final look depends only
        // on this position's flag, whatever the loop above applied to a recycled holder.
        holder.label.text = results?.get(position)!!.name

        if (results[position].isSelect)
        {
            holder.layout.setBackgroundDrawable(context.resources.getDrawable(R.drawable.meals_item_bg_selected))
            holder.label.setTextColor(context.resources.getColor(R.color.white))
            holder.tick.visibility = View.VISIBLE

        }
        else
        {
            holder.layout.setBackgroundDrawable(context.resources.getDrawable(R.drawable.meal_items_bg))
            holder.label.setTextColor(context.resources.getColor(R.color.black))
            holder.tick.visibility = View.INVISIBLE
        }
        // The handler captures the position given at bind time; notifyDataSetChanged rebinds every
        // row, and each rebind reloads results from storage.
        holder.itemView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                if (results?.get(position)!!.isSelect)
                {
                    results?.get(position)!!.isSelect = false
                }
                else
                {
                    results?.get(position)!!.isSelect = true
                }
                notifyDataSetChanged()
                // The callback gets the full list with the new flag, not only the tapped item, so
                // the receiver can read every selection.
                listener.onItemClickListener(results!!)
            }
        })

    }


    override fun getItemCount(): Int
    {
        return if (results == null)
        {
            0
        } else
        {
            results!!.size
        }
    }

    /**
     * Creating the view Holder here
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        var label: TextView = itemView.findViewById(fitness.app.fittcube.R.id.label)
        var layout: ConstraintLayout = itemView.findViewById(R.id.layout)
        var tick: ImageView = itemView.findViewById(R.id.tick_img)
    }


    interface ItemListener
    {

        fun onItemClickListener(list: ArrayList<LevelData>)
    }

    /**
     * Marks only index 0 as selected and clears the rest, e.g. three items become true, false,
     * false; on an empty list 0..-1 runs nothing.
     */
    fun update()
    {
        val lastIndex = results.size - 1
        for (x in 0..lastIndex)
        {
            if (x == 0)
            {
                results[x].isSelect = true
            } else
            {
                results.get(x).isSelect = false
            }
        }
        notifyDataSetChanged()
    }
}
