/*
 * Pairs an id and name with a selection flag.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

/**
 * isSelect has no default, so omitting id or name needs named arguments.
 */
data class FocusData(
        var id: String = "",
        var name: String = "",
        var isSelect: Boolean) : Serializable
