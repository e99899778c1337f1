/*
 * Holds one graph point's calorie and duration values, both kept as text.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class GraphData(
    var calorie: String ,
    var duration: String
): Serializable
