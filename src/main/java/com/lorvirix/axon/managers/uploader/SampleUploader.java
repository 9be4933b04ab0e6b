package com.lorvirix.axon.managers.uploader;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.cortex.model.contextobjects.Account;

import java.util.List;
import java.util.Map;

/**
 * Generic interface to define the API for a service that uploads health samples.
 */
public interface SampleUploader {

    /**
     * Gives requestAuthorization's outcome back to the caller, whose request may have been for
     * read types, write types or both.
     */
    interface RequestPermissionCallback {
        /**
         * Either list may be null, matching the nullable read and write lists the request accepts.
         */
        void onPermissionGranted(@Nullable List<HealthFitDataType> readTypes, @Nullable List<HealthFitDataType> writeTypes);

        /**
         * Called when the request for the types ends without a grant.
         */
        void onPermissionRejected();
    }

    /**
     * Configure this implementation of the Sample Uploader for an account.
     *
     * @param context  could be the app context or, in some cases, an activity context.
     * @param account  account to configure the uploader for.
     */
    void configureSampleUploader(Context context, @NonNull Account account, @NonNull String authToken, @NonNull String apiKey, @NonNull String baseUrl);

    /**
     * Returns the auth token stored for the account ID. Null if there is no such stored mapping.
     */
    @Nullable
    String getAuthTokenOrNull(@NonNull Context context, @NonNull String accountId);
    /**
     * Check if all permissions are already registered and granted for the given {@link HealthFitDataType},
     * @param context a valid context
     * @param readTypes desired {@link HealthFitDataType} for READ permission
     * @param writeTypes desired {@link HealthFitDataType} for WRITE permission
     * @param includeHistorical (could be empty) specific map which specifies if historical data should be uploaded or not for reading types
     *
     * @return true if all permission are already registered and granted for all health type;
     * and false if one or more do not have permissions configured yet.
     */
    boolean arePermissionsAlreadyGranted(@NonNull Context context, @Nullable List<HealthFitDataType> readTypes, @Nullable List<HealthFitDataType> writeTypes, @NonNull Map<HealthFitDataType, Boolean> includeHistorical);

    /**
     * Request authorize on behalf of user to read and write/save data from/to data sources.
     * @param activity a valid activity
     * @param readTypes desired {@link HealthFitDataType} for READ permission
     * @param writeTypes desired {@link HealthFitDataType} for WRITE/WRITE & READ permission
     * @param includeHistorical (could be empty) specific map which specifies if historical data should be uploaded or not for reading types
     * @param callback to let permission request response to the invoker
     */
    void requestAuthorization(@NonNull Activity activity, @Nullable List<HealthFitDataType> readTypes, @Nullable List<HealthFitDataType> writeTypes, @NonNull Map<HealthFitDataType, Boolean> includeHistorical, @NonNull RequestPermissionCallback callback);

    /**
     * Start the process to upload samples.
     *
     * @param context a valid context
     * @param immediate whether the upload may start at once while the app is in the foreground,
     *                  rather than as a scheduled job.
     */
    void startSamplesUpload(@NonNull Context context, @NonNull boolean immediate);

    /**
     * Stop the process of samples upload.
     *
     * @param context a valid context
     */
    void stopSampleUpload(@NonNull Context context);
}
