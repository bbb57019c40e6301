// Stand-in for Google sign-in's token (GoogleAuthUtil of Google Play services, which has no service
// to ask on this host): the account chosen on the device gets the token "stand-in.<account name>",
// which the Drive stand-in server (com.google.api.services.drive.StandInDriveServer) takes as that
// account. Everything else is the served GoogleAccountCredential.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;

import java.util.Collection;

public class StandInAccountCredential extends GoogleAccountCredential {
    public static final String TOKEN_PREFIX = "stand-in.";

    public StandInAccountCredential(Context context, String scope) {
        super(context, scope);
    }

    public static StandInAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new StandInAccountCredential(context, "oauth2: " + String.join(" ", scopes));
    }

    @Override
    public String getToken() throws GoogleAuthException {
        Account account = getSelectedAccount();
        if (account == null) {
            throw new GoogleAuthException("No account on this device is selected.");
        }
        return TOKEN_PREFIX + account.name;
    }
}
