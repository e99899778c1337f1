/*
 * A Robolectric test that logging in identifies the Mixpanel user and that events reach the
 * endpoint at BASE_URL plus "mixpanel/received". received fetches that endpoint, parses a JSON
 * array of batches and flattens it into one list of event or profile objects. prop reads a key
 * from an object's "properties", or gives null when either is missing.
 */
package com.syrovel.NewImageFitness.analytics

import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.BuildConfig
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import com.syrovel.NewImageFitness.activities.LoginActivity
import com.syrovel.NewImageFitness.activities.ProductFiltersActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyticsManagerTest : AppTest() {

    /** What the Mixpanel SDK has posted to the stand-in endpoint, one object per event or profile update. */
    private fun received() = Gson().fromJson(OkHttpClient().newCall(Request.Builder().url(BuildConfig.BASE_URL + "mixpanel/received").build())
        .execute().body!!.string(), JsonArray::class.java).flatMap { it.asJsonArray }.map { it.asJsonObject }

    /**
     * A null result, rather than an exception, lets profile updates without "properties" simply
     * fail the match.
     */
    private fun JsonObject.prop(key: String) = getAsJsonObject("properties")?.get(key)?.asString

    @Test
    fun loginIdentifiesTheUserAndEventsReachTheEndpoint() {
        val user = signUp()
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.edt_emailfp).setText(user.email)
        login.findViewById<EditText>(R.id.edt_pass).setText("secret1")
        click(login, R.id.login)
        awaitScreen(ProductFiltersActivity::class.java)
        // After login, the Mixpanel distinct id is the user's id.
        assertEquals(user.id, login.analyticsManager.mixpanel.distinctId)
        val main = start(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.progress
        // flush sends queued events now. waitFor then polls the endpoint until the Progress screen
        // view arrives under the user's id.
        main.analyticsManager.mixpanel.flush()
        waitFor { received().any { it.get("event")?.asString == "Screen view" && it.prop("Screen") == "Progress" && it.prop("distinct_id") == user.id } }
        // The Login event carries the user's full name as "User name".
        assertTrue(received().any { it.get("event")?.asString == "Login" && it.prop("User name") == "Ann Lee" })
    }
}
