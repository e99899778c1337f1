/*
 * Groups a program's name and description with its serializable list of WorkoutData entries.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class ProgramDetailData(
    var name: String,
    var description: String,
    var exercises: ArrayList<WorkoutData>
):Serializable
