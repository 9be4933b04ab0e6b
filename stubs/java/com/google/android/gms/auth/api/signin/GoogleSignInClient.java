// Stand-in for Play services' GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public class GoogleSignInClient {
    private final Context context;
    GoogleSignInClient(Context context) { this.context = context; }
    /**
     * Opens the local consent screen with no scopes.
     */
    public Intent getSignInIntent() { return ConsentActivity.newIntent(context, Collections.emptyList()); }
}
