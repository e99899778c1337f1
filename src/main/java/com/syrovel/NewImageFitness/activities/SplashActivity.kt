package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import com.syrovel.NewImageFitness.MainActivity
import com.syrovel.NewImageFitness.R
import io.paperdb.Paper

/**
 * Launcher: after a short delay, logged out → welcome; logged in but never reached the main screen
 * ("isfirsttime") → first filter; otherwise → main.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        mHandler.postDelayed({
            val next = if (!Paper.book().read("islogin", false)!!) {
                WelcomeActivity::class.java
            } else if (Paper.book().read("isfirsttime", false)!!) {
                FirstFilterActivity::class.java
            } else {
                MainActivity::class.java
            }
            startActivity(Intent(this, next))
            finish()
        }, 2000)
    }
}
