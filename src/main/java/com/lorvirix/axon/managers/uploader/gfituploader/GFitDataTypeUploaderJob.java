/*
 * Runs a scheduled background job that uploads Google Fit data for one account. onStartJob checks
 * the job extras and the stored JWT, then creates a GFitUploadDelegate and connects its API client
 * with this service as connection listener; onConnected hands control to the delegate, and the
 * delegate's completion callback ends the job. Once started, the job ends through jobFinished,
 * rescheduled when the account still has upload enabled or when the connection was suspended or
 * failed.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorvirix.axon.utils.AxonUtils;

public class GFitDataTypeUploaderJob extends JobService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public GFitUploadDelegate jobDelegate;
    public JobParameters jobParams;

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("###", "GFitDataTypeUploaderJob -> onConnected()");
        jobDelegate.startUploads(this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("###", "GFitDataTypeUploaderJob -> onConnectionSuspended()");

        jobFinished(jobParams, true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("###", "GFitDataTypeUploaderJob -> onConnectionFailed: " + connectionResult.getErrorMessage());

        // jobParams is set only after onStartJob passes its checks, so a failure reported before
        // then finishes nothing.
        if(jobParams != null) jobFinished(jobParams, true);
    }

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        Bundle extras = jobParams.getExtras();
        GFitSampleUploader.UploadBundle uploadBundle = new GFitSampleUploader.UploadBundle(extras);

        Log.d("####", "Starting GFitDataUploaderJob for account: " + uploadBundle.getAccountId());
        if(!uploadBundle.isValidBundle()) {
            AxonUtils.assertDebugMode("Scheduled job requires all data configured");
            // Returning false tells the dispatcher no work is running, so the job ends here
            // without a retry.
            return false;
        }

        // validate JWT auth key as required for samples uploads
        String jwtToken = GFitPreferences.getJsonWebToken(getApplicationContext(), uploadBundle.getAccountId());
        if(jwtToken == null || jwtToken.isEmpty()) {
            AxonUtils.assertDebugMode("Scheduled job requires a JWT auth token; null or empty found in shared preferences. Did you get the token?");
            return false;
        }
        
        // Stored before the delegate is built, because the completion callback and the connection
        // callbacks all finish the job through this field.
        this.jobParams = jobParams;
        jobDelegate = new GFitUploadDelegate(uploadBundle.getAccountId(), uploadBundle.getDataTypes(), uploadBundle.getUploadUrl(), uploadBundle.getApiKey(), () -> {
            boolean shouldRestart = GFitPreferences.isUploadEnabled(GFitDataTypeUploaderJob.this, uploadBundle.getAccountId());
            // Reschedules only while the account is still enabled for upload, so disabling upload
            // stops the recurring job at its next completion.
            jobFinished(this.jobParams, shouldRestart);
        });
        jobDelegate.configureApiClientAndConnect(this,
                GFitPreferences.getGoogleApiRequiredScopes(this, uploadBundle.getAccountId()), this, this);
        // True keeps the job alive until one of the callbacks calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("####", "STOPPING GFitDataUploaderJob");

        Bundle extras = params.getExtras();
        GFitSampleUploader.UploadBundle uploadBundle = new GFitSampleUploader.UploadBundle(extras);

        boolean shouldRestart = GFitPreferences.isUploadEnabled(this, uploadBundle.getAccountId());
        jobFinished(params, shouldRestart);
        // A job that is stopped is not finished by jobFinished; this return value asks for the retry.
        return shouldRestart;
    }
}
