/*
 * Robolectric tests of the sign-up screen. They cover a full registration with a picked picture
 * and a refused repeat of the same address. They also cover each field check, the terms prompt,
 * and the two links in the terms label. register always starts RegisterActivity with "from" set to
 * "welcome". fill writes the four fields in the order of fields and clears any stale error.
 */
package com.syrovel.NewImageFitness.activities

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

class RegisterActivityTest : AppTest() {

    /**
     * fill and the field-check loop both index this array and the values list by the same
     * position, so this order must match theirs.
     */
    private val fields = intArrayOf(R.id.edt_fname, R.id.edt_lname, R.id.edt_email, R.id.edt_pass)

    private fun register() = start(RegisterActivity::class.java, Intent().putExtra("from", "welcome"))

    private fun fill(a: Activity, values: List<String>) = fields.forEachIndexed { i, id ->
        a.findViewById<EditText>(id).apply { setText(values[i]); error = null }
    }

    @Test
    fun signsUpWithPictureThenRefusesTheSameEmail() {
        // A random address keeps the first registration from clashing with accounts already on the
        // server.
        val form = listOf("Ann", "Lee", "n" + UUID.randomUUID() + "@example.com", "secret1")
        val first = register()
        pickPicture(first, R.id.img_profile)
        fill(first, form)
        // aivCheck ticks the terms box. Without it the form stops at the tc_validation dialog, as
        // the field-check test shows.
        click(first, R.id.aivCheck)
        click(first, R.id.tv_register)
        awaitScreen(ProductFiltersActivity::class.java)
        // A server login returns the stored profile, whose picture URL must be a .jpg under the
        // server's files path. The URL doubles as the failure message.
        val user = serverLogin(form[2], form[3]).data
        assertTrue(user.profile_pic, user.profile_pic.matches(Regex(BuildConfig.BASE_URL + "files/.+\\.jpg")))
        val again = register()
        fill(again, form)
        click(again, R.id.aivCheck)
        click(again, R.id.tv_register)
        awaitDialog("This e-mail is already registered")
        assertNull(nextScreen())
    }

    @Test
    fun fieldChecksShowTheirMessageAndSendNothing() {
        val a = register()
        val good = listOf("Ann", "Lee", "ann@example.com", "secret1")
        // Each triple puts one bad value at index i of good, with the message that field should
        // show. The bad values are a blank first name, an empty last name, an empty or dotless
        // e-mail, an empty password, and a five-character password.
        for ((i, value, msg) in listOf(Triple(0, " ", R.string.pleaseEnterFirstName), Triple(1, "", R.string.enterlastname),
                Triple(2, "", R.string.enteremail), Triple(2, "ann@example", R.string.TXT_MSG_INVALID_EMAIL),
                Triple(3, "", R.string.TXT_MSG_PASSWORD_INVALID), Triple(3, "12345", R.string.paswrdLength))) {
            fill(a, good.toMutableList().also { it[i] = value })
            click(a, R.id.tv_register)
            // Only field i may carry an error, and no dialog may appear.
            fields.forEachIndexed { j, id -> assertEquals(if (j == i) a.getString(msg) else null, a.findViewById<EditText>(id).error?.toString()) }
            assertNull(ShadowDialog.getLatestDialog())
        }
        // With every field valid but the terms box unticked, the terms prompt is the only dialog
        // shown.
        fill(a, good)
        click(a, R.id.tv_register)
        assertEquals(a.getString(R.string.tc_validation), dialogText())
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun termsAndPrivacyLinksOpenTheirText() {
        val a = register()
        val label = a.findViewById<TextView>(R.id.atvCheckText)
        // Each triple holds the visible link text, the "type" extra TermsActivity should receive,
        // and the string resource it should display.
        for ((title, type, body) in listOf(Triple("Terms of Service", "terms", R.string.terms_of_service_text),
                Triple("Privacy Policy", "privacy", R.string.privacy_policy_text))) {
            val text = label.text as Spanned
            val at = text.indexOf(title)
            // Exactly one ClickableSpan covers the title, and its bounds must match the title text
            // exactly.
            val span = text.getSpans(at, at + title.length, ClickableSpan::class.java).single()
            assertEquals(at to at + title.length, text.getSpanStart(span) to text.getSpanEnd(span))
            span.onClick(label)
            val next = awaitScreen(TermsActivity::class.java)
            assertEquals(listOf(type, title, "register"), listOf("type", "title", "from").map { next.getStringExtra(it) })
            // The started intent itself is used to open TermsActivity, which shows the title and
            // the full text.
            val terms = start(TermsActivity::class.java, next)
            assertEquals(title, text(terms, R.id.tvTitle))
            assertEquals(app.getString(body), text(terms, R.id.tvContent))
        }
    }
}
