/*
 * Shows a list of workouts, one per row, with difficulty, title, a formatted duration with
 * calories, and a cover image whose URL comes from a JSON thumbnail string. Each row has two
 * actions. Tapping the add label marks the workout as added, redraws the list and passes the item
 * to the ItemListener. Tapping anywhere else on the row opens DetailActivity and waits for a
 * result. updateList replaces the whole backing list and redraws every row.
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

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.DetailActivity
import com.syrovel.NewImageFitness.models.DashboardData
import com.syrovel.NewImageFitness.models.WorkoutData
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl

import org.json.JSONException
import org.json.JSONObject

/**
 * Lists workouts with an add button. Tapping a row opens DetailActivity with the workout and its
 * dashboard data.
 */
class AddExcerciseAdapter(
    var results: ArrayList<WorkoutData>,
    var dashboardData: DashboardData,
    private val context: Context,
    val listener: ItemListener
) :
    RecyclerView.Adapter<AddExcerciseAdapter.ViewHolder>() {
    /**
     * The hosting screen implements this to learn which workout's add label was tapped.
     */
    interface ItemListener {
        fun onItemClickListener(data:WorkoutData)
    }
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var desc: TextView = itemView.findViewById(R.id.desc)
        var duration: TextView = itemView.findViewById(R.id.duration)
        var add: TextView = itemView.findViewById(R.id.add)
        var img: ImageView = itemView.findViewById(R.id.img)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.add_excercise_adapter, parent, false)
        return ViewHolder(view)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // idAdded only changes the label text; tapping the label still works after a workout has
        // been added.
        if (results[position].idAdded) {
            holder.add.text = "Add again"
        } else {
            holder.add.text = "Add"
        }
        holder.title.text = results[position].difficulty_name
        holder.desc.text = results[position].title
        // duration is read as a whole number of seconds, so it must be a plain integer string or
        // parseInt throws NumberFormatException.
        holder.duration.text =
            getDurationString(Integer.parseInt(results[position].duration)) + ", " + results[position].calorie+ " Kcal"
        // When the thumbnail is empty, loadPic is not called and no image is loaded.
        if(results[position].thumbnail!=""){
            holder.img.loadCoverUrl(loadPic(results[position].thumbnail))
        }
        holder.add.setOnClickListener{
            // The flag is set before the listener is called, so the callback already sees idAdded
            // as true, and notifyDataSetChanged redraws this label as "Add again".
            if(!results[position].idAdded) {
                results[position].idAdded=true
            }
            notifyDataSetChanged()
            listener.onItemClickListener(results[position])
        }
        // Both extras go as Serializable, so WorkoutData and DashboardData must implement
        // it. context must be an Activity, which receives the result under request code 101.
        holder.itemView.setOnClickListener{
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra("data", results[position])
            intent.putExtra("obj",dashboardData)
            (context as Activity).startActivityForResult(intent, 101)
            (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
        }

    }


    override fun getItemCount(): Int {
        return results.size
    }

    fun updateList(temp: ArrayList<WorkoutData>) {
        this.results = temp
        notifyDataSetChanged()
    }

    /**
     * Removes every backslash so that escaped JSON text parses, then reads thumbnail.uploadedUrl.
     * A JSONException is logged and the method returns "".
     */
    fun loadPic(str: String):String{
        try {
            val json = str.replace("\\","")
            return (JSONObject(json).get("thumbnail") as JSONObject).getString("uploadedUrl")
        } catch (e: JSONException) {
            Log.d("Error",e.toString())

        }
        return ""
    }

    /**
     * Splits a count of seconds into units. Under 60 it shows seconds only, so 45 gives "45 secs".
     * Under an hour it shows minutes plus any seconds, so 90 gives "01 min 30 secs" and 120 gives
     * "02 min". From an hour up it shows hours and leftover minutes and drops the seconds: 3725
     * gives "01 hrs 02 min".
     */
    private fun getDurationString(input: Int): String {
        val minutes = input / 60
        val seconds = input % 60
        val hours = input / 3600
        val minutesOfHour = (input % 3600) / 60
        val leftoverSeconds = (seconds % 3600) % 60
        if (minutes < 1) {
            return String.format("%02d secs", seconds)
        }
        if (minutes < 60) {
            return if (seconds==0)
                String.format("%02d min", minutes)
            else
                String.format("%02d min", minutes) + " " + String.format("%02d secs",seconds)
        }
        return String.format("%02d hrs", hours) + " " + String.format("%02d min", minutesOfHour)
    }

    /**
     * Left-pads single-digit values to two characters: 7 gives "07", 0 gives "00", and 12 stays
     * "12".
     */
    private fun twoDigitString(number: Int): String {
        if (number == 0) {
            return "00"
        }
        return if (number / 10 == 0) {
            "0$number"
        } else number.toString()
    }

}
