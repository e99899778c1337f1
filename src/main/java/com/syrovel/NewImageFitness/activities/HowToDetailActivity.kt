/*
 * Shows one how-to workout: its title, description and cover image, plus a video player that
 * switches between a cover layout and a playing layout. onCreate reads the stored user and the
 * WorkoutData passed in the intent, fills the text, and wires the full screen toggles. It then
 * picks the starting layout with setView from the user's autoplay setting, and registers a player
 * callback that keeps the icons and layout in step when playback starts or pauses. The flags
 * isFullScreen and isShowExitIcon are shared by the tap, full screen and callback handlers. They
 * decide which of the two full screen icons is visible.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.analytics.Screen
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.models.WorkoutData
import com.syrovel.NewImageFitness.newImageUtills.loadCoverUrl
import com.halilibo.bettervideoplayer.BetterVideoCallback
import com.halilibo.bettervideoplayer.BetterVideoPlayer

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_how_to_detail.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HowToDetailActivity : BaseActivity() {

    lateinit var workoutData: WorkoutData
    lateinit var userData: LoginUserData
    /**
     * True while cl is pinned to both the top and bottom of root. The tap handler, onStarted and
     * onPaused read it to choose between full (normal layout) and top_full (full screen layout).
     */
    var isFullScreen = false
    /**
     * Whether the player controls and icons are currently shown. Each tap on the video area flips
     * it, and entering full screen forces it to false.
     */
    var isShowExitIcon = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if no "userdata" entry is stored. It must be read before the autoplay
        // check below uses userData.
        userData = Paper.book().read("userdata")!!
        // Throws if the "data" extra is missing or is not a WorkoutData, so callers must always
        // supply it.
        workoutData = intent.getSerializableExtra("data") as WorkoutData
        analyticsManager.screenView(Screen.HOW_TO_FRAGMENT)
        // The layout must be set before setData and the listeners touch the synthetic view
        // properties.
        setContentView(R.layout.activity_how_to_detail)
        setData()
        // The starting state is not full screen, so only the lower icon (full) shows the
        // enter-full-screen drawable.
        full.setImageDrawable(resources.getDrawable(R.drawable.full_screen))
        top_full.setImageDrawable(resources.getDrawable(R.drawable.full_screen))
        full.visibility = View.VISIBLE
        top_full.visibility = View.GONE
        player.showControls()
        // Tapping the video area toggles the player controls and the full screen icons
        view.setOnClickListener {
            // The first tap hides everything. The next tap restores whichever icon matches the
            // current full screen state, e.g. top_full when isFullScreen is true.
            if(isShowExitIcon == true){
                full.visibility = View.GONE
                top_full.visibility = View.GONE
                player.hideControls()
                isShowExitIcon = false
            }else{
                if(isFullScreen){
                    full.visibility = View.GONE
                    top_full.visibility = View.VISIBLE
                }else{
                    full.visibility = View.VISIBLE
                    top_full.visibility = View.GONE
                }
                player.showControls()
                isShowExitIcon = true
            }
        }
        // The full and top_full handlers match except for the last step of entering full screen:
        // from full, top_full stays GONE, while from top_full it is made VISIBLE.
        full.setOnClickListener {
            if(isFullScreen){
                (cl.layoutParams as ConstraintLayout.LayoutParams).run {
                    topToTop = root.id
                    bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                }
                cl2.visibility = View.VISIBLE
                root.setBackgroundColor(resources.getColor(R.color.white))
                full.setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                top_full.setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                isFullScreen = false
                top_full.visibility = View.GONE
                full.visibility = View.VISIBLE
            }else{
                (cl.layoutParams as ConstraintLayout.LayoutParams).run {
                    topToTop = root.id
                    bottomToBottom = root.id
                }
                cl2.visibility = View.GONE
                root.setBackgroundColor(resources.getColor(R.color.black))
                full.setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                top_full.setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                isFullScreen = true
                full.visibility = View.GONE
                // Controls are hidden and isShowExitIcon cleared, so the next tap on the video
                // area shows top_full again.
                player.hideControls()
                isShowExitIcon = false
                top_full.visibility = View.GONE
            }
        }
        top_full.setOnClickListener {
            if(isFullScreen){
                (cl.layoutParams as ConstraintLayout.LayoutParams).run {
                    topToTop = root.id
                    bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                }
                cl2.visibility = View.VISIBLE
                root.setBackgroundColor(resources.getColor(R.color.white))
                full.setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                top_full.setImageDrawable(resources.getDrawable(R.drawable.full_screen))
                isFullScreen = false
                top_full.visibility = View.GONE
                full.visibility = View.VISIBLE
            }else{
                (cl.layoutParams as ConstraintLayout.LayoutParams).run {
                    topToTop = root.id
                    bottomToBottom = root.id
                }
                cl2.visibility = View.GONE
                root.setBackgroundColor(resources.getColor(R.color.black))
                full.setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                top_full.setImageDrawable(resources.getDrawable(R.drawable.exit_screen))
                isFullScreen = true
                full.visibility = View.GONE
                player.hideControls()
                isShowExitIcon = false
                top_full.visibility = View.VISIBLE
                full.visibility = View.GONE
            }
        }
        // Autoplay needs both the user setting "1" and a non-empty media string. For example,
        // autoplay_video "1" with media "" still falls back to the cover layout.
        if(userData.autoplay_video.equals("1")){
            if (!workoutData.media.equals("")) {
                setView(2)
            }else{
                setView(1)
            }
        }else{
            setView(1)
        }

        // Playback can be started or paused from the player's own controls, so the same layout
        // switching done by the play and pause buttons is repeated here.
        player.setCallback(object : BetterVideoCallback {
            override fun onBuffering(percent: Int) {

            }

            override fun onStarted(player: BetterVideoPlayer) {

                if(isFullScreen){
                    full.visibility = View.GONE
                    top_full.visibility = View.VISIBLE
                }else{
                    full.visibility = View.VISIBLE
                    top_full.visibility = View.GONE
                }
                back.visibility = View.GONE
                flag.visibility = View.GONE
                tv_title.visibility = View.GONE
                tv_desc.visibility = View.GONE
                play.visibility = View.GONE
                cover.visibility = View.GONE
                player.visibility = View.VISIBLE
                pause.visibility = View.VISIBLE
                // A playing video uses 0.4 of the parent height for cl. The cover layout uses
                // 0.45.
                val param = cl.layoutParams as ConstraintLayout.LayoutParams
                param.matchConstraintPercentHeight = 0.4f
                cl.layoutParams = param
            }

            override fun onPaused(player: BetterVideoPlayer) {
                // Paused in full screen, the player stays visible with the play button over it.
                // Otherwise the screen returns to the cover layout with title, description, back
                // and flag visible.
                if(isFullScreen){
                    full.visibility = View.GONE
                    top_full.visibility = View.VISIBLE
                    back.visibility = View.GONE
                    flag.visibility = View.GONE
                    tv_title.visibility = View.GONE
                    tv_desc.visibility = View.GONE
                    play.visibility = View.VISIBLE
                    pause.visibility = View.GONE
                    cover.visibility = View.GONE
                    player.visibility = View.VISIBLE
                    val param = cl.layoutParams as ConstraintLayout.LayoutParams
                    param.matchConstraintPercentHeight = 0.4f
                    cl.layoutParams = param
                }else{
                    full.visibility = View.GONE
                    top_full.visibility = View.GONE
                    back.visibility = View.VISIBLE
                    flag.visibility = View.VISIBLE
                    tv_title.visibility = View.VISIBLE
                    tv_desc.visibility = View.VISIBLE
                    play.visibility = View.VISIBLE
                    pause.visibility = View.GONE
                    cover.visibility = View.VISIBLE
                    player.visibility = View.GONE
                    val param = cl.layoutParams as ConstraintLayout.LayoutParams
                    param.matchConstraintPercentHeight = 0.45f
                    cl.layoutParams = param
                }
            }

            override fun onPreparing(player: BetterVideoPlayer) {

            }

            override fun onPrepared(player: BetterVideoPlayer) {

            }

            override fun onCompletion(player: BetterVideoPlayer) {

            }

            override fun onToggleControls(player: BetterVideoPlayer, isShowing: Boolean) {

            }

            override fun onError(player: BetterVideoPlayer, e: Exception) {

            }

        })
        setEVents()
    }

    /**
     * Both title and description pairs get the same text. The cover is loaded only when thumbnail
     * is non-empty, and the URL passed is whatever loadPic extracts, which may be "".
     */
    fun setData(){
        tv_title.text = workoutData.title
        tv_title2.text = workoutData.title
        tv_desc.text = workoutData.description
        tv_desc2.text = workoutData.description
        if (!workoutData.thumbnail.equals("")) {
            cover.loadCoverUrl(loadPic(workoutData.thumbnail))
        }
    }

    fun setEVents() {

        // The play listener is only attached when media is non-empty. Otherwise tapping play does
        // nothing.
        if(!workoutData.media.equals("")) {
            play.setOnClickListener {
                try {
                    // A paused player keeps its source and resumes where it stopped
                    if (!player.isPrepared) player.setSource(Uri.parse(decodeVideo(workoutData.media)))
                    // Autoplay is turned on before start so the newly set source begins as soon as
                    // it is ready.
                    player.setAutoPlay(true)
                    full.visibility = View.VISIBLE
                    player.start()
                    back.visibility = View.GONE
                    flag.visibility = View.GONE
                    tv_title.visibility = View.GONE
                    tv_desc.visibility = View.GONE
                    play.visibility = View.GONE
                    cover.visibility = View.GONE
                    player.visibility = View.VISIBLE
                    pause.visibility = View.VISIBLE
                    val param = cl.layoutParams as ConstraintLayout.LayoutParams
                    param.matchConstraintPercentHeight = 0.4f
                    cl.layoutParams = param
                }catch (e: Exception){
                    if(player.isPrepared) {
                        player.setSource(Uri.parse(decodeVideo(workoutData.media)))
                        player.setAutoPlay(true)
                    }
                    full.visibility = View.VISIBLE
                    player.start()
                    back.visibility = View.GONE
                    flag.visibility = View.GONE
                    tv_title.visibility = View.GONE
                    tv_desc.visibility = View.GONE
                    play.visibility = View.GONE
                    cover.visibility = View.GONE
                    player.visibility = View.VISIBLE
                    pause.visibility = View.VISIBLE
                    val param = cl.layoutParams as ConstraintLayout.LayoutParams
                    param.matchConstraintPercentHeight = 0.4f
                    cl.layoutParams = param
                }
            }
        }

        // Pausing switches straight back to the cover layout at 0.45 height. The source is kept,
        // so play can resume without setting it again.
        pause.setOnClickListener {
            full.visibility = View.GONE
            player.pause()
            back.visibility = View.VISIBLE
            flag.visibility = View.VISIBLE
            tv_title.visibility = View.VISIBLE
            tv_desc.visibility = View.VISIBLE
            play.visibility = View.VISIBLE
            pause.visibility = View.GONE
            cover.visibility = View.VISIBLE
            player.visibility = View.GONE
            val param = cl.layoutParams as ConstraintLayout.LayoutParams
            param.matchConstraintPercentHeight = 0.45f
            cl.layoutParams = param
        }

        back.setOnClickListener {
            onBackPressed()
        }

        // Reporting opens ReportActivity with the workout id as a string and "howto" as the
        // origin, sliding up over this screen.
        flag.setOnClickListener {
            val i = Intent(context, ReportActivity::class.java)
            i.putExtra("workoutId",workoutData.id.toString())
            i.putExtra("from","howto")
            startActivity(i)
            overridePendingTransition(R.anim.slide_up,R.anim.stay)
        }

    }

    /**
     * Sends a report for workout_id with fixed values "N/A" and "1". The progress indicator stays
     * up until either callback hides it.
     */
    fun flagApi(workout_id: String){
        showProgress()
        val api = RetrofitClientInstance.getAPI()
        api?.apply {
            reportApiFromHowTo(workout_id,userData.id,"N/A","1")?.apply {
                enqueue(object : Callback<CommonResponse>{
                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                        hideProgress()
                    }

                    override fun onResponse(
                        call: Call<CommonResponse>,
                        response: Response<CommonResponse>?
                    ) {
                        val baseResponse = response?.body()
                        hideProgress()
                        // The run block turns a null success flag into false. The branch is taken
                        // only when a response exists and its body reports success true.
                        if (response != null && response.body()?.success.run {
                                if(this ==null){
                                    false
                                }
                                else {
                                    this
                                }
                            }
                        ) {
                            baseResponse?.run {
                                if(success){
                                    singleButtonDialog(message,"Ok") {

                                    }
                                }else{
                                    singleButtonDialog(message,"Ok") {

                                    }
                                }
                            } ?: run {
                                // Falls back to the generic retry message when there is no body to
                                // take a message from.
                                iosAlert(getString(R.string.pleasetryagain),this@HowToDetailActivity)
                            }
                        }else{
                            baseResponse?.run {
                                iosAlert(message,this@HowToDetailActivity)
                            } ?: run {
                                iosAlert(getString(R.string.pleasetryagain),this@HowToDetailActivity)
                            }

                        }
                    }

                })
            }
        }
    }

    // Reads the uploaded thumbnail url from the escaped JSON string
    fun loadPic(data: String):String{
        try {
            var pic = ""
            // Every backslash is removed before parsing, including any inside values. For example,
            // {\"thumbnail\":{\"uploadedUrl\":\"a\"}} becomes {"thumbnail":{"uploadedUrl":"a"}}
            // and yields "a".
            val json = JSONObject(data.replace("\\",""))
            // A missing "thumbnail" key throws JSONException, which the catch turns into "".
            val thumbnail: JSONObject = json.get("thumbnail") as JSONObject
            // An empty thumbnail object leaves pic as "".
            if(thumbnail.length() >0){
                pic = thumbnail.getString("uploadedUrl")
            }
            return pic
        }catch (e: JSONException){
            Log.d("Error",e.toString())
            return ""
        }
    }

    // Reads the url of the first uploaded media item from the escaped JSON string
    fun decodeVideo(data: String):String{
        try {
            var url = ""
            // Same backslash stripping as loadPic, so {\"media\":[{\"uploadedUrl\":\"v\"}]} yields
            // "v". Any items after the first are ignored.
            val json = JSONObject(data.replace("\\",""))
            val media: JSONArray = json.getJSONArray("media")
            // An empty media array returns "". Input that is not valid JSON, such as "", returns
            // "" through the catch.
            if(media.length() >0){
                val mediaObject: JSONObject = media.getJSONObject(0)
                url = mediaObject.getString("uploadedUrl")
            }
            return url
        }catch (e: JSONException){
            Log.d("Error",e.toString())
            return ""
        }
    }

    /**
     * finish is called after the default back handling so the custom exit animation is applied.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(0,R.anim.animation_leave)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is stopped here and in onPause, so playback ends whenever the activity leaves
        // the foreground.
        player.stop()
    }

    override fun onPause() {
        super.onPause()
        player.stop()
    }


    /**
     * type 1 gives the cover layout with autoplay off. Any other value gives the playing layout
     * with autoplay on. Both load the source from decodeVideo, so the video is ready before play
     * is tapped.
     */
    fun setView(type: Int){
        if(type == 1){
            full.visibility = View.GONE
            back.visibility = View.VISIBLE
            flag.visibility = View.VISIBLE
            tv_title.visibility = View.VISIBLE
            tv_desc.visibility = View.VISIBLE
            play.visibility = View.VISIBLE
            pause.visibility = View.GONE
            cover.visibility = View.VISIBLE
            player.visibility = View.GONE
            val param = cl.layoutParams as ConstraintLayout.LayoutParams
            param.matchConstraintPercentHeight = 0.45f
            cl.layoutParams = param
            player.setSource(Uri.parse(decodeVideo(workoutData.media)))
            player.setAutoPlay(false)
        }else{
            full.visibility = View.VISIBLE
            back.visibility = View.GONE
            flag.visibility = View.GONE
            tv_title.visibility = View.GONE
            tv_desc.visibility = View.GONE
            play.visibility = View.GONE
            cover.visibility = View.GONE
            player.visibility = View.VISIBLE
            pause.visibility = View.VISIBLE
            val param = cl.layoutParams as ConstraintLayout.LayoutParams
            param.matchConstraintPercentHeight = 0.4f
            cl.layoutParams = param
            player.setSource(Uri.parse(decodeVideo(workoutData.media)))
            player.setAutoPlay(true)
        }
    }

}
