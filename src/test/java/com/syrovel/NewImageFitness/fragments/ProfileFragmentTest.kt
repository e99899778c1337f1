/*
 * Drives the profile tab of MainActivity through the API and Robolectric's shadows. One test
 * uploads a picture, stores the returned user under "userdata" and checks the name, the picture
 * and the two switches. It then checks that each switch change is saved locally and on the server.
 * The other tests check that feedback starts a mail intent wrapped in a chooser and that
 * confirming logout clears the stored login and opens the welcome screen. They also check that the
 * terms, view-profile and change-password links start their screens. The private helpers share one
 * path: profile() starts the activity and switches the bottom tab, then view() finds the fragment
 * by type.
 */
package com.syrovel.NewImageFitness.fragments

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.ChangePasswordActivity
import com.syrovel.NewImageFitness.activities.TermsActivity
import com.syrovel.NewImageFitness.activities.WelcomeActivity
import com.syrovel.NewImageFitness.activities.profile.ViewProfileActivity
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance.API
import com.syrovel.NewImageFitness.models.LoginUserData
import io.paperdb.Paper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ProfileFragmentTest : AppTest() {

    /**
     * Each test calls this once and then reaches the fragment's views through view() on the
     * returned activity.
     */
    private fun profile(): MainActivity {
        val main = start(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile
        return main
    }

    /**
     * first throws NoSuchElementException when no ProfileFragment is attached, so this works only
     * after profile() has switched tabs.
     */
    private fun MainActivity.view() = supportFragmentManager.fragments.first { it is ProfileFragment }.requireView()

    @Test
    fun showsNameAndPictureAndSavesSwitches() {
        val user = signUp()
        val pic = File("stubs/server/files/thumb.png").asRequestBody("image/png".toMediaType())
        // The user returned by the upload is stored under "userdata" before profile() runs; the
        // waits below read the same key.
        Paper.book().write("userdata", API.editProfilePic(hashMapOf("user_id" to part(user.id), "profile\"; filename=\"a.png" to pic)).execute().body()!!.data)
        val v = profile().view()
        assertEquals("Ann Lee", text(v, R.id.tv_username))
        val img = v.findViewById<ImageView>(R.id.profile_img)
        // The launcher icon's constant state marks the placeholder, so the wait below takes any
        // other drawable as the loaded picture.
        val placeholder = app.getDrawable(R.mipmap.ic_launcher)!!.constantState
        // Restoring the switches (push on, autoplay off for a new user) sends them once more; let that finish.
        waitFor { img.drawable?.constantState.let { it != null && it != placeholder } && !ShadowDialog.getLatestDialog().isShowing }
        // Comparing a pair checks both switches in one assertion: push on, autoplay off.
        assertEquals(true to false, v.findViewById<Switch>(R.id.toggle_push).isChecked to v.findViewById<Switch>(R.id.toggle_video).isChecked)
        v.tap(R.id.toggle_push)
        // The push switch starts on, so one tap turns it off, saved as the string "0".
        waitFor { Paper.book().read<LoginUserData>("userdata")!!.push_status == "0" }
        v.tap(R.id.toggle_video)
        waitFor { Paper.book().read<LoginUserData>("userdata")!!.autoplay_video == "1" }
        // A fresh login reads the user from the server, so this proves the switches were saved
        // remotely and not only in Paper.
        val again = serverLogin(user.email).data
        assertEquals("0" to "1", again.push_status to again.autoplay_video)
    }

    @Test
    fun logsOutAfterConfirmingAndSendsFeedbackByMail() {
        signUp()
        val main = profile()
        main.view().tap(R.id.tv_feedback)
        // The started intent is a chooser, and the mail intent itself is carried in its
        // EXTRA_INTENT extra.
        val mail = nextIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto", mail.action to mail.data!!.scheme)
        main.view().tap(R.id.tv_logout)
        assertEquals(main.getString(R.string.sure_to_logout), dialogText())
        // The dialog's ios_logout button confirms the logout.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_logout).performClick()
        assertEquals(WelcomeActivity::class.java.name, nextScreen())
        // The read defaults to true, so a missing "islogin" key would also fail here; the key must
        // be stored as false.
        assertFalse(Paper.book().read("islogin", true)!!)
        assertNull(Paper.book().read<LoginUserData>("userdata"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun linksOpenTermsViewProfileAndChangePassword() {
        signUp()
        val v = profile().view()
        v.tap(R.id.tv_terms)
        // Robolectric only records the started intent, so TermsActivity is started here with that
        // intent after checking that it carries "from" = "profile".
        val terms = start(TermsActivity::class.java, nextIntent().also { assertEquals("profile", it.getStringExtra("from")) })
        assertEquals(terms.getString(R.string.terms_of_service_text), text(terms, R.id.tvContent))
        v.tap(R.id.label_viewProfile)
        // Each tap is checked before the next one, so every started screen is matched to its own
        // link.
        assertEquals(ViewProfileActivity::class.java.name, nextScreen())
        v.tap(R.id.tv_change_pass)
        assertEquals(ChangePasswordActivity::class.java.name, nextScreen())
    }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next screen
     * started after the previous call.
     */
    private fun nextIntent() = shadowOf(app).nextStartedActivity

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
}
