package com.lorvirix.axon.model.step

/**
 * The kinds of consent section, by their `c_section_type` value.
 */
enum class ConsentSectionType(val value: String) {
    ConsentSectionTypeOverview("overview"),
    ConsentSectionTypeDataGathering("data_gathering"),
    ConsentSectionTypePrivacy("privacy"),
    ConsentSectionTypeDataUse("data_use"),
    ConsentSectionTypeTimeCommitment("time_commitment"),
    ConsentSectionTypeSurveys("surveys"),
    ConsentSectionTypeTasks("tasks"),
    ConsentSectionTypeWithdrawal("withdrawal"),
    Custom("custom");

    companion object {
        /** Custom for any other value. */
        fun fromString(value: String?) = values().firstOrNull { it.value == value } ?: Custom
    }
}
