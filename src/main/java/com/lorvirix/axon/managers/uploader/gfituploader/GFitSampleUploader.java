/*
 * Connects the app's sample uploader interface to Google Fit: it checks or requests Fit
 * permissions, records granted types in GFitPreferences, and starts uploads.
 * configureSampleUploader has to run first, because it fills the account id, API key and base URL
 * fields that the other calls read. A permission request either succeeds at once when GoogleSignIn
 * already holds the permissions, or opens GFitPermissionActivity and waits for a local broadcast
 * carrying the result. startSamplesUpload reads the granted read types back from preferences,
 * packs them with account, URL and key into an UploadBundle, and hands that Bundle to either
 * GFitUploadService or a one-off FirebaseJobDispatcher job. The second UploadBundle constructor
 * wraps an existing Bundle so the same keys can be read back.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.PermissionAccessType;
import com.lorvirix.axon.managers.uploader.SampleUploader;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GFitSampleUploader implements SampleUploader {

    /**
     * Keys used in the Bundle passed to the upload Service or {@link GFitDataTypeUploaderJob Job}.
     */
    public static final String KEY_UPLOAD_HEALTH_TYPE = "upload_health_type";
    public static final String KEY_UPLOAD_ACCOUNT = "upload_account";
    public static final String KEY_UPLOAD_URL = "upload_url";
    public static final String KEY_UPLOAD_API_KEY = "upload_api_key";

    /**
     * Action of the local broadcast that the receiver registered in
     * startActivityToRequestPermissions listens for.
     */
    public static final String BROADCAST_PERMISSION = "google_fit_broadcast_on_result";
    /**
     * Boolean extra read from that broadcast; when it is absent it reads as false, which counts as
     * a rejection.
     */
    public static final String BROADCAST_PERMISSION_RESPONSE = "permission_granted";
    /**
     * Used as the tag of the upload job built in scheduleUploadSamples.
     */
    public static String UPLOAD_JOB_NAME = "AxonUploaderJob";

    /**
     * Holds the account id string from configureSampleUploader; it stays null until then and is
     * passed along as null, which UploadBundle stores as "N/A".
     */
    public String account;
    public String apiUrl;
    public String apiKey;
    // When true, the upload is always scheduled as a Job instead of running in a Service.
    public boolean scheduleJob;

    /**
     * Saves the requested permissions as granted in {@link GFitPreferences}.
     * Read permissions keep their historical flag; write permissions are saved without it.
     */
    private void markPermissionsAsGranted(@NonNull Context context,
                                          @Nullable String account,
                                          @Nullable List<HealthFitDataType> readPermissions,
                                          @Nullable List<HealthFitDataType> writePermissions,
                                          @NonNull Map<HealthFitDataType, Boolean> includeHistorical) {

        // Read Access Permissions
        if (readPermissions != null) {
            for (HealthFitDataType type : readPermissions) {
                // The historical flag is looked up in includeHistorical by the same type, so each
                // read type is expected to have an entry there.
                GFitPreferences.saveHealthTypePermissionGranted(context, account, type, PermissionAccessType.READ, includeHistorical.get(type));
            }
        }

        // Write access permissions
        if (writePermissions != null) {
            for (HealthFitDataType type : writePermissions) {
                // Write access never carries history, so every write type is saved with the flag
                // set to false.
                GFitPreferences.saveHealthTypePermissionGranted(context, account, type, PermissionAccessType.WRITE, false);
            }
        }
    }

    /**
     * Sample upload is run in a Service when the app is in the foreground and no Job was requested,
     * otherwise it is scheduled as a Job. The types are the HealthTypes we have permissions for.
     */
    private void scheduleUploadSamples(@NonNull Context context, @NonNull List<HealthFitDataType> types, @NonNull String account) {
        // The bundle is built before the branch so the Service and the Job receive identical
        // extras.
        GFitSampleUploader.UploadBundle bundle = new UploadBundle(types, account, apiUrl, apiKey);
        // For example, immediate=true with the app in front starts the Service; immediate=false
        // schedules a Job even in front; in the background a Job is always used.
        if (AxonUtils.isAppInForeground(context) && !scheduleJob) {
            Log.d("###", "scheduleUploadSamples -> Using a Service b/c app is 'foregrounded' according to AxonUtils ");
            GFitUploadService.startUploadService(context, bundle);

        } else {
            Log.d("###", "scheduleUploadSamples -> Using a JobDispatcher because AxonUtils says we're in the background. ");
            Driver driver = new GooglePlayDriver(context);
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

            // A single, non-recurring job that triggers now and gets the upload parameters as its
            // extras.
            Job gfitUploadJob = dispatcher.newJobBuilder()
                    .setTag(UPLOAD_JOB_NAME)
                    .setService(GFitDataTypeUploaderJob.class)
                    .setExtras(bundle.bundle)
                    .setRecurring(false)
                    .setTrigger(Trigger.NOW)
                    .build();

            // mustSchedule throws when the dispatcher cannot schedule the job, rather than
            // returning a result code.
            dispatcher.mustSchedule(gfitUploadJob);
        }
    }

    /**
     * Start Permission flow , and cache the result in {@link GFitPreferences}.
     */
    private void startActivityToRequestPermissions(@NonNull Activity contextActivity,
                                                   @Nullable String account,
                                                   @Nullable List<HealthFitDataType> readPermissions,
                                                   @Nullable List<HealthFitDataType> writePermissions,
                                                   @NonNull Map<HealthFitDataType, Boolean> includeHistorical,
                                                   @NonNull RequestPermissionCallback callback) {

        Intent intent = new Intent(contextActivity, GFitPermissionActivity.class);
        // Each list is added only when non-empty, under the name of its access type, so the
        // activity finds no key for an empty or null list.
        if (readPermissions != null && readPermissions.size() > 0) {
            intent.putParcelableArrayListExtra(PermissionAccessType.READ.toString(),
                    GFitUtils.dataTypesArrayFromHealthFitDataType(readPermissions));
        }
        if (writePermissions != null && writePermissions.size() > 0) {
            intent.putParcelableArrayListExtra(PermissionAccessType.WRITE.toString(),
                    GFitUtils.dataTypesArrayFromHealthFitDataType(writePermissions));
        }

        // Register a broadcast receiver to be called when the permissions Activity returns
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first means each receiver handles exactly one response; every
                // request registers a new receiver.
                LocalBroadcastManager.getInstance(contextActivity).unregisterReceiver(this);
                if (intent != null) {
                    // A broadcast without the response extra defaults to false and is treated as a
                    // rejection.
                    boolean granted = intent.getBooleanExtra(BROADCAST_PERMISSION_RESPONSE, false);
                    if (granted) {
                        // Uses the account captured when the request started, so the grant is
                        // stored under that id even if the field changes later.
                        markPermissionsAsGranted(context, account, readPermissions, writePermissions, includeHistorical);
                        callback.onPermissionGranted(readPermissions, writePermissions);
                    } else {
                        callback.onPermissionRejected();
                    }
                } else {
                    callback.onPermissionRejected();
                }
            }
        };
        // Registration happens before the activity starts, so the response cannot arrive before
        // anyone is listening.
        LocalBroadcastManager.getInstance(contextActivity).registerReceiver(receiver, new IntentFilter(BROADCAST_PERMISSION));
        AxonUtils.getActivity(contextActivity).startActivity(intent);
    }

    //region PUBLIC API

    @Override
    public boolean arePermissionsAlreadyGranted(@NonNull Context context,
                                                @Nullable List<HealthFitDataType> readTypes,
                                                @Nullable List<HealthFitDataType> writeTypes,
                                                @NonNull Map<HealthFitDataType, Boolean> includeHistorical) {
        // The context is checked despite the annotation; without one the check reports not granted
        // after a debug assertion.
        if (context == null) {
            AxonUtils.assertDebugMode("Trying to check permissions without a context");
            return false;
        }
        // Builds fitness options from both lists and asks GoogleSignIn whether the last signed-in
        // account already holds them all.
        boolean granted = GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context),
                GFitUtils.buildFitnessOptions(
                        GFitUtils.dataTypesArrayFromHealthFitDataType(readTypes),
                        GFitUtils.dataTypesArrayFromHealthFitDataType(writeTypes)));

        if (granted) {
            // A successful check also records the types as granted under the configured account,
            // so callers that only check still update preferences.
            markPermissionsAsGranted(context, this.account, readTypes, writeTypes, includeHistorical);
        }
        return granted;
    }

    @Override
    public void configureSampleUploader(Context context, @NonNull Account account, @NonNull String authToken, @NonNull String apiKey, @NonNull String baseUrl) {
        // The same id string is used as the key for the saved token, so getAuthTokenOrNull with
        // this id returns it.
        this.account = account.getId().stringRepresentation();
        GFitPreferences.saveJsonWebToken(context, account.getId().stringRepresentation(), authToken);
        this.apiKey = apiKey;
        this.apiUrl = baseUrl;
    }

    @Nullable
    @Override
    public String getAuthTokenOrNull(@NonNull Context context, @NonNull String account) {
        // Returns null when no token was saved for that account.
        return GFitPreferences.getJsonWebToken(context, account);
    }

    @Override
    public void requestAuthorization(@NonNull Activity activity,
                                     @Nullable List<HealthFitDataType> read,
                                     @Nullable List<HealthFitDataType> write,
                                     @NonNull Map<HealthFitDataType, Boolean> healthTypeEnableHistorical,
                                     @NonNull RequestPermissionCallback callback) {

        // If the permissions are already granted, they are marked as granted and the callback is notified right away
        boolean hasPermissions = arePermissionsAlreadyGranted(activity, read, write, healthTypeEnableHistorical);
        // When permissions are already held, the callback runs synchronously before this method
        // returns; otherwise it runs later, when the broadcast arrives.
        if (hasPermissions) {
            callback.onPermissionGranted(read, write);
        }
        // Otherwise, ask for them through the permission Activity; the callback is notified when it responds.
        else {
            startActivityToRequestPermissions(activity, this.account, read, write, healthTypeEnableHistorical, callback);
        }
    }

    /**
     * immediate=false sets scheduleJob, which makes scheduleUploadSamples use a Job even while the
     * app is in front.
     */
    @Override
    public void startSamplesUpload(@NonNull Context context, @NonNull boolean immediate) {
        // Configure upload method
        scheduleJob = !immediate;

        // Get read permissions granted to the configured account
        List<HealthFitDataType> grantedReadPermissions = GFitPreferences.getHealthTypeGrantedPermissions(context, this.account, PermissionAccessType.READ);

        // Enable uploads and schedule the upload of each HealthType with granted permissions
        GFitPreferences.enableUpload(context, account);
        // The granted list may be empty; the bundle then carries an empty type array.
        scheduleUploadSamples(context, grantedReadPermissions, this.account);
    }

    @Override
    public void stopSampleUpload(@NonNull Context context) {
        // Only clears the upload flag in preferences; it does not cancel a job or service that has
        // already been started.
        GFitPreferences.disableUpload(context, this.account);
    }
    //endregion

    /**
     * Helper class to compose the Bundle sent to the Service or the {@link GFitDataTypeUploaderJob Job} that will upload the data.
     */
    public static class UploadBundle {
        public Bundle bundle;

        public UploadBundle(@NonNull List<HealthFitDataType> types,
                            @Nullable String account,
                            @NonNull String baseUrl,
                            @NonNull String apiKey) {
            this.bundle = new Bundle();
            // Types are stored by their string form, which getDataTypes turns back through
            // HealthFitDataType.fromString.
            String[] mTypes = new String[types.size()];
            for (int i = 0; i < types.size(); i++) mTypes[i] = types.get(i).toString();

            bundle.putStringArray(KEY_UPLOAD_HEALTH_TYPE, mTypes);
            // A null account is stored as "N/A", so getAccountId returns a non-null value for
            // bundles built here.
            bundle.putString(KEY_UPLOAD_ACCOUNT, account == null ? "N/A" : account);
            bundle.putString(KEY_UPLOAD_URL, baseUrl);
            bundle.putString(KEY_UPLOAD_API_KEY, apiKey);
        }

        public UploadBundle(Bundle bundle) {
            this.bundle = bundle;
            // An invalid bundle only triggers a debug assertion; the object is still created and
            // wraps the given Bundle.
            if (!isValidBundle()) {
                AxonUtils.assertDebugMode("Bundle cannot be transformed to UploadBundle");
            }
        }

        public List<HealthFitDataType> getDataTypes() {
            List<HealthFitDataType> dataTypes = new ArrayList<>();
            // When the key is missing, the loop is skipped and an empty list is returned.
            String[] stringTypes = bundle.getStringArray(KEY_UPLOAD_HEALTH_TYPE);
            if (stringTypes != null) {
                for (String type : stringTypes) {
                    dataTypes.add(HealthFitDataType.fromString(type));
                }
            }
            return dataTypes;
        }

        public String getApiKey() {
            return bundle.getString(KEY_UPLOAD_API_KEY);
        }

        public String getAccountId() {
            return bundle.getString(KEY_UPLOAD_ACCOUNT);
        }

        /**
         * @return the url where the request will be made.
         */
        public String getUploadUrl() {
            return this.bundle.getString(KEY_UPLOAD_URL);
        }

        public boolean isValidBundle() {
            // Checks that the type, account and URL keys can be read; the API key is not part of
            // the check.
            return getDataTypes() != null && getAccountId() != null && getUploadUrl() != null;
        }
    }

}
