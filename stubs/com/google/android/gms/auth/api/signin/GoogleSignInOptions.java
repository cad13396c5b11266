// Stand-in for Google sign-in's options: what the sign-in intent asks for (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * This default asks for no client ids, whereas the real DEFAULT_SIGN_IN requests the user's id
     * and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null);
    final String idTokenClientId;
    final String serverAuthCodeClientId;

    private GoogleSignInOptions(String idTokenClientId, String serverAuthCodeClientId) {
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
    }

    public static final class Builder {
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        public Builder(GoogleSignInOptions options) {
            this.idTokenClientId = options.idTokenClientId;
            this.serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        public Builder requestIdToken(String clientId) {
            this.idTokenClientId = clientId;
            return this;
        }

        public Builder requestServerAuthCode(String clientId) {
            this.serverAuthCodeClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this.idTokenClientId, this.serverAuthCodeClientId);
        }
    }
}
