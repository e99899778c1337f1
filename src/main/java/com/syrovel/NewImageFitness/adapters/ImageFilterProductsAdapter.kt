/*
 * Shows ProductData items as selectable rows and reports taps through ItemListener. A row is drawn
 * selected when its position equals selectedItems or its id equals product_id, and update and
 * updateProductId change these and redraw every row. A tap notifies the listener, clears
 * product_id and moves selectedItems to the tapped row, so afterwards only that row stays
 * highlighted.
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
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl

import de.hdodenhof.circleimageview.CircleImageView

class ImageFilterProductsAdapter(
    var results: ArrayList<ProductData>,
    private val context: Context,
    private var product_id: String,
    val listener: ItemListener,
) : RecyclerView.Adapter<ImageFilterProductsAdapter.ViewHolder>() {

    /**
     * Position of the selected row; -1 means none, which leaves product_id as the only source of
     * highlight.
     */
    var selectedItems = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_product_adapter, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {

        holder.label.text = results[pos].title
        if (results[pos] != null && results[pos].cover_image != "") {
            holder.img.loadCoverUrl(results[pos].cover_image)
        }
        // Position is checked before the preselected id, and either one highlights a row, so after
        // updateProductId follows a tap two rows can show as selected. Example: product_id
        // matching row 2 highlights row 2; tapping row 0 clears the id, so only row 0 stays
        // highlighted.
        if (selectedItems == pos) {
            holder.layout.background = context.resources.getDrawable(R.drawable.meals_item_bg_selected)
            holder.label.setTextColor(context.resources.getColor(R.color.white))
            holder.tick.visibility = View.VISIBLE
        } else if (results[pos].id == product_id) {
            holder.layout.background = context.resources.getDrawable(R.drawable.meals_item_bg_selected)
            holder.label.setTextColor(context.resources.getColor(R.color.white))
            holder.tick.visibility = View.VISIBLE
        } else {
            holder.layout.background = context.resources.getDrawable(R.drawable.meal_items_bg)
            holder.label.setTextColor(context.resources.getColor(R.color.black))
            holder.tick.visibility = View.INVISIBLE

        }
        holder.label.text = results[pos].title

        holder.itemView.setOnClickListener {
            listener.onItemClickListener(results[pos])
            product_id=""
            selectedItems = pos
            // Every row is redrawn because the previously highlighted row, wherever it is, must be
            // reset.
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return results.size
    }

    interface ItemListener {
        fun onItemClickListener(selectedItem: ProductData)
    }

    /**
     * Selects the first row; with an empty list no row matches.
     */
    fun update() {
        selectedItems = 0
        notifyDataSetChanged()
    }

    fun updateProductId(id: String) {
        product_id = id
        notifyDataSetChanged()
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var label: TextView = v.findViewById(fitness.app.fittcube.R.id.label)
        var tick: ImageView = v.findViewById(R.id.tick_img)
        var layout: ConstraintLayout = v.findViewById(R.id.layout)
        var img: CircleImageView = v.findViewById(R.id.img)


    }

}
