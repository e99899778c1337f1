/*
 * Plays, full screen and in order, a list of video URIs read from Paper under "playallvideos", and
 * closes when the list ends. count is the index of the current video. The completion listener and
 * onResume share it: the listener advances it, and onResume reloads the video at that index.
 * onPause stops playback, and on return the current video restarts from its beginning.
 */
package com.syrovel.NewImageFitness.activities

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController

import com.syrovel.NewImageFitness.R

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_full_video.*

class FullVideoActivity : BaseActivity() {

    // Index into videos_list of the video now playing. Once it reaches the list size, playback is
    // over.
    var count = 0

    lateinit var videos_list:ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_video)

        changeStatusBarColor("#000000")

        cross.setOnClickListener {
            finish()
        }

        val mediaController = MediaController(this)
        simpleVideoView.setMediaController(mediaController)

        videos_list=ArrayList<String>()
        try {
            // If the stored entry is missing or not a list, the cast throws and the catch leaves
            // an empty list, so nothing plays.
            videos_list = Paper.book().read<Any>("playallvideos") as ArrayList<String>
        } catch (e:java.lang.Exception) {
            videos_list=ArrayList<String>()
        }

        if (videos_list.size > 0) {
            for (i in 0..videos_list.size - 1) {
                simpleVideoView.setVideoURI(Uri.parse(videos_list.get(0)))
                simpleVideoView.start()
            }
        }

        // Play the next video in the list when one finishes, close after the last
        simpleVideoView.setOnCompletionListener { mp ->

            count++

            if (count < videos_list.size){
                // With three videos, the first completion sets count to 1 and plays the second.
                // After the third, count is 3, so the activity finishes.
                simpleVideoView.setVideoURI(Uri.parse(videos_list.get(count)))
                simpleVideoView.start()

            } else {

                finish()
            }
        }
    }


    override fun onPause() {
        super.onPause()
        simpleVideoView.stopPlayback()
    }

    // Back in the foreground, the video that was playing starts again.
    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the video at the current index is loaded
        // here as well.
        if (count < videos_list.size) {
            simpleVideoView.setVideoURI(Uri.parse(videos_list.get(count)))
            simpleVideoView.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        simpleVideoView.stopPlayback()
    }
}
