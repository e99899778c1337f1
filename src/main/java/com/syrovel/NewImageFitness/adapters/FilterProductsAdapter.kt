/*
 * Shows ProductData titles as a filter list in a RecyclerView. A row is drawn as selected when its
 * position equals selectedItems or, failing that, when its id equals product_id. Tapping a label
 * reports that product to the ItemListener and moves the highlight to the tapped position.
 * update() and updateProductId() each change one of these two sources and redraw.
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
import com.syrovel.NewImageFitness.models.ProductData

import java.util.ArrayList

class FilterProductsAdapter(
    results: ArrayList<ProductData>,
    private val context: Context,
    private var product_id: String,
    val listener: ItemListener
) : RecyclerView.Adapter<FilterProductsAdapter.ViewHolder>()
{
    var results = results
    /**
     * -1 matches no position, since positions start at 0; until a tap or update(), highlighting
     * comes only from product_id.
     */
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
        holder.label.text = results?.get(position)!!.title

        // With selectedItems = 1, row 1 is highlighted here, and a different row whose id equals
        // product_id is also highlighted by the else branch, so two rows can show as selected.
        if (selectedItems == position)
        {
            holder.layout.setBackgroundDrawable(context.resources.getDrawable(R.drawable.meals_item_bg_selected))
            holder.label.setTextColor(context.resources.getColor(R.color.white))
            holder.tick.visibility = View.VISIBLE
        }
        else
        {
            if (results?.get(position)!!.id == product_id) {
                holder.layout.setBackgroundDrawable(
                    context.resources.getDrawable(R.drawable.meals_item_bg_selected))
                holder.label.setTextColor(context.resources.getColor(R.color.white))
                holder.tick.visibility = View.VISIBLE
            }
            else {
                holder.layout.setBackgroundDrawable(context.resources.getDrawable(R.drawable.meal_items_bg))
                holder.label.setTextColor(context.resources.getColor(R.color.black))
                holder.tick.visibility = View.INVISIBLE
            }
        }
        holder.label.text = results!![position].title
        // Only taps on the label view select a product, and the listener is called before the
        // adapter's own state changes.
        holder.label.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                listener.onItemClickListener(results!![position])
                // product_id is cleared and the tapped position stored, so after the redraw the
                // position test selects this row.
                product_id = ""
                selectedItems = position
                notifyDataSetChanged()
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
        var tick: ImageView = itemView.findViewById(R.id.tick_img)
        var layout: ConstraintLayout = itemView.findViewById(R.id.layout)
    }


    interface ItemListener
    {
        fun onItemClickListener(selectedItem: ProductData)
    }

    fun update()
    {
        // Selects the first row by position; product_id is left as it is, so a row whose id still
        // matches stays highlighted as well.
        selectedItems = 0
        notifyDataSetChanged()
    }

    fun updateProductId(id : String)
    {
        // selectedItems is not reset, so a position chosen earlier keeps its highlight next to the
        // row matching the new id.
        product_id = id
        notifyDataSetChanged()
    }
}
