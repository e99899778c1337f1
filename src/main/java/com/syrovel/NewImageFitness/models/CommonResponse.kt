/*
 * Pairs a success flag with a message; instances support Java serialization.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class CommonResponse(
        var success: Boolean,
        var message: String) : Serializable
