/*
 * Checks the plans tab against the server. Two plans are created through the API for a new user,
 * and the tab must list them in creation order with a summary line. A click on the first row's
 * button must then remove that plan from the list and from the server.
 */
package com.syrovel.NewImageFitness.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance.API
import org.junit.Assert.assertEquals
import org.junit.Test

class PlansFragmentTest : AppTest() {

    @Test
    fun listsPlansAndRemovesOne() {
        // The signed-up user's id owns both plans below and is used again at the end to read them
        // back.
        val user = signUp()
        // "1,3" lists two exercise ids, which the first row later reports as "Excercises: 2".
        API.add_paln(user.id, "Morning", "Short and sharp", "1,3").execute()
        API.add_paln(user.id, "Evening", "Long and slow", "2").execute()
        val main = start(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.favourite
        // first throws when no PlansFragment is attached, so the tab switch on the line above has
        // to come first.
        val rows = main.supportFragmentManager.fragments.first { it is PlansFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // childCount covers only the rows the RecyclerView has laid out, so rows off screen would
        // not be counted here.
        fun titles() = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        waitFor { titles() == listOf("Morning", "Evening") }
        assertEquals("Excercises: 2, Duration: 10 min 45 secs", rows.getChildAt(0).findViewById<TextView>(R.id.duration).text.toString())
        // Row 0 is Morning, so only Evening may remain afterwards.
        rows.getChildAt(0).findViewById<View>(R.id.next_btn).performClick()
        answer("Plan removed successfully")
        waitFor { titles() == listOf("Evening") }
        // Reads the plans back from the server, so the removal must have reached it and not only
        // the adapter.
        assertEquals(listOf("Evening"), API.getPlans(user.id).execute().body()!!.data.map { it.name })
    }
}
