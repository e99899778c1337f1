/*
 * Follows one workout from the home list into DetailActivity. It checks the title and cover, plays
 * the video and goes in and out of full screen, and marks the workout complete on the server.
 * Going back then returns a result that makes MainActivity refresh the workout count on the
 * progress tab.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.halilibo.bettervideoplayer.BetterVideoPlayer
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.fragments.HomeFragment
import com.syrovel.NewImageFitness.fragments.ProgressFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DetailActivityTest : AppTest() {

    @Test
    fun playsFullScreenMarksCompleteAndMainReloadsProgress() {
        val user = signUp()
        val main = start(MainActivity::class.java)
        val frags = main.supportFragmentManager.fragments
        val progress = frags.first { it is ProgressFragment }.requireView()
        // A new user's progress starts at zero.
        waitFor { progress.findViewById<TextView>(R.id.workout_count).text == "0 Workouts" }
        val rows = frags.first { it is HomeFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        // The row opened the detail screen for a result with request code 101, and this same
        // intent is later passed back to main.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(101, request.requestCode)
        val detail = start(DetailActivity::class.java, request.intent)
        fun shown(id: Int) = detail.findViewById<View>(id).visibility == View.VISIBLE
        assertEquals("Plank Ladder" to true, text(detail, R.id.tv_title) to shown(R.id.cover))

        click(detail, R.id.play)
        val video = shadowOf(detail.findViewById<BetterVideoPlayer>(R.id.player).getChildAt(0) as VideoView)
        // The video URL is resolved against BASE_URL.
        assertEquals(BuildConfig.BASE_URL + "files/video.mp4", video.videoURIString)
        // Robolectric never prepares media on its own, so the prepared callback is fired by hand
        // to reach the playing state.
        video.onPreparedListener.onPrepared(null)
        // While playing, player and pause are shown and play and cover are hidden.
        assertEquals(listOf(true, true, false, false), listOf(shown(R.id.player), shown(R.id.pause), shown(R.id.play), shown(R.id.cover)))
        click(detail, R.id.full)
        // Full screen hides cl2.
        assertEquals(false, shown(R.id.cl2))
        click(detail, R.id.view)
        // Tapping the video shows top_full, the control that leaves full screen.
        assertEquals(true, shown(R.id.top_full))
        click(detail, R.id.top_full)
        assertEquals(true, shown(R.id.cl2))
        click(detail, R.id.pause)
        // Pause hides the player and brings back play and the cover.
        assertEquals(listOf(false, true, true), listOf(shown(R.id.player), shown(R.id.play), shown(R.id.cover)))

        click(detail, R.id.complete)
        // The label changes only after the server answers.
        waitFor { text(detail, R.id.complete) == "Completed" }
        assertEquals("Workout completed, well done!", dialogText())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_ok).performClick()
        // The server now lists workout 1 as completed for product 1.
        assertEquals(listOf("1"), RetrofitClientInstance.API.getCompleteWorkouts(user.id, "1").execute().body()!!.data.map { it.id })
        detail.onBackPressed()
        // Going back sets RESULT_OK for main.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Delivering the result as the system would makes main reload progress, so the count goes
        // from 0 to 1.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitFor { progress.findViewById<TextView>(R.id.workout_count).text == "1 Workouts" }
    }
}
