/*
 * Entry screen for a logged-out user: the sign-up button opens RegisterActivity with "from" set to
 * "welcome", and the sign-in button opens SocialLoginActivity, both with the same enter and exit
 * slide animation.
 */
package com.syrovel.NewImageFitness.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.syrovel.NewImageFitness.R

class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        findViewById<View>(R.id.btnSignUp).setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("from", "welcome")
            startActivity(intent)
            // overridePendingTransition has to follow startActivity to apply to the transition it
            // just began.
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
        findViewById<View>(R.id.btnSignIn).setOnClickListener {
            startActivity(Intent(this, SocialLoginActivity::class.java))
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }
}
