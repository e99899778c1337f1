/*
 * Drives ChangePasswordActivity through its three fields and its submit button against the test
 * server. A wrong old password shows the server's message and keeps the session. The right one
 * ends the session, leads to WelcomeActivity and leaves the new password working. Each local
 * validation mistake flags its field and sends no request.
 */
package com.syrovel.NewImageFitness.activities

import android.widget.EditText
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.models.LoginUserData
import io.paperdb.Paper
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ChangePasswordActivityTest : AppTest() {

    /**
     * Fills old, new and confirm in that order, then taps submit.
     */
    private fun ChangePasswordActivity.submit(old: String, new: String, confirm: String) {
        for ((id, s) in listOf(R.id.edt_oldPass to old, R.id.edt_newPass to new, R.id.edt_confirmPass to confirm))
            findViewById<EditText>(id).setText(s)
        click(this, R.id.tv_resetp)
    }

    @Test
    fun wrongOldPasswordGetsServerMessageThenChangeLeadsToWelcome() {
        val user = signUp()
        val screen = start(ChangePasswordActivity::class.java)
        screen.submit("nope12", "newpass1", "newpass1")
        awaitDialog("Old password is incorrect")
        // The rejected attempt must not end the session.
        assertTrue(Paper.book().read("islogin", false)!!)
        screen.submit("secret1", "newpass1", "newpass1")
        awaitDialog("Password changed successfully, please log in again")
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.ios_ok).performClick()
        assertEquals(WelcomeActivity::class.java.name, nextScreen())
        // The default here is true, so reading false proves the flag was written false and is not
        // merely absent.
        assertFalse(Paper.book().read("islogin", true)!!)
        assertNull(Paper.book().read<LoginUserData>("userdata"))
        // The change reached the server, because the new password now logs in.
        assertTrue(serverLogin(user.email, "newpass1").success)
    }

    @Test
    fun eachFieldMistakeGetsItsMessageAndSendsNothing() {
        val user = signUp()
        val screen = start(ChangePasswordActivity::class.java)
        // Each case pairs the three inputs with the field that must carry the error and its
        // message: " " shows a blank new password counts as empty, and "new1" is too short.
        for ((fields, error) in listOf(
            listOf("", "newpass1", "newpass1") to (R.id.edt_oldPass to R.string.HINT_OLD_PASS),
            listOf("secret1", " ", "newpass1") to (R.id.edt_newPass to R.string.HINT_NEW_PASS),
            listOf("secret1", "new1", "new1") to (R.id.edt_newPass to R.string.paswrdLength),
            listOf("secret1", "newpass1", "") to (R.id.edt_confirmPass to R.string.HINT_CONFIRM_NEW_PASS),
            listOf("secret1", "newpass1", "newpass2") to (R.id.edt_confirmPass to R.string.donot_match))) {
            screen.submit(fields[0], fields[1], fields[2])
            val field = screen.findViewById<EditText>(error.first)
            assertEquals(screen.getString(error.second), field.error?.toString())
            assertTrue(field.isFocused)
            // Clearing the error keeps the next case from reading a leftover message.
            field.error = null
        }
        // No dialog means no request was answered.
        assertNull(ShadowDialog.getLatestDialog())
        // The old password still logs in, so nothing changed on the server.
        assertTrue(serverLogin(user.email, "secret1").success)
    }
}
