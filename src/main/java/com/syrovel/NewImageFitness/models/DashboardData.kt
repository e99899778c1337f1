/*
 * Groups product title, cover strings and a WorkoutData list; serializing it also serializes every
 * listed workout.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable
import java.util.ArrayList

data class DashboardData(
        var product_title: String,
        var cover_text: String,
        var cover: String,
        var cover_title: String,
        var cover_image: String,
        var workout: ArrayList<WorkoutData>) : Serializable
