package com.garvidex.garvidex.graph;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

/**
 * Sign-in to the Office 365 account whose calendars are synchronised; one account at a time.
 */
public class AuthManager {

    private static final String[] SCOPES = {"User.Read", "Calendars.ReadWrite"};

    private static AuthManager instance;

    private final PublicClientApplication application;

    private AuthManager(Context context) {
        application = PublicClientApplication.createSingleAccountPublicClientApplication(context);
    }

    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) instance = new AuthManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Token of the signed-in account, without user interaction; the callback runs on the main
     * thread.
     */
    public void acquireTokenSilent(AuthenticationCallback callback) {
        application.acquireTokenSilentAsync(SCOPES, callback);
    }

    /**
     * Signs the user in; the callback runs on the main thread once the sign-in is over.
     */
    public void acquireTokenInteractive(Activity activity, AuthenticationCallback callback) {
        application.signIn(activity, SCOPES, callback);
    }

    /**
     * Blocking form of {@link #acquireTokenSilent}, for worker threads.
     *
     * @return null when no account is signed in
     */
    public IAuthenticationResult acquireToken() throws MsalException {
        try {
            return application.acquireTokenSilent(SCOPES);
        } catch (MsalUiRequiredException e) {
            return null;
        }
    }

    public void signOut() {
        application.signOut();
    }
}
