/*
 * Stand-in for MSAL's single-account public client application (com.microsoft.identity.client),
 * which signs the user in to a Microsoft account and hands out access tokens. A real sign-in
 * needs Microsoft's identity service, which can't be reached here, so this client keeps one
 * local account: an interactive sign-in always succeeds, its result arriving later on the main
 * thread; a silent request fails with MsalUiRequiredException until then. The account (its
 * token and granted scopes) is kept in the preferences file "msal_account", so it outlives the
 * process as MSAL's token cache does, until signOut.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PublicClientApplication {

    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_SCOPES = "scopes";

    private final SharedPreferences account;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PublicClientApplication(Context context) {
        account = context.getSharedPreferences("msal_account", Context.MODE_PRIVATE);
    }

    public static PublicClientApplication createSingleAccountPublicClientApplication(Context context) {
        return new PublicClientApplication(context.getApplicationContext());
    }

    /**
     * Signs the local account in with the given scopes and issues a new token; the callback is
     * posted to the main thread after this call returns.
     */
    public void signIn(Activity activity, String[] scopes, AuthenticationCallback callback) {
        String token = UUID.randomUUID().toString();
        account.edit()
                .putString(KEY_TOKEN, token)
                .putStringSet(KEY_SCOPES, new HashSet<>(Arrays.asList(scopes)))
                .apply();
        mainHandler.post(() -> callback.onSuccess(() -> token));
    }

    /**
     * Token of the signed-in account, reported on the main thread.
     */
    public void acquireTokenSilentAsync(String[] scopes, AuthenticationCallback callback) {
        mainHandler.post(() -> {
            IAuthenticationResult result;
            try {
                result = acquireTokenSilent(scopes);
            } catch (MsalException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(result);
        });
    }

    /**
     * Blocking form of {@link #acquireTokenSilentAsync}: throws MsalUiRequiredException when no
     * account is signed in or a scope was not granted at sign-in.
     */
    public IAuthenticationResult acquireTokenSilent(String[] scopes) throws MsalException {
        String token = account.getString(KEY_TOKEN, null);
        if (token == null)
            throw new MsalUiRequiredException("no_account", "No account is signed in");
        Set<String> granted = account.getStringSet(KEY_SCOPES, new HashSet<>());
        if (!granted.containsAll(Arrays.asList(scopes)))
            throw new MsalUiRequiredException("invalid_grant", "The scopes were not granted at sign-in");
        return () -> token;
    }

    public void signOut() {
        account.edit().clear().apply();
    }
}
