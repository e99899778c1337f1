/*
 * Pairs a success flag and message with one ProgramDetailData payload.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class ProgramDetailResponse(
    var success: Boolean,
    var message: String,
    var data: ProgramDetailData
):Serializable
