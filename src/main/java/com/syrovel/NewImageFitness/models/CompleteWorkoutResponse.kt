/*
 * Wraps a success flag and message around a list of WorkoutData entries.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable
import java.util.ArrayList

data class CompleteWorkoutResponse(
        var success: Boolean,
        var message: String,
        var data: ArrayList<WorkoutData>) : Serializable
