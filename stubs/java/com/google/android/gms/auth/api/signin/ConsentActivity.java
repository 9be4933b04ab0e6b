// Stand-in for the Play services sign-in and permission screen: Allow / Deny.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a local Allow/Deny screen rather than Play services' own; Allow grants the scopes through
 * GoogleSignIn.grant and finishes with RESULT_OK, Deny with RESULT_CANCELED, each with the allowed
 * extra.
 */
public class ConsentActivity extends Activity {
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ALLOWED = "allowed";

    static Intent newIntent(Context context, List<Scope> scopes) {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) uris.add(scope.getScopeUri());
        return new Intent(context, ConsentActivity.class).putStringArrayListExtra(EXTRA_SCOPES, uris);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> uris = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(this);
        question.setText(uris.isEmpty() ? "Sign in?" : "Allow access to " + uris + "?");
        layout.addView(question);
        for (boolean allow : new boolean[] {true, false}) {
            Button button = new Button(this);
            button.setId(allow ? android.R.id.button1 : android.R.id.button2);
            button.setText(allow ? "Allow" : "Deny");
            button.setOnClickListener(view -> {
                if (allow) {
                    List<Scope> scopes = new ArrayList<>();
                    for (String uri : uris) scopes.add(new Scope(uri));
                    GoogleSignIn.grant(scopes);
                }
                setResult(allow ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(EXTRA_ALLOWED, allow));
                finish();
            });
            layout.addView(button);
        }
        setContentView(layout);
    }
}
