// Stand-in for GoogleAccountCredential's OAuth token (Google Play services' GoogleAuthUtil cannot be had):
// gives a fixed local token, which the local Drive replacement (LocalDriveServer) takes. AppUtils uses it
// when the "drive_root_url" setting points away from Google's Drive.
package ru.bellania.trainnote.stub;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class LocalAccountCredential extends GoogleAccountCredential {
    public static final String TOKEN = "local-token";

    public LocalAccountCredential(Context context) {
        super(context, "oauth2:https://www.googleapis.com/auth/drive.file");
    }

    @Override
    public String getToken() {
        return TOKEN;
    }
}
