/*
 * Shows the cached user's names, email and picture, read from Paper under "userdata", and opens
 * EditProfileActivity for changes. The record is read again and redrawn in onResume, so values
 * saved by the edit screen appear when the user returns.
 */
package com.syrovel.NewImageFitness.activities.profile

import android.content.Intent
import android.os.Bundle
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.BaseActivity
import com.syrovel.NewImageFitness.models.LoginUserData
import com.syrovel.NewImageFitness.newImageUtills.setImage
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_view_profile.*

class ViewProfileActivity : BaseActivity() {
    lateinit var userData: LoginUserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_profile)
        // This first read is replaced in onResume, which runs right after onCreate and fills the
        // views.
        userData = Paper.book().read("userdata")
        setEvents()
    }

    fun setData() {
        val_fname.text = userData.first_name
        val_lname.text = userData.last_name
        val_email.text = userData.email

        if (userData.profile_pic != "")
            profile_img.setImage(userData.profile_pic)
    }

    fun setEvents() {
        back.setOnClickListener {
            onBackPressed()
        }

        editProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reading again here picks up the record written when an edit is confirmed.
        userData = Paper.book().read("userdata")
        setData()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(0, R.anim.animation_leave)
    }
}
