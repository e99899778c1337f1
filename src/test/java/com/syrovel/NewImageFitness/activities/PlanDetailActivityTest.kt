/*
 * Robolectric tests of editing a saved plan. The first test creates a plan through the API, opens
 * it from the plans tab, renames it, adds an exercise, plays its videos in turn, saves, and reads
 * the plan back from the server. The second opens and saves plans while the server answers 500,
 * and expects a prompt to try again each time. The screen height set on the class lets rows be
 * reached with getChildAt.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance.API
import com.syrovel.NewImageFitness.fragments.PlansFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** A tall screen, so every exercise row is laid out. */
@Config(qualifiers = "h1000dp")
class PlanDetailActivityTest : AppTest() {

    @Test
    fun editsAPlanAndPlaysAllItsVideosInTurn() {
        val user = signUp()
        // The plan starts with exercises "1,2", so two rows are expected, and saving later yields
        // ids 1, 2 and 4.
        API.add_paln(user.id, "Abs", "Two", "1,2").execute()
        val main = start(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.favourite
        // The plans list belongs to the PlansFragment that is attached once the favourite tab is
        // selected.
        val plans = main.supportFragmentManager.fragments.first { it is PlansFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { plans.childCount == 1 }
        plans.getChildAt(0).performClick()
        // The started intent is turned into a controller and kept as screen, so the same instance
        // can be paused and resumed later.
        val screen = Robolectric.buildActivity(PlanDetailActivity::class.java, awaitScreen(PlanDetailActivity::class.java)).setup()
        val plan = screen.get()
        val rows = plan.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { rows.adapter?.itemCount == 2 }
        // The label and the name field both show the plan name, and the description field shows
        // "Two".
        assertEquals(listOf("Abs", "Abs", "Two"), listOf(R.id.label, R.id.edt_name, R.id.edt_desc).map { text(plan, it) })
        plan.findViewById<EditText>(R.id.edt_name).setText("Core")
        plan.findViewById<EditText>(R.id.edt_desc).setText("Three")
        click(plan, R.id.add_button)
        val add = start(AddExcerciseActivity::class.java, awaitScreen(AddExcerciseActivity::class.java))
        val list = add.findViewById<RecyclerView>(R.id.recyclerview)
        // The catalogue has four exercises. Row 0 is already in the plan, so its button reads "Add
        // again".
        waitFor { list.childCount == 4 }
        assertEquals("Add again", list.getChildAt(0).findViewById<TextView>(R.id.add).text.toString())
        // The fourth row is picked, which the saved plan later lists as id 4.
        list.getChildAt(3).findViewById<View>(R.id.add).performClick()
        click(add, R.id.finish)
        repeat(2) { screen.pause().resume() } // the picked one is added once, and the list keeps one drag helper
        // There are 3 rows (the 2 original exercises plus the pick) and exactly 1 item decoration.
        assertEquals(3 to 1, rows.adapter!!.itemCount to rows.itemDecorationCount)

        click(plan, R.id.play)
        val full = start(FullVideoActivity::class.java, awaitScreen(FullVideoActivity::class.java))
        val video = shadowOf(full.findViewById<VideoView>(R.id.simpleVideoView))
        // The plan has three exercises. Before each completion the player shows the same video URL
        // and the screen is still open. After the third completion the screen finishes.
        repeat(3) {
            assertEquals(BuildConfig.BASE_URL + "files/video.mp4" to false, video.videoURIString to full.isFinishing)
            video.onCompletionListener.onCompletion(null)
        }
        assertTrue(full.isFinishing)

        click(plan, R.id.save)
        waitFor { dialogText() == "Plan updated successfully" }
        // The plan id is taken from the first entry of the user's plan list.
        val saved = API.getPlanDetail(user.id, "${API.getPlans(user.id).execute().body()!!.data[0].id}").execute().body()!!.data
        // The server keeps the new name and description and the exercise ids in order: 1, 2, then
        // 4.
        assertEquals(listOf("Core", "Three", "1", "2", "4"), listOf(saved.name, saved.description) + saved.exercises.map { it.id })
    }

    @Test
    fun aServerErrorWhileOpeningOrSavingAPlanAsksToTryAgain() {
        val user = signUp()
        API.add_paln(user.id, "Abs", "Two", "1,2").execute()
        val planId = API.getPlans(user.id).execute().body()!!.data[0].id
        // Within serverDown(500), a retry prompt is expected after opening the plan and again
        // after each save.
        serverDown(500) {
            val plan = start(PlanDetailActivity::class.java, Intent().putExtra("planId", planId).putExtra("planname", "Abs"))
            answer(retry)
            // Both the plan detail screen and CreatePlanActivity must stay open after a failed
            // save.
            for (screen in listOf(plan, start(CreatePlanActivity::class.java))) {
                screen.findViewById<EditText>(R.id.edt_name).setText("Core")
                screen.findViewById<EditText>(R.id.edt_desc).setText("Three")
                click(screen, R.id.save)
                answer(retry)
                assertFalse(screen.isFinishing)
            }
        }
    }
}
