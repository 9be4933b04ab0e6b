package com.lorvirix.axon.managers.uploader.gfituploader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each {@link HealthFitDataType} onto the Google Fit data type it is read from and the field
 * that holds its value, and turns those values into what is uploaded.
 */
public class GFitUtils {

    // Tables in the order of HealthFitDataType: its Fit data type and the field of interest.
    private static final DataType[] FIT_TYPES = {
            DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_WEIGHT, DataType.TYPE_HEIGHT, DataType.TYPE_HEART_RATE_BPM};
    private static final Field[] FIELDS = {
            Field.FIELD_STEPS, Field.FIELD_WEIGHT, Field.FIELD_HEIGHT, Field.FIELD_BPM};

    /**
     * The Fit data types of the given types, each once and in order; empty for a null list.
     */
    @NonNull
    public static ArrayList<DataType> dataTypesArrayFromHealthFitDataType(@Nullable List<HealthFitDataType> types) {
        ArrayList<DataType> dataTypes = new ArrayList<>();
        if (types != null) {
            for (HealthFitDataType type : types) {
                DataType dataType = googleFitDataTypeFromHealthFitDataType(type);
                if (dataType != null && !dataTypes.contains(dataType)) {
                    dataTypes.add(dataType);
                }
            }
        }
        return dataTypes;
    }

    /**
     * Options asking read access to readTypes and write access to writeTypes; either may be null.
     */
    @NonNull
    public static FitnessOptions buildFitnessOptions(@Nullable ArrayList<DataType> readTypes, @Nullable ArrayList<DataType> writeTypes) {
        FitnessOptions.Builder builder = FitnessOptions.builder();
        if (readTypes != null) {
            for (DataType dataType : readTypes) builder.addDataType(dataType, FitnessOptions.ACCESS_READ);
        }
        if (writeTypes != null) {
            for (DataType dataType : writeTypes) builder.addDataType(dataType, FitnessOptions.ACCESS_WRITE);
        }
        return builder.build();
    }

    @Nullable
    public static Field interestedFieldFromHealthFitType(@Nullable HealthFitDataType type) {
        return type == null ? null : FIELDS[type.ordinal()];
    }

    /**
     * @return the type read from this Fit data type and field, or null when none is.
     */
    @Nullable
    public static HealthFitDataType healthFitDataTypeFromGoogleFitType(@Nullable DataType dataType, @Nullable Field field) {
        for (int i = 0; i < FIT_TYPES.length; i++) {
            if (FIT_TYPES[i].equals(dataType) && FIELDS[i].equals(field)) {
                return HealthFitDataType.values()[i];
            }
        }
        return null;
    }

    /**
     * Values are uploaded in the units the study keeps: Fit gives heights in metres and they are
     * uploaded in centimetres; steps (count), weight (kg) and heart rate (bpm) go as they are.
     */
    @NonNull
    public static Value convertToLorvirixStandarValues(@Nullable Field field, @NonNull Value value) {
        if (!Field.FIELD_HEIGHT.equals(field)) {
            return value;
        }
        Value centimetres = new Value(Field.FORMAT_FLOAT);
        centimetres.setFloat(value.asFloat() * 100);
        return centimetres;
    }

    @NonNull
    public static String getStringFromValue(@NonNull Value value) {
        return value.getFormat() == Field.FORMAT_INT32 ? String.valueOf(value.asInt()) : String.valueOf(value.asFloat());
    }

    @Nullable
    public static DataType googleFitDataTypeFromHealthFitDataType(@Nullable HealthFitDataType type) {
        return type == null ? null : FIT_TYPES[type.ordinal()];
    }
}
