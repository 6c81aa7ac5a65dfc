// Stand-in for Google sign-in (a sign-in service, not rebuilt): no account is remembered on the
// device; the sign-in screen's result carries the chosen account's id token in the extra "id_token",
// and a result without one gives a failed task.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String EXTRA_ID_TOKEN = "id_token";
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Task.forFailure(new ApiException(SIGN_IN_CANCELLED));
        }
        return Task.forResult(new GoogleSignInAccount(idToken));
    }
}
