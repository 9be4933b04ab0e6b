// Stand-in for Fit's DataReadResult; reads are unbucketed.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.ArrayList;
import java.util.List;

public class DataReadResult {
    private final List<DataSet> dataSets;

    public DataReadResult(List<DataSet> dataSets) { this.dataSets = dataSets; }

    /**
     * Always empty: reads here are never bucketed.
     */
    public List<Bucket> getBuckets() { return new ArrayList<>(); }
    public List<DataSet> getDataSets() { return dataSets; }
}
