/*
 * Runs Google Fit uploads for one account in the background, handling one intent at a time.
 * startUploadService packs a valid upload bundle into an intent, and onHandleIntent rebuilds the
 * bundle from it, creates a delegate and connects the delegate's API client with this service as
 * the listener. onConnected starts the uploads through the shared serviceDelegate field, so that
 * field must be set before connecting. The finish callback schedules a one-off retry job and
 * releases the worker thread waiting in onHandleIntent.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GFitUploadService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Upper bound, in seconds, of the retry job's execution window, so the job may run anywhere
     * from 0 to 60 seconds after it is scheduled.
     */
    public static final int SECONDS_TO_RESCHEDULE_SERVICE = 60;
    /**
     * Replaced for each intent in onHandleIntent before the client connects; the connection
     * callbacks read it, so they act on the delegate of the intent being handled.
     */
    public GFitUploadDelegate serviceDelegate;

    public GFitUploadService() {
        super("GFitUploadService");
    }

    private void rescheduleService(final GFitSampleUploader.UploadBundle uploadBundle) {
        Log.d("###", "GFitUploadService -> rescheduleService");
        // When uploads are turned off for the account, no retry job is scheduled, which ends the
        // chain of reruns.
        if (GFitPreferences.isUploadEnabled(this, uploadBundle.getAccountId())) {
            Driver driver = new GooglePlayDriver(this);
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

            // A one-off job that carries the same bundle extras, so the job receives the same
            // account, data types, URL and key.
            Job myJob = dispatcher.newJobBuilder()
                    .setTag(GFitSampleUploader.UPLOAD_JOB_NAME)
                    .setService(GFitDataTypeUploaderJob.class)
                    .setExtras(uploadBundle.bundle)
                    .setRecurring(false)
                    .setTrigger(Trigger.executionWindow(0, SECONDS_TO_RESCHEDULE_SERVICE))
                    .build();

            Log.d("###", "GFitUploadService -> Dispatching FirebaseJob for account:" + uploadBundle.getAccountId());
            dispatcher.mustSchedule(myJob);

        } else Log.d("###", "GFitUploadService -> rescheduleService failed -> isUploadEnabled = false");
    }

    public static void startUploadService(final Context context, final GFitSampleUploader.UploadBundle uploadBundle) {
        Log.d("###", "GFitUploadService -> startUploadService()");
        // An invalid bundle starts nothing, and assertDebugMode reports it instead.
        if (uploadBundle.isValidBundle()) {
            Intent intent = new Intent(context, GFitUploadService.class);
            intent.putExtras(uploadBundle.bundle);
            context.startService(intent);
        } else AxonUtils.assertDebugMode("upload service requires all data configured");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("###", "GFitUploadService -> onConnected()");
        this.serviceDelegate.startUploads(this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("###", "GFitUploadService -> onConnectionFailed: " + connectionResult.getErrorMessage());
        // As at the end of the uploads: a retry is scheduled and the intent is done
        this.serviceDelegate.uploadListener.onUploadFinished();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Does nothing on suspension, so the worker thread keeps waiting on the latch until the
        // finish callback runs or the timeout passes.
        Log.d("###", "GFitUploadService -> onConnectionSuspended()");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        Log.d("###", "GFitUploadService -> onHandleIntent");
        if (intent != null) {
            final GFitSampleUploader.UploadBundle uploadBundle = new GFitSampleUploader.UploadBundle(intent.getExtras());
            // The callback captures this bundle, so a retry job gets the same account, data types,
            // URL and key. The connection and the uploads run on, so this intent (and the service,
            // which takes the next intent only after it) waits for them, at most as long as a job may run.
            final CountDownLatch finished = new CountDownLatch(1);
            this.serviceDelegate = new GFitUploadDelegate(uploadBundle.getAccountId(), uploadBundle.getDataTypes(), uploadBundle.getUploadUrl(), uploadBundle.getApiKey(), () -> {
                rescheduleService(uploadBundle);
                finished.countDown();
            });
            this.serviceDelegate.configureApiClientAndConnect(this, GFitPreferences.getGoogleApiRequiredScopes(this, uploadBundle.getAccountId()), this, this);
            try {
                // After 10 minutes the intent returns even if the uploads have not finished,
                // because the result of await is not checked.
                finished.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, since throwing InterruptedException clears it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
