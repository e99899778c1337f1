/*
 * Wraps a graph result as a success flag, a message and a list of GraphData points.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class GraphReponsePojo
    (var success: Boolean,
     var message: String,
     var data:java.util.ArrayList<GraphData>):Serializable
