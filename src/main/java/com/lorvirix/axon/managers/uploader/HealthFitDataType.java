package com.lorvirix.axon.managers.uploader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The health data types the study can ask access to and upload. Each travels as its name (a
 * permission's subtype, preference keys, upload bundles and the samples' c_type), which
 * {@link #fromString(String)} reads back.
 */
public enum HealthFitDataType {
    STEPS("steps", 30),
    WEIGHT("weight", 365),
    HEIGHT("height", 365),
    HEART_RATE("heartRate", 7);

    private final String value;
    private final int maxNumberOfDaysToRequestSamples;

    HealthFitDataType(String value, int maxNumberOfDaysToRequestSamples) {
        this.value = value;
        this.maxNumberOfDaysToRequestSamples = maxNumberOfDaysToRequestSamples;
    }

    /**
     * @return the type named so, or null for an unknown or null name.
     */
    @Nullable
    public static HealthFitDataType fromString(@Nullable String value) {
        for (HealthFitDataType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The longest period read in one request: dense types (heart rate) get short periods, sparse
     * ones (weight, height) long ones.
     */
    public int getMaxNumberOfDaysToRequestSamples() {
        return maxNumberOfDaysToRequestSamples;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
