/*
 * Wraps one DashboardData with the success flag and message.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class DashboardResponse(
        var success: Boolean,
        var message: String,
        var data: DashboardData) : Serializable
