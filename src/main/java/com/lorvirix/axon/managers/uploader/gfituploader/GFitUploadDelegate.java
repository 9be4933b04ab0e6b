/*
 * Reads health data points from Google Fit history for a rotating list of data types and posts
 * them in chunks to an account's c_health_data endpoint, keeping stored upload blocks that record
 * which date ranges are done. configureApiClientAndConnect must build and connect the client
 * before startUploads, which also needs a stored JSON web token. Control then runs asynchronously:
 * uploadSamplesOfType picks a period, uploadSamplesBetweenDates reads it,
 * uploadBufferSamplesRecursively sends chunks through AsyncTaskUploader, and the success or
 * failure callbacks merge stored blocks and move on to the next type. The shared state is the
 * uploadTypes list, which shrinks as types finish, the rotation position, the per-type last-upload
 * times and the auth token.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.HealthSample;
import com.lorvirix.axon.utils.AxonLogger;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GFitUploadDelegate {

    /**
     * Logging tag for all upload traces; the constructor switches it on, and the per-sample log
     * loop runs only while it is enabled.
     */
    public static String SAMPLES_TAG = "UPLOAD_SAMPLES";

    public static final String C_HEALTH_DATA = "c_health_data";
    public static final String FORWARD_SLASH = "/";
    /**
     * A fault response whose codes are all this value is not treated as a fault by uploadSamples,
     * so a resent sample that already exists counts as accepted.
     */
    public static final String DUPLICATED_KEY_ERROR = "kDuplicateKey";
    public static final String CODE_KEY = "code";
    public static final String FAULTS_KEY = "faults";

    /**
     * Cap on data points per request: a buffer of 600 points is sent as chunks of 250, 250 and
     * 100, each taken from the end of the buffer.
     */
    public static final int MAX_SAMPLES_UPLOAD = 250;
    /**
     * If a type's last completed period is older than this, getPeriodToUpload starts a fresh
     * window ending now instead of walking back from stored blocks.
     */
    public static final long MAX_TIMEMILLIS_TO_CHECK_AGAIN_NEW_SAMPLES = TimeUnit.SECONDS.toMillis(20);
    /**
     * Lower bound in epoch milliseconds; walking backward through history stops once a window
     * reaches it.
     */
    public static final long GOOGLE_FIT_RELEASE_DATE_MILLIS = 1403665200000L;


    /**
     * Told when the run ends: upload is disabled, or every type has been removed from uploadTypes.
     */
    public interface GFitUploadListener {
        void onUploadFinished();
    }

    /**
     * Called once per period when a type's period ends, after success or failure, and drives the
     * move to the next type.
     */
    public interface DataTypeUploadCallback {
        void uploadBetweenDatesCompleted(HealthFitDataType dataType);
    }

    public String accountId;
    public String baseUrl;
    public String apiKey;
    /**
     * Set by startUploads from stored preferences and handed to each AsyncTaskUploader as the
     * bearer token.
     */
    public String authToken;

    /**
     * Time each type last completed a period; read by uploadSamplesOfType to decide whether to
     * look for new samples.
     */
    public Map<HealthFitDataType, Date> timeSinceLastUploadByDataType = new HashMap<>();

    /**
     * The list passed to the constructor is kept itself, not copied, so types removed during a run
     * are also gone from the caller's list.
     */
    public List<HealthFitDataType> uploadTypes;
    public static final Gson gson = new Gson();
    /**
     * Incremented before it is read, so with types [A, B, C] the first type uploaded is B, then C,
     * then A.
     */
    public int currentUploadTypePosition = 0;

    public GFitUploadListener uploadListener;
    public GoogleApiClient apiClient;

    public GFitUploadDelegate(@NonNull String accountId,
                              @NonNull List<HealthFitDataType> typesToUpload,
                              @NonNull String baseUrl,
                              @NonNull String apiKey,
                              @Nullable GFitUploadListener listener) {

        this.uploadTypes = typesToUpload;
        this.accountId = accountId;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.uploadListener = listener;

        // Seeds every type 40 seconds in the past, more than the 20-second threshold, so the first
        // period for each type is a fresh window ending now.
        Date lastUploadDateSimulation = new Date(new Date().getTime() - MAX_TIMEMILLIS_TO_CHECK_AGAIN_NEW_SAMPLES * 2);
        for (HealthFitDataType typeToUpload : typesToUpload) {
            timeSinceLastUploadByDataType.put(typeToUpload, lastUploadDateSimulation);
        }

        AxonLogger.toggleTag(SAMPLES_TAG, true);
    }
    
    /* Setters/getters/helpers */
    
    private boolean isUploadEnabled(Context context) {
        // Checked before each type and after each chunk, so turning upload off stops the run at
        // the next check.
        return GFitPreferences.isUploadEnabled(context, accountId);
    }

    /**
     * Advances and wraps the rotation: with 3 types, position 2 becomes 3, which wraps to 0.
     */
    private HealthFitDataType moveToNextTypeToUploadType() {
        currentUploadTypePosition++;
        if (currentUploadTypePosition >= uploadTypes.size()) {
            currentUploadTypePosition = 0;
        }

        return uploadTypes.get(currentUploadTypePosition);
    }

    /**
     * Finds the stored block that starts exactly at the given instant; used to find the block that
     * begins where a new period ends.
     */
    @Nullable
    private GFitUploadBlock getStoredBlockStartingAt(@NonNull Context context, @NonNull String accountId, @NonNull HealthFitDataType dataType, @NonNull Date date) {
        for (GFitUploadBlock gFitUploadBlock : getStoredUploadBlocks(context, accountId, dataType)) {
            if (gFitUploadBlock.getFromMillis() == date.getTime()) {
                return gFitUploadBlock;
            }
        }
        return null;
    }

    /**
     * Finds the stored block that ends exactly at the given instant; used to find the block that a
     * new period continues backward from.
     */
    @Nullable
    private GFitUploadBlock getStoredBlockEndingAt(@NonNull Context context, @NonNull String accountId,
                                                   @NonNull HealthFitDataType dataType, @NonNull Date date) {
        for (GFitUploadBlock gFitUploadBlock : getStoredUploadBlocks(context, accountId, dataType)) {
            if (gFitUploadBlock.getToMillis() == date.getTime()) {
                return gFitUploadBlock;
            }
        }
        return null;
    }

    @NonNull
    private List<GFitUploadBlock> getStoredUploadBlocks(@NonNull Context context,
                                                        @NonNull String accountId, @NonNull HealthFitDataType dataType) {
        return GFitPreferences.getStoredUploadBlocksOrdered(context, accountId, dataType);
    }

    /**
     * Each data point can yield zero or more samples, so the result can be shorter than the input.
     */
    private List<HealthSample> convertDataPointsListToHealthSamplesList(List<DataPoint> dataPoints, @NonNull HealthFitDataType healthFitDataType) {
        List<HealthSample> samples = new ArrayList<>(dataPoints.size());

        for (DataPoint dataPoint : dataPoints) {
            samples.addAll(getSamplesFromDataPoint(dataPoint, healthFitDataType));
        }

        return samples;
    }

    /**
     * Points from buckets come first and then points from top-level data sets; the order matters
     * because chunks are cut from the end of this list.
     */
    private List<DataPoint> convertDataResultsToDataPointsBuffer(@NonNull DataReadResult dataReadResult) {
        List<DataPoint> bufferedPoints = new LinkedList<>();

        List<DataSet> dataSets = new ArrayList<>();

        for (Bucket bucket : dataReadResult.getBuckets()) {
            dataSets.addAll(bucket.getDataSets());
        }

        dataSets.addAll(dataReadResult.getDataSets());

        for (DataSet dataSet : dataSets) {
            bufferedPoints.addAll(dataSet.getDataPoints());
        }

        return bufferedPoints;
    }

    /**
     * Example: with 600 points and 250 requested, points 350 to 599 are converted and then
     * removed, leaving 350; with 100 points the start is clamped to 0 and the buffer ends empty.
     */
    private List<HealthSample> extractLastSamplesFromBuffer(@NonNull List<DataPoint> dataPoints, int numberOfSamplesToExtract, @NonNull HealthFitDataType healthFitDataType) {
        List<HealthSample> samples = null;

        int endSubListCount = dataPoints.size();
        int startSubListCount = dataPoints.size() - numberOfSamplesToExtract;

        if (startSubListCount < 0) {
            startSubListCount = 0;
        }

        samples = convertDataPointsListToHealthSamplesList(dataPoints.subList(startSubListCount, endSubListCount), healthFitDataType);

        // remove sublist
        dataPoints.subList(startSubListCount, endSubListCount).clear();

        return samples;
    }

    @NonNull
    private List<HealthSample> getSamplesFromDataPoint(@NonNull DataPoint dataPoint, @NonNull HealthFitDataType dataType) {

        List<HealthSample> samples = new ArrayList<>();

        if (dataPoint != null && dataPoint.getDataType() != null && dataPoint.getDataType().getFields().size() != 0) {

            Field interestedField;
            for (Field field : dataPoint.getDataType().getFields()) {

                interestedField = GFitUtils.interestedFieldFromHealthFitType(dataType);
                if (!field.equals(interestedField)) {
                    AxonLogger.log(SAMPLES_TAG, "Ignored field " + field + " for batch type: " + dataType);
                    continue;
                }

                // A field with no mapped HealthFitDataType produces no sample.
                HealthFitDataType type = GFitUtils.healthFitDataTypeFromGoogleFitType(dataPoint.getDataType(), field);
                if (type == null) continue;

                AxonLogger.log(SAMPLES_TAG, "Uploading datapoints of type: " + type +
                        " (field: " + field + ") for batch type: " + dataType);

                // The value is converted before it is stored as a string, so the stored data is
                // the converted value, not the raw Google Fit one.
                Value standardizedValue = GFitUtils.convertToLorvirixStandarValues(interestedField, dataPoint.getValue(field));

                // Takes the high 64 bits of a random UUID and clears the sign bit, so the sample
                // id is never negative.
                long mostSignificantBits = UUID.randomUUID().getMostSignificantBits() & 0x7FFFFFFFFFFFFFFFL;
                final HealthSample.HealthSampleBuilder builder = new HealthSample.HealthSampleBuilder()
                        .setHealthType(type)
                        .setUUID(mostSignificantBits)
                        .setStartDate(new Date(dataPoint.getStartTime(TimeUnit.MILLISECONDS)))
                        .setEndDate(new Date(dataPoint.getEndTime(TimeUnit.MILLISECONDS)))
                        .setData(GFitUtils.getStringFromValue(standardizedValue));

                DataSource dataSource = dataPoint.getDataSource();
                if (dataSource != null) {
                    // Source and device details are added only when Google Fit provides them; a
                    // point without a source still yields a sample.
                    builder.setSource(dataSource.getName(), dataSource.getAppPackageName());

                    Device device = dataSource.getDevice();
                    if (device != null) {
                        builder.setDevice(device.getUid(), device.getManufacturer(), device.getModel());
                    }
                }

                samples.add(builder.build());
            }
        }
        return samples;
    }


    /**
     * Steps back by the type's maximum request span; with a limit of 30 days, a date gives the
     * instant exactly 30 calendar days earlier.
     */
    private Date getMaxNumberOfDaysToRequestSamplesFromDate(Date date, HealthFitDataType type) {
        Calendar cal = Calendar.getInstance();

        cal.setTime(date);
        cal.add(Calendar.DATE, -type.getMaxNumberOfDaysToRequestSamples());
        return cal.getTime();
    }

    /**
     * Chooses the next window for a type from its stored blocks, or returns null when the type has
     * nothing left to upload in this run.
     */
    @Nullable
    private GFitUploadBlock getPeriodToUpload(@NonNull Context context, HealthFitDataType type,
                                              boolean hasToCheckForNewSamples,
                                              boolean dataTypeIncludesHistorical,
                                              Date healthTypeGrantedDate) {

        Date toDate = null;
        Date fromDate = null;

        List<GFitUploadBlock> blocksAlreadyUploadedForDataType = getStoredUploadBlocks(context, accountId, type);
        final Date now = new Date();

        // No stored blocks yet: the window is the maximum span ending now.
        if (blocksAlreadyUploadedForDataType.size() == 0) {
            toDate = now;
            fromDate = getMaxNumberOfDaysToRequestSamplesFromDate(toDate, type);
        }
        else if (blocksAlreadyUploadedForDataType.size() >= 1) {
            // The type was not uploaded in the last 20 seconds, so new samples may exist and the
            // window again ends now, whatever is stored.
            if (hasToCheckForNewSamples) {
                // Create a new block to include new samples
                toDate = now;
                fromDate = getMaxNumberOfDaysToRequestSamplesFromDate(toDate, type);
            } else if (blocksAlreadyUploadedForDataType.size() > 1) {
                // If there are multiple upload blocks but no new samples, stop this period
                toDate = blocksAlreadyUploadedForDataType.get(blocksAlreadyUploadedForDataType.size() - 1).getFrom();
                fromDate = getMaxNumberOfDaysToRequestSamplesFromDate(toDate, type);

                // The period across the release date still runs, so that it takes in the older blocks
                if (toDate.getTime() <= GOOGLE_FIT_RELEASE_DATE_MILLIS) {
                    AxonLogger.log(SAMPLES_TAG, type + " > GOOGLE FIT RELEASE DATE REACHED");
                    return null;
                }
            } else {
                // If there's only one period and no new samples are ready to upload, create a new block to upload, without cutting the current one.
                toDate = blocksAlreadyUploadedForDataType.get(0).getFrom();
                fromDate = getMaxNumberOfDaysToRequestSamplesFromDate(toDate, type);

                if (fromDate.getTime() <= GOOGLE_FIT_RELEASE_DATE_MILLIS || toDate.getTime() <= GOOGLE_FIT_RELEASE_DATE_MILLIS) {
                    AxonLogger.log(SAMPLES_TAG, type + " > GOOGLE FIT RELEASE DATE REACHED");
                    return null;
                }
            }
        }

        if (fromDate != null && toDate != null) {

            // If the historical data is off, then upload only data from the date when the consent was granted
            if (!dataTypeIncludesHistorical && fromDate.before(healthTypeGrantedDate)) {

                if (toDate.compareTo(healthTypeGrantedDate) == 0 || toDate.before(healthTypeGrantedDate)) {
                    // This block only can contain data before the consent was granted, we won't upload it
                    AxonLogger.log(SAMPLES_TAG, type + " > We won't upload historical data");
                    return null;
                }

                fromDate = healthTypeGrantedDate;
            }

            return new GFitUploadBlock(type, fromDate, toDate);
        } else {
            return AxonUtils.assertDebugModeOrNull(SAMPLES_TAG + ": One date from the upload period is null");
        }
    }


    /* Google Fit */
    
    private void getPeriodTimeSamples(@NonNull GoogleApiClient client,
                                      @NonNull HealthFitDataType fitType,
                                      @Nullable Date fromDate,
                                      @Nullable Date toDate,
                                      @NonNull ResultCallback<DataReadResult> callback) {

        // The read is asynchronous; the callback receives the result later through
        // setResultCallback.
        DataType dataType = GFitUtils.googleFitDataTypeFromHealthFitDataType(fitType);

        if (dataType != null) {
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(dataType)
                    .setTimeRange(fromDate.getTime(), toDate.getTime(), TimeUnit.MILLISECONDS)
                    .build();

            PendingResult<DataReadResult> result = Fitness.HistoryApi.readData(client, readRequest);
            result.setResultCallback(callback);
        }
    }


    /**
     * The client is built once with the history API and the given scopes; later calls reuse it,
     * ignore new scopes, register the callbacks again and call connect again.
     */
    public void configureApiClientAndConnect(@NonNull Context context,
                                             @NonNull List<Scope> scopes,
                                             @NonNull GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                             @NonNull GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {

        Log.d("###", "GFitUploadDelegate -> configureClient and Connect...");

        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                    .addApi(Fitness.HISTORY_API);
            for (Scope scope : scopes) {
                builder.addScope(scope);
            }
            apiClient = builder.build();
        }
        apiClient.registerConnectionCallbacks(connectionCallbacks);
        apiClient.registerConnectionFailedListener(connectionFailedListener);
        apiClient.connect();
    }


    /* Uploads */
    
    public void startUploads(Context context) {
        if (apiClient == null) {
            AxonUtils.assertDebugMode("Trying to start a job without creating api client");
            return;
        }

        // Extract json web token
        String token = GFitPreferences.getJsonWebToken(context, accountId);
        if (token == null || token.isEmpty()) {
            AxonUtils.assertDebugMode("startUploads requires a JWT auth token; null or empty found in" +
                    " shared preferences. Did you get the token?");
            return;
        }
        authToken = token;

        // Start upload
        if (uploadTypes != null && uploadTypes.size() > 0) {
            // The first type comes through the same rotation step used later, so it is not
            // necessarily the first in the list.
            HealthFitDataType firstTypeToUpload = moveToNextTypeToUploadType();
            uploadSamplesOfType(context, firstTypeToUpload);
        }
    }

    /**
     * Runs one period for one type; each completed or empty period calls back into this method for
     * the next type until the list is empty.
     */
    private void uploadSamplesOfType(Context context, HealthFitDataType type) {
        if (!isUploadEnabled(context)) {
            if (uploadListener != null) uploadListener.onUploadFinished();
            return;
        }

        boolean dataTypeIncludesHistorical = GFitPreferences.healthTypeIncludesHistorical(context, accountId, type);
        Date healthTypeGrantedDate = GFitPreferences.healthTypeGrantedDate(context, accountId, type);

        final Date lastUpload = timeSinceLastUploadByDataType.get(type);
        final Date now = new Date();

        // check if we need to search again for new samples or just build a block and upload.
        GFitUploadBlock periodToUpload = getPeriodToUpload(context, type,
                now.getTime() - lastUpload.getTime() > MAX_TIMEMILLIS_TO_CHECK_AGAIN_NEW_SAMPLES,
                dataTypeIncludesHistorical, healthTypeGrantedDate);

        if (periodToUpload != null) {
            DataTypeUploadCallback callback = new DataTypeUploadCallback() {
                @Override
                public void uploadBetweenDatesCompleted(HealthFitDataType dataType) {
                    AxonLogger.log(SAMPLES_TAG, dataType+" > completed batch");

                    // Records the completion time, so the next pass over this type within 20
                    // seconds walks backward instead of re-reading recent data.
                    timeSinceLastUploadByDataType.put(dataType, new Date());

                    // The type list only shrinks when getPeriodToUpload returns null or a chunk fails, so
                    // the chain cycles until every type has run out of periods or failed.
                    if (uploadTypes.size() > 0) {
                        uploadSamplesOfType(context, moveToNextTypeToUploadType());
                    } else if (uploadListener != null) {
                        uploadListener.onUploadFinished();
                    }
                }
            };

            uploadSamplesBetweenDates(context, accountId, type, periodToUpload.getFrom(), periodToUpload.getTo(), callback);

        } else {
            // A null period means this type is finished for the run, so it leaves the rotation;
            // the run ends when no types remain.
            uploadTypes.remove(type);
            if (uploadTypes.size() > 0) {
                uploadSamplesOfType(context, moveToNextTypeToUploadType());
            } else if (uploadListener != null) {
                uploadListener.onUploadFinished();
            }
        }
    }

    /**
     * Reads one period from Google Fit and uploads it, then stores a block that covers the
     * uploaded range merged with any touching stored blocks.
     */
    private void uploadSamplesBetweenDates(@NonNull final Context context,
                                           @NonNull final String accountId,
                                           @NonNull final HealthFitDataType dataType,
                                           @NonNull final Date from,
                                           @NonNull final Date to,
                                           final DataTypeUploadCallback callback) {
        AxonLogger.log(SAMPLES_TAG, dataType+" > Start batch from:"+from+" to:"+to+"\n");

        getPeriodTimeSamples(apiClient, dataType, from, to, new ResultCallback<DataReadResult>() {

            @Override
            public void onResult(@NonNull DataReadResult dataReadResult) {

                final List<DataPoint> dataBuffer = convertDataResultsToDataPointsBuffer(dataReadResult);
                // Both neighbours are looked up before any chunk is uploaded, so every chunk's
                // merge uses the blocks as they were when the read finished.
                final GFitUploadBlock futureUploadedBlock = getStoredBlockStartingAt(context, accountId, dataType, to);

                final GFitUploadBlock pastUploadedBlock = getStoredBlockEndingAt(context, accountId, dataType, from);

                // Called once per chunk on success, or once for the whole period on failure or
                // when there is nothing to send.
                UploadBufferCallback bufferCallback = new UploadBufferCallback() {
                    @Override
                    public void failedUploads(@NonNull Fault fault, @NonNull Date from, @NonNull Date to) {
                        // A failed chunk saves no block and takes its type out of this run, but
                        // completion is still reported so the next type is tried. Its time is
                        // still recorded as the last upload.
                        uploadTypes.remove(dataType);
                        callback.uploadBetweenDatesCompleted(dataType);
                    }

                    @Override
                    public void successUploads(@NonNull Date uploadedFrom, @NonNull Date uploadedTo, boolean hasToUploadMoreSamples) {

                        // We are removing ALL the blocks involved and replacing them with a single one.
                        Date safeTo = to;

                        // If this new block can be merged with a future one, MERGED.
                        if (futureUploadedBlock != null) {
                            GFitPreferences.removeUploadBlock(context, accountId, futureUploadedBlock);
                            safeTo = futureUploadedBlock.getTo();
                        }

                        // While more chunks remain, the block starts at the first sample of the
                        // chunk just sent; on the last chunk it reaches back to the period start
                        // or to the start of the touching earlier block.
                        Date safeFrom = uploadedFrom;

                        // If this new block can be also merged with a past one, MERGED AS WELL.
                        if (!hasToUploadMoreSamples) {
                            if (pastUploadedBlock != null) {
                                GFitPreferences.removeUploadBlock(context, accountId, pastUploadedBlock);
                                safeFrom = pastUploadedBlock.getFrom();
                            } else {
                                safeFrom = from;
                            }
                        }

                        // ALL includes the blocks saved for this period's earlier chunks, which the new one covers
                        for (GFitUploadBlock block : getStoredUploadBlocks(context, accountId, dataType)) {
                            // Drops every stored block lying wholly inside the new range, so
                            // chunks of one period collapse into a single block instead of piling
                            // up.
                            if (block.getFromMillis() >= safeFrom.getTime() && block.getToMillis() <= safeTo.getTime()) GFitPreferences.removeUploadBlock(context, accountId, block);
                        }
                        GFitUploadBlock uploadedBlock = new GFitUploadBlock(dataType, safeFrom, safeTo);

                        GFitPreferences.saveNewUploadBlock(context, accountId, uploadedBlock);

                        // If there is more samples to upload, fix blocks
                        if (hasToUploadMoreSamples && futureUploadedBlock != null) {
                            futureUploadedBlock.updateFrom(uploadedBlock.getFrom());
                        }

                        // Keep uploading if the user has not disabled the upload; a disable drops the chunks left
                        if (!hasToUploadMoreSamples || !isUploadEnabled(context)) {
                            // Clearing the buffer also stops onDataProcessed from sending another
                            // chunk, because it checks the buffer size after this callback
                            // returns.
                            dataBuffer.clear();
                            callback.uploadBetweenDatesCompleted(dataType);
                        }
                    }
                };

                // An empty read still saves a block for the whole period, merged with its
                // neighbours, so the same range is not read again.
                if (dataBuffer.size() == 0) {
                    AxonLogger.log(SAMPLES_TAG, dataType + " > no data to upload in this period");
                    bufferCallback.successUploads(from, to, false);

                } else {
                    // Upload dataBuffer
                    uploadBufferSamplesRecursively(dataBuffer, dataType, bufferCallback);
                }
            }
        });
    }

    /**
     * Bridge from AsyncTaskUploader back to the chunk loop: null fault means processed, otherwise
     * the fault is passed on.
     */
    public interface AsyncTaskUploaderCallback {
        void onDataProcessed();

        void onResponseFault(Fault fault);
    }

    public interface UploadBufferCallback {
        void failedUploads(@NonNull Fault fault, @NonNull Date from, @NonNull Date to);

        void successUploads(@NonNull Date from, @NonNull Date to, boolean hasToUploadMoreSamples);
    }

    /**
     * Sends the buffer one chunk at a time: each chunk is cut from the end of the buffer, posted,
     * and the next chunk starts only from the success callback, so chunks never overlap in time.
     */
    private void uploadBufferSamplesRecursively(@NonNull final List<DataPoint> buffer,
                                                @NonNull final HealthFitDataType dataType,
                                                @NonNull final UploadBufferCallback bufferCallback) {
        final List<HealthSample> samples = extractLastSamplesFromBuffer(buffer, MAX_SAMPLES_UPLOAD, dataType);

        // Nothing could be extracted from this chunk: report it, then go on with the rest of the
        // buffer, or end the period as an empty read does (the dates are not read then)
        if (samples.size() == 0) {
            if(Axon.sharedInstance() != null) {
                ((MDAxonInternal)Axon.sharedInstance()).getAnalytics().sendEvent("GFitUploaderDelegateIndexException",
                        String.format("BufferSize: %d, NextSample: %d", buffer.size(), samples.size()));
            }

            if (buffer.size() > 0) uploadBufferSamplesRecursively(buffer, dataType, bufferCallback);
            else bufferCallback.successUploads(new Date(), new Date(), false);
            return;
        }


        // A chunk's range is the start times of its first and last samples; while more chunks
        // remain, from becomes the start of the stored block.
        final Date from = samples.get(0).getStart();
        final Date to = samples.get(samples.size()-1).getStart();

        if (AxonLogger.isLoggerEnabledForTag(SAMPLES_TAG)) {
            AxonLogger.log(SAMPLES_TAG, " > Uploading from:" + from + " to:" + to + "\n");
            for (HealthSample sample : samples) {
                AxonLogger.log(SAMPLES_TAG, "    uuid:"+sample.getUuid()+" c_start: "+sample.getStart());
            }
        }

        AsyncTaskUploaderCallback taskCallback = new AsyncTaskUploaderCallback() {
            @Override
            public void onDataProcessed() {
                // Read after the chunk was cut from the buffer, so a positive size means more
                // chunks are still waiting.
                boolean hasToUploadMoreSamples = buffer.size() > 0;

                AxonLogger.log(SAMPLES_TAG, "--> success \n");

                bufferCallback.successUploads(from, to, hasToUploadMoreSamples);

                if (buffer.size() > 0) {
                    uploadBufferSamplesRecursively(buffer, dataType, bufferCallback);
                }
            }

            @Override
            public void onResponseFault(Fault fault) {
                AxonLogger.log(SAMPLES_TAG, "--> FAULT from:" + from + " to:" + to + "\n");

                // A single-sample chunk rejected with kScriptError is handled like a success, so
                // that one sample is skipped and the loop goes on.
                if (samples.size() == 1 && fault.getCode().equalsIgnoreCase("kScriptError")) {
                    // The server will reject this sample. Ignore it.
                    this.onDataProcessed();

                } else {
                    // Any other fault ends the period for this type without saving a block for
                    // this chunk.
                    bufferCallback.failedUploads(fault, from, to);
                }
            }
        };

        // A new task runs for each chunk: doInBackground posts off the main thread and
        // onPostExecute reports back on it.
        new AsyncTaskUploader(accountId, baseUrl, apiKey, authToken, taskCallback).execute(samples);
    }


    /**
     * Posts one chunk of samples and returns null for accepted or a Fault describing the
     * rejection.
     */
    public static class AsyncTaskUploader extends AsyncTask<List<HealthSample>, Void, Fault> {

        @Nullable public String accountId;
        public String baseUrl;
        public String keyApiKey;
        public String authToken;

        public OkHttpClient httpClient;
        public AsyncTaskUploaderCallback callback;

        public AsyncTaskUploader(@Nullable String accountId,
                                 @NonNull String baseUrl,
                                 @NonNull String keyApiKey,
                                 @NonNull String authToken,
                                 @NonNull AsyncTaskUploaderCallback callback) {
            // Each task creates its own HTTP client.
            this.httpClient = new OkHttpClient();
            this.accountId = accountId;
            this.callback = callback;
            this.baseUrl = baseUrl;
            this.keyApiKey = keyApiKey;
            this.authToken = authToken;
        }

        @Override
        public Fault doInBackground(List<HealthSample>... params) {

            Fault result = uploadSamples(params);
            if (result != null && result.getCode().equalsIgnoreCase("kValidationError")) {

                // Try until the last accepted sample
                List<HealthSample> remainingSamples = params[0];
                // Sends samples one at a time from the front until one is accepted, then tries the
                // rest as one batch: with [a, b, c, d], a is rejected, b accepted, then [c, d] is
                // posted together.
                while (result != null && remainingSamples.size() > 0) {
                    List<HealthSample> healthSamples = new ArrayList<>();
                    // remainingSamples is the same list object that was passed to execute, so every removal
                    // here also shrinks the samples list the caller still holds, including the one
                    // onResponseFault checks.
                    healthSamples.add(remainingSamples.remove( 0));
                    result = uploadSamples(healthSamples);
                }

                // Upload last samples
                if (remainingSamples.size() > 0) {
                    result = uploadSamples(remainingSamples);
                }

                // Remove the last elements, it can include invalid samples; once one is accepted, the
                // samples left are sent again together
                while (result != null && remainingSamples.size() > 0) {
                    List<HealthSample> healthSamples = new ArrayList<>();
                    healthSamples.add(remainingSamples.remove(remainingSamples.size() - 1));
                    result = uploadSamples(healthSamples);
                    if (result == null && remainingSamples.size() > 0) result = uploadSamples(remainingSamples);
                }

                // All samples are added
                if (remainingSamples.size() == 0) {
                    result = null;
                }
            }

            return result;
        }

        /**
         * Posts to baseUrl/account/{accountId}/c_health_data. An IOException during the call or
         * while reading the body, or a body that is not JSON, becomes a FAULT_PARSE_ERROR fault.
         */
        private Fault uploadSamples(List<HealthSample>... params) {
            // Only the first list passed in is sent.
            List<HealthSample> samples = params[0];

            JsonArray rawJsonArray = HealthSample.convertHealthSamplesListToJsonArray(samples);

            RequestBody body = RequestBody.create(
                    rawJsonArray.toString(),
                    MediaType.parse("application/json; charset=utf-8"));

            String baseEndpoint = baseUrl
                    + "/account"
                    + FORWARD_SLASH + accountId
                    + FORWARD_SLASH + C_HEALTH_DATA;

            Request request = new Request.Builder()
                    .url(baseEndpoint)
                    .post(body)
                    .addHeader("Lorvirix-Client-Key", keyApiKey)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + authToken)
                    .build();

            // The try-with-resources block closes the response after the body is read.
            try (Response response = httpClient.newCall(request).execute()) {
                JsonObject parsedResult = gson.fromJson(response.body().charStream(), JsonObject.class);

                // A response with no "object" member, or no JSON at all, is treated as a fault, not as success.
                if (parsedResult == null || parsedResult.get("object") == null) {
                    return AxonUtils.createLegacyAxonFault("FAULT_EMPTY_OBJECT", null);
                }

                // Example: a fault whose faults array holds only kDuplicateKey codes falls through
                // and returns null, as if the chunk were accepted.
                if (parsedResult.get("object") != null &&
                        parsedResult.get("object").getAsString().equalsIgnoreCase("fault") &&
                        !isDuplicatedKeyError(parsedResult)) {

                    // The local fault carries the server's code and message, which the chunk loop
                    // and the validation fallback compare against.
                    return LocalFault.createLocalFault(parsedResult.get(CODE_KEY).getAsString(),
                            parsedResult.get("message").getAsString(), null);
                }

            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                return AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null);
            }

            return null;
        }

        /**
         * Searches recursively: an object with a faults member checks that member, another object
         * compares its code, and an array is true only when every element is true, so an empty
         * array counts as true.
         */
        private boolean isDuplicatedKeyError(JsonElement parsedResult) {
            boolean containsDuplicatedErrors = false;

            if (parsedResult.isJsonObject()) {
                if( parsedResult.getAsJsonObject().get(FAULTS_KEY) != null) {
                    containsDuplicatedErrors = isDuplicatedKeyError(parsedResult.getAsJsonObject().get(FAULTS_KEY));
                } else {
                    containsDuplicatedErrors = parsedResult.getAsJsonObject().get(CODE_KEY).getAsString().equalsIgnoreCase(DUPLICATED_KEY_ERROR);
                }
            } else if (parsedResult.isJsonArray()) {

                containsDuplicatedErrors = true;
                JsonArray faults = parsedResult.getAsJsonArray();
                for (JsonElement jsonElement : faults) {
                    containsDuplicatedErrors &= isDuplicatedKeyError(jsonElement);
                }
            }

            return containsDuplicatedErrors;
        }

        @Override
        public void onPostExecute(Fault result) {
            if (result == null) {
                callback.onDataProcessed();
            } else {
                callback.onResponseFault(result);
            }
        }
    }
}
