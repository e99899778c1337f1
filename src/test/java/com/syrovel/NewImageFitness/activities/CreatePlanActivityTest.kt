/*
 * Tests building and editing workout plans. Exercises are picked on AddExcerciseActivity and
 * handed over through Paper's "localaddedexcercises" list. They are reordered by drag and removed
 * by tapping on CreatePlanActivity or PlanDetailActivity. The result is checked against what
 * getPlans and getPlanDetail return from the server. The helpers wait for RecyclerView layout
 * before reading rows, and they drive drags by calling ItemTouchHelper's callback directly instead
 * of simulating touches.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance.API
import com.syrovel.NewImageFitness.models.WorkoutData
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** A tall screen, so every exercise row is laid out. */
@Config(qualifiers = "h1000dp")
class CreatePlanActivityTest : AppTest() {

    /** The rows of [list] top to bottom, once laid out. */
    private fun rows(list: RecyclerView): List<View> {
        // Layout must settle first, or findViewHolderForAdapterPosition returns null for rows not
        // yet bound.
        waitFor { list.adapter != null && !list.isLayoutRequested }
        // Every position must have a bound holder, which the tall-screen qualifier makes possible.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * The title of each row, read from its desc view, top to bottom.
     */
    private fun titles(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.desc).text.toString() }

    /**
     * Taps the add button of the first row with this title. On the add screen this picks the
     * exercise, and on a plan screen it removes the row.
     */
    private fun tap(list: RecyclerView, title: String) =
        rows(list).first { it.findViewById<TextView>(R.id.desc).text.toString() == title }.findViewById<View>(R.id.add).performClick()

