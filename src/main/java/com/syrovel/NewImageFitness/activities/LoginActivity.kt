/*
 * A login screen that checks an email and password and sends them to the login endpoint as one
 * multipart map, along with device identifiers and the Firebase Cloud Messaging token. On success
 * it saves the returned user in Paper storage and opens the next activity. The FCM token is
 * fetched asynchronously into fcm_token in onCreate and onResume, so a login sent before that
 * callback finishes carries whatever value the field held then. A "loginuserlist" map read from
 * Paper in onCreate decides which activity a successful login opens.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.analytics.Event
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.LoginResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.newImageUtills.setErrorFocus
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    lateinit var userData: LoginUserData

    /**
     * Starts empty and is replaced by each successful token fetch; loginCall reads it when the
     * request is built and uses it for both device_token and token_id.
     */
    var fcm_token = ""

    /**
     * Keyed by user id; onResponse only checks whether a key is present and does not read the
     * Boolean values.
     */
    var users_map = hashMapOf<String, Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)


        getdeviceToken()
        try {
            // The stored value is cast to HashMap without a type check; if the read or the cast
            // throws, for example when nothing is stored, the exception is printed and users_map
            // keeps its empty default.
            users_map = Paper.book().read<Any>("loginuserlist") as HashMap<String, Boolean>
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (users_map == null) {
            users_map = hashMapOf()
        }


        // Makes the header image the full screen width and 0.728 of that as its height, so a
        // 1080-pixel-wide screen gives 1080 by 786.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val height: Float = outMetrics.heightPixels.toFloat()
        val width: Float = outMetrics.widthPixels.toFloat()

        val imageParams = image.layoutParams
        imageParams.width = width.toInt()
        imageParams.height = (width * 0.728).toInt()
        image.layoutParams = imageParams

        setListernes()
    }

    fun setListernes() {
        tv_pass.setOnClickListener {
            val intent = Intent(this, ForgotPassActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }

        label_sign_up.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            // The "from" extra marks the registration screen as opened from login.
            intent.putExtra("from", "login")
            startActivity(intent)
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }

        login.setOnClickListener {
            // Checks run in order and stop at the first failure: network, blank email, email
            // pattern, blank password; the request is sent only when all of them pass.
            if (isNetworkAvailable()) {
                if (edt_emailfp.text.isNullOrBlank()) {
                    setErrorFocus(edt_emailfp, getString(R.string.TXT_MSG_INVALID_EMAIL))
                } else if (!Patterns.EMAIL_ADDRESS.matcher(edt_emailfp.text).matches()) {
                    setErrorFocus(edt_emailfp, getString(R.string.TXT_MSG_INVALID_EMAIL))
                } else if (edt_pass.text.isNullOrBlank()) {
                    setErrorFocus(edt_pass, getString(R.string.TXT_MSG_PASSWORD_INVALID))
                } else {
                    showProgress()
                    loginCall(edt_emailfp.text.toString(), edt_pass.text.toString())
                }
            } else {
                iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR), this)
            }
        }
    }

    fun loginCall(email: String, password: String) {
        showProgress()
        var emailBody = RetrofitClientInstance.toRequestBody(email)
        val pass = RetrofitClientInstance.toRequestBody(password)
        val deviceType = RetrofitClientInstance.toRequestBody("0")
        // ANDROID_ID supplies device_id; the fixed values "0", "normal" and "1" are sent as
        // device_type, logintype and firebase.
        val deviceId =
                RetrofitClientInstance.toRequestBody(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
        val deviceToken = RetrofitClientInstance.toRequestBody(fcm_token)
        val loginType = RetrofitClientInstance.toRequestBody("normal")
        val tokenId = RetrofitClientInstance.toRequestBody(fcm_token)
        val firebase = RetrofitClientInstance.toRequestBody("1")
        val maps = hashMapOf<String, RequestBody>()
        maps.put("email", emailBody)
        maps.put("password", pass)
        maps.put("device_type", deviceType)
        maps.put("device_id", deviceId)
        maps.put("device_token", deviceToken)
        maps.put("logintype", loginType)
        maps.put("token_id", tokenId)
        maps.put("firebase", firebase)

        var apiInterface = RetrofitClientInstance.API
        var mCall = apiInterface?.loginWithEmail(maps)

        mCall?.enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                hideProgress()
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val loginResponse = response?.body()
                hideProgress()
                if (response != null) {

                    // Only an explicit true counts as success; false or a missing body both go to
                    // the else branch, where a null body leads to the generic try-again alert.
                    if (response.body()?.success == true) {


                        loginResponse?.let {
                            analyticsManager.track(Event.LOGIN, "User name", loginResponse.data.first_name + " " + loginResponse.data.last_name)
                            // Login state and the returned user are written to Paper before the
                            // next activity starts.
                            Paper.book().write("islogin", true)
                            Paper.book().write("isfirsttime", true)
                            Paper.book().write("userdata", loginResponse.data)

                            // A user id already in loginuserlist goes to MainActivity, and any
                            // other id goes to ProductFiltersActivity; both clear the task, so
                            // Back does not return to this screen.
                            if (users_map.containsKey(loginResponse.data.id)) {
                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent)
                                finish()
                            } else {
                                val intent = Intent(this@LoginActivity, ProductFiltersActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent)
                                finish()
                            }

                            // startActivity and finish only schedule the change of screen, so this
                            // call still runs within the callback.
                            analyticsManager.setIdentity(loginResponse.data!!)
                        } ?: iosAlert(getString(R.string.pleasetryagain), this@LoginActivity)
                    } else {
                        loginResponse?.let {
                            // When the server reports failure but sends a body, the identity is
                            // still set from its data and the server's message is shown.
                            analyticsManager.setIdentity(loginResponse.data!!)
                            iosAlert(loginResponse.message, this@LoginActivity)
                        } ?: iosAlert(getString(R.string.pleasetryagain), this@LoginActivity)
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        // After the default Back handling, the exit plays animation_leave with no enter animation.
        super.onBackPressed()
        finish()
        overridePendingTransition(0, R.anim.animation_leave);
    }

    fun getdeviceToken() {
        // The token arrives asynchronously; if the fetch fails, a warning is logged and fcm_token
        // keeps its previous value.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(OnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) {
                Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            try {
                fcm_token = token.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume refreshes fcm_token, for example after coming back from the
        // forgot-password or registration screen.
        getdeviceToken()
    }
}
