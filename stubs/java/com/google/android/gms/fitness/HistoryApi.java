// Stand-in for Fit's HistoryApi: reads an in-memory history that runs and tests fill.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class HistoryApi {
    private final List<DataPoint> history = new ArrayList<>();

    /**
     * addToHistory and clearHistory exist only here; Fit's HistoryApi has no such methods, and
     * readData below serves only what they store.
     */
    public synchronized void addToHistory(DataPoint... points) { history.addAll(Arrays.asList(points)); }
    public synchronized void clearHistory() { history.clear(); }

    /** One data set per asked type: its points that start within [start, end), oldest first. */
    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            List<DataPoint> points = new ArrayList<>();
            for (DataPoint point : history) {
                long start = point.getStartTime(MILLISECONDS);
                if (point.getDataType() == type && start >= request.getStartTime(MILLISECONDS) && start < request.getEndTime(MILLISECONDS)) points.add(point);
            }
            Collections.sort(points, (a, b) -> Long.compare(a.getStartTime(MILLISECONDS), b.getStartTime(MILLISECONDS)));
            dataSets.add(new DataSet(points));
        }
        return new PendingResult<>(new DataReadResult(dataSets));
    }
}
