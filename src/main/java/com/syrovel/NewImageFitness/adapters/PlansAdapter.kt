/*
 * Lists ProgramData plans with their description, exercise count and duration, and offers two
 * actions per row. The remove view hands the plan and its position to ItemListener, whose handler
 * can call remove to drop it from results. Tapping the row first writes an empty list to Paper
 * under "localaddedexcercises", then opens PlanDetailActivity with the plan's id and name.
 */
package com.syrovel.NewImageFitness.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.PlanDetailActivity
import com.syrovel.NewImageFitness.models.ProgramData

import io.paperdb.Paper

class PlansAdapter(
    var results: ArrayList<ProgramData>,
    private val context: Context,
    val listener: ItemListener
) : RecyclerView.Adapter<PlansAdapter.ViewHolder>() {

    /**
     * Replaced with a new empty list on every bind, so it is set before any row can be tapped.
     */
    lateinit var emptylist: ArrayList<ProgramData>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.program_item_adapter, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        emptylist = ArrayList()

        holder.title.text = results[pos].name
        holder.desc.text = results[pos].description
        // A plan with 8 exercises and duration 90 shows "Excercises: 8, Duration: 01 min 30 secs".
        holder.duration.text =
            "Excercises: " + results[pos].exercises + ", Duration: " +
                getDurationString(results[pos].duration.toInt())
        holder.remove.setOnClickListener {
            listener.onItemClickListener(results[pos], pos)
        }
        holder.itemView.setOnClickListener {
            // Written before the activity starts, so the stored list is already empty when
            // PlanDetailActivity opens.
            Paper.book().write("localaddedexcercises", emptylist)
            val intent = Intent(
                context,
                PlanDetailActivity::class.java
            )
            intent.putExtra("planId", results[pos].id)
            intent.putExtra("planname", results[pos].name)
            context.startActivity(intent)
        }

    }

    override fun getItemCount(): Int {
        return results.size
    }

    interface ItemListener {
        fun onItemClickListener(data: ProgramData, pos: Int)
    }

    /**
     * Redrawing every row rebinds the click listeners, which captured pos at bind time; without
     * it, rows after the removed one would report positions one too high. An out-of-range pos
     * makes removeAt throw IndexOutOfBoundsException.
     */
    fun remove(pos: Int) {
        results.removeAt(pos)
        notifyDataSetChanged()
    }

    /**
     * Formats seconds by size with two-digit padding: 45 gives "45 secs", 125 gives "02 min 05
     * secs", 3725 gives "01 hrs 02 min".
     */
    private fun getDurationString(input: Int): String {
        val seconds = (input % 60)
        val minutes = input / 60

        val hours = input / 3600
        val remainderMinutes = input % 3600 / 60
        val remainderSeconds = (input % 3600) % 60

        if (minutes < 1) {
            return String.format("%02d secs", seconds)
        }
        if (minutes < 60) {
            if (seconds == 0) {
                return String.format("%02d min", minutes)
            } else
                return String.format("%02d min", minutes) + " " + String.format(
                    "%02d secs",
                    seconds
                )
        } else {
            return String.format("%02d hrs", hours) + " " + String.format(
                "%02d min",
                remainderMinutes
            )
        }

    }

    /**
     * Pads single digits with a leading zero: 0 gives "00", 7 gives "07", 12 gives "12".
     */
    private fun twoDigitString(number: Int): String {
        if (number == 0) {
            return "00"
        }

        return if (number / 10 == 0) {
            "0$number"
        } else number.toString()

    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var title: TextView = v.findViewById(R.id.title)
        var desc: TextView = v.findViewById(R.id.desc)
        var duration: TextView = v.findViewById(R.id.duration)
        var remove: TextView = v.findViewById(R.id.next_btn)


    }

}
