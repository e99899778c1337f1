/*
 * Wraps a success flag and message around a single LoginUserData object.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class LoginResponse(
    var success: Boolean,
    var message: String,
    var data: LoginUserData
) : Serializable
