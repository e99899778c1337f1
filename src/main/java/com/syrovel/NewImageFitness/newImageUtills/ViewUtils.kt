/*
 * Small view helpers: show an error on a text field and move focus to it, and load an image URL
 * into an ImageView through Glide.
 */
package com.syrovel.NewImageFitness.newImageUtills

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

fun TextView.setErrorFocus(msg: String) {
    error = msg
    requestFocus()
}

/**
 * A plain-function form under its own JVM name, so Java can call it.
 */
@JvmName("setErrorFocusOf")
fun setErrorFocus(view: TextView, msg: String) = view.setErrorFocus(msg)

fun ImageView.loadCoverUrl(url: String) {
    Glide.with(this).load(url).into(this)
}

fun ImageView.setImage(url: String) = loadCoverUrl(url)
