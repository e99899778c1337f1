package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.apiServices.RetrofitClientInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.util.UUID

/** Robolectric's legacy ImageDecoder has no SDK 35 file-descriptor nCreate (ImageView.setImageURI(file) reaches it): read the file as a stream. */
@Implements(ImageDecoder::class)
class FdImageDecoder : ShadowImageDecoder() {
    companion object {
        @Implementation(minSdk = 34) @JvmStatic
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            nCreate(FileInputStream(fd), ByteArray(8192), preferAnimation, src)
    }
}

class RegisterActivityTest : AppTest() {

    /** Waits for the app's message dialog ([dialogText] fails while the loader is the newest dialog). */
    private fun await(message: String) = waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.ios_text)?.text?.toString() == message }
    private val fields = intArrayOf(R.id.edt_fname, R.id.edt_lname, R.id.edt_email, R.id.edt_pass)

    private fun register() = start(RegisterActivity::class.java, Intent().putExtra("from", "welcome"))

    private fun fill(a: Activity, values: List<String>) = fields.forEachIndexed { i, id ->
        a.findViewById<EditText>(id).apply { setText(values[i]); error = null }
    }

    /** Picks a picture as a user does: the picker screen, then the system's content chooser. */
    private fun pickPicture(a: Activity) {
        val png = File(app.cacheDir, "me.png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(a, R.id.img_profile)
        val pick = shadowOf(a).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick.intent).setup().get()
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        shadowOf(a).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(app).clearNextStartedActivities()
    }

    @Test
    @Config(shadows = [FdImageDecoder::class])
    fun signsUpWithPictureThenRefusesTheSameEmail() {
        val form = listOf("Ann", "Lee", "n" + UUID.randomUUID() + "@example.com", "secret1")
        val first = register()
        pickPicture(first)
        fill(first, form)
        click(first, R.id.aivCheck)
        click(first, R.id.tv_register)
        awaitScreen(ProductFiltersActivity::class.java)
        val map = hashMapOf("email" to part(form[2]), "password" to part(form[3]), "logintype" to part("normal"))
        val user = RetrofitClientInstance.API.loginWithEmail(map).execute().body()!!.data
        assertTrue(user.profile_pic, user.profile_pic.matches(Regex(BuildConfig.BASE_URL + "files/.+\\.jpg")))
        val again = register()
        fill(again, form)
        click(again, R.id.aivCheck)
        click(again, R.id.tv_register)
        await("This e-mail is already registered")
        assertNull(nextScreen())
    }

    @Test
    fun fieldChecksShowTheirMessageAndSendNothing() {
        val a = register()
        val good = listOf("Ann", "Lee", "ann@example.com", "secret1")
        for ((i, value, msg) in listOf(Triple(0, " ", R.string.pleaseEnterFirstName), Triple(1, "", R.string.enterlastname),
                Triple(2, "", R.string.enteremail), Triple(2, "ann@example", R.string.TXT_MSG_INVALID_EMAIL),
                Triple(3, "", R.string.TXT_MSG_PASSWORD_INVALID), Triple(3, "12345", R.string.paswrdLength))) {
            fill(a, good.toMutableList().also { it[i] = value })
            click(a, R.id.tv_register)
            fields.forEachIndexed { j, id -> assertEquals(if (j == i) a.getString(msg) else null, a.findViewById<EditText>(id).error?.toString()) }
            assertNull(ShadowDialog.getLatestDialog())
        }
        fill(a, good)
        click(a, R.id.tv_register)
        assertEquals(a.getString(R.string.tc_validation), dialogText())
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun termsAndPrivacyLinksOpenTheirText() {
        val a = register()
        val label = a.findViewById<TextView>(R.id.atvCheckText)
        for ((title, type, body) in listOf(Triple("Terms of Service", "terms", R.string.terms_of_service_text),
                Triple("Privacy Policy", "privacy", R.string.privacy_policy_text))) {
            val text = label.text as Spanned
            val at = text.indexOf(title)
            val span = text.getSpans(at, at + title.length, ClickableSpan::class.java).single()
            assertEquals(at to at + title.length, text.getSpanStart(span) to text.getSpanEnd(span))
            span.onClick(label)
            val next = awaitScreen(TermsActivity::class.java)
            assertEquals(listOf(type, title, "register"), listOf("type", "title", "from").map { next.getStringExtra(it) })
            val terms = start(TermsActivity::class.java, next)
            assertEquals(title, text(terms, R.id.tvTitle))
            assertEquals(app.getString(body), text(terms, R.id.tvContent))
        }
    }
}
