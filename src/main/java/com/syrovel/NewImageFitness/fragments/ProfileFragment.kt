/*
 * Shows the signed-in user's profile screen. It loads the stored user record from Paper, mirrors
 * its push and autoplay flags into two toggles, and sends every toggle change to the server
 * through Retrofit. A change the server confirms is written back to the in-memory record and to
 * Paper. Menu rows open other activities or an email chooser, and the logout row opens a dialog
 * that clears the stored session and returns to the welcome screen.
 */
package com.syrovel.NewImageFitness.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.ChangePasswordActivity
import com.syrovel.NewImageFitness.activities.TermsActivity
import com.syrovel.NewImageFitness.activities.WelcomeActivity
import com.syrovel.NewImageFitness.activities.profile.ViewProfileActivity
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.newImageUtills.setImage

import io.paperdb.Paper

import kotlinx.android.synthetic.main.fragment_profile.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : Fragment() {
    /**
     * Read from Paper in onActivityCreated and again in every onResume; setuserSetting updates it
     * in place after a confirmed save.
     */
    lateinit var userData: LoginUserData
    /**
     * Flags use "1" for on and "0" for anything else; both are sent together on every request, so
     * each must track its toggle.
     */
    var push_status = "0"
    var video_staus = "0"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are attached here, before onResume calls setData, so the toggle changes made
        // there reach setuserSetting as well.
        setListernes()

        userData = Paper.book().read("userdata")//read userdata object
    }

    /**
     * Each toggle handler updates only its own flag, then sends both flags, so the server always
     * receives the full pair.
     */
    fun setListernes() {
        toggle_push.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                push_status = "1"
                setuserSetting(push_status, video_staus)

            } else {
                push_status = "0"
                setuserSetting(push_status, video_staus)

            }
        }

        toggle_video.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                video_staus = "1"
                setuserSetting(push_status, video_staus)

            } else {
                video_staus = "0"
                setuserSetting(push_status, video_staus)

            }
        }

        tv_personal_info.setOnClickListener {
            startActivity(Intent(context, ViewProfileActivity::class.java))
            (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
        }
        tv_change_pass.setOnClickListener {
            startActivity(Intent(context, ChangePasswordActivity::class.java))
            (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
        }

        label_viewProfile.setOnClickListener {
            startActivity(Intent(context, ViewProfileActivity::class.java))
            (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)

        }
        tv_terms.setOnClickListener {
            // The extras pass a content key, a screen title and the calling screen to
            // TermsActivity.
            startActivity(Intent(context, TermsActivity::class.java).putExtra("type", "terms").putExtra("title", "Terms of Service").putExtra("from", "profile"))
            (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
        }
        tv_feedback.setOnClickListener {
            // The mailto scheme limits the chooser to apps that handle email; the subject and body
            // start empty.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null))
            intent.putExtra(Intent.EXTRA_SUBJECT, "")
            intent.putExtra(Intent.EXTRA_TEXT, "")
            startActivity(Intent.createChooser(intent, "Send email..."))
        }
        tv_logout.setOnClickListener {
            iosAlertDialog(resources.getString(R.string.sure_to_logout))

        }
    }

    // iOS-style logout confirmation dialog
    fun iosAlertDialog(message: String) {
        // The dialog is not cancelable, so only its two buttons close it.
        val dialog = Dialog(context!!)
        dialog.setContentView(R.layout.logout_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setTitle("Title...")
        dialog.setCancelable(false)

        val txtLogout = dialog.findViewById<TextView>(R.id.ios_logout)
        val txtNo = dialog.findViewById<TextView>(R.id.ios_cancel)

        val text = dialog.findViewById<TextView>(R.id.ios_text_logout)
        text.text = message
        txtLogout.setOnClickListener {
            dialog.dismiss()
            // Logout resets both flags and deletes the stored record before leaving, so later
            // reads of "userdata" find nothing.
            Paper.book().write("islogin", false)
            Paper.book().write("isfirsttime", false)
            Paper.book().delete("userdata")
            val intent = Intent(context, WelcomeActivity::class.java)
            // CLEAR_TOP together with finishing this activity leaves the welcome screen as the
            // screen the user returns to.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            activity!!.finish()
        }

        txtNo.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun setData() {
        // The stored flags are copied into the fields first, so the handlers fired by the toggle
        // changes below send these values.
        push_status = userData.push_status
        video_staus = userData.autoplay_video

        if (video_staus == "1")
            // Setting isChecked fires the listener only when the state actually changes, so a
            // stored "1" on a fresh view triggers one request.
            toggle_video.isChecked = true
        else
            toggle_video.isChecked = false

        if (push_status == "1")
            toggle_push.isChecked = true
        else
            toggle_push.isChecked = false

        // Only the "normal" login type shows the change-password row and its divider.
        if (userData.login_type == "normal") {
            tv_change_pass.visibility = View.VISIBLE
            divider2.visibility = View.VISIBLE
        } else {
            tv_change_pass.visibility = View.GONE
            divider2.visibility = View.GONE
        }
        tv_username.text = "${userData.first_name} ${userData.last_name}"
        // An empty picture path leaves whatever image the view already shows.
        if (userData.profile_pic != "") {
            profile_img.setImage(userData.profile_pic)
        }
    }

    /**
     * The record is reloaded on every resume, so edits saved by the profile screens appear on
     * return.
     */
    override fun onResume() {
        super.onResume()
        userData = Paper.book().read("userdata")//read userdata object
        setData()
    }

    /**
     * These parameters shadow the fields of the same names; the values stored on success are the
     * ones passed in.
     */
    fun setuserSetting(push_status: String, auto_play_status: String) {
        (context as MainActivity).showProgress()
        RetrofitClientInstance.getAPI()?.userSettings(userData.id, push_status, auto_play_status)?.enqueue(object : Callback<CommonResponse> {
            // The screen may be gone by the time the answer comes; a confirmed setting is still stored.
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                (context as MainActivity?)?.hideProgress()
            }

            override fun onResponse(call: Call<CommonResponse>?, response: Response<CommonResponse>?) {
                (context as MainActivity?)?.hideProgress()
                try {
                    // A null body, for example from an error response, leads to the retry dialog
                    // below.
                    val data = response?.body()
                    (context as MainActivity?)?.hideProgress()
                    if (data != null) {
                        // When success is false, nothing is stored and no message is shown.
                        if (data.success) {
                            //store status in Paper and in userData
                            userData.push_status = push_status
                            userData.autoplay_video = auto_play_status
                            Paper.book().write("userdata", userData)
                        }
                    } else {
                        (context as MainActivity).singleButtonDialog(getString(R.string.pleasetryagain), "Ok") {}
                    }
                } catch (e: Exception) {
                    (context as MainActivity?)?.hideProgress()
                    // Any exception raised while handling the response is only logged.
                    Log.e("", "${e.localizedMessage}")
                }
            }
        })
    }
}
