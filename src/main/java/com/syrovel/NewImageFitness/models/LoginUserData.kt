/*
 * Holds a signed-in user's profile, linked social ids, settings and device details as one
 * serializable value, with every field a non-null String.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

/**
 * Being a data class, equality and hashing compare all eighteen fields.
 */
data class LoginUserData(

    var id: String,
    var first_name: String,
    var last_name: String,
    var email: String,
    var profile_pic: String,
    var user_type: String,
    var facebook_id: String,
    var google_id: String,
    var apple_id: String,
    var autoplay_video: String,
    var push_status: String,
    var status: String,
    var verify_link: String,
    var device_id : String,
    var device_type : String,
    var device_token : String,
    var login_type : String,
    var social_type : String

):Serializable
