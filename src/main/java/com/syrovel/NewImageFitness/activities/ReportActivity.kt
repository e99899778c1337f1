/*
 * Collects a free-text report about a workout and sends it to the server, closing the screen once
 * the server accepts it. onCreate reads the saved user and the workoutId and from extras, then
 * setEvents wires the close icon and the send button. The send button checks connectivity and a
 * non-blank message, then calls howToflagApi when from equals "howto" and flagApi otherwise. Both
 * calls show a progress indicator, hide it when a callback arrives, and finish the activity only
 * after a successful response.
 */
package com.syrovel.NewImageFitness.activities

import android.os.Bundle

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.CommonResponse
import com.syrovel.NewImageFitness.models.LoginUserData

import io.paperdb.Paper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportActivity : BaseActivity() {
    lateinit var userData: LoginUserData
    var workoutId = ""
    var from = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        changeStatusBarColor("#EF5736")
        // Relies on a LoginUserData saved earlier under the key "userdata"; its id goes with every
        // report.
        userData = Paper.book().read("userdata")
        // toString on a missing extra gives the text "null", which is then sent as the workout id.
        // For from, that text never equals "howto", so the plain report path is used.
        workoutId = intent.getStringExtra("workoutId").toString()
        from = intent.getStringExtra("from").toString()

        setEvents()
    }

    fun flagApi(msg:String) {
        showProgress()
        val api = RetrofitClientInstance.getAPI()
        // If getAPI returns null, the safe calls mean no request is enqueued and neither callback
        // runs.
        val flagApiCall = api?.reportApi(workoutId, userData.id, msg)
        flagApiCall?.enqueue(object : Callback<CommonResponse> {
            // A failed call dismisses the progress indicator and shows the retry message. The
            // screen stays open with the text kept, so the user can tap again.
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hideProgress()
                iosAlert(getString(R.string.pleasetryagain), this@ReportActivity)
            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                val flagData = response.body()
                hideProgress()
                // Only a body with success true finishes the screen, after the user taps Ok. Any
                // other response keeps the screen open and shows the server's message, or the
                // retry text when there is no body.
                if (response != null && response.body()?.success == true) {
                    if (flagData != null) {
                        if (flagData.success) {
                            singleButtonDialog(flagData.message, "Ok") {
                                finish()
                            }
                        } else {
                            singleButtonDialog(flagData.message, "Ok") {}
                        }
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@ReportActivity)
                    }
                } else {
                    if (flagData != null) {
                        iosAlert(flagData.message, this@ReportActivity)
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@ReportActivity)
                    }
                }
            }
        })
    }

    fun howToflagApi(msg: String) {
        showProgress()
        val api = RetrofitClientInstance.getAPI()
        // Follows the same flow as flagApi but calls reportApiFromHowTo with an extra fixed
        // argument "1". The response handling below is identical.
        val flagApiCall = api?.reportApiFromHowTo(workoutId, userData.id, msg, "1")
        flagApiCall?.enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hideProgress()
                iosAlert(getString(R.string.pleasetryagain), this@ReportActivity)
            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                val flagData = response.body()
                hideProgress()
                if (response != null && response.body()?.success == true) {
                    if (flagData != null) {
                        if (flagData.success) {
                            singleButtonDialog(flagData.message, "Ok") {
                                finish()
                            }
                        } else {
                            singleButtonDialog(flagData.message, "Ok") {}
                        }
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@ReportActivity)
                    }
                } else {
                    if (flagData != null) {
                        iosAlert(flagData.message, this@ReportActivity)
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@ReportActivity)
                    }
                }
            }
        })
    }
    /**
     * Plays the slide-down exit animation. The close icon also routes here, so both ways out
     * animate the same.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down)
    }
    fun setEvents() {
        findViewById<AppCompatImageView>(R.id.cross).setOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatTextView>(R.id.tv_resetp).setOnClickListener {
            val edtReport = findViewById<AppCompatEditText>(R.id.edt_report)
            // Connectivity is checked before the message, so an offline user sees the network
            // error even when the box is empty.
            if (!isNetworkAvailable()) {
                iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR), this)
            } else {
                if (from.equals("howto")){
                    // isBlank rejects messages made only of whitespace. A message that passes is
                    // sent untrimmed.
                    if (edtReport.text.toString().isBlank()) {
                        iosAlert("Message cant be empty", this)
                    } else {
                        howToflagApi(edtReport.text.toString())
                    }
                } else {
                    if (edtReport.text.toString().isBlank()) {
                        iosAlert("Message cant be empty", this)
                    } else {
                        flagApi(edtReport.text.toString())
                    }
                }
            }
        }
    }
}
