/*
 * A Robolectric test of the home tab for a new user. Longer workouts come first, then a "Short
 * Workouts" header and the shorter ones, and a tip overlay shows until the user dismisses it. rows
 * maps the adapter's results to titles, putting header names in brackets, and gives null until the
 * adapter is set.
 */
package com.syrovel.NewImageFitness.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.adapters.WorkoutAdapter
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class HomeFragmentTest : AppTest() {

    private fun overlay(m: MainActivity) = m.findViewById<View>(R.id.overlay).visibility

    @Test
    fun homeListsLongWorkoutsThenTheHeaderAndShortOnesWithAnOverlayPerUser() {
        signUp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = main.get()
        val home = a.homeFragment.requireView()
        val list = home.findViewById<RecyclerView>(R.id.recyclerview)
        val rows = { (list.adapter as WorkoutAdapter?)?.results?.map { if (it.isHeader) "[${it.headerName}]" else it.title } }
        waitFor { rows() != null }
        // 60 s is not long
        assertEquals(listOf("Plank Ladder", "Core Crusher Circuit", "[Short Workouts]", "Hollow Hold", "Push-up Finisher"), rows())
        // Scrolling to position 2, the header row, gets its view holder bound before its text is
        // read.
        list.scrollToPosition(2)
        var header: View? = null
        waitFor { header = list.findViewHolderForAdapterPosition(2)?.itemView; header != null }
        assertEquals("Short Workouts", header!!.findViewById<TextView>(R.id.header).text)
        assertEquals(listOf("Core Power", "Short and long sessions for a stable, strong core.", "Core Power Workouts"),
            listOf(R.id.tv_title, R.id.tv_desc, R.id.rv_title).map { home.findViewById<TextView>(it).text.toString() })
        // Once "mintime" is "61" and a resume reloads the list, the two short workouts no longer
        // appear.
        Paper.book().write("mintime", "61")
        main.pause().resume()
        waitFor { rows() == listOf("Plank Ladder", "Core Crusher Circuit") } // no header without short ones

        // A new user sees the overlay on first open.
        assertEquals(View.VISIBLE, overlay(a))
        click(a, R.id.overlay) // dismissed with "Show this tip again" unticked
        assertEquals(View.GONE, overlay(a))
        // A new MainActivity for the same user keeps the overlay hidden. A newly signed-up user
        // sees it again, so the dismissal is kept per user.
        assertEquals(View.GONE, overlay(start(MainActivity::class.java)))
        signUp()
        assertEquals(View.VISIBLE, overlay(start(MainActivity::class.java)))
    }
}
