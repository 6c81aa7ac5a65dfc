// Stand-in for Google sign-in (a sign-in service, not rebuilt): the intent of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("server_client_id", options.serverClientId)
                .putExtra("package", context.getPackageName());
    }
}
