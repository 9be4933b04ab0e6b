// Stand-in for Fit's DataPoint.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final DataSource dataSource;
    private final Map<Field, Value> values = new HashMap<>();
    /**
     * Times are held in milliseconds, so sub-millisecond parts are dropped, unlike Fit's
     * DataPoint, which keeps nanoseconds.
     */
    private long startMillis;
    private long endMillis;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        for (Field field : dataSource.getDataType().getFields()) values.put(field, new Value(field.getFormat()));
    }

    public static DataPoint create(DataSource dataSource) { return new DataPoint(dataSource); }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        startMillis = timeUnit.toMillis(startTime);
        endMillis = timeUnit.toMillis(endTime);
        return this;
    }

    public DataType getDataType() { return dataSource.getDataType(); }
    public DataSource getDataSource() { return dataSource; }

    public Value getValue(Field field) { return values.get(field); }
    public long getStartTime(TimeUnit timeUnit) { return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit timeUnit) { return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS); }
}
