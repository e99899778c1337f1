/*
 * Pairs a success flag and message with a list of ProgramData summaries.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class ProgramsRespons(
    var success: Boolean,
    var message: String,
    var data: ArrayList<ProgramData>
):Serializable
