/*
 * Holds one workout record, with every value stored as a string, plus flags that let the same type
 * also act as a list header row; it implements Serializable so Java serialization can carry it
 * whole.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

/**
 * All 23 properties are mutable and have defaults, so the no-argument constructor works and fields
 * can be set later; the generated equals and hashCode compare every property.
 */
data class WorkoutData(
    var id: String = "",
    var user_id: String = "",
    var product_id: String = "",
    var title: String = "",
    var description: String = "",
    var calorie: String = "",
    var difficulty_level: String = "",
    var difficulty_name: String = "",
    var media: String = "",
    var media_type: String = "",
    var thumbnail: String = "",
    var duration: String = "",
    var focus_id: String = "",
    var is_deleted: String = "",
    var created: String = "",
    var modified: String = "",
    var focus_name: String = "",
    var focuses_id: String = "",
    var playlist: String = "",
    var completed_date: String = "",
    var idAdded: Boolean = false,
    var isHeader: Boolean = false,
    var headerName: String = ""

) : Serializable
