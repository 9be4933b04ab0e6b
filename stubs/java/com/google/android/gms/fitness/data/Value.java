// Stand-in for Fit's Value.
package com.google.android.gms.fitness.data;

public class Value {
    private final int format;
    private int intValue;
    private float floatValue;

    public Value(int format) { this.format = format; }
    public int getFormat() { return format; }
    /**
     * Fit checks the format here; this stub doesn't.
     */
    public int asInt() { return intValue; }
    public float asFloat() { return floatValue; }
    public void setInt(int value) { intValue = value; }
    public void setFloat(float value) { floatValue = value; }
}
