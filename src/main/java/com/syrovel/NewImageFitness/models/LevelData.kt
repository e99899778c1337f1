/*
 * Pairs an id and name, both empty by default, with a selection flag that must be given.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class LevelData(
    var id: String = "",
    var name: String = "",
    var isSelect: Boolean
): Serializable
