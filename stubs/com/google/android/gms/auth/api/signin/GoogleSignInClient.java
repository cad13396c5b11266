// Stand-in for Google sign-in's client: makes the sign-in intent (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("id_token_client", this.options.idTokenClientId)
                .putExtra("server_auth_code_client", this.options.serverAuthCodeClientId);
    }
}
