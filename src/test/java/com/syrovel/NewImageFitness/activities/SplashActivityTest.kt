/*
 * Robolectric tests of where the app starts and how the welcome screen leads on. launch looks up
 * the manifest's launcher activity, runs it, lets its main looper advance two seconds, and returns
 * the name of the screen it started. A logged-out start opens WelcomeActivity and a first-time
 * user gets FirstFilterActivity. Once "isfirsttime" is false, MainActivity opens.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import com.syrovel.NewImageFitness.AppTest
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SplashActivityTest : AppTest() {

    /** The manifest's launcher, as the system starts it, after its delay. */
    private fun launch(): String? {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher class is looked up by name, so the test follows the manifest, and the cast
        // expects it to be SplashActivity.
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<SplashActivity>, launcher).setup().get()
        // Advancing the looper two seconds runs whatever the splash screen posted with a delay.
        shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(2))
        return nextScreen()
    }

    @Test
    fun opensWelcomeWhenLoggedOutAndRoutesALoggedInUser() {
        assertEquals(WelcomeActivity::class.java.name, launch())
        signUp(firstTime = true)
        assertEquals(FirstFilterActivity::class.java.name, launch())
        Paper.book().write("isfirsttime", false)
        assertEquals(MainActivity::class.java.name, launch())
    }

    @Test
    fun welcomeLeadsToSignUpAndSignIn() {
        val welcome = start(WelcomeActivity::class.java)
        click(welcome, R.id.btnSignUp)
        // The intent is read directly rather than through nextScreen, so its "from" extra can be
        // checked.
        val signUp = shadowOf(app).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, signUp.component!!.className)
        assertEquals("welcome", signUp.getStringExtra("from"))
        click(welcome, R.id.btnSignIn)
        assertEquals(SocialLoginActivity::class.java.name, nextScreen())
        val register = start(RegisterActivity::class.java, Intent().putExtra("from", "welcome"))
        // The sign-in link on the register screen also leads to social login.
        click(register, R.id.label_sign_in)
        assertEquals(SocialLoginActivity::class.java.name, nextScreen())
    }
}
