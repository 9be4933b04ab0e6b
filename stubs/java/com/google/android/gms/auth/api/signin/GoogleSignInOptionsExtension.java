// Stand-in for Play services' GoogleSignInOptionsExtension.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public interface GoogleSignInOptionsExtension {
    List<Scope> getImpliedScopes();
}
