// Stand-in for Play services' GoogleSignIn: one stand-in account and its scopes per process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Collection;

public class GoogleSignIn {
    private static volatile GoogleSignInAccount account;

    /** Signs the stand-in account in, if none is, and grants it the scopes. */
    public static synchronized GoogleSignInAccount grant(Collection<Scope> scopes) {
        if (account == null) account = new GoogleSignInAccount();
        account.grantedScopes.addAll(scopes);
        return account;
    }

    public static void signOut() { account = null; }
    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return account; }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return account != null && account.getGrantedScopes().containsAll(extension.getImpliedScopes());
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) { return new GoogleSignInClient(activity); }

    /** Fails with ApiException unless the screen was answered with Allow. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        boolean allowed = data != null && data.getBooleanExtra(ConsentActivity.EXTRA_ALLOWED, false);
        return allowed ? new Task<>(account, null) : new Task<>(null, new ApiException("sign-in denied"));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        activity.startActivityForResult(ConsentActivity.newIntent(activity, extension.getImpliedScopes()), requestCode);
    }
}
