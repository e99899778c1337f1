/*
 * A Robolectric test that edits the profile opened from ViewProfileActivity. It picks a picture,
 * changes both names and saves. It then checks the server copy, the stored "userdata" and the
 * profile screen that is still open. The ViewProfileActivity controller is kept so it can be
 * paused and resumed to show the saved name.
 */
package com.syrovel.NewImageFitness.activities.profile

import android.widget.EditText
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.models.LoginUserData
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class EditProfileActivityTest : AppTest() {

    @Test
    fun savesNamesAndUploadsPickedPicture() {
        val user = signUp()
        val shown = Robolectric.buildActivity(ViewProfileActivity::class.java).setup()
        val view = shown.get()
        click(view, R.id.editProfile)
        val edit = start(EditProfileActivity::class.java, awaitScreen(EditProfileActivity::class.java))
        pickPicture(edit, R.id.profile_img)
        edit.findViewById<EditText>(R.id.edt_fname).setText("Bo")
        // The trailing space in "Kim " must not reach the server, which is expected to return
        // exactly "Kim".
        edit.findViewById<EditText>(R.id.edt_lname).setText("Kim ")
        click(edit, R.id.save)
        answer("Profile updated successfully")
        assertTrue(edit.isFinishing)
        val server = serverLogin(user.email).data
        assertEquals("Bo Kim", server.first_name + " " + server.last_name)
        assertTrue(server.profile_pic.startsWith(BuildConfig.BASE_URL + "files/"))
        // The stored local user must hold the same picture URL the server returns.
        assertEquals(server.profile_pic, Paper.book().read<LoginUserData>("userdata")!!.profile_pic)
        // A pause and resume of the profile screen makes it show the new first name.
        shown.pause().resume()
        assertEquals("Bo", text(view, R.id.val_fname))
    }
}
