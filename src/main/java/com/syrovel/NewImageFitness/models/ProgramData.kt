/*
 * Holds one program's id, name, description, duration and exercise count or list, all as plain
 * Java-serializable strings.
 */
package com.syrovel.NewImageFitness.models

import java.io.Serializable

data class ProgramData(var id:String,var name: String,var description: String,var duration:String,var exercises: String):Serializable
