/*
 * Lets a user ask for a password reset by email. onCreate sizes the header image and then
 * setListeners wires the back and reset buttons. The reset button checks the network and the email
 * format, shows progress, then calls resetPass. resetPass sends the request through Retrofit and
 * reports the outcome in a dialog. Every response or failure path hides the progress indicator
 * that the listener showed.
 */
package com.syrovel.NewImageFitness.activities

import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.ViewGroup

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.newImageUtills.setErrorFocus

import kotlinx.android.synthetic.main.activity_forgot_pass.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPassActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_pass)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // Scale the header image to the screen width, keeping its aspect ratio
        val params: ViewGroup.LayoutParams = image.layoutParams
        params.width = width
        // The height is 0.728 of the width, so a 1080 px wide screen gives an 786 px tall image
        // (786.24 truncated).
        params.height = (width * 0.728).toInt()
        image.layoutParams = params

        setListeners()
    }

    fun resetPass(email:String) {
        // The call is queued asynchronously, and Retrofit on Android delivers the callbacks on the
        // main thread, so the dialogs can be shown directly from them.
        RetrofitClientInstance.getAPI()?.forgotPass(email)?.enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>?) {
                val body: CommonResponse? = response?.body()
                hideProgress()
                // Only a parsed body with success set to true closes the screen, through the
                // dialog's button. Any other response shows the server's message if a body was
                // parsed, and the generic retry text otherwise.
                if (response != null && response.body()?.success == true) {
                    if (body != null) {
                        if (body.success) {
                            singleButtonDialog(body.message,"Ok") {
                                finish()
                            }
                        } else {
                            singleButtonDialog(body.message,"Ok") { }
                        }
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@ForgotPassActivity)
                    }
                } else {
                    if (body != null) {
                        iosAlert(body.message, this@ForgotPassActivity)
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@ForgotPassActivity)
                    }
                }
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
                // A transport failure clears the progress indicator and shows the retry message.
                hideProgress()
                iosAlert(getString(R.string.pleasetryagain), this@ForgotPassActivity)
            }
        })
    }

    fun setListeners(){
        fpass_back.setOnClickListener {
            onBackPressed()
        }
        tv_resetp.setOnClickListener {
            if (isNetworkAvailable()) {
                // Blank input and input that fails the platform email pattern both get the same
                // inline error, and no request is sent for either.
                if (edt_emailfp.text.isNullOrBlank()) {
                    edt_emailfp.setErrorFocus(getString(R.string.TXT_MSG_INVALID_EMAIL))
                } else if (!Patterns.EMAIL_ADDRESS.matcher(edt_emailfp.text!!).matches()) {
                    edt_emailfp.setErrorFocus(getString(R.string.TXT_MSG_INVALID_EMAIL))
                } else {
                    showProgress()
                    // The request goes out only after the format check passes, and it uses the
                    // trimmed text.
                    resetPass(edt_emailfp.text.toString().trim())
                }
            } else {
                iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR),this)
            }
        }
    }

    /**
     * Besides the default back handling, this closes the activity and plays only the leave
     * animation, with no enter animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(0, R.anim.animation_leave)
    }
}
