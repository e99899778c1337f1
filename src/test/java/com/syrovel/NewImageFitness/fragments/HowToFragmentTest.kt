/*
 * Robolectric tests of the how-to tab and its detail screen. howTo signs up a new user, builds
 * MainActivity, selects the how-to tab and keeps the controller in main so a test can pause and
 * resume it. row waits until a filter list row is bound, titles reads the tab adapter's titles,
 * and shown reports whether each view is VISIBLE. One test picks another product in
 * HowToFilterActivity and checks the list after a resume. The other walks the detail screen's
 * cover, play, pause and full-screen states.
 */
package com.syrovel.NewImageFitness.fragments

import android.app.Activity
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.halilibo.bettervideoplayer.BetterVideoPlayer
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.HowToDetailActivity
import com.syrovel.NewImageFitness.activities.HowToFilterActivity
import com.syrovel.NewImageFitness.adapters.HowToAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVideoView

class HowToFragmentTest : AppTest() {
    /**
     * This is set only by howTo, so a test must call howTo before touching main.
     */
    private lateinit var main: ActivityController<MainActivity>

    /** The how-to tab of a new user's main screen. */
    private fun howTo(): View {
        signUp()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.howtodo
        return main.get().howToFragment.requireView()
    }

    private fun row(a: Activity, pos: Int): View {
        var v: View? = null
        // The row view is captured inside the waitFor lambda and checked for null, so waiting ends
        // once a holder is bound at pos.
        waitFor { v = a.findViewById<RecyclerView>(R.id.products_recyclerview).findViewHolderForAdapterPosition(pos)?.itemView; v != null }
        return v!!
    }

    /**
     * This gives null until the adapter is set, which makes equality checks inside waitFor keep
     * polling.
     */
    private fun titles(tab: View) = (tab.findViewById<RecyclerView>(R.id.recyclerview).adapter as HowToAdapter?)?.results?.map { it.title }

    private fun shown(a: Activity, vararg ids: Int) = ids.map { a.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun howToListsTheProductsVideosAndAnotherProductCanBeChosen() {
        val tab = howTo()
        waitFor { titles(tab) == listOf("How to hold a plank", "How to do a push-up") }
        tab.findViewById<View>(R.id.filter).performClick()
        val f = start(HowToFilterActivity::class.java, shadowOf(app).nextStartedActivity)
        // Picking the second product and applying closes the filter, and a resume of main reloads
        // the tab with that product's videos.
        row(f, 1).performClick()
        click(f, R.id.tv_apply)
        assertTrue(f.isFinishing)
        main.pause().resume()
        waitFor { titles(tab) == listOf("How to squat", "How to lunge") }
    }

    @Test
    fun howToDetailShowsTheCoverPlaysTheVideoAndTogglesFullScreen() {
        val list = howTo().findViewById<RecyclerView>(R.id.recyclerview)
        var row: View? = null
        waitFor { row = list.findViewHolderForAdapterPosition(0)?.itemView; row != null }
        assertEquals("40 secs", row!!.findViewById<TextView>(R.id.duration).text)
        row!!.performClick()
        val d = start(HowToDetailActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals(listOf("How to hold a plank", "Keep a straight line from head to heels."), listOf(text(d, R.id.tv_title), text(d, R.id.tv_desc)))
        // Before playing, the cover and play button show and the player is hidden.
        assertEquals(listOf(true, true, false), shown(d, R.id.cover, R.id.play, R.id.player))
        click(d, R.id.play)
        // The VideoView is the player's first child, and its shadow exposes the URI and playback
        // state.
        val video = shadowOf(d.findViewById<BetterVideoPlayer>(R.id.player).getChildAt(0) as VideoView)
        assertEquals(BuildConfig.BASE_URL + "files/video.mp4", video.videoURIString)
        // The test fires the prepared listener itself. After that the video is started, and the
        // cover and play button give way to the player, pause and full-screen controls.
        video.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertEquals(listOf(false, false, true, true, true), shown(d, R.id.cover, R.id.play, R.id.player, R.id.pause, R.id.full))
        click(d, R.id.full)
        // Full screen hides cl2, the full button and the exit icon top_full.
        assertEquals(listOf(false, false, false), shown(d, R.id.cl2, R.id.full, R.id.top_full))
        click(d, R.id.view) // a tap on the video brings back the exit icon
        assertEquals(listOf(false, true), shown(d, R.id.full, R.id.top_full))
        // top_full leaves full screen: cl2 and the full button return and top_full hides.
        click(d, R.id.top_full)
        assertEquals(listOf(true, true, false), shown(d, R.id.cl2, R.id.full, R.id.top_full))
        // Pausing brings back the cover and play button, hides the player, and leaves the video
        // paused.
        click(d, R.id.pause)
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        assertEquals(listOf(true, true, false), shown(d, R.id.cover, R.id.play, R.id.player))
        click(d, R.id.play) // resumes
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }
}
