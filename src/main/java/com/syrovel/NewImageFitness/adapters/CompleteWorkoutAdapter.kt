/*
 * Shows completed workouts as rows with title, difficulty, a short weekday-and-day date, calories
 * and a formatted duration. The date is built in two steps. splitTime keeps the part of
 * completed_date before the first space. convertStringDateToAnotherStringDate then parses that
 * part with "yyyy-MM-dd" and formats it again as "EEE dd". The adapter sets no click handlers and
 * only reads the list it was given.
 */
package com.syrovel.NewImageFitness.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.models.WorkoutData

import java.text.ParseException
import java.text.SimpleDateFormat

class CompleteWorkoutAdapter(var results: ArrayList<WorkoutData>, private val context: Context) :
    RecyclerView.Adapter<CompleteWorkoutAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var level: TextView = itemView.findViewById(R.id.level)
        var date: TextView = itemView.findViewById(R.id.date)
        var calories: TextView = itemView.findViewById(R.id.calories)
        var duration: TextView = itemView.findViewById(R.id.duration)
        var view1: View = itemView.findViewById(R.id.view1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.complete_workout_item, parent, false)
        return ViewHolder(view)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The first row hides view1 and every later row shows it. Both branches are needed because
        // recycled holders keep whatever visibility they had before.
        if(position==0){
            holder.view1.visibility=View.GONE
        } else {
            holder.view1.visibility=View.VISIBLE
        }
        holder.level.text=results[position].difficulty_name
        holder.name.text=results[position].title
        holder.date.text=convertStringDateToAnotherStringDate(splitTime(results[position].completed_date),"yyyy-MM-dd","EEE dd")
        holder.calories.text="${results[position].calorie} Kcal"
        // duration must be an integer count of seconds. Unlike the add list, calories appear in
        // their own view here instead of after the duration.
        holder.duration.text=getDurationString(Integer.parseInt(results[position].duration))
    }


    override fun getItemCount(): Int {
        return results.size
    }
    /**
     * time must contain at least one space, because index 1 is read; a value without a space
     * throws ArrayIndexOutOfBoundsException. Only the first token is returned.
     */
    fun splitTime(time:String):String{
        val values = time.split(" ").toTypedArray()
        val datePart = values[0]
        val timePart = values[1]
        return values[0]
    }
    /**
     * Both SimpleDateFormat instances use the device's default locale, so weekday names follow the
     * device language. A ParseException is printed and the method returns "".
     */
    fun convertStringDateToAnotherStringDate(
        stringdate: String?, stringdateformat: String?,
        returndateformat: String?
    ): String {
        var strDate: String
        try {
            val date = SimpleDateFormat(stringdateformat).parse(stringdate)
            strDate = SimpleDateFormat(returndateformat).format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            strDate = ""
        }
        return strDate
    }

    /**
     * A count of seconds becomes seconds only when under a minute, minutes plus any nonzero
     * seconds when under an hour, and otherwise hours plus leftover minutes, e.g. 3725 gives "01
     * hrs 02 min".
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
     * Pads 0 to 9 with a leading zero, so 5 gives "05"; numbers of two or more digits are returned
     * unchanged.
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
