// Stand-in for Fit's DataSet.
package com.google.android.gms.fitness.data;

import java.util.List;

public class DataSet {
    private final List<DataPoint> dataPoints;

    /**
     * Fit's DataSet has no such public constructor.
     */
    public DataSet(List<DataPoint> dataPoints) { this.dataPoints = dataPoints; }
    public List<DataPoint> getDataPoints() { return dataPoints; }
}
