/*
 * Lists WorkoutData items in a RecyclerView, filling each workout_item row in onBindViewHolder
 * from the shared results list. A row shows the difficulty name, the title, a duration text from
 * getDurationString and a cover image whose URL loadPic pulls out of the thumbnail JSON string.
 * Tapping a row starts HowToDetailActivity with that item under the "data" extra, then applies the
 * enter and exit animation.
 */
package com.syrovel.NewImageFitness.adapters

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

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.HowToDetailActivity
import com.syrovel.NewImageFitness.models.WorkoutData
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl

import org.json.JSONException
import org.json.JSONObject

class HowToAdapter(
    var results: ArrayList<WorkoutData>,
    private val context: Context
) : RecyclerView.Adapter<HowToAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.workout_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        holder.title.text = results[pos].difficulty_name
        holder.desc.text = results[pos].title
        holder.duration.text = getDurationString(results[pos].duration.toInt())
        // An empty thumbnail skips the image load for this row.
        if (results[pos].thumbnail!="" ) {
            holder.img.loadCoverUrl(loadPic(results[pos].thumbnail))
        }
        holder.itemView.setOnClickListener {
            try {
                var intent = Intent(context, HowToDetailActivity::class.java)
                // The extra needs WorkoutData to be Serializable. Any exception in this block is
                // caught and dropped, including the cast of context to Activity for the
                // transition.
                intent.putExtra("data",results.get(pos))
                context.startActivity(intent)
                (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
            } catch (e: Exception) {
            }
        }

    }

    override fun getItemCount(): Int {
        return results.size
    }

    // Reads "thumbnail.uploadedUrl" from the escaped JSON string; empty on parse failure.
    fun loadPic(str: String): String {
        var url = ""
        try {
            // All backslashes are stripped first so an escaped string parses as plain JSON; a
            // missing "thumbnail" key raises JSONException and leaves url empty.
            val json = JSONObject(str.replace("\\", ""))
            // The thumbnail value must itself be a JSON object that holds uploadedUrl.
            url = (json.get("thumbnail") as JSONObject).getString("uploadedUrl")
        } catch (e: JSONException) {
            Log.d("Error", e.toString())
        }
        return url
    }

    /**
     * Formats a count of seconds by size, padding each number to two digits: 45 gives "45 secs",
     * 125 gives "02 min 05 secs", 120 gives "02 min", and 3725 (one hour, two minutes, five
     * seconds) gives "01 hrs 02 min" with the seconds dropped.
     */
    private fun getDurationString(input: Int): String {
        var seconds = (input % 60)
        var minutes = input / 60

        var hours = input / 3600
        var remainderMinutes = input % 3600 / 60
        var remainderSeconds = (input % 3600) % 60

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


    /**
     * Looks up the row's four views once, when the holder is created, so binding does not search
     * the layout again.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var title: TextView = v.findViewById(R.id.title)
        var desc: TextView = v.findViewById(R.id.desc)
        var duration: TextView = v.findViewById(R.id.duration)
        var img: ImageView = v.findViewById(R.id.img)


    }

}
