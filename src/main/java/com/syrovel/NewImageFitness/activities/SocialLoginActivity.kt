/*
 * Signs a user in through Google or Facebook and then logs them into the app's own backend with
 * that social identity. onCreate wires the buttons, loads the set of user ids already seen from
 * Paper and starts fetching the Firebase messaging token into fcm_token. Provider results arrive
 * in onActivityResult: Google results go to handleSignInResult, and the rest go to the Facebook
 * CallbackManager, whose callbacks call getFaceBookDetail. Both paths end in loginCall, which
 * posts a multipart form and, on success, stores the user in Paper and opens MainActivity or
 * ProductFiltersActivity depending on whether the returned id is in users_map.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View

import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.LoginResponse
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import io.paperdb.Paper

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_social_login.*

import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SocialLoginActivity : BaseActivity() {
    /**
     * Created in onCreate and fed every non-Google activity result in onActivityResult, so it must
     * exist before any Facebook login returns.
     */
    var callbackManager: CallbackManager? = null
    lateinit var loginButton: LoginButton
    lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Filled asynchronously by getdeviceToken; stays empty until the first Firebase token task
     * succeeds, and loginCall sends whatever it holds at that moment.
     */
    var fcm_token ="";
    private val EMAIL = "email"

    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from
     * Facebook results.
     */
    val RC_SIGN_IN = 101
    /**
     * Set by getFaceBookDetail from the Graph response; reset to empty when parsing fails, but
     * left unchanged when the response has no "picture" key.
     */
    var profile_image_url:String = ""
    /**
     * Maps backend user ids to a flag, read from the Paper key "loginuserlist"; only the presence
     * of a key is checked, to pick the screen after login.
     */
    var users_map: HashMap<String, Boolean> = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_login)
        getdeviceToken()
        try {
            // If the key was never written or holds another type, the exception is caught and
            // users_map keeps its empty initial map.
            users_map = Paper.book().read("loginuserlist")  as HashMap<String, Boolean>
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (users_map == null) {
            users_map = hashMapOf();
        }
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        val layoutParams = image.getLayoutParams()
        layoutParams.width = width
        // Keeps the header image at a fixed aspect ratio across screens, for example a 1080 px
        // wide display gives (1080 × 0.728).toInt() = 786 px of height.
        layoutParams.height = (width*0.728).toInt()

        image.setLayoutParams(layoutParams)

        label_sign_up.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val signup = Intent(this@SocialLoginActivity, RegisterActivity::class.java)
                // The "social" extra tells RegisterActivity which screen opened it.
                signup.putExtra("from","social")
                startActivity(signup)
                overridePendingTransition(R.anim.enter,
                        R.anim.exit)

            }
        })


        login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@SocialLoginActivity, LoginActivity::class.java)


                startActivity(intent)
                overridePendingTransition(R.anim.enter,
                        R.anim.exit)

            }

        })
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // The client is kept in a field because signIn reads its signInIntent each time either
        // Google control is tapped.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Build a GoogleSignInClient with the options specified by gso.

        sign_in_button.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                signIn()

            }

        })

        // Initialize Facebook Login button
        callbackManager = CallbackManager.Factory.create()
        loginButton = findViewById(R.id.login_button) as LoginButton

        // Only the email permission is requested; the name and id fields asked for in
        // getFaceBookDetail come with the public profile.
        loginButton.setReadPermissions(Arrays.asList(*arrayOf(EMAIL)))
        // Both this callback and the LoginManager one below share callbackManager, and each passes
        // the access token on to getFaceBookDetail on success.
        loginButton.registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.e("", loginResult.toString() + "")
                getFaceBookDetail(loginResult.accessToken)
            }
            override fun onCancel() {
            }
            override fun onError(exception: FacebookException) {
                Log.e("", exception.toString() + "")
            }

        })
        LoginManager.getInstance()
                .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        getFaceBookDetail(loginResult?.accessToken)
                    }

                    override fun onCancel() {
                    }

                    override fun onError(exception: FacebookException) {
                    }
                })
        // The Facebook row starts hidden; while shown, a tap on it is forwarded to the
        // LoginButton, which opens the Facebook dialog.
        fb_layout.visibility=View.GONE
        fb_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                loginButton.performClick()
            }


        })
        // Both the custom Google row and sign_in_button start the same flow through signIn.
        google_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                signIn()
            }


        })
    }


    /**
     * Asks the Graph API for the current user's profile and turns it into a backend login. Each
     * field is read in its own try block, so a missing email, id or name becomes an empty string
     * instead of stopping the rest. The picture URL is read from the raw response JSON at
     * picture.data.url.
     */
    fun getFaceBookDetail(accessToken: AccessToken?) {
        val request = GraphRequest.newMeRequest(
                accessToken
        ) { `object`, response ->
            Log.e("", response.toString() + "")
            Log.e("", `object`.toString() + "")
            var email = ""
            try {
                email = `object`!!.getString("email")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var id = ""
            try {
                id = `object`!!.getString("id")
                Log.i("dfhddh",id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var fname = ""
            try {
                fname = `object`!!.getString("first_name")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var lname = ""
            try {
                lname = `object`!!.getString("last_name")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Profile picture URL
            try{
                val json: JSONObject = response!!.getJSONObject()!!
                if(json.has("picture")) {
                    val picture = json.getJSONObject("picture")
                    profile_image_url = picture.getJSONObject("data").getString("url")
                }

            }catch (e:Exception){
                e.printStackTrace()
                profile_image_url  = ""
            }

                // Runs inside the Graph callback, so the backend login starts only after the
                // profile reply has arrived.
                loginCall(email,fname,lname,"facebook",id,profile_image_url)


            // After the backend login is queued, a request for the user's feed with a limit of 4
            // is sent; its callback only logs the raw reply.
            var infoRequest = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/feed",
                    GraphRequest.Callback { graphResponse ->
                        Log.i("raw", graphResponse.rawResponse.toString())

                    })
            val parameter = Bundle()
            parameter.putString("", "null");
            parameter.putString("access_token", "YOUR_FACEBOOK_ACCESS_TOKEN");
            parameter.putString("limit", "4");
            infoRequest.parameters = parameter;

            infoRequest.executeAsync();
            // Clears the Facebook SDK session once the details are read, so the next tap starts a
            // fresh Facebook login.
            LoginManager.getInstance().logOut();
        }
        val parameters = Bundle()
        // picture.type(large) makes the reply carry a nested picture object, which the callback
        // above reads from the response JSON.
        parameters.putString("fields", "id,name,link,first_name,last_name,email,picture.type(large)")
        request.parameters = parameters
        request.executeAsync()


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google sign-in is started with RC_SIGN_IN (101), so only that code goes to
        // handleSignInResult; every other code is handed to the Facebook SDK.
        if (requestCode === RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)

        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }

    }


    /**
     * Builds the multipart form for the backend's social login and sends it through
     * loginWithEmail. Password is always empty, device_type is "0", logintype is "social" and
     * firebase is "1"; fcm_token fills both device_token and token_id, and device_id is the
     * Android secure id.
     */
    fun loginCall(email: String, fname: String, lname: String,socialtype:String,socialid:String,profile_img:String) {
        // Shown here and hidden in both onResponse and onFailure, once the call finishes either
        // way.
        showProgress()
        val emails = RetrofitClientInstance.toRequestBody(email)
        val fnames = RetrofitClientInstance.toRequestBody(fname)
        val lnames = RetrofitClientInstance.toRequestBody(lname)
        val password = RetrofitClientInstance.toRequestBody("")
        val device_type = RetrofitClientInstance.toRequestBody("0")
        val device_id = RetrofitClientInstance.toRequestBody(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        val device_token = RetrofitClientInstance.toRequestBody(fcm_token)
        val logintype = RetrofitClientInstance.toRequestBody("social")
        val socialtype = RetrofitClientInstance.toRequestBody(socialtype)
        val socialid = RetrofitClientInstance.toRequestBody(socialid)
        val token_id = RetrofitClientInstance.toRequestBody(fcm_token)
        val profile_pic = RetrofitClientInstance.toRequestBody(profile_img)
        val firebase = RetrofitClientInstance.toRequestBody(1.toString());



        val map = java.util.HashMap<String, RequestBody>()
        map["email"] = emails
        map["first_name"] = fnames
        map["last_name"] = lnames
        map["password"] = password
        map["device_type"] = device_type
        map["device_id"] = device_id
        map["device_token"] = device_token
        map["logintype"] = logintype
        map["socialtype"] = socialtype
        map["socialid"] = socialid
        map["token_id"] = token_id
        map["profile_pic"] = profile_pic
        map["firebase"] = firebase



        val service = RetrofitClientInstance.API
        if (service != null) {
                val call = service.loginWithEmail(map)
                call?.enqueue(object : Callback<LoginResponse> {
                    override fun onResponse(call: Call<LoginResponse>?, response: Response<LoginResponse>?) {
                        var loginResponse = response?.body()
                        hideProgress()
                        // A non-2xx HTTP reply leaves body() null, so it falls to the else branch
                        // and shows the generic retry alert.
                        if (response != null && loginResponse?.success == true) {
                            if (loginResponse != null) {

                                try {

                                    // These Paper keys are written before navigating; if any write
                                    // throws, the user stays here with a retry alert and no screen
                                    // change.
                                    Paper.book().write("islogin", true);
                                    Paper.book().write("isfirsttime", true);

                                    Paper.book().write("userdata", loginResponse.data)

                                } catch (e: Exception) {


                                    iosAlert(getString(R.string.pleasetryagain), this@SocialLoginActivity)

                                    return
                                }
                                // Analytics identity is set from the same user data that was just
                                // saved, and the login event carries "first last" as its value.
                                analyticsManager.setIdentity(loginResponse.data);
                                analyticsManager.track(
                                        com.syrovel.NewImageFitness.analytics.Event.LOGIN,"User name",loginResponse!!.data.first_name
                                        + " " + loginResponse.data.last_name);

                                // An id already in users_map goes straight to MainActivity; an
                                // unseen id goes to ProductFiltersActivity. Both clear the task so
                                // Back cannot return to this login screen.
                                if (users_map.containsKey(loginResponse.data.id)) {
                                    var launchIntent = Intent(this@SocialLoginActivity, com.syrovel.NewImageFitness.MainActivity::class.java)
                                    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(launchIntent)
                                    finish()
                                } else {
                                    var launchIntent = Intent(this@SocialLoginActivity, com.syrovel.NewImageFitness.activities.ProductFiltersActivity::class.java)
                                    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(launchIntent)
                                    finish()
                                }

                            } else {
                                iosAlert(getString(R.string.pleasetryagain), this@SocialLoginActivity)
                            }
                        } else {

                            // When the backend replied with success false, its own message is
                            // shown; otherwise the generic retry text is used.
                            if(loginResponse!=null)
                            {
                                iosAlert(loginResponse.message, this@SocialLoginActivity)
                            }
                            else
                            {
                                iosAlert(getString(R.string.pleasetryagain), this@SocialLoginActivity)
                            }

                        }

                    }

                    override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                        hideProgress()
                        iosAlert(getString(R.string.pleasetryagain), this@SocialLoginActivity)
                    }

                })
        }


    }

    /**
     * The result comes back in onActivityResult under RC_SIGN_IN, which passes it on to
     * handleSignInResult.
     */
    private fun signIn() {
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * getResult throws ApiException when Google sign-in fails or is cancelled; that case is caught
     * with no message and the screen stays as it is.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)

            // Signed in successfully, log in with the Google account.
            if (account != null) {

                // A null photo URL is sent as an empty string so the profile_pic part is still
                // filled.
                if (account.photoUrl == null) {
                    loginCall(account.email.toString(), account.givenName.toString(), account.familyName.toString(), "google",account.id.toString(),"")
                }
                else {
                    loginCall(account.email.toString(), account.givenName.toString(), account.familyName.toString(), "google",account.id.toString(),account.photoUrl.toString())
                }
            }


        } catch (e: ApiException) {

        }


    }

    /**
     * After finishing, the exit animation replaces the default transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(0, R.anim.animation_leave)
    }

    /**
     * Fetches the Firebase messaging token asynchronously; it runs from onCreate and again from
     * every onResume, so fcm_token is refreshed each time the screen returns.
     */
    fun getdeviceToken(){
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener(OnCompleteListener<String> { task ->
                    if (!task.isSuccessful) {
                        // On failure the previous fcm_token value is kept.
                        Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                        return@OnCompleteListener
                    }

                    // Get new FCM registration token

                    val token = task.result

                    try {
                        fcm_token=token.toString()



                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                })
    }
    /**
     * Asks for the token again, so a login started after returning to this screen can send a token
     * that was not ready during onCreate.
     */
    override fun onResume() {
        super.onResume()
        getdeviceToken()

    }
}
