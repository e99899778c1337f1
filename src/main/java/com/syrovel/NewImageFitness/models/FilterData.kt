/*
 * Collects product, focus and level lists plus one DurationData; serializing it serializes every
 * contained element.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable
import java.util.ArrayList

data class FilterData(
        var products: ArrayList<ProductData>,
        var focus: ArrayList<FocusData>,
        var level: ArrayList<LevelData>,
        var duration: DurationData) : Serializable
