/*
 * This is the registration screen. It collects a first and last name, an email, a password, an
 * optional square-cropped profile image and a terms checkbox, checks them in a fixed order, and
 * posts them as multipart fields to the sign-up endpoint. getdeviceToken fills fcm_token
 * asynchronously on create and on every resume, and signUp sends whatever value it holds at submit
 * time, which is still empty if no fetch has succeeded yet. onActivityResult stores the picked
 * image in file, and signUp attaches it only when it is non-null. On success the returned user
 * data and login flags are saved with Paper, and ProductFiltersActivity replaces the whole task.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.analytics.Event
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.LoginResponse
import com.syrovel.NewImageFitness.newImageUtills.setErrorFocus
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.firebase.messaging.FirebaseMessaging
import de.hdodenhof.circleimageview.CircleImageView
import io.paperdb.Paper
import java.io.File
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {
    /**
     * Set by onActivityResult after a successful pick; while null, signUp adds no profile_pic
     * part.
     */
    var file: File? = null
    /**
     * Written only by the getdeviceToken completion listener; a failed fetch leaves the previous
     * value, starting from empty.
     */
    var fcm_token: String = ""

    /**
     * Decides what the sign-in link does: "welcome" opens SocialLoginActivity, any other value
     * just goes back.
     */
    var from: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // The launching intent must carry a "from" extra; without it the non-null assertion throws
        // a NullPointerException.
        from = intent.getStringExtra("from")!!


        // The token fetch starts before the listeners are attached, so it has the most time to
        // finish before the user can submit.
        getdeviceToken()
        privacyPolicyLink()
        setListernes()

    }

    /**
     * Turns the words "Terms…Service" and "Privacy…Policy" inside atvCheckText into black
     * clickable spans, each opening TermsActivity with its own type and title extras.
     */
    fun privacyPolicyLink() {


        val clickableSpanTerms = object : ClickableSpan() {

            override fun onClick(view: View) {
                val intent = Intent(this@RegisterActivity, TermsActivity::class.java)
                intent.putExtra("type", "terms")
                intent.putExtra("title", "Terms of Service")
                intent.putExtra("from", "register")
                startActivity(intent)
                overridePendingTransition(R.anim.slide_up, R.anim.stay)
            }

            override fun updateDrawState(ds: TextPaint) {
                // Left empty so the link keeps the plain text style
            }
        }

        val clickableSpanPrivacyPolicy = object : ClickableSpan() {

            override fun onClick(view: View) {
                val intent = Intent(this@RegisterActivity, TermsActivity::class.java)
                intent.putExtra("type", "privacy")
                intent.putExtra("title", "Privacy Policy")
                intent.putExtra("from", "register")
                startActivity(intent)
                overridePendingTransition(R.anim.slide_up, R.anim.stay)
            }

            override fun updateDrawState(ds: TextPaint) {
                // Left empty so the link keeps the plain text style
            }
        }


        // Span ranges come from searching the layout text, so that text must contain "Terms",
        // "Service", "Privacy" and "Policy", or indexOf returns -1 and setSpan gets an invalid
        // range.
        val termsText = atvCheckText.text.toString().trim()
        val startIndexTerms = termsText.indexOf("Terms")
        val endIndexTerms = termsText.indexOf("Service") + 7
        val stringTc = SpannableString(termsText)
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan onClick
        // handlers.
        atvCheckText.movementMethod = LinkMovementMethod.getInstance()

        val startIndexPrivacy = termsText.indexOf("Privacy")
        // Adds 6, the length of "Policy", so the span ends just after that word.
        val endIndexPrivacy = termsText.indexOf("Policy") + 6

        stringTc.setSpan(clickableSpanPrivacyPolicy, startIndexPrivacy, endIndexPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        stringTc.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black)),
            startIndexPrivacy,
            endIndexPrivacy,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        stringTc.setSpan(clickableSpanTerms, startIndexTerms, endIndexTerms, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        stringTc.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black)),
            startIndexTerms,
            endIndexTerms,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        atvCheckText.text = stringTc
        atvCheckText.movementMethod = LinkMovementMethod.getInstance()
    }

    fun setListernes() {

        // The view's selected state is the checkbox value that the register validation reads.
        aivCheck.setOnClickListener {
            aivCheck.isSelected = !aivCheck.isSelected
        }
        atvCheckText.setOnClickListener {
            aivCheck.isSelected = !aivCheck.isSelected
        }
        tv_register.setOnClickListener {
            // The checks run in order and only the first one that fails is reported; signUp runs
            // only when every field passes and the box is selected.
            if (isNetworkAvailable()) {
                if (edt_fname.text.isNullOrBlank()) {
                    setErrorFocus(edt_fname, getString(R.string.pleaseEnterFirstName))
                } else if (edt_lname.text.isNullOrBlank()) {
                    setErrorFocus(edt_lname, getString(R.string.enterlastname))
                } else if (edt_email.text.isNullOrBlank()) {
                    setErrorFocus(edt_email, getString(R.string.enteremail))
                } else if (!Patterns.EMAIL_ADDRESS.matcher(edt_email.text).matches()) {
                    setErrorFocus(edt_email, getString(R.string.TXT_MSG_INVALID_EMAIL))
                } else if (edt_pass.text.isNullOrBlank()) {
                    setErrorFocus(edt_pass, getString(R.string.TXT_MSG_PASSWORD_INVALID))
                } else if (edt_pass.text.toString().length < 6) {
                    setErrorFocus(edt_pass, getString(R.string.paswrdLength))
                } else if (!aivCheck.isSelected) {
                    iosAlert(getString(R.string.tc_validation), this@RegisterActivity)
                } else {
                    val firstName = edt_fname.text.toString().trim()
                    val lastName = edt_lname.text.toString().trim()
                    val email = edt_email.text.toString().trim()
                    // Unlike the other fields, the password is not trimmed, so surrounding spaces
                    // are sent as typed.
                    val password = edt_pass.text.toString()

                    signUp(firstName, lastName, email, password)
                    showProgress()
                }

            } else {
                iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR), this@RegisterActivity)
            }
        }

        label_sign_in.setOnClickListener {
            // Coming from the welcome screen there is no login screen underneath, so one is
            // started instead of going back.
            if (from.equals("welcome")) {
                var intent = Intent(this, SocialLoginActivity::class.java)
                startActivity(intent)

                overridePendingTransition(R.anim.enter, R.anim.exit)
            } else
                onBackPressed()

        }

        img_profile.setOnClickListener {
            // The picker crops square, compresses to the 1024 limit and caps the result at
            // 1080×1080; the chosen file comes back through onActivityResult.
            ImagePicker.with(this@RegisterActivity)
                .cropSquare()
                .compress(1024)
                .maxResultSize(1080, 1080)
                .start()
        }


    }

    /**
     * Each value is wrapped with RetrofitClientInstance.toRequestBody and stored under its
     * form-field key; logintype, device_type and firebase are always the fixed strings "normal",
     * "0" and "1".
     */
    fun signUp(first_name: String, last_name: String, email: String, password: String) {
        showProgress()
        val firstName = RetrofitClientInstance.toRequestBody(first_name)
        val lastName = RetrofitClientInstance.toRequestBody(last_name)
        val emailBody = RetrofitClientInstance.toRequestBody(email)
        val passwordBody = RetrofitClientInstance.toRequestBody(password)
        val loginType = RetrofitClientInstance.toRequestBody("normal")

        val device_type = RetrofitClientInstance.toRequestBody("0")
        // ANDROID_ID is the per-device identifier from Settings.Secure, sent as device_id.
        val device_id = RetrofitClientInstance.toRequestBody(
            Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        )
        val token = RetrofitClientInstance.toRequestBody(fcm_token)


        val firebase = RetrofitClientInstance.toRequestBody("1")
        // Map is used to multipart the file using okhttp3.RequestBody
        val map = HashMap<String, RequestBody>()
        map["first_name"] = firstName
        map["last_name"] = lastName
        map["email"] = emailBody
        map["password"] = passwordBody
        map["logintype"] = loginType

        map["device_id"] = device_id
        map["device_type"] = device_type
        map["device_token"] = token
        map["firebase"] = firebase



        file?.let { file ->
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            // When the map is sent as multipart parts, the key is placed inside the quoted part
            // name; the embedded quote and filename text give the part the image's file name, e.g.
            // profile_pic"; filename="photo.jpg.
            map["profile_pic\"; filename=\"" + file.name] = requestFile
        }

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch dialogs and start activities directly.
        RetrofitClientInstance.API?.registerEmail(map)?.enqueue(object : Callback<LoginResponse> {
            // Hides the progress indicator and shows the retry message.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                hideProgress()
                iosAlert(getString(R.string.pleasetryagain), this@RegisterActivity)
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val loginResponse = response.body()



                hideProgress()
                // Only an explicit success flag counts. A failure with a body shows the server's
                // message, and a failure with no body shows the generic retry text.
                if (response.body()?.success == true) {

                    val props = JSONObject()
                    props.put("Name", "$first_name $last_name")
                    props.put(email.toString(), email.toString())
                    // The analytics identity is set only when the response carries user data; the
                    // registration event is tracked either way.
                    loginResponse?.data?.let {
                        analyticsManager.setIdentity(
                            loginResponse.data

                        )
                    }
                    analyticsManager.track(
                        Event.REGISTOR,
                        "User name",
                        "$first_name $last_name"
                    )
                    if (loginResponse != null) {
                        // These three keys record the logged-in state, a first-launch flag and the
                        // user object for other screens to read.
                        Paper.book().write("islogin", true)
                        Paper.book().write("isfirsttime", true)
                        Paper.book().write("userdata", loginResponse.data)


                        val intent = Intent(this@RegisterActivity, ProductFiltersActivity::class.java)
                        // Clearing the task removes registration and everything below it, so Back
                        // from the next screen cannot return here.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()

                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@RegisterActivity)
                    }
                } else {
                    if (loginResponse != null) {
                        iosAlert(loginResponse.message, this@RegisterActivity)
                    } else {
                        iosAlert(getString(R.string.pleasetryagain), this@RegisterActivity)
                    }
                }
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only resultCode is checked, so any RESULT_OK result is read as an image-picker file.
        when (resultCode) {
            Activity.RESULT_OK -> {
                file = ImagePicker.getFile(data)
                file?.let {
                    // Shows a preview from the picked file; the same file is uploaded by signUp.
                    img_profile.setImageURI(Uri.fromFile(it))
                }
                ImagePicker.getFilePath(data)
            }
            ImagePicker.RESULT_ERROR -> {
                Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Also used by the sign-in link when not opened from the welcome screen; the zero enter
     * animation with animation_leave gives the exit slide.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finish()
        overridePendingTransition(0, R.anim.animation_leave)
    }

    /**
     * Asks Firebase Messaging for the current registration token without blocking; the result
     * arrives later in the completion listener.
     */
    fun getdeviceToken() {
        FirebaseMessaging.getInstance().let {
            it.token.addOnCompleteListener {
                if (!it.isSuccessful) {
                    Log.w("TAG", "Fetching FCM registration token failed", it.exception)
                    // On failure the warning is logged and fcm_token keeps its previous value.
                    return@addOnCompleteListener
                } else {
                    try {
                        // The try block keeps an exception from reading the result out of the
                        // listener, so it cannot crash the screen.
                        fcm_token = it.result.toString()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }


    }

    override fun onResume() {
        super.onResume()
        // Fetching again on each resume picks up a token that changed while the screen was in the
        // background, or one that failed to load on create.
        getdeviceToken()
    }
}
