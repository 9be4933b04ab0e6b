/*
 * Describes one time window of a health data type to upload, with an id built from the type and
 * both bounds. After construction only the start can change.
 */
package com.lorvirix.axon.managers.uploader.gfituploader

import com.lorvirix.axon.managers.uploader.HealthFitDataType
import java.util.Date

internal class GFitUploadBlock(type: HealthFitDataType, from: Date, val to: Date) {

    constructor(type: HealthFitDataType, from: Long, to: Long) : this(type, Date(from), Date(to))

    var from: Date = from
        private set

    var dataType: HealthFitDataType = type
        private set

    /**
     * A type printing as STEPS from 1000 to 2000 gives "STEPS_1000_2000". The id follows
     * updateFrom changes.
     */
    val id: String
        get() = "${dataType}_${from.time}_${to.time}"

    val fromMillis: Long
        get() = from.time

    val toMillis: Long
        get() = to.time

    fun updateFrom(from: Date) {
        this.from = from
    }

}
