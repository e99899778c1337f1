/*
 * Lets the user edit their first and last name and optionally a profile picture, starting from the
 * user record cached in Paper under "userdata". A save first posts the names, and only when that
 * succeeds and an image was picked does a second request upload the image. Each successful path
 * ends in a dialog whose Ok writes the updated record back under the same key and closes the
 * screen. Other screens that read that key therefore see the change.
 */
package com.syrovel.NewImageFitness.activities.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.BaseActivity
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import com.syrovel.NewImageFitness.models.LoginResponse
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.newImageUtills.setErrorFocus
import com.syrovel.NewImageFitness.newImageUtills.setImage
import com.github.dhaval2404.imagepicker.ImagePicker
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_edit_profile.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.HashMap

class EditProfileActivity : BaseActivity() {
    /**
     * The image chosen through the picker stays null until a successful pick, and whether it is
     * null decides whether a save also uploads a picture.
     */
    var file: File? = null

    /**
     * The cached record is changed only inside the Ok handlers of the save dialogs, after the
     * server has accepted the change.
     */
    lateinit var userData: LoginUserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // Requires a record already stored under this key by earlier code; setData fills the form
        // from it.
        userData = Paper.book().read("userdata")

        setData()
        setEvents()
    }

    fun setData() {
        edt_fname.setText(userData.first_name)
        edt_lname.setText(userData.last_name)
        edt_email.setText(userData.email)

        // An empty picture path leaves the layout's default image in place.
        if (userData.profile_pic != "")
            profile_img.setImage(userData.profile_pic)
    }

    fun setEvents() {
        cancel.setOnClickListener {
            onBackPressed()
        }

        profile_img.setOnClickListener {
            // The picker's result arrives later in onActivityResult, not here.
            ImagePicker.with(this)
                .cropSquare()            //Crop image
                .compress(1024)            //Final image size will be less than 1 MB
                .maxResultSize(1080, 1080)    //Final image resolution will be less than 1080 x 1080
                .start()
        }

        save.setOnClickListener {
            // Validation runs only when online; a tap while offline shows the network alert and
            // nothing else.
            if (isNetworkAvailable()) {
                // The checks run in order, so only the first blank field gets the error and focus;
                // blank means empty or whitespace only.
                if (edt_fname.text.isNullOrBlank())
                    edt_fname.setErrorFocus(getString(R.string.pleaseEnterFirstName))
                else if (edt_lname.text.isNullOrBlank())
                    edt_lname.setErrorFocus(getString(R.string.enterlastname))
                else {
                    // Names are trimmed before sending, so "  Ann " is sent as "Ann".
                    val firstName = edt_fname.text.toString().trim()
                    val lastName = edt_lname.text.toString().trim()

                    updateProfile(firstName, lastName)
                    showProgress()
                }
            } else {
                iosAlert(getString(R.string.TXT_MSG_NETWORK_ERROR), this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // requestCode is not checked, so any result returned to this screen is handled as a picker
        // result.
        if (resultCode == Activity.RESULT_OK) {
            // Storing the file here is what makes the next save chain into updateProfilePic.
            file = ImagePicker.getFile(data)
            file?.let {
                profile_img.setImageURI(Uri.fromFile(it))
            }
            val filePath = ImagePicker.getFilePath(data)
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            // Any other result code, such as the user backing out of the picker, shows this toast
            // and keeps any image picked earlier.
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the trimmed names and the user id as a map of request bodies keyed by field name.
     */
    fun updateProfile(first_name: String, last_name: String) {
        showProgress()

        val userId = RetrofitClientInstance.toRequestBody(userData.id)
        val firstNameBody = RetrofitClientInstance.toRequestBody(first_name)
        val lastNameBody = RetrofitClientInstance.toRequestBody(last_name)

        val map = HashMap<String, RequestBody>()

        map["user_id"] = userId
        map["first_name"] = firstNameBody
        map["last_name"] = lastNameBody

        // If getAPI returns null, the safe calls skip the request, and no callback runs.
        val service = RetrofitClientInstance.getAPI()
        service?.editProfile(
            map
        )
            ?.enqueue(object : Callback<LoginResponse> {
                // A transport failure only hides the progress; no message is shown and the form
                // stays open.
                override fun onFailure(call: Call<LoginResponse>?, t: Throwable) {
                    hideProgress()
                }

                override fun onResponse(
                    call: Call<LoginResponse>?,
                    response: Response<LoginResponse>?
                ) {
                    val loginResponse: LoginResponse? = response?.body()

                    hideProgress()
                    // A missing response, or a body whose success is not true, counts as failure:
                    // the server's message is shown when a body exists, otherwise a generic retry
                    // text.
                    if (response == null || response.body()?.success != true) {
                        if (loginResponse != null)
                            iosAlert(loginResponse.message, this@EditProfileActivity)
                        else
                            iosAlert(getString(R.string.pleasetryagain), this@EditProfileActivity)
                    } else {
                        if (loginResponse != null) {
                            // A picked image is uploaded next; the dialog is shown after that upload
                            if (file != null) {
                                updateProfilePic(loginResponse.message)
                            } else {
                                // On Ok the cached record takes the locally entered names, not
                                // values from the response, and is then saved before the screen
                                // closes.
                                singleButtonDialog(loginResponse.message, "Ok") {
                                    userData.first_name = first_name
                                    userData.last_name = last_name
                                    Paper.book().write("userdata", userData)
                                    finish()
                                }
                            }
                        } else
                            iosAlert(getString(R.string.pleasetryagain), this@EditProfileActivity)

                    }
                }
            })
    }

    /**
     * This is the second step of a save: it uploads the picked image with the user id, and msg is
     * the first request's message, which is the one shown on success.
     */
    fun updateProfilePic(msg: String) {
        showProgress()

        val userId = RetrofitClientInstance.toRequestBody(userData.id)
        val map = HashMap<String, RequestBody>()

        map["user_id"] = userId

        // If file is null, the map carries only user_id.
        file?.let {
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), it)
            // The part name carries the file name for the multipart upload
            map["profile\"; filename=\"${it.name}"] = requestFile
        }

        val service = RetrofitClientInstance.getAPI()
        service?.editProfilePic(
            map
        )
            ?.enqueue(object : Callback<LoginResponse> {
                override fun onFailure(call: Call<LoginResponse>?, t: Throwable) {
                    hideProgress()
                }

                override fun onResponse(
                    call: Call<LoginResponse>?,
                    response: Response<LoginResponse>?
                ) {
                    val loginResponse: LoginResponse? = response?.body()

                    hideProgress()
                    if (response == null || response.body()?.success != true) {
                        if (loginResponse != null)
                            iosAlert(loginResponse.message, this@EditProfileActivity)
                        else
                            iosAlert(getString(R.string.pleasetryagain), this@EditProfileActivity)
                    } else {
                        if (loginResponse != null) {
                            singleButtonDialog(msg, "Ok") {
                                // Here all three fields come from the server's returned data, so
                                // the cached picture path points to the uploaded image.
                                userData.profile_pic = loginResponse.data.profile_pic
                                userData.first_name = loginResponse.data.first_name
                                userData.last_name = loginResponse.data.last_name
                                Paper.book().write("userdata", userData)
                                finish()
                            }
                        } else
                            iosAlert(getString(R.string.pleasetryagain), this@EditProfileActivity)

                    }
                }
            })
    }

    /**
     * Plays only the leave animation for this screen, with no enter animation for the screen
     * below.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(0, R.anim.animation_leave)
    }
}
