/*
 * Wraps one FilterData with a success flag and message.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class FilterResponse(
        var success: Boolean,
        var message: String,
        var data: FilterData) : Serializable
