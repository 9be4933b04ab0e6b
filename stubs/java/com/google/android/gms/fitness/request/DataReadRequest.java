// Stand-in for Fit's DataReadRequest.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {
    private final List<DataType> dataTypes = new ArrayList<>();
    private long startMillis;
    private long endMillis;

    public List<DataType> getDataTypes() { return dataTypes; }
    public long getStartTime(TimeUnit timeUnit) { return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit timeUnit) { return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS); }

    public static final class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder read(DataType dataType) { request.dataTypes.add(dataType); return this; }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            request.startMillis = timeUnit.toMillis(start);
            request.endMillis = timeUnit.toMillis(end);
            return this;
        }

        /**
         * Returns the request without the checks Fit's build makes on the time range and the data
         * types.
         */
        public DataReadRequest build() { return request; }
    }
}
