/*
 * Lets a signed-in user change their password: the stored user record is loaded from Paper, the
 * header image is sized, and a tap on the reset button validates the three password fields before
 * sending the user id, old and new password through the Retrofit API. A successful reply clears
 * the stored login state and restarts the app at WelcomeActivity. Any other outcome shows an
 * alert. userData must be loaded in onCreate before ChangePass runs, because the request reads
 * userData.id.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.newImageUtills.setErrorFocus

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_change_password.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePasswordActivity : BaseActivity() {
    lateinit var userData : LoginUserData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // userData is lateinit and is read later by ChangePass, so it has to be set before any
        // click can be handled.
        userData = Paper.book().read("userdata")
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // Header image spans the screen width with a fixed aspect ratio
        val layoutParams = image.layoutParams
        layoutParams.width = width
        // The height is the width times 0.728, truncated: a 1080-pixel-wide screen gives a height
        // of 786.
        layoutParams.height = (width * 0.728).toInt()
        image.layoutParams = layoutParams
        setListeners()
    }

    fun setListeners() {
        // The checks run in order and only the first failing one is shown, with focus moved to
        // that field. The request goes out only when every check passes and the network is
        // reachable.
        tv_resetp.setOnClickListener {
            if (isNetworkAvailable()) {
                if (edt_oldPass.text.isNullOrBlank()) {
                    setErrorFocus(edt_oldPass, getString(R.string.HINT_OLD_PASS))
                }
                else if (edt_newPass.text.isNullOrBlank()) {
                    setErrorFocus(edt_newPass, getString(R.string.HINT_NEW_PASS))
                } else if (edt_newPass.text.toString().length < 6) {
                    setErrorFocus(edt_newPass, getString(R.string.paswrdLength))
                }else if (edt_confirmPass.text.isNullOrBlank()) {
                    setErrorFocus(edt_confirmPass, getString(R.string.HINT_CONFIRM_NEW_PASS))
                } else if (edt_newPass.text.toString() != edt_confirmPass.text.toString()) {
                    setErrorFocus(edt_confirmPass, getString(R.string.donot_match))
                }
                else{
                    // The progress indicator is shown here, and each callback hides it first
                    // thing.
                    showProgress()
                    ChangePass()
                }
            } else
                iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR), this)
        }
    }

    fun ChangePass() {
        // The request is only sent when API is non-null.
        RetrofitClientInstance.API?.let {
            it.changePass(userData.id, edt_oldPass.text.toString().trim(),edt_newPass.text.toString().trim())?.enqueue(object :
                Callback<CommonResponse> {
                // A transport or parsing failure shows the generic retry message, not a server
                // message.
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    hideProgress()
                    iosAlert(getString(R.string.pleasetryagain), this@ChangePasswordActivity)
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>?
                ) {
                    val body = response?.body()
                    hideProgress()

                    // This outer check passes only when a body exists. A true success opens the
                    // logout dialog, a false success shows the server's message, and a missing
                    // body shows the generic retry text.
                    if (response?.body()?.success != null) {
                        if (response.body()!!.success) {
                            if (body != null) {
                                if (body.success) {
                                    // Only after OK is pressed are the login flags reset and the
                                    // stored user deleted, so the user must sign in again with the
                                    // new password.
                                    singleButtonDialog(body.message, "Ok"){
                                        Paper.book().write("islogin",false)
                                        Paper.book().write("isfirsttime",false)
                                        Paper.book().delete("userdata")
                                        val intent = Intent(context, WelcomeActivity::class.java)
                                        // These flags clear the existing task, so Back cannot
                                        // return to screens from the old session.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(intent)
                                        finish()
                                    }

                                } else
                                    singleButtonDialog(body.message, "Ok"){

                                    }
                            } else
                                iosAlert(getString(R.string.pleasetryagain), this@ChangePasswordActivity)
                        } else {
                            if (body != null)
                                iosAlert(body.message, this@ChangePasswordActivity)
                            else
                                iosAlert(getString(R.string.pleasetryagain), this@ChangePasswordActivity)
                        }
                    } else {

                        if (body != null)
                            iosAlert(body.message, this@ChangePasswordActivity)
                        else
                            iosAlert(getString(R.string.pleasetryagain), this@ChangePasswordActivity)
                    }
                }

            })
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // A zero enter animation and the leave animation are applied when this screen closes.
        overridePendingTransition(0, R.anim.animation_leave)
    }

}
