// Stand-in for Play services' GoogleSignInAccount and its granted scopes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    final Set<Scope> grantedScopes = Collections.synchronizedSet(new HashSet<>());

    public Set<Scope> getGrantedScopes() { return Collections.unmodifiableSet(grantedScopes); }
}
