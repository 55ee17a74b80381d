// Stand-in for Google Sign-In's account picker (SignInHubActivity, which needs Google Play services):
// the manifest routes the sign-in intent of GoogleSignInClient.getSignInIntent() here through an
// activity-alias with SignInHubActivity's name. Signing in always gives the one local account below; it
// is stored where GoogleSignIn.getLastSignedInAccount() reads it and handed back as
// GoogleSignIn.getSignedInAccountFromIntent() expects.
package ru.bellania.trainnote.stub;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

public class LocalSignInActivity extends Activity {
    public static final String ACCOUNT_EMAIL = "driver@trainnote.local";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(ACCOUNT_EMAIL, "com.google"));
        // The sign-in store of play-services-auth 20.7.0 (what SignInHubActivity saves to on success).
        zbn.zbc(this).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        setResult(RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        finish();
    }
}
