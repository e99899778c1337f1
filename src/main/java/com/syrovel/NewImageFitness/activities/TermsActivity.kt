package com.syrovel.NewImageFitness.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.syrovel.NewImageFitness.R

/**
 * Shows the terms of service or the privacy policy ("type" extra) under the given "title". "from"
 * picks the exit animation matching how the screen was opened.
 */
class TermsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.tvContent).setText(
            if (intent.getStringExtra("type") == "privacy") R.string.privacy_policy_text else R.string.terms_of_service_text
        )
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        if (intent.getStringExtra("from") == "register") {
            overridePendingTransition(R.anim.stay, R.anim.slide_down)
        } else {
            overridePendingTransition(0, R.anim.animation_leave)
        }
    }
}
