// Stand-in for Fit's FitnessOptions: scopes "<data type name>.read" / ".write".
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;
    private final List<Scope> impliedScopes = new ArrayList<>();

    public static Builder builder() { return new Builder(); }

    @Override
    public List<Scope> getImpliedScopes() { return new ArrayList<>(impliedScopes); }

    public static final class Builder {
        private final FitnessOptions options = new FitnessOptions();

        public Builder addDataType(DataType dataType, int access) {
            // Scope URIs here are the type name plus .read or .write, such as
            // com.google.weight.write, not Fit's own OAuth scopes.
            options.impliedScopes.add(new Scope(dataType.getName() + (access == ACCESS_WRITE ? ".write" : ".read")));
            return this;
        }

        public FitnessOptions build() { return options; }
    }
}
