/*
 * Serializable product record in which every field, even the deleted flag and timestamps, is a
 * non-null String.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class ProductData(
    var id: String,
    var title: String,
    var cover_image: String,
    var description: String,
    var picture: String,
    var is_deleted: String,
    var created: String,
    var modified: String
):Serializable
