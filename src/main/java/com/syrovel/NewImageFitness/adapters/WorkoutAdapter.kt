/*
 * Lists workouts in a RecyclerView that mixes section headers with workout rows, chosen for each
 * item by its isHeader flag. getItemViewType maps headers to 1 and workouts to 2,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills either the header
 * text or the workout's names, duration, calories and picture. Tapping a workout row opens
 * DetailActivity with that workout and the adapter's DashboardData, asking for a result under
 * request code 101.
 */
package com.syrovel.NewImageFitness.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.DetailActivity
import com.syrovel.NewImageFitness.models.DashboardData
import com.syrovel.NewImageFitness.models.WorkoutData
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl

import org.json.JSONException
import org.json.JSONObject

class WorkoutAdapter(
    var results: ArrayList<WorkoutData>,
    var dashboardData: DashboardData,
    private val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var desc: TextView = itemView.findViewById(R.id.desc)
        var duration: TextView = itemView.findViewById(R.id.duration)
        var img: ImageView = itemView.findViewById(R.id.img)
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: TextView = itemView.findViewById(R.id.header)
    }

    /**
     * Only 2 selects the workout layout; onCreateViewHolder treats every other value, 1 included,
     * as a header.
     */
    override fun getItemViewType(position: Int): Int {
        return if (results[position].isHeader) {
            return 1
        } else
            2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.workout_item, parent, false)
                ViewHolder(view)
            }
            else -> {
                val view: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.header_item, parent, false)
                HeaderViewHolder(view)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Rows are told apart by holder type; any holder that is not a ViewHolder is cast to
        // HeaderViewHolder, which is what onCreateViewHolder builds for every type but 2.
        if (holder is ViewHolder) {
            holder.title.text = results[position].difficulty_name
            holder.desc.text = results[position].title

            // The duration is formatted only when the field is non-empty, because toInt on an
            // empty string throws NumberFormatException.
            if (results[position].duration!!.isNotEmpty()) {
                holder.duration.text =
                    getDurationString(results[position].duration.toInt()) + ", " + results[position].calorie + " Kcal"
            }
            if (results[position].thumbnail!!.isNotEmpty())
                holder.img.loadCoverUrl(loadPic(results[position].thumbnail!!))
            else // a recycled row must not keep the previous workout's picture
                Glide.with(context).clear(holder.img)

            // The context must be an Activity, since it is cast to start DetailActivity for a
            // result and to apply the enter and exit animations.
            holder.itemView.setOnClickListener {

                // The workout goes under the key "data" and the dashboard data under "obj";
                // DetailActivity reads them by these keys.
                val intent = Intent(context, DetailActivity::class.java)
                intent.putExtra("data", results[position])
                intent.putExtra("obj", dashboardData)
                (context as Activity).startActivityForResult(intent, 101)
                context.overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        } else {
            (holder as HeaderViewHolder).header.text = results[position].headerName
        }
    }

    override fun getItemCount(): Int {
        return results.size
    }

    /**
     * Strips backslashes so escaped JSON parses, then reads uploadedUrl from the nested thumbnail
     * object; a JSONException, such as a missing field, is logged and gives an empty string.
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
