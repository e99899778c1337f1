/*
 * Holds duration bounds min and max as strings, not numbers.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class DurationData(
        var min: String,
        var max: String) : Serializable
