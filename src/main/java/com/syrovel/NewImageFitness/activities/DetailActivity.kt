/*
 * Shows one workout's details and plays its video. It combines the workout from the intent, cover
 * text from a dashboard object and the logged-in user read from Paper storage. Click listeners and
 * player callbacks move the screen between a cover state and a playing state. The cover state
 * shows the cover image, titles, back and flag icons, with cl at 45% height; the playing state
 * shows the player and a pause icon, with cl at 40%. A separate full-screen toggle re-anchors cl
 * and hides cl2. Marking the workout complete goes to the server through Retrofit, and a success
 * lets onBackPressed return RESULT_OK to the caller.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.analytics.Event
import com.syrovel.NewImageFitness.analytics.Screen
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.DashboardData
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.WorkoutData
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl
import com.halilibo.bettervideoplayer.BetterVideoCallback
import com.halilibo.bettervideoplayer.BetterVideoPlayer
import io.paperdb.Paper
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DetailActivity : BaseActivity() {

    // region Declaration
    lateinit var userData: LoginUserData
    /**
     * Set from the "data" intent extra at the start of onCreate, before any listener reads it; its
     * media and thumbnail fields hold JSON text that decodeVideo and loadPic parse, not plain
     * URLs.
     */
    lateinit var workoutData: WorkoutData
    /**
     * Read from the "obj" extra near the end of onCreate, after setEVents has run; only its
     * cover_text is used, as the tv_desc text.
     */
    lateinit var dashboardData: DashboardData
    /**
     * True while cl is pinned to both the top and bottom of root; the view tap handler and the
     * player callbacks read it to choose between the full and top_full icons.
     */
    var isFullScreen = false
    /**
     * Becomes true only when Ok is pressed in the dialog after a successful completion call;
     * onBackPressed turns it into RESULT_OK for the caller.
     */
    var isUpdate = false
    /**
     * Tracks whether the overlay (icons and player controls) was last shown; each tap on view
     * flips it, and entering full screen sets it false because that step hides the controls.
     */
    var isShowExitIcon = true
    // endregion

    // region On Create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        analyticsManager.screenView(Screen.DETAIL_SCREEN)

        // A missing or differently typed entry under "userdata" makes this cast throw, so a user
        // must already be stored before this screen opens.
        userData = Paper.book().read("userdata") as LoginUserData
        // The intent must carry a Serializable WorkoutData under "data"; it is read before
        // setContentView because the steps below depend on its media field.
        workoutData = intent.getSerializableExtra("data") as WorkoutData
        setContentView(R.layout.activity_detail)

        // Both full-screen icons start with the enter image, and only full is shown, which matches
        // isFullScreen starting false.
        findViewById<AppCompatImageView>(R.id.full).setImageDrawable(resources.getDrawable(R.drawable.full_screen))
        findViewById<AppCompatImageView>(R.id.top_full).setImageDrawable(resources.getDrawable(R.drawable.full_screen))
        findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE
        // An empty media string skips preparing the player; decodeVideo would return an empty
        // string for it anyway, since "" fails to parse as JSON.
        if (workoutData.media != "") {
            findViewById<BetterVideoPlayer>(R.id.player).showControls()
            // decodeVideo turns the JSON media text into the first uploaded URL; the same source
            // is set again in setView and when play is tapped.
            findViewById<BetterVideoPlayer>(R.id.player).setSource(Uri.parse(decodeVideo(workoutData.media)))
        }
        // Tapping the video area alternates between hiding the overlay and restoring it. On
        // restore, isFullScreen picks the icon: top_full in full screen, full otherwise. For
        // example, right after entering full screen isShowExitIcon is false, so the next tap shows
        // top_full and the controls.
        findViewById<View>(R.id.view).setOnClickListener {
            if (isShowExitIcon) {
                findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE
                findViewById<BetterVideoPlayer>(R.id.player).hideControls()
                isShowExitIcon = false
            } else {
                if (isFullScreen) {
                    findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.top_full).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE
                }
                findViewById<BetterVideoPlayer>(R.id.player).showControls()
                isShowExitIcon = true
            }
        }
        // Toggles full screen. Entering it pins cl to both the top and bottom of root, hides cl2,
        // turns the background black and swaps to the exit icon. Leaving it unsets bottomToBottom,
        // so cl is anchored only at the top again.
        findViewById<AppCompatImageView>(R.id.full).setOnClickListener {
            if (isFullScreen) {
                val params = findViewById<ConstraintLayout>(R.id.cl).layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = findViewById<ConstraintLayout>(R.id.root).id
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                findViewById<ConstraintLayout>(R.id.cl2).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(resources.getColor(R.color.white))
                findViewById<AppCompatImageView>(R.id.full).setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                findViewById<AppCompatImageView>(R.id.top_full).setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                isFullScreen = false
                findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
            } else {
                val params = findViewById<ConstraintLayout>(R.id.cl).layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = findViewById<ConstraintLayout>(R.id.root).id
                params.bottomToBottom = findViewById<ConstraintLayout>(R.id.root).id
                findViewById<ConstraintLayout>(R.id.cl2).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(resources.getColor(R.color.black))
                findViewById<AppCompatImageView>(R.id.full).setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                findViewById<AppCompatImageView>(R.id.top_full).setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                isFullScreen = true
                findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
                // Entering full screen hides the controls and both icons and sets isShowExitIcon
                // false, so the following tap on view brings back the top_full icon and the
                // controls together.
                findViewById<BetterVideoPlayer>(R.id.player).hideControls()
                isShowExitIcon = false
                findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE
            }
        }
        // Repeats the full-button toggle with the same layout changes. The only difference is on
        // entry: here top_full ends visible and full gone, whereas the full button leaves both
        // icons hidden.
        findViewById<AppCompatImageView>(R.id.top_full).setOnClickListener {
            if (isFullScreen) {
                val params = findViewById<ConstraintLayout>(R.id.cl).layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = findViewById<ConstraintLayout>(R.id.root).id
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                findViewById<ConstraintLayout>(R.id.cl2).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(resources.getColor(R.color.white))
                findViewById<AppCompatImageView>(R.id.full).setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                findViewById<AppCompatImageView>(R.id.top_full).setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                isFullScreen = false
                findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
            } else {
                val params = findViewById<ConstraintLayout>(R.id.cl).layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = findViewById<ConstraintLayout>(R.id.root).id
                params.bottomToBottom = findViewById<ConstraintLayout>(R.id.root).id
                findViewById<ConstraintLayout>(R.id.cl2).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(resources.getColor(R.color.black))
                findViewById<AppCompatImageView>(R.id.full).setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                findViewById<AppCompatImageView>(R.id.top_full).setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                isFullScreen = true
                findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
                findViewById<BetterVideoPlayer>(R.id.player).hideControls()
                isShowExitIcon = false
                findViewById<AppCompatImageView>(R.id.top_full).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
            }
        }
        // Autoplay needs the user's autoplay_video flag to equal "1" and a non-empty media string;
        // with flag "1" and empty media, or any other flag value, the screen opens on the cover
        // through setView(1).
        if (userData.autoplay_video == "1") {
            if (workoutData.media != "") {
                setView(2)
            } else {
                setView(1)
            }
        } else {
            setView(1)
        }
        // Any exception thrown while attaching the callback is caught and ignored, so onCreate
        // carries on and the player simply has no callback in that case.
        try {
            findViewById<BetterVideoPlayer>(R.id.player).setCallback(object : BetterVideoCallback {
                // Puts the screen into the playing state whichever control started playback, and
                // chooses the visible full-screen icon from isFullScreen.
                override fun onStarted(player: BetterVideoPlayer) {
                    if (isFullScreen) {
                        findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.top_full).visibility = View.VISIBLE
                    } else {
                        findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE
                    }
                    findViewById<AppCompatImageView>(R.id.back).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.flag).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.play).visibility = View.GONE
                    findViewById<ImageView>(R.id.cover).visibility = View.GONE
                    player.visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.pause).visibility = View.VISIBLE
                    // Assigning layoutParams back is what makes the new percent height take
                    // effect; 0.4 is the playing height, while the cover state uses 0.45.
                    val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
                    val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
                    mParams.matchConstraintPercentHeight = 0.4F
                    cr.layoutParams = mParams

                    // Orientation is read when playback starts, so the event reports the
                    // orientation at that moment, not any later rotation.
                    val mode = if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                         "Landscape"
                    } else "Portrait"
                    // Whatever player.duration returns at this point is sent as the play duration.
                    val videoDuration = player.duration

                    val param = JSONObject()
                    param.put("Workout name",workoutData.title)
                    param.put("Workout focus area",workoutData.focus_name)
                    param.put("Workout duration",workoutData.duration)
                    param.put("Video play duration",videoDuration)
                    param.put("Video played in Landscape or Portrait mode",mode)
                    param.put("Workout average calories",workoutData.calorie)

                    // The event is tracked each time onStarted fires, with the workout fields
                    // taken from workoutData.
                    analyticsManager.track(Event.PLAY_VIDEO_WORKOUT,param)
                }

                // In full screen, a pause keeps the player and top_full visible and only swaps the
                // pause icon for play, leaving cl at 40%. Outside full screen it returns to the
                // cover state with cl at 45%, as the pause button does.
                override fun onPaused(player: BetterVideoPlayer) {

                    if (isFullScreen) {
                        findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.top_full).visibility = View.VISIBLE

                        findViewById<AppCompatImageView>(R.id.back).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.flag).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.play).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.pause).visibility = View.GONE
                        findViewById<ImageView>(R.id.cover).visibility = View.GONE
                        player.visibility = View.VISIBLE

                        val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
                        val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
                        mParams.matchConstraintPercentHeight = 0.4F
                        cr.layoutParams = mParams
                    } else {
                        findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.top_full).visibility = View.GONE

                        findViewById<AppCompatImageView>(R.id.back).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.flag).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.play).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.pause).visibility = View.GONE
                        findViewById<ImageView>(R.id.cover).visibility = View.VISIBLE
                        player.visibility = View.GONE

                        val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
                        val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
                        mParams.matchConstraintPercentHeight = 0.45F
                        cr.layoutParams = mParams
                    }
                }

                // The remaining callbacks are required by the interface and do nothing.
                override fun onPreparing(player: BetterVideoPlayer) {
                }

                override fun onPrepared(player: BetterVideoPlayer) {
                }

                override fun onBuffering(percent: Int) {

                }

                override fun onError(player: BetterVideoPlayer, e: Exception) {

                }

                override fun onCompletion(player: BetterVideoPlayer) {
                }

                override fun onToggleControls(player: BetterVideoPlayer, isShowing: Boolean) {

                }
            })
        } catch (e: Exception) {
        }
        // Read after the listeners are attached; a missing or differently typed "obj" extra makes
        // this cast throw.
        dashboardData = intent.getSerializableExtra("obj") as DashboardData
        setEVents()
        findViewById<AppCompatTextView>(R.id.tv_title).text = workoutData.title
        findViewById<AppCompatTextView>(R.id.tv_title2).text = workoutData.focus_name
        findViewById<AppCompatTextView>(R.id.tv_title3).text = workoutData.title
        findViewById<AppCompatTextView>(R.id.tv_desc).text = dashboardData.cover_text
        findViewById<AppCompatTextView>(R.id.tv_desc2).text = workoutData.description
        // duration is converted with toInt and treated as seconds; a value of 90 shows as "01 min
        // 30 secs".
        findViewById<AppCompatTextView>(R.id.val_time).text = getDurationString(workoutData.duration.toInt())
        findViewById<AppCompatTextView>(R.id.val_calories).text = "${workoutData.calorie} Kcal"
        findViewById<AppCompatTextView>(R.id.val_level).text = workoutData.difficulty_name
        findViewById<AppCompatTextView>(R.id.val_area).text = workoutData.focus_name

        // Only a non-empty thumbnail is parsed. If the JSON lacks thumbnail.uploadedUrl, loadPic
        // returns an empty string, and that empty string is still passed to loadCoverUrl.
        if (workoutData.thumbnail != "") {
            findViewById<ImageView>(R.id.cover).loadCoverUrl(loadPic(workoutData.thumbnail))
        }
    }
    // endregion

    // region Set Events
    fun setEVents() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        // The play listener is attached only when media is non-empty, so with no video the play
        // icon does nothing when tapped.
        if (workoutData.media != "") {

            findViewById<AppCompatImageView>(R.id.play).setOnClickListener {
                // Play sets the source again, turns autoplay on and starts, then switches to the
                // playing state. If any of these steps throws, the catch retries the source and
                // start only when the player reports isPrepared, and shows the playing state
                // either way.
                try {
                    findViewById<BetterVideoPlayer>(R.id.player).setSource(Uri.parse(decodeVideo(workoutData.media)))
                    findViewById<BetterVideoPlayer>(R.id.player).setAutoPlay(true)
                    findViewById<BetterVideoPlayer>(R.id.player).start()
                    findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.back).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.flag).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.play).visibility = View.GONE
                    findViewById<ImageView>(R.id.cover).visibility = View.GONE
                    findViewById<BetterVideoPlayer>(R.id.player).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.pause).visibility = View.VISIBLE


                    val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
                    val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
                    mParams.matchConstraintPercentHeight = 0.4F
                    cr.layoutParams = mParams

                } catch (e: Exception) {
                    if (findViewById<BetterVideoPlayer>(R.id.player).isPrepared) {
                        findViewById<BetterVideoPlayer>(R.id.player).setSource(Uri.parse(decodeVideo(workoutData.media)))
                        findViewById<BetterVideoPlayer>(R.id.player).setAutoPlay(true)
                        findViewById<BetterVideoPlayer>(R.id.player).start()
                    }
                    findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.back).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.flag).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.play).visibility = View.GONE
                    findViewById<ImageView>(R.id.cover).visibility = View.GONE
                    findViewById<BetterVideoPlayer>(R.id.player).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.pause).visibility = View.VISIBLE

                    val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
                    val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
                    mParams.matchConstraintPercentHeight = 0.4F
                    cr.layoutParams = mParams
                }
            }
        }
        // pause() is called only while the player is playing, so a tap when it is stopped just
        // restores the cover state. The full icon is hidden here, but top_full is left as it is.
        findViewById<AppCompatImageView>(R.id.pause).setOnClickListener {
            findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
            if (findViewById<BetterVideoPlayer>(R.id.player).isPlaying) {
                findViewById<BetterVideoPlayer>(R.id.player).pause()
            }
            findViewById<AppCompatImageView>(R.id.back).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.flag).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.play).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.pause).visibility = View.GONE

            findViewById<ImageView>(R.id.cover).visibility = View.VISIBLE
            findViewById<BetterVideoPlayer>(R.id.player).visibility = View.GONE

            val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
            val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
            mParams.matchConstraintPercentHeight = 0.45F
            cr.layoutParams = mParams
        }
        // The report screen receives the workout id as a string and from set to "workout";
        // slide_up with stay animates it in over this screen.
        findViewById<AppCompatImageView>(R.id.flag).setOnClickListener {
            val intent = Intent(this@DetailActivity, ReportActivity::class.java)
            intent.putExtra("workoutId", workoutData.id.toString())
            intent.putExtra("from", "workout")
            startActivity(intent)
            overridePendingTransition(R.anim.slide_up, R.anim.stay)
        }
        // The button's own text marks completion: once it reads "Completed", taps no longer call
        // the server. Connectivity is checked first, and when offline the network error alert is
        // shown instead.
        findViewById<AppCompatTextView>(R.id.complete).setOnClickListener {
            if (isNetworkAvailable()) {
                if (findViewById<AppCompatTextView>(R.id.complete).text.toString() != "Completed") {
                    completeApi(workoutData.id)
                }
            } else {
                iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR), this@DetailActivity)
            }
        }
    }
    // endregion

    // region CompleteWorkout Api Call
    fun completeApi(workout_id: String) {
        // Every response path calls hideProgress. A network failure also shows the retry message.
        showProgress()
        // When getAPI returns null, the safe calls skip the request entirely, and no callback
        // runs.
        val api = RetrofitClientInstance.getAPI()
        // The server receives the workout id together with the stored user's id.
        val call = api?.completeWorkoutApi(workout_id, userData.id)
        call?.enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hideProgress()
                iosAlert(getString(R.string.pleasetryagain), this@DetailActivity)
            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>?) {
                // The body is read once into body, while the success test below reads
                // response.body() again.
                val body: CommonResponse? = response?.body()
                hideProgress()
                // Only a body whose success is true reaches analytics and the Completed path. Any
                // other response shows the body's message, or the try-again text when there is no
                // body.
                if (response?.body()?.success == true) {
                    if (body != null) {
                        if (body.success) {
                            val param = JSONObject()
                            param.put("Workout name", workoutData.title)
                            param.put("Workout focus area", workoutData.focus_name)
                            param.put("Workout duration", workoutData.duration)
                            param.put("Workout difficulty level", workoutData.difficulty_level)
                            param.put("Workout average calories", workoutData.calorie)
                            analyticsManager.track(Event.COMPLETE_WORKOUT, param)

                            // This text is what the complete listener checks to block repeat
                            // calls. isUpdate is set only when Ok is pressed in the dialog, so the
                            // caller gets RESULT_OK only after that press.
                            findViewById<AppCompatTextView>(R.id.complete).text = "Completed"
                            singleButtonDialog(body.message, "Ok") { isUpdate = true }
                        } else {
                            singleButtonDialog(body.message, "Ok") {}
                        }
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@DetailActivity)
                    }
                } else {
                    if (body != null) {
                        iosAlert(body.message, this@DetailActivity)
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@DetailActivity)
                    }
                }
            }
        })
    }
    // endregion

    // region Report Workout Api Call
    fun flagApi(workout_id: String) {
        // Reports the workout with the fixed reason "N/A". A network failure only hides the
        // progress and shows no message; other responses follow the same message rules as
        // completeApi.
        showProgress()
        val api = RetrofitClientInstance.getAPI()
        val call = api?.reportApi(workout_id, userData.id, "N/A")
        call?.enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hideProgress()
            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>?) {
                val body: CommonResponse? = response?.body()
                hideProgress()
                if (response?.body()?.success == true) {
                    if (body != null) {
                        if (body.success) {
                            singleButtonDialog(body.message, "Ok") {}
                        } else {
                            singleButtonDialog(body.message, "Ok") {}
                        }
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@DetailActivity)
                    }
                } else {
                    if (body != null) {
                        iosAlert(body.message, this@DetailActivity)
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@DetailActivity)
                    }
                }
            }
        })
    }
    // endregion

    // region Media Url Parsing
    fun loadPic(str: String): String {
        // Every backslash is removed, which turns escaped JSON text into parseable JSON;
        // backslashes inside values are removed as well. The URL is read from
        // thumbnail.uploadedUrl, and a parse error or missing key is logged and gives an empty
        // string. For example, {"thumbnail":{"uploadedUrl":"u"}} gives "u".
        return try {
            val json = JSONObject(str.replace("\\", ""))
            (json.get("thumbnail") as JSONObject).getString("uploadedUrl")
        } catch (e: JSONException) {
            Log.d("Error", e.toString())
            ""
        }
    }

    /**
     * Uses the same unescaping as loadPic and returns the uploadedUrl of the first element in the
     * media array. For {"media":[{"uploadedUrl":"a"},{"uploadedUrl":"b"}]} it returns "a". Bad
     * JSON, an empty array or a missing key gives an empty string.
     */
    fun decodeVideo(str: String): String {
        return try {
            val json = JSONObject(str.replace("\\", ""))
            json.getJSONArray("media").getJSONObject(0).getString("uploadedUrl")
        } catch (e: JSONException) {
            Log.d("Error", e.toString())
            ""
        }
    }
    // endregion

    // region On Back Pressed
    override fun onBackPressed() {
        // RESULT_OK tells the caller that a completion succeeded during this visit; the empty
        // Intent carries no extras in either case.
        if (isUpdate) {
            setResult(RESULT_OK, Intent())
        } else {
            setResult(RESULT_CANCELED, Intent())
        }
        finish()
        // Called after finish so the leave animation applies to this exit.
        overridePendingTransition(0, R.anim.animation_leave)
    }
    // endregion

    // region Duration Formatting
    private fun getDurationString(input: Int): String {
        // Under 60 seconds only seconds are shown. Under an hour it shows minutes and seconds,
        // dropping the seconds when they are zero. Otherwise it shows hours and the remaining
        // minutes, with no seconds. Examples: 45 gives "45 secs", 120 gives "02 min", 125 gives
        // "02 min 05 secs", 3725 gives "01 hrs 02 min".
        val minutes = input / 60
        val seconds = input % 60
        val hours = input / 3600
        val remainingMinutes = input % 3600 / 60
        val remainingSeconds = seconds % 3600 % 60

        if (minutes < 1) {
            return String.format("%02d secs", seconds)
        }
        if (minutes < 60) {
            if (seconds == 0) {
                return String.format("%02d min", minutes)
            }
            return String.format("%02d min", minutes) + " " + String.format("%02d secs", seconds)
        }
        return String.format("%02d hrs", hours) + " " + String.format("%02d min", remainingMinutes)
    }

    /**
     * Pads 0 to 9 to two digits and returns larger numbers as they are: 0 gives "00", 7 gives
     * "07", 12 gives "12".
     */
    private fun twoDigitString(number: Int): String {
        if (number == 0) {
            return "00"
        }
        return if (number / 10 == 0) "0$number" else number.toString()
    }
    // endregion

    // region Lifecycle
    override fun onDestroy() {
        super.onDestroy()
        // stop() runs in both onPause and onDestroy, so the player is stopped whenever the
        // activity leaves the foreground.
        findViewById<BetterVideoPlayer>(R.id.player).stop()
    }

    override fun onPause() {
        super.onPause()
        findViewById<BetterVideoPlayer>(R.id.player).stop()
    }
    // endregion

    // region Set View
    // type 1 shows the cover without autoplay, any other type shows the player and autoplays
    fun setView(type: Int) {
        // Both branches also set the video source and differ in autoplay. Type 1 prepares the
        // video without starting it, so a later tap on play can start it.
        if (type == 1) {
            findViewById<AppCompatImageView>(R.id.full).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.back).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.flag).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.play).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.pause).visibility = View.GONE
            findViewById<ImageView>(R.id.cover).visibility = View.VISIBLE
            findViewById<BetterVideoPlayer>(R.id.player).visibility = View.GONE

            val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
            val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
            mParams.matchConstraintPercentHeight = 0.45F
            cr.layoutParams = mParams

            // Any exception from setSource or setAutoPlay is caught and ignored, so a bad media
            // value leaves the cover state shown.
            try {
                findViewById<BetterVideoPlayer>(R.id.player).setSource(Uri.parse(decodeVideo(workoutData.media)))
                findViewById<BetterVideoPlayer>(R.id.player).setAutoPlay(false)
            } catch (e: Exception) {
            }
        } else {
            findViewById<AppCompatImageView>(R.id.full).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.back).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.flag).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.tv_desc).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.play).visibility = View.GONE
            findViewById<ImageView>(R.id.cover).visibility = View.GONE
            findViewById<BetterVideoPlayer>(R.id.player).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.pause).visibility = View.VISIBLE

            val cr: ConstraintLayout = findViewById(fitness.app.fittcube.R.id.cl)
            val mParams = cr.layoutParams as ConstraintLayout.LayoutParams
            mParams.matchConstraintPercentHeight = 0.4F
            cr.layoutParams = mParams

            // As in the cover branch, exceptions here are caught and ignored, so the playing
            // layout stays even if the source cannot be set.
            try {
                findViewById<BetterVideoPlayer>(R.id.player).setSource(Uri.parse(decodeVideo(workoutData.media)))
                findViewById<BetterVideoPlayer>(R.id.player).setAutoPlay(true)
            } catch (e: Exception) {
            }
        }
    }
    // endregion
}
