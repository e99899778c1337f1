/*
 * Shows a list of workouts where each row's button removes that workout. Each row shows the
 * WorkoutData at its position, with the picture URL taken from the thumbnail JSON by loadPic and
 * the duration formatted by getDurationString. A tap shrinks the shared results list and then
 * passes it to the ItemListener.
 */
package com.syrovel.NewImageFitness.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.models.WorkoutData
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl

import org.json.JSONException
import org.json.JSONObject

class RemoveExcerciseAdapter(
    var results: ArrayList<WorkoutData>,
    private val context: Context,
    val listener: ItemListener
) :
    RecyclerView.Adapter<RemoveExcerciseAdapter.ViewHolder>() {


    /**
     * Called after every removal with the adapter's own results list, not a copy, already missing
     * the removed item.
     */
    interface ItemListener {
        fun onItemClickListener(data: ArrayList<WorkoutData>);
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var desc: TextView = itemView.findViewById(R.id.desc)
        var duration: TextView = itemView.findViewById(R.id.duration)
        var add: TextView = itemView.findViewById(R.id.add)
        var img: ImageView = itemView.findViewById(R.id.img)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.add_excercise_adapter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row layout is add_excercise_adapter, so the button label is overwritten with Remove
        // on every bind.
        holder.add.text = "Remove"
        holder.title.text = results[position].difficulty_name
        holder.desc.text = results[position].title
        holder.duration.text =
            getDurationString(results[position].duration.toInt()) + ", " + results[position].calorie + " Kcal"

        if (results[position].thumbnail!!.isNotEmpty())
            holder.img.loadCoverUrl(loadPic(results[position].thumbnail!!))

        // adapterPosition is read at click time instead of the bound position, so the right item
        // goes even after earlier removals have shifted the rows.
        holder.add.setOnClickListener {
            remove(holder.adapterPosition)
            listener.onItemClickListener(results)
        }
    }

    override fun getItemCount(): Int {
        return results.size
    }

    fun updateList(temp: ArrayList<WorkoutData>) {
        results = temp
        notifyDataSetChanged()
    }

    /**
     * Removes in place, so a list the caller passed in shrinks too; the whole list is then
     * redrawn.
     */
    fun remove(pos: Int) {
        results.removeAt(pos)
        notifyDataSetChanged()
    }

    /**
     * Backslashes are stripped so escaped JSON text parses, then uploadedUrl is read from the
     * nested thumbnail object; a JSONException is logged and gives an empty string.
     */
    fun loadPic(str: String): String {
        var url: String = ""
        try {
            url =
                (JSONObject(str.replace("\\", ""))["thumbnail"] as JSONObject).getString("uploadedUrl")
        } catch (e: JSONException) {
            Log.d("Error", e.toString())
        }
        return url
    }

    @SuppressLint("DefaultLocale")
    private fun getDurationString(input: Int): String {
        val seconds = input % 60
        val minutes = input / 60
        val hours = input / (60 * 60)
        // minutes left over after whole hours
        val remainingMinutes = input % (60 * 60) / 60

        return if (minutes < 1)
            String.format("%02d secs", seconds)
        else if (minutes < 60) {
            if (seconds == 0) {
                String.format("%02d min", minutes)
            } else {
                String.format("%02d min", minutes) + " " + String.format("%02d secs", seconds)
            }

        } else
            String.format("%02d hrs", hours) + " " + String.format("%02d min", remainingMinutes)
    }

    private fun twoDigitString(number: Int): String {
        if (number == 0)
            return "00"
        return if (number / 10 == 0) "0$number" else number.toString()
    }
}
