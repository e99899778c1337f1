/*
 * Wraps a success flag and message around a list of DashboardData entries.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class HowToResponse(var success: Boolean,
                         var message: String,
                         var data: ArrayList<DashboardData> ) : Serializable
