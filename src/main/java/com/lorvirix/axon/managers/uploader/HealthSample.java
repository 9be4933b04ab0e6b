/*
 * Holds one health reading and turns lists of readings into the JSON array that is posted as
 * c_health_data objects. A sample is assembled through HealthSampleBuilder, whose setters write
 * straight into the one instance that build returns. The static converter then reads the private
 * fields directly and formats both dates with a single UTC formatter per call.
 */
package com.lorvirix.axon.managers.uploader;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One health reading as it is posted to an account's c_health_data: its type, a random id, the
 * time it covers, its value as text, and the source and device that recorded it.
 */
public class HealthSample {

    /**
     * The trailing 'Z' is a quoted literal, not a zone pattern, so the text is only true UTC when
     * the formatter's zone is UTC, as in the converter; for example, epoch 0 formats as
     * "1970-01-01T00:00:00.000Z".
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private HealthFitDataType healthType;
    private long uuid;
    /**
     * The converter formats both start and end, so both must be set on every sample before
     * conversion.
     */
    private Date start;
    private Date end;
    private String data;
    private String sourceName;
    private String sourceAppPackageName;
    private String deviceUid;
    private String deviceManufacturer;
    private String deviceModel;

    public long getUuid() {
        return uuid;
    }

    public Date getStart() {
        return start;
    }

    /**
     * One c_health_data object per sample, in order. Dates are written in UTC; the id as a string,
     * as it may exceed what a JSON number holds exactly.
     */
    @NonNull
    public static JsonArray convertHealthSamplesListToJsonArray(@NonNull List<HealthSample> samples) {
        // The formatter is made per call, so no instance is shared between threads, and Locale.US
        // keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        JsonArray jsonArray = new JsonArray();
        for (HealthSample sample : samples) {
            JsonObject json = new JsonObject();
            json.addProperty("c_type", String.valueOf(sample.healthType));
            json.addProperty("c_uuid", String.valueOf(sample.uuid));
            // Formatting a null Date throws NullPointerException, so a sample built without start
            // or end fails the whole conversion.
            json.addProperty("c_start", dateFormat.format(sample.start));
            json.addProperty("c_end", dateFormat.format(sample.end));
            // Gson stores a null string as JSON null, so any text field left unset is posted as
            // null rather than omitted.
            json.addProperty("c_value", sample.data);
            json.addProperty("c_source_name", sample.sourceName);
            json.addProperty("c_source_app", sample.sourceAppPackageName);
            json.addProperty("c_device_uid", sample.deviceUid);
            json.addProperty("c_device_manufacturer", sample.deviceManufacturer);
            json.addProperty("c_device_model", sample.deviceModel);
            jsonArray.add(json);
        }
        return jsonArray;
    }

    /**
     * All setters fill the same HealthSample, and build returns that object without copying it. A
     * setter called after build therefore changes the sample already built, so use a new builder
     * for each sample.
     */
    public static class HealthSampleBuilder {
        private final HealthSample sample = new HealthSample();

        public HealthSampleBuilder setHealthType(HealthFitDataType healthType) {
            sample.healthType = healthType;
            return this;
        }

        public HealthSampleBuilder setUUID(long uuid) {
            sample.uuid = uuid;
            return this;
        }

        public HealthSampleBuilder setStartDate(Date start) {
            sample.start = start;
            return this;
        }

        public HealthSampleBuilder setEndDate(Date end) {
            sample.end = end;
            return this;
        }

        public HealthSampleBuilder setData(String data) {
            sample.data = data;
            return this;
        }

        public HealthSampleBuilder setSource(String name, String appPackageName) {
            sample.sourceName = name;
            sample.sourceAppPackageName = appPackageName;
            return this;
        }

        public HealthSampleBuilder setDevice(String uid, String manufacturer, String model) {
            sample.deviceUid = uid;
            sample.deviceManufacturer = manufacturer;
            sample.deviceModel = model;
            return this;
        }

        public HealthSample build() {
            return sample;
        }
    }
}
