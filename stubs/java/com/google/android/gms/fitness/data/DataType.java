// Stand-in for Fit's DataType, Parcelable.
package com.google.android.gms.fitness.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class DataType implements Parcelable {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", Field.FIELD_WEIGHT);
    public static final DataType TYPE_HEIGHT = new DataType("com.google.height", Field.FIELD_HEIGHT);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", Field.FIELD_BPM);
    /**
     * Only four types exist here, far fewer than in Fit; a parcel holds just the index into this
     * array, so unparceling returns the same shared instance.
     */
    private static final DataType[] ALL = {TYPE_STEP_COUNT_DELTA, TYPE_WEIGHT, TYPE_HEIGHT, TYPE_HEART_RATE_BPM};

    public static final Creator<DataType> CREATOR = new Creator<DataType>() {
        @Override
        public DataType createFromParcel(Parcel in) { return ALL[in.readInt()]; }

        @Override
        public DataType[] newArray(int size) { return new DataType[size]; }
    };

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Arrays.asList(fields);
    }

    public String getName() { return name; }
    public List<Field> getFields() { return fields; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeInt(Arrays.asList(ALL).indexOf(this)); }
}
