package com.syrovel.NewImageFitness.activities.profile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance.API
import com.syrovel.NewImageFitness.models.LoginUserData
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream

/** Robolectric's ImageDecoder lacks SDK 35's nCreate(fd, length, …), which ImageView.setImageURI(file) reaches: read the fd as a stream. */
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class FdImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, animated: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ImageDecoder_nCreateInputStream(FileInputStream(fd), null, src)
    }
}

class EditProfileActivityTest : AppTest() {

    /** AppTest.dialogText() throws while the loader is the newest dialog, so wait for the message dialog here. */
    private fun awaitDialog(message: String) =
        waitFor { ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.ios_text)?.text?.toString() == message }

    @Test
    @Config(shadows = [FdImageDecoder::class])
    fun savesNamesAndUploadsPickedPicture() {
        val user = signUp()
        val shown = Robolectric.buildActivity(ViewProfileActivity::class.java).setup()
        val view = shown.get()
        click(view, R.id.editProfile)
        val edit = start(EditProfileActivity::class.java, awaitScreen(EditProfileActivity::class.java))
        // The user picks a 400x300 picture in the system picker that the ImagePicker opens.
        click(edit, R.id.profile_img)
        val toPicker = shadowOf(edit).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, toPicker.intent).setup().get()
        val photo = File(app.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            android.content.Intent().setData(Uri.fromFile(photo)))
        shadowOf(edit).receiveResult(toPicker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        edit.findViewById<EditText>(R.id.edt_fname).setText("Bo")
        edit.findViewById<EditText>(R.id.edt_lname).setText("Kim ")
        click(edit, R.id.save)
        awaitDialog("Profile updated successfully")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_ok).performClick()
        assertTrue(edit.isFinishing)
        val server = API.loginWithEmail(hashMapOf("email" to part(user.email), "password" to part("secret1"), "logintype" to part("normal"))).execute().body()!!.data
        assertEquals("Bo Kim", server.first_name + " " + server.last_name)
        assertTrue(server.profile_pic.startsWith(BuildConfig.BASE_URL + "files/"))
        assertEquals(server.profile_pic, Paper.book().read<LoginUserData>("userdata")!!.profile_pic)
        shown.pause().resume()
        assertEquals("Bo", text(view, R.id.val_fname))
    }
}