    /** Drags row [from] to [to] one row at a time, as ItemTouchHelper tells its callback. */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        // The helper's callback sits in its private mCallback field, and the helper is taken to be
        // the list's first item decoration, which ItemTouchHelper adds itself as.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        // Makes sure the rows are laid out before holders are fetched.
        rows(list)
        var at = from
        while (at != to) {
            // Moves one step toward the target: drag(list, 0, 2) calls onMove(0, 1) and then
            // onMove(1, 2), which carries the first row to the end.
            val next = at + Integer.signum(to - at)
            callback.onMove(list, list.findViewHolderForAdapterPosition(at)!!, list.findViewHolderForAdapterPosition(next)!!)
            at = next
        }
    }

    /**
     * Fills the plan's name and description fields.
     */
    private fun name(screen: Activity, name: String, description: String) {
        screen.findViewById<EditText>(R.id.edt_name).setText(name)
        screen.findViewById<EditText>(R.id.edt_desc).setText(description)
    }

    /** Each plan the server holds: name, description, exercise ids. */
    private fun saved(userId: String) = API.getPlans(userId).execute().body()!!.data.map { plan ->
        API.getPlanDetail(userId, plan.id).execute().body()!!.data.let { listOf(it.name, it.description) + it.exercises.map { w -> w.id } }
    }

    @Test
    fun createsAPlanFromPickedExercisesInTheDraggedOrder() {
        val user = signUp()
        val main = start(MainActivity::class.java)
        // The favourite tab shows the plans page, whose create_plan button starts
        // CreatePlanActivity.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.favourite
        click(main, R.id.create_plan)
        // The started intent is rebuilt as a controller so the screen can be paused and resumed
        // later.
        val screen = Robolectric.buildActivity(CreatePlanActivity::class.java, awaitScreen(CreatePlanActivity::class.java)).setup()
        val plan = screen.get()
        name(plan, "Abs", "Three in a row")
        click(plan, R.id.add_button)
        val add = start(AddExcerciseActivity::class.java, awaitScreen(AddExcerciseActivity::class.java))
        val list = add.findViewById<RecyclerView>(R.id.recyclerview)
        for (title in listOf("Plank Ladder", "Core Crusher Circuit", "Hollow Hold")) tap(list, title)
        click(add, R.id.finish)
        // Pausing and resuming lets the plan screen pick up the exercises chosen on the add
        // screen.
        screen.pause().resume()
        val rows = plan.findViewById<RecyclerView>(R.id.recyclerview)
        // Picked order Plank, Core, Hollow becomes Core, Hollow, Plank.
        drag(rows, 0, 2)
        assertEquals(listOf("Core Crusher Circuit", "Hollow Hold", "Plank Ladder"), titles(rows))
        click(plan, R.id.save)
        answer("Plan created successfully")
        assertTrue(plan.isFinishing)
        // Server ids in the dragged order: Core Crusher Circuit is 2, Hollow Hold is 3 and Plank
        // Ladder is 1.
        assertEquals(listOf(listOf("Abs", "Three in a row", "2", "3", "1")), saved(user.id))
    }

    @Test
    fun findsExercisesByTextAndFilterAndPicksThem() {
        signUp()
        Paper.book().write("localaddedexcercises", ArrayList<WorkoutData>()) // as PlansFragment's create_plan does
        val screen = Robolectric.buildActivity(CreatePlanActivity::class.java, Intent()).setup()
        // On this screen create_plan opens the exercise picker.
        click(screen.get(), R.id.create_plan)
        val pick = Robolectric.buildActivity(AddExcerciseActivity::class.java, awaitScreen(AddExcerciseActivity::class.java)).setup()
        val add = pick.get()
        val list = add.findViewById<RecyclerView>(R.id.recyclerview)
        // Four exercises before any search or filter.
        assertEquals(4, titles(list).size)
        add.findViewById<EditText>(R.id.edt_search).setText("PLANK")
        // The search ignores case: "PLANK" finds "Plank Ladder".
        assertEquals(listOf("Plank Ladder"), titles(list))
        add.findViewById<EditText>(R.id.edt_search).setText("")
        click(add, R.id.finish)
        // Finishing with nothing picked shows this dialog instead of leaving.
        assertEquals("Please select atleast one excercise", dialogText())
        click(add, R.id.filter)
        val filter = start(FilterActivity::class.java, awaitScreen(FilterActivity::class.java))
        val levels = filter.findViewById<RecyclerView>(R.id.level_recyclerview)
        waitFor { levels.childCount == 3 }
        click(filter, R.id.tv_apply)
        levels.getChildAt(1).performClick() // Intermediate, beside the preselected Beginner
        filter.findViewById<RecyclerView>(R.id.focus_recyclerview).getChildAt(3).performClick() // Cardio, beside Core
        click(filter, R.id.tv_apply)
        // Resuming reloads the list under the filter just applied, which leaves three exercises.
        pick.pause().resume()
        waitFor { titles(list) == listOf("Plank Ladder", "Core Crusher Circuit", "Hollow Hold") }
        tap(list, "Hollow Hold")
        // A picked row's button switches to "Add again".
        assertEquals("Add again", rows(list)[2].findViewById<TextView>(R.id.add).text.toString())
        click(add, R.id.finish)
        screen.pause().resume()
        // Only the one picked exercise reaches the plan screen.
        assertEquals(listOf("Hollow Hold"), titles(screen.get().findViewById(R.id.recyclerview)))
    }

    @Test
    fun aRemovalAfterADragKeepsTheDraggedOrder() {
        val user = signUp()
        // Fetches the user's workouts; the first three are Plank Ladder, Core Crusher Circuit and
        // Hollow Hold, in that order.
        val workouts = API.getDashboardData("1", user.id, "", "", "1", "", "").execute().body()!!.data.workout
        Paper.book().write("localaddedexcercises", ArrayList(workouts.take(3))) // as the add screen leaves them
        val plan = start(CreatePlanActivity::class.java)
        val rows = plan.findViewById<RecyclerView>(R.id.recyclerview)
        // [Plank, Core, Hollow] with row 2 dragged to 0 becomes [Hollow, Plank, Core]; removing
        // Plank then leaves Hollow and Core.
        drag(rows, 2, 0)
        tap(rows, "Plank Ladder")
        assertEquals(listOf("Hollow Hold", "Core Crusher Circuit"), titles(rows))
        name(plan, "Abs", "Two")
        click(plan, R.id.save)
        answer("Plan created successfully")
        // Saved as ids 3 and 2, in the order left after the drag.
        assertEquals(listOf(listOf("Abs", "Two", "3", "2")), saved(user.id))

        Paper.book().write("localaddedexcercises", ArrayList<WorkoutData>()) // as a PlansAdapter row does
        // Opens the saved plan for editing, by its server id and name.
        val edit = start(PlanDetailActivity::class.java, Intent().putExtra("planId", API.getPlans(user.id).execute().body()!!.data[0].id).putExtra("planname", "Abs"))
        val rows2 = edit.findViewById<RecyclerView>(R.id.recyclerview)
        // Waits for the plan's two exercises to load from the server.
        waitFor { rows2.adapter?.itemCount == 2 }
        // Swapping the two rows gives Core, Hollow; removing Core leaves Hollow alone.
        drag(rows2, 0, 1)
        tap(rows2, "Core Crusher Circuit")
        assertEquals(listOf("Hollow Hold"), titles(rows2))
        click(edit, R.id.save)
        answer("Plan updated successfully")
        // The update keeps only id 3.
        assertEquals(listOf(listOf("Abs", "Two", "3")), saved(user.id))
    }
}
