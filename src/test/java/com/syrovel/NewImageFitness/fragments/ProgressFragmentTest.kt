/*
 * Checks the progress tab against workouts completed on the server. Two completions made before
 * the screen opens must show as a count, a calorie total and two named rows. Each period tab is
 * then opened after one more completion, and its totals must include that completion. At the end
 * the graph holds five points whose calories add up to the lifetime total.
 */
package com.syrovel.NewImageFitness.fragments

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance.API
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen, so the completed list shows every row below the graph. */
@Config(qualifiers = "h1000dp")

class ProgressFragmentTest : AppTest() {

    @Test
    fun showsCompletedWorkoutsAndAGraphPerPeriod() {
        val user = signUp()
        // execute() blocks until the server replies, so every completion is recorded before the
        // next step.
        fun complete(id: String) = API.completeWorkoutApi(id, user.id).execute()
        complete("1")
        complete("2")
        val main = start(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.progress
        val view = main.supportFragmentManager.fragments.first { it is ProgressFragment }.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        // The count and calorie texts are waited for together, so a screen that has updated only
        // one of them does not pass.
        fun shows(count: Int, calories: Int) =
            waitFor { text(R.id.workout_count) == "$count Workouts" && text(R.id.calories_Sum) == "$calories Calories burned" }
        // Workouts 1 and 2 give 250 calories together; the graph check at the end shows they are
        // 90 and 160.
        shows(2, 250)
        val rows = view.findViewById<RecyclerView>(R.id.recyclerview)
        // The tall screen set by @Config lets both rows be laid out at once.
        waitFor { rows.childCount == 2 }
        assertEquals(listOf("Core Crusher Circuit", "Plank Ladder"), (0..1).map { rows.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
        // Each period tab asks the server afresh: one more completion shows in the next tab.
        for ((tab, workout, count, calories) in listOf(listOf(R.id.week, 3, 3, 260), listOf(R.id.month, 4, 4, 275), listOf(R.id.lifetime, 9, 5, 287))) {
            complete(workout.toString())
            view.findViewById<TextView>(tab).performClick()
            shows(count, calories)
        }
        // Read after the lifetime tab, so the graph covers all five completions.
        val entries = view.findViewById<LineChart>(R.id.mLineGraph).data.dataSets[0].entries
        // x counts the completions from 0, and y holds each one's calories: 90 + 160 + 10 + 15 +
        // 12 = 287, the lifetime total.
        assertEquals(listOf(0f to 90f, 1f to 160f, 2f to 10f, 3f to 15f, 4f to 12f), entries.map { it.x to it.y })
    }
}
