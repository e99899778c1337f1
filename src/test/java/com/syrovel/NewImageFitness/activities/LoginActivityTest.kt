/*
 * Robolectric tests of the e-mail login, Google sign-in and forgot-password screens, driven
 * through their real views against the server the app's API calls. The helper type fills EditText
 * fields by id. logIn starts a fresh LoginActivity, types the credentials and presses login. Tests
 * write and delete Paper keys directly to choose which screen a successful login opens, so within
 * a test the order of these writes and the logins matters.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.models.LoginUserData
import io.paperdb.Paper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

class LoginActivityTest : AppTest() {

    /**
     * Each filled field also has its error cleared. When one activity is reused, as in the
     * field-check test, a message left by an earlier round would otherwise still be there when the
     * next round expects no error on that field.
     */
    private fun type(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, value) ->
        a.findViewById<EditText>(id).apply { setText(value); error = null }
    }

    /**
     * Every call starts a new LoginActivity, so repeated logins in one test share no view state.
     */
    private fun logIn(email: String, password: String) = start(LoginActivity::class.java).also {
        type(it, R.id.edt_emailfp to email, R.id.edt_pass to password)
        click(it, R.id.login)
    }

    @Test
    fun logsInKnownAndNewUsersAndShowsTheServerMessage() {
        val user = signUp()
        // The social screen's login button only opens the e-mail login screen and signs nobody in.
        click(start(SocialLoginActivity::class.java), R.id.login)
        assertEquals(LoginActivity::class.java.name, nextScreen())
        // With the user's id marked true under "loginuserlist", a successful login opens
        // MainActivity. Once that key and "userdata" are deleted, the same credentials open
        // ProductFiltersActivity instead and store the user under "userdata".
        Paper.book().write("loginuserlist", hashMapOf(user.id to true))
        logIn(user.email, "secret1")
        awaitScreen(MainActivity::class.java)
        Paper.book().delete("loginuserlist")
        Paper.book().delete("userdata")
        logIn(user.email, "secret1")
        awaitScreen(ProductFiltersActivity::class.java)
        assertEquals(user.id, Paper.book().read<LoginUserData>("userdata")!!.id)
        // A wrong password shows the server's message in a dialog, and no screen is started.
        logIn(user.email, "secret2")
        awaitDialog("Invalid e-mail or password")
        assertNull(nextScreen())
    }

    @Test
    fun logsInWithGoogleAsSocial() {
        val social = start(SocialLoginActivity::class.java)
        // Facebook login is hidden on this screen.
        assertEquals(View.GONE, social.findViewById<View>(R.id.fb_layout).visibility)
        click(social, R.id.google_layout)
        // The Google button starts Play services' sign-in activity for a result. Started
        // activities are then cleared, so the later awaitScreen sees only what follows the result.
        val request = shadowOf(social).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", request.intent.component!!.className)
        shadowOf(app).clearNextStartedActivities()
        val id = UUID.randomUUID().toString()
        // What Google's sign-in screen returns: the account as play-services-auth 20.7.0 reads it back.
        val account = GoogleSignInAccount.zab(JSONObject().put("id", id).put("email", "g$id@example.com").put("givenName", "Gil")
            .put("familyName", "Ray").put("expirationTime", "0").put("grantedScopes", JSONArray()).put("obfuscatedIdentifier", id).toString())
        // The account goes back under the "googleSignInAccount" extra with RESULT_OK. This lets
        // the activity finish a social login without a real Google screen.
        shadowOf(social).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        awaitScreen(ProductFiltersActivity::class.java)
        val user = Paper.book().read<LoginUserData>("userdata")!!
        // The stored user holds the Google id as google_id and "social" as its login type.
        assertEquals(listOf("g$id@example.com", "Gil", id, "social"), listOf(user.email, user.first_name, user.google_id, user.login_type))
    }

    @Test
    fun forgotPasswordAnswersKnownAndUnknownEmails() {
        val user = signUp()
        // The forgot-password link only starts ForgotPassActivity, which the test then opens
        // itself.
        click(start(LoginActivity::class.java), R.id.tv_pass)
        assertEquals(ForgotPassActivity::class.java.name, nextScreen())
        val forgot = start(ForgotPassActivity::class.java)
        // The "x" prefix turns the address into one the server has no account for.
        type(forgot, R.id.edt_emailfp to "x" + user.email)
        click(forgot, R.id.tv_resetp)
        awaitDialog("No account found for this e-mail")
        type(forgot, R.id.edt_emailfp to user.email)
        click(forgot, R.id.tv_resetp)
        awaitDialog("A link to reset your password has been sent to " + user.email)
        // Pressing OK on the success dialog closes the forgot-password screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_ok).performClick()
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun fieldChecksShowTheirMessageAndSendNothing() {
        val login = start(LoginActivity::class.java)
        // Each triple is an e-mail, a password and the field expected to show an error. An address
        // without a dot in its domain is refused, and so is a password of one space.
        for ((email, pass, field) in listOf(Triple("", "secret1", R.id.edt_emailfp), Triple("ann@example", "secret1", R.id.edt_emailfp),
                Triple("ann@example.com", " ", R.id.edt_pass))) {
            type(login, R.id.edt_emailfp to email, R.id.edt_pass to pass)
            click(login, R.id.login)
            val msg = if (field == R.id.edt_pass) R.string.TXT_MSG_PASSWORD_INVALID else R.string.TXT_MSG_INVALID_EMAIL
            // Only the named field carries its message, and the other field must have none.
            for (id in listOf(R.id.edt_emailfp, R.id.edt_pass))
                assertEquals(if (id == field) login.getString(msg) else null, login.findViewById<EditText>(id).error?.toString())
        }
        val forgot = start(ForgotPassActivity::class.java)
        for (email in listOf(" ", "ann@example")) {
            type(forgot, R.id.edt_emailfp to email)
            click(forgot, R.id.tv_resetp)
            assertEquals(forgot.getString(R.string.TXT_MSG_INVALID_EMAIL), forgot.findViewById<EditText>(R.id.edt_emailfp).error?.toString())
        }
        // None of the refused inputs on either screen showed any dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
