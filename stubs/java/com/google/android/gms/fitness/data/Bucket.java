// Stand-in for Fit's Bucket.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class Bucket {
    public List<DataSet> getDataSets() { return new ArrayList<>(); }
}
