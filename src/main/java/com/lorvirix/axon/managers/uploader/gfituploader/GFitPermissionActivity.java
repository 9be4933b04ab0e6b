/*
 * Obtains Google Fit permissions for the requested read and write data types and reports the
 * outcome through a local broadcast. onCreate builds FitnessOptions from intent extras, then
 * either asks for permissions at once with the last signed-in account or first launches Google
 * sign-in; onActivityResult tells the two returned results apart by request code. Every outcome
 * that reaches broadcastResult also finishes the activity.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.Task;
import com.lorvirix.axon.managers.uploader.PermissionAccessType;

public class GFitPermissionActivity extends AppCompatActivity {
    public static final int REQUEST_SIGN_IN_CODE = 340;
    public static final int REQUEST_OAUTH_CODE = 350;

    public FitnessOptions fitnessOptions;

    /**
     * Listeners registered with LocalBroadcastManager for the action
     * "google_fit_broadcast_on_result" read the boolean extra "permission_granted"; finish()
     * follows so the activity does not stay on screen after reporting.
     */
    private void broadcastResult(boolean isGranted) {
        Intent intent = new Intent("google_fit_broadcast_on_result");
        intent.putExtra("permission_granted", isGranted);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the permission dialog: only RESULT_OK counts as granted, so a cancelled dialog
        // reports false.
        if (requestCode == REQUEST_OAUTH_CODE) {
            // grant or reject permission in response
            broadcastResult(resultCode == Activity.RESULT_OK);
        }
        else if (requestCode == REQUEST_SIGN_IN_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if(task == null) {
                broadcastResult(false);
            } else {
                try {
                    // getResult throws ApiException when sign-in failed or was cancelled, so the
                    // catch below reports those cases as a rejection.
                    GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
                    // Sign in succeeded, proceed with account
                    requestGoogleFitPermissions(signInAccount, fitnessOptions);
                } catch (ApiException e) {
                    // Sign in failed
                    e.printStackTrace();
                    broadcastResult(false);
                }
            }
        }
    }

    private void requestGoogleFitPermissions(GoogleSignInAccount signInAccount, FitnessOptions fitnessOptions) {
        GoogleSignIn.requestPermissions(
                this,
                REQUEST_OAUTH_CODE,
                signInAccount,
                fitnessOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the window content out of screenshots and the 'recents' screen
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);

        // build fitness options from the requested read and write types
        final Intent intent = getIntent();
        if (intent != null) {
            // Extras are read under the string names of PermissionAccessType.READ and
            // PermissionAccessType.WRITE.
            fitnessOptions = GFitUtils.buildFitnessOptions(intent.getParcelableArrayListExtra(PermissionAccessType.READ.toString()), intent.getParcelableArrayListExtra(PermissionAccessType.WRITE.toString()));
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GFitPermissionActivity.this);

        // A previously signed-in account skips the sign-in screen and goes straight to the
        // permission request.
        if (account != null) {
            requestGoogleFitPermissions(account, fitnessOptions);
        }
        else {
            // Sign-in asks for the email on top of the default sign-in; its result comes back
            // under REQUEST_SIGN_IN_CODE.
            final Intent signInIntent = GoogleSignIn.getClient(GFitPermissionActivity.this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())
                    .getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_SIGN_IN_CODE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreate, so when no intent provided fitness options the activity
        // reports a rejection and closes.
        if (fitnessOptions == null) {
            broadcastResult(false);
        }
    }
}
